/*
 * A security token, stored in table Token. It stands for an account (login tokens of browsers,
 * devices, WebDAV and Android apps), for a federated service (access tokens of an account at a
 * partner, request tokens of a server-to-server call), or for a WOPI binding of a file to an
 * editor. The holder gets a secret "<id>.<validTo ms>.<random>" once, from generateSecret; the
 * token keeps only a SHA-256 hash of the random part, so the secret cannot be rebuilt from the
 * database. A secret validates while id and random part match, the token is not revoked and its
 * validTo (which may have been shortened since) lies ahead. Text without an id (no '.') is no
 * token secret: it is a one-time password, never expired by itself.
 *
 * Notes carry marks: "android" and "webdav" for app and WebDAV tokens, the long-lived admin note,
 * "verify:<accountOID>" for a verification token, and "WOPI|<user>|<link>|<folder>|<write>|
 * <fingerprint>|<file>" for the binding of a WOPI token.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "Token", indexes = {
    @Index(name = "IDX_TOKEN_ACCOUNT_OID", columnList = "oid"),
    @Index(name = "IDX_TOKEN_VALIDTO", columnList = "validTo") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Token implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Length limit of the notes, which hold the WOPI binding. */
    public static final int NOTES_MAX_LENGTH = 4000;

    private static final String SEPARATOR = ".";
    private static final String ANDROID_NOTE = "android";
    private static final String WEBDAV_NOTE = "webdav";
    private static final String VERIFICATION_NOTES_PREFIX = "verify:";
    private static final String WOPI_NOTES_PREFIX = "WOPI|";
    private static final String WOPI_SEPARATOR = "|";
    private static final int WOPI_BINDING_PARTS = 6;
    private static final int SECRET_BYTES = 32;
    private static final long ACCESS_TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(365);
    private static final long REQUEST_TOKEN_LIFETIME_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final Pattern SECRET_PATTERN =
        Pattern.compile("[0-9A-Za-z]{16,64}\\.[0-9]{1,19}\\.[0-9A-Za-z_-]{20,}");
    private static final SecureRandom RANDOM = new SecureRandom();

    @Id
    private String id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    // SHA-256 (Base64) of the random part of the secret; null until generateSecret.
    private String secretHash;

    private boolean revoked;

    @Column(length = NOTES_MAX_LENGTH)
    private String notes;

    // The account the token logs in, or the account an access token at a service belongs to.
    // Columns oid and username.
    @Embedded
    private AccountInfo accountInfo;

    // The device a login token is bound to; null for a token usable from anywhere.
    @ManyToOne
    @JoinColumn(name = "nodeInfo_id")
    private MemberInfo nodeInfo;

    // The federated service of an access or request token.
    @ManyToOne
    @JoinColumn(name = "serviceInfo_id")
    private ServerInfo serviceInfo;

    // The last secret that passed validateCached; not persisted.
    @Transient
    private transient volatile String lastValidatedSecret;

    // For Hibernate.
    protected Token() {
    }

    private Token(long validForMillis) {
        this.id = IdGenerator.makeId();
        this.validTo = new Date(System.currentTimeMillis() + Math.max(0, validForMillis));
    }

    // Factories //////////////////////////////////////////////////////////////

    /**
     * A login token of the account, valid for the given time from now, bound to the device when
     * one is given.
     */
    public static Token newAccessToken(long validForMillis, AccountInfo account, MemberInfo node) {
        Reject.ifNull(account, "Account is null");
        Token token = new Token(validForMillis);
        token.accountInfo = account;
        token.nodeInfo = node;
        return token;
    }

    /**
     * An access token of the account at the federated service, valid for a year.
     */
    public static Token newAccessToken(AccountInfo account, ServerInfo service) {
        Reject.ifNull(account, "Account is null");
        Reject.ifNull(service, "Service is null");
        Token token = new Token(ACCESS_TOKEN_LIFETIME_MILLIS);
        token.accountInfo = account;
        token.serviceInfo = service;
        return token;
    }

    /**
     * A token proving a request of this server to the federated service, valid for an hour.
     */
    public static Token newRequestToken(ServerInfo service) {
        Reject.ifNull(service, "Service is null");
        Token token = new Token(REQUEST_TOKEN_LIFETIME_MILLIS);
        token.serviceInfo = service;
        return token;
    }

    /**
     * A token verifying something the account asked for (e.g. an address to add), valid for the
     * given time from now; the verification link carries its secret.
     */
    public static Token newVerificationToken(long validForMillis, Account account) {
        Reject.ifNull(account, "Account is null");
        Token token = new Token(validForMillis);
        token.accountInfo = account.createInfo();
        token.notes = VERIFICATION_NOTES_PREFIX + account.getOID();
        return token;
    }

    /**
     * A token binding a file to an editor session over WOPI: the user (account OID, null for an
     * anonymous file link user), the file link and its password fingerprint (null without), the
     * folder, the relative file name and whether the user may write.
     *
     * @throws IllegalArgumentException
     *             when the binding does not fit into the notes (e.g. a very long file name).
     */
    public static Token newWOPIToken(long validForMillis, String userId, String fileLinkId,
        String linkPasswordFingerprint, String folderId, String relativeFileName,
        boolean userCanWrite)
    {
        Reject.ifBlank(folderId, "Folder id is blank");
        Reject.ifBlank(relativeFileName, "File name is blank");
        String binding = getWOPINotesPrefix(userId) + part(fileLinkId) + WOPI_SEPARATOR
            + folderId + WOPI_SEPARATOR + userCanWrite + WOPI_SEPARATOR
            + part(linkPasswordFingerprint) + WOPI_SEPARATOR + relativeFileName;
        if (binding.length() > NOTES_MAX_LENGTH) {
            throw new IllegalArgumentException("WOPI binding too long (" + binding.length()
                + " characters) for " + relativeFileName);
        }
        Token token = new Token(validForMillis);
        token.notes = binding;
        return token;
    }

    private static String part(String value) {
        if (value != null && value.contains(WOPI_SEPARATOR)) {
            throw new IllegalArgumentException("Invalid character in WOPI binding: " + value);
        }
        return value != null ? value : "";
    }

    /**
     * @return the start of the notes of all WOPI tokens of the user (account OID).
     */
    public static String getWOPINotesPrefix(String userId) {
        return WOPI_NOTES_PREFIX + part(userId) + WOPI_SEPARATOR;
    }

    // Secrets ////////////////////////////////////////////////////////////////

    /**
     * Makes a new secret for the token and returns it; only its hash is kept, so the secret can be
     * handed out only now. An earlier secret stops validating.
     */
    public String generateSecret() {
        byte[] random = new byte[SECRET_BYTES];
        RANDOM.nextBytes(random);
        String randomPart = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        secretHash = hash(randomPart);
        lastValidatedSecret = null;
        return id + SEPARATOR + (validTo != null ? validTo.getTime() : Long.MAX_VALUE)
            + SEPARATOR + randomPart;
    }

    /**
     * @return the token id in the secret, null for text without one (e.g. a one-time password).
     */
    public static String extractId(String secret) {
        if (secret == null) {
            return null;
        }
        int end = secret.indexOf(SEPARATOR);
        return end > 0 ? secret.substring(0, end) : null;
    }

    /**
     * @return the end of validity written into the secret (ms), Long.MAX_VALUE when it has none.
     */
    public static long getValidTo(String secret) {
        if (secret == null) {
            return Long.MAX_VALUE;
        }
        int start = secret.indexOf(SEPARATOR);
        int end = start >= 0 ? secret.indexOf(SEPARATOR, start + 1) : -1;
        if (end < 0) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(secret.substring(start + 1, end));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * @return true when the end of validity written into the secret has passed; false for text
     *         without one.
     */
    public static boolean isExpired(String secret) {
        return getValidTo(secret) < System.currentTimeMillis();
    }

    /**
     * @return true when the characters have the form of a token secret, e.g. when typed into a
     *         password field.
     */
    public static boolean looksLikeToken(char[] candidate) {
        return candidate != null && SECRET_PATTERN.matcher(CharBuffer.wrap(candidate))
            .matches();
    }

    /**
     * @return true when the secret is one of this token, whether the token is still valid or not.
     */
    public boolean matches(String secret) {
        if (secret == null || secretHash == null || !id.equals(extractId(secret))) {
            return false;
        }
        int randomStart = secret.lastIndexOf(SEPARATOR);
        if (randomStart <= id.length()) {
            return false;
        }
        return MessageDigest.isEqual(
            secretHash.getBytes(StandardCharsets.US_ASCII),
            hash(secret.substring(randomStart + 1)).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @return true when the secret is one of this token and the token is valid.
     */
    public boolean validate(String secret) {
        return isValid() && matches(secret);
    }

    /**
     * Like validate; a secret that passed before is not hashed again, while revocation and expiry
     * are checked each time.
     */
    public boolean validateCached(String secret) {
        if (!isValid() || secret == null) {
            return false;
        }
        if (secret.equals(lastValidatedSecret)) {
            return true;
        }
        if (matches(secret)) {
            lastValidatedSecret = secret;
            return true;
        }
        return false;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    // State //////////////////////////////////////////////////////////////////

    public String getId() {
        return id;
    }

    public Date getValidTo() {
        return validTo;
    }

    /**
     * @return true when the end of validity has passed.
     */
    public boolean isExpired() {
        return validTo != null && validTo.getTime() < System.currentTimeMillis();
    }

    /**
     * @return true when the token has a secret and is neither revoked nor expired.
     */
    public boolean isValid() {
        return secretHash != null && !revoked && !isExpired();
    }

    public boolean isRevoked() {
        return revoked;
    }

    /**
     * Revokes the token: no secret of it validates any more.
     */
    public void revoke() {
        revoked = true;
        lastValidatedSecret = null;
    }

    /**
     * Shortens the validity to at most the given time from now.
     *
     * @return true when the validity changed.
     */
    public boolean capValidTo(long maxValidForMillis) {
        long cap = System.currentTimeMillis() + Math.max(0, maxValidForMillis);
        if (validTo == null || validTo.getTime() > cap) {
            validTo = new Date(cap);
            return true;
        }
        return false;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public MemberInfo getNodeInfo() {
        return nodeInfo;
    }

    public ServerInfo getServiceInfo() {
        return serviceInfo;
    }

    // Notes //////////////////////////////////////////////////////////////////

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        Reject.ifTrue(notes != null && notes.length() > NOTES_MAX_LENGTH, "Notes too long");
        this.notes = notes;
    }

    /** Marks the token as one of the Android app. */
    public void setAndroid() {
        notes = ANDROID_NOTE;
    }

    public boolean isAndroid() {
        return ANDROID_NOTE.equals(notes);
    }

    /** Marks the token as one for WebDAV clients. */
    public void setWebDAV() {
        notes = WEBDAV_NOTE;
    }

    public boolean isWebDAV() {
        return WEBDAV_NOTE.equals(notes);
    }

    /**
     * @return the OID of the account a verification token (e.g. of an address to add) was issued
     *         by, null for other tokens.
     */
    public String getVerificationAccountOID() {
        if (notes == null || !notes.startsWith(VERIFICATION_NOTES_PREFIX)) {
            return null;
        }
        String oid = notes.substring(VERIFICATION_NOTES_PREFIX.length());
        return StringUtils.isNotBlank(oid) ? oid : null;
    }

    /**
     * @return the WOPI binding: user, file link id, folder id, write flag, password fingerprint,
     *         relative file name (blank values as ""); null for a token that is no WOPI token.
     */
    public String[] getWOPIBinding() {
        if (notes == null || !notes.startsWith(WOPI_NOTES_PREFIX)) {
            return null;
        }
        String[] binding = notes.substring(WOPI_NOTES_PREFIX.length())
            .split(Pattern.quote(WOPI_SEPARATOR), WOPI_BINDING_PARTS);
        return binding.length == WOPI_BINDING_PARTS ? binding : null;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Token && id != null && id.equals(((Token) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Token " + id + (accountInfo != null ? " of " + accountInfo : "")
            + (serviceInfo != null ? " at " + serviceInfo : "") + ", valid to " + validTo
            + (revoked ? ", revoked" : "");
    }
}
