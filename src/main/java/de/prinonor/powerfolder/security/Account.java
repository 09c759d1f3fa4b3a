/*
 * A user account, stored in table Account with its collections Account_permissions,
 * Account_emails, Account_Groups, Account_devices, Account_licenseKeyFiles and Account_tokens.
 * It holds the login data (username, salted password hash, one-time password, second factor,
 * recovery phrase), where it authenticates (database, LDAP, SAML, RADIUS, or a federated service as
 * home server), personal data, the storage subscription, licence and folder limits, its
 * organization and groups, and its permissions.
 *
 * Permissions: the account holds a permission when one of its own permissions, or one of its
 * groups' (with their parent groups), implies it. A folder permission is also reached through an
 * enclosing folder whose permissions the folder inherits (see FolderPermissions). AdminPermission
 * implies every permission that is not about a folder; folder access follows from it only through
 * AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION. The admin of the account's own organization
 * holds what OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER grants.
 *
 * The stores load the collections while their session is open and then call convertCollections,
 * which swaps the database-bound collections for plain thread-safe ones, so the account can be
 * cached and shared after the session ended. Two accounts are equal when their OIDs are.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Hibernate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@Table(name = "Account", indexes = {
    @Index(name = "IDX_LDAPDN", columnList = "ldapDN"),
    @Index(name = "IDX_USERNAME", columnList = "username"),
    @Index(name = "IDX_ACCOUNT_ORG", columnList = "organizationOID") })
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Account implements Serializable, Auditable {

    private static final long serialVersionUID = 100L;

    /** Labels of the ways an account authenticates, as written to the login history. */
    public static final String AUTH_DATABASE = "DATABASE";
    public static final String AUTH_LDAP = "LDAP";
    public static final String AUTH_SAML = "SAML";
    public static final String AUTH_RADIUS = "RADIUS";
    public static final String AUTH_FEDERATION = "FEDERATION";

    private static final int NOTES_LENGTH = 4000;

    @Id
    private String oid;

    private String username;

    // Salted hash in one of LoginUtil's forms; null for accounts without a local password.
    private String password;

    private boolean passwordChangeRequired;

    // One-time password, single use (see LoginUtil.isOTPValid).
    private String otp;

    // TOTP secret of the second factor; null when the second factor is off.
    private String twoFactorAuthenticationToken;

    // Salted hash of the recovery phrase that switches the second factor off.
    private String encodedRecoveryPhrase;

    private String title;
    private String firstname;
    private String surname;
    private String telephone;
    private String language;
    private String ethAddress;

    @Column(length = NOTES_LENGTH)
    private String notes;

    @Type(type = "text")
    private String jsonData;

    @Embedded
    private CustomFields customFields = new CustomFields();

    // Distinguished name in the directory; set for accounts that authenticate by LDAP.
    @Column(length = 1024)
    private String ldapDN;

    // Persistent id from the SAML identity provider; set for accounts that authenticate by SAML.
    @Column(length = 1024)
    private String shibbolethPersistentID;

    // True for accounts that authenticate against the RADIUS server.
    private boolean authByRADIUS;

    private String organizationOID;

    // Directory for the account's folders on the server; null for the default location.
    @Column(length = 2048)
    private String basePath;

    @Temporal(TemporalType.TIMESTAMP)
    private Date registerDate;

    // Null until the account is activated (e.g. by confirming the registration mail).
    @Temporal(TemporalType.TIMESTAMP)
    private Date activated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastLoginDate;

    @ManyToOne
    @JoinColumn(name = "lastLoginFrom_id")
    private MemberInfo lastLoginFrom;

    // The cluster server or federated service the account is served by.
    @ManyToOne
    @JoinColumn(name = "serverInfo_id")
    private ServerInfo server;

    // True when the account stays on its server instead of following the cluster's choice.
    private boolean serverStatic;

    @ManyToOne
    @JoinColumn(name = "defaultSynchronizedFolder_id")
    private FolderInfo defaultSynchronizedFolder;

    // Licence: pro status, number of devices and end of the automatic renewal.
    private boolean proUser;
    private int autoRenewDevices;

    @Temporal(TemporalType.TIMESTAMP)
    private Date autoRenewTill;

    // Maximum number of folders; null or negative for no limit.
    private Integer maxFolders;

    // Version of the terms of service agreed to; 0 for none, -1 for declined.
    private int agreedToSVersion;

    @Embedded
    private OnlineStorageSubscription osSubscription = new OnlineStorageSubscription();

    @Embedded
    private AuditFields auditFields = new AuditFields();

    // Loaded by one select per account: a subselect repeats the search query without the
    // parameters of its ORDER BY (the ranking of AccountDAO.findByFilter) and fails.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_permissions",
        joinColumns = @JoinColumn(name = "Account_oid"),
        indexes = @Index(name = "IDX_AP_ELM", columnList = "element"))
    @Column(name = "element", nullable = false)
    @Convert(converter = PermissionConverter.class)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<Permission> permissions = new CopyOnWriteArraySet<>();

    // Lower-case addresses, optionally followed by ':' and a note on their origin.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "Account_emails",
        joinColumns = @JoinColumn(name = "Account_oid"),
        indexes = @Index(name = "IDX_AE_ELM", columnList = "element"))
    @Column(name = "element", nullable = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private List<String> emails = new CopyOnWriteArrayList<>();

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "Account_Groups",
        joinColumns = @JoinColumn(name = "Account_oid"),
        inverseJoinColumns = @JoinColumn(name = "AGroup_oid"))
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<Group> groups = new CopyOnWriteArraySet<>();

    // The computers (nodes) the account logged in from.
    @ManyToMany
    @JoinTable(name = "Account_devices",
        joinColumns = @JoinColumn(name = "Account_oid"),
        inverseJoinColumns = @JoinColumn(name = "devices_id"))
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<MemberInfo> devices = new CopyOnWriteArraySet<>();

    @ElementCollection
    @CollectionTable(name = "Account_licenseKeyFiles",
        joinColumns = @JoinColumn(name = "Account_oid"))
    @Column(name = "element", length = 1024)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private List<String> licenseKeyFileList = new CopyOnWriteArrayList<>();

    // Access tokens of the account at federated services, by service.
    @ElementCollection
    @CollectionTable(name = "Account_tokens",
        joinColumns = @JoinColumn(name = "Account_oid"))
    @MapKeyJoinColumn(name = "serviceInfo_id")
    @Column(name = "token", length = 1024)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Map<ServerInfo, String> tokens = new ConcurrentHashMap<>();

    /**
     * A new account with a fresh OID and no language set.
     */
    public Account() {
        this.oid = IdGenerator.makeId();
    }

    /**
     * A new account with a fresh OID and the language tag (e.g. "en-us").
     */
    public Account(String languageTag) {
        this();
        this.language = languageTag;
    }

    /**
     * A copy of the account with the given OID and username, holding no permissions, e.g. to keep
     * an archived permission record.
     */
    public Account(String oid, String username) {
        Reject.ifBlank(oid, "OID is blank");
        this.oid = oid;
        this.username = username;
    }

    // Identity ///////////////////////////////////////////////////////////////

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return true for an account that can be stored and logged in with: it has an OID and a
     *         username.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(oid) && StringUtils.isNotBlank(username);
    }

    public AccountInfo createInfo() {
        return new AccountInfo(oid, username);
    }

    /**
     * @return the name to show: first name and surname when known, else the username.
     */
    public String getDisplayName() {
        String name = ((firstname != null ? firstname : "") + " "
            + (surname != null ? surname : "")).trim();
        return name.isEmpty() ? username : name;
    }

    // Login data /////////////////////////////////////////////////////////////

    /**
     * @return the salted hash of the password, null when the account has no local password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Stores a new salted hash of the password (with the scheme LoginUtil currently uses).
     */
    public void setPasswordSalted(char[] newPassword) {
        Reject.ifNull(newPassword, "Password is null");
        password = LoginUtil.hashAndSalt(newPassword);
    }

    /**
     * Stores a new salted hash of the password (with the scheme LoginUtil currently uses).
     */
    public void setPasswordSalted(String newPassword) {
        Reject.ifNull(newPassword, "Password is null");
        char[] chars = newPassword.toCharArray();
        try {
            setPasswordSalted(chars);
        } finally {
            LoginUtil.clear(chars);
        }
    }

    /**
     * @return true when the password is the account's local password.
     */
    public boolean passwordMatches(char[] candidate) {
        return LoginUtil.matches(candidate, password);
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public String getOTP() {
        return otp;
    }

    /**
     * Sets a new random one-time password and returns it.
     */
    public String generateAndSetOTP() {
        otp = IdGenerator.makeId();
        return otp;
    }

    /**
     * Removes the one-time password after it was used once.
     */
    public void invalidateOTP() {
        otp = null;
    }

    public String getTwoFactorAuthenticationToken() {
        return twoFactorAuthenticationToken;
    }

    public void setTwoFactorAuthenticationToken(String twoFactorAuthenticationToken) {
        this.twoFactorAuthenticationToken = twoFactorAuthenticationToken;
    }

    public boolean hasTwoFactorAuthenticationToken() {
        return StringUtils.isNotBlank(twoFactorAuthenticationToken);
    }

    /**
     * Keeps the salted hash of the recovery phrase (as setup2fa encoded it); null removes it.
     */
    public void setEncodedRecoveryPhrase(String encodedRecoveryPhrase) {
        this.encodedRecoveryPhrase = encodedRecoveryPhrase;
    }

    /**
     * The phrase is compared without regard to case and to the spacing between its words.
     *
     * @return true when the phrase is the recovery phrase kept for the account.
     */
    public boolean recoveryPhraseMatches(char[] recoveryPhrase) {
        if (recoveryPhrase == null || encodedRecoveryPhrase == null) {
            return false;
        }
        char[] normalized = normalizePhrase(recoveryPhrase);
        try {
            return LoginUtil.matches(normalized, encodedRecoveryPhrase);
        } finally {
            LoginUtil.clear(normalized);
        }
    }

    // Trimmed, lower case, words separated by one blank.
    private static char[] normalizePhrase(char[] phrase) {
        StringBuilder sb = new StringBuilder(phrase.length);
        boolean blank = false;
        for (char c : phrase) {
            if (Character.isWhitespace(c)) {
                blank = sb.length() > 0;
            } else {
                if (blank) {
                    sb.append(' ');
                    blank = false;
                }
                sb.append(Character.toLowerCase(c));
            }
        }
        char[] result = new char[sb.length()];
        sb.getChars(0, sb.length(), result, 0);
        sb.setLength(0);
        return result;
    }

    // Authentication source //////////////////////////////////////////////////

    public String getLdapDN() {
        return ldapDN;
    }

    public void setLdapDN(String ldapDN) {
        this.ldapDN = ldapDN;
    }

    public void setShibbolethPersistentID(String shibbolethPersistentID) {
        this.shibbolethPersistentID = shibbolethPersistentID;
    }

    public boolean authByLDAP() {
        return StringUtils.isNotBlank(ldapDN);
    }

    public boolean authByShibboleth() {
        return StringUtils.isNotBlank(shibbolethPersistentID);
    }

    public boolean authByRADIUS() {
        return authByRADIUS;
    }

    public void setAuthByRADIUS(boolean authByRADIUS) {
        this.authByRADIUS = authByRADIUS;
    }

    /**
     * @return true for an account served by a federated service, which authenticates it there.
     */
    public boolean isFederatedAccount() {
        return server != null && server.isFederatedService();
    }

    /**
     * @return true when the account logs in with its local password: none of LDAP, SAML, RADIUS or
     *         a federated home server.
     */
    public boolean authByDatabase() {
        return !authByLDAP() && !authByShibboleth() && !authByRADIUS() && !isFederatedAccount();
    }

    /**
     * @return how the account authenticates: AUTH_DATABASE, AUTH_LDAP, AUTH_SAML, AUTH_RADIUS or
     *         AUTH_FEDERATION.
     */
    public String getAuthType() {
        if (authByDatabase()) {
            return AUTH_DATABASE;
        } else if (authByLDAP()) {
            return AUTH_LDAP;
        } else if (authByShibboleth()) {
            return AUTH_SAML;
        } else if (authByRADIUS()) {
            return AUTH_RADIUS;
        }
        return AUTH_FEDERATION;
    }

    // Personal data //////////////////////////////////////////////////////////

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    /**
     * @return the language tag, e.g. "en-us"; null for the server default.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setETHAddress(String ethAddress) {
        this.ethAddress = ethAddress;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Appends a line "<date>: <note>" to the notes. When the notes grow beyond the column, the
     * oldest lines are dropped.
     */
    public void addNotesWithDate(String note) {
        notes = appendDatedNote(notes, note, NOTES_LENGTH);
    }

    static String appendDatedNote(String notes, String note, int maxLength) {
        String line = Format.formatDateShort(new Date()) + ": " + note;
        String result = StringUtils.isBlank(notes) ? line : notes + "\n" + line;
        while (result.length() > maxLength && result.indexOf('\n') >= 0) {
            result = result.substring(result.indexOf('\n') + 1);
        }
        return result.length() > maxLength ? result.substring(result.length() - maxLength)
            : result;
    }

    public String getCustom1() {
        return customFields().getCustom1();
    }

    public String getCustom2() {
        return customFields().getCustom2();
    }

    public String getCustom3() {
        return customFields().getCustom3();
    }

    public void setCustom1(String custom1) {
        customFields().setCustom1(custom1);
    }

    public void setCustom2(String custom2) {
        customFields().setCustom2(custom2);
    }

    public void setCustom3(String custom3) {
        customFields().setCustom3(custom3);
    }

    // Hibernate leaves an embedded value null when all its columns are null.
    private CustomFields customFields() {
        if (customFields == null) {
            customFields = new CustomFields();
        }
        return customFields;
    }

    /**
     * @return the free JSON data of the account (e.g. "token_info"), a new empty object when there
     *         is none or it is not valid JSON. Changes take effect through setJSONObject.
     */
    public JSONObject getJSONObject() {
        return parseJSONData(jsonData);
    }

    /** @return the JSON object of the text, a new empty one when it is blank or not valid JSON. */
    static JSONObject parseJSONData(String jsonData) {
        if (StringUtils.isBlank(jsonData)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(jsonData);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setJSONObject(JSONObject jsonObject) {
        jsonData = jsonObject != null ? jsonObject.toString() : null;
    }

    public void setJSONData(String jsonData) {
        this.jsonData = jsonData;
    }

    // E-mail addresses ///////////////////////////////////////////////////////

    /**
     * @return the addresses of the account, lower case, in the order added; a copy.
     */
    public List<String> getEmails() {
        return new ArrayList<>(emails);
    }

    /**
     * @return the first address of the account (without an origin note after ':'), else the
     *         username if it is an address, else null.
     */
    public String getEmail() {
        for (String email : emails) {
            String address = email.contains(":") ? email.substring(0, email.indexOf(':')) : email;
            if (StringUtils.isNotBlank(address)) {
                return address;
            }
        }
        return Util.isValidEmail(username) ? username : null;
    }

    /**
     * Adds the address in lower case, unless blank or already there.
     */
    public void addEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return;
        }
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        if (!emails.contains(normalized)) {
            emails.add(normalized);
        }
    }

    /**
     * Removes all addresses of the account.
     */
    public void clearEmails() {
        emails.clear();
    }

    /**
     * Removes the address, ignoring case.
     */
    public void removeEmail(String email) {
        if (email != null) {
            emails.removeIf(e -> e.equalsIgnoreCase(email.trim()));
        }
    }

    // Organization and groups ////////////////////////////////////////////////

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isMemberOfOrganization() {
        return StringUtils.isNotBlank(organizationOID);
    }

    /**
     * @return true when the account (or one of its groups) holds the admin permission of any
     *         organization.
     */
    public boolean isAdminOfAnyOrganization() {
        for (Permission permission : heldPermissions()) {
            if (permission instanceof OrganizationAdminPermission) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the account belongs to an organization and holds its admin permission.
     */
    public boolean isAdminOfOwnOrganization() {
        return isMemberOfOrganization()
            && holds(OrganizationAdminPermission.of(organizationOID));
    }

    /**
     * @return the groups the account is a direct member of; a copy.
     */
    public Collection<Group> getGroups() {
        return new ArrayList<>(groups);
    }

    public void addGroup(Group group) {
        Reject.ifNull(group, "Group is null");
        groups.add(group);
    }

    public void removeGroup(Group... toRemove) {
        if (toRemove != null) {
            groups.removeAll(List.of(toRemove));
        }
    }

    /**
     * @return the groups of the account and, transitively, their parent groups, each once.
     */
    Collection<Group> allGroups() {
        List<Group> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<Group> queue = new ArrayDeque<>(groups);
        while (!queue.isEmpty()) {
            Group group = queue.poll();
            if (group != null && seen.add(group.getOID())) {
                result.add(group);
                queue.addAll(group.getParents());
            }
        }
        return result;
    }

    // Permissions ////////////////////////////////////////////////////////////

    /**
     * @return the account's own permissions (not those of its groups); a copy.
     */
    public Collection<Permission> getPermissions() {
        List<Permission> result = new ArrayList<>(permissions.size());
        for (Permission permission : permissions) {
            if (permission != null) {
                result.add(permission);
            }
        }
        return result;
    }

    public void grant(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        permissions.add(permission);
    }

    public void revoke(Permission permission) {
        if (permission != null) {
            permissions.remove(permission);
        }
    }

    /**
     * Revokes every own folder permission.
     */
    public void revokeAllFolderPermission() {
        permissions.removeIf(p -> p instanceof FolderPermission);
    }

    /**
     * Revokes every own permission on the folder.
     */
    public void revokeAllFolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        permissions.removeIf(p -> p instanceof FolderPermission
            && ((FolderPermission) p).getFolder().getId().equals(folder.getId()));
    }

    /**
     * @return true when the account holds the permission: by its own permissions, its groups',
     *         as server admin or as admin of its own organization (see the class comment).
     */
    public boolean hasPermission(Permission permission) {
        Reject.ifNull(permission, "Permission is null");
        if (permission instanceof FolderPermission) {
            return hasPermission((FolderPermission) permission, null);
        }
        for (Permission held : heldPermissions()) {
            if (held.implies(permission)) {
                return true;
            }
        }
        return isAdminOfOwnOrganization()
            && OrganizationAdminPermission.helperGrants(this, permission);
    }

    /**
     * Like hasPermission(Permission) for a folder permission, with the sub folders interrupting
     * the inheritance of permissions in the folder's tree given.
     *
     * @param barriers
     *            the sub folders of the tree that interrupt the inheritance; null to take the
     *            known ones.
     */
    public boolean hasPermission(FolderPermission permission, FolderInfo[] barriers) {
        Reject.ifNull(permission, "Permission is null");
        boolean admin = false;
        for (Permission held : heldPermissions()) {
            if (held instanceof FolderPermission) {
                FolderPermission heldFolderPermission = (FolderPermission) held;
                if (heldFolderPermission.grantsLevelOf(permission) && FolderPermissions
                    .reaches(heldFolderPermission, permission.getFolder(), barriers))
                {
                    return true;
                }
            } else if (held.implies(permission)) {
                return true;
            }
            admin |= held instanceof AdminPermission;
        }
        if (admin && AdminPermission.impliesFolderPermission(this, permission)) {
            return true;
        }
        return isAdminOfOwnOrganization()
            && OrganizationAdminPermission.helperGrants(this, permission);
    }

    // True when the account or one of its groups holds exactly this permission or one implying it,
    // without the admin and organization rules.
    private boolean holds(Permission permission) {
        for (Permission held : heldPermissions()) {
            if (held.implies(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the own permissions followed by those of all groups, without unreadable entries.
     */
    private List<Permission> heldPermissions() {
        List<Permission> result = new ArrayList<>(permissions);
        for (Group group : allGroups()) {
            result.addAll(group.ownPermissions());
        }
        result.removeIf(Objects::isNull);
        return result;
    }

    // Folder access //////////////////////////////////////////////////////////

    /**
     * @return the highest own permission stored for exactly this folder, null if none.
     */
    public FolderPermission getDirectPermissionFor(FolderInfo folder) {
        return FolderPermissions.direct(getPermissions(), folder);
    }

    /**
     * @return the highest access the account's own permissions give on the folder, directly or
     *         inherited from an enclosing folder, as a permission on this folder; null if none.
     *         Groups are not included.
     */
    public FolderPermission getPermissionFor(FolderInfo folder) {
        return FolderPermissions.effective(getPermissions(), folder);
    }

    /**
     * @return the highest access level the account has on the folder, NO_ACCESS for none.
     */
    public AccessMode getAllowedAccess(FolderInfo folder) {
        return FolderPermissions.highestLevel(folder, p -> hasPermission(p, null));
    }

    /**
     * Like getAllowedAccess(FolderInfo), with the sub folders interrupting the inheritance given.
     */
    public AccessMode getAllowedAccess(FolderInfo folder, FolderInfo[] barriers) {
        return FolderPermissions.highestLevel(folder, p -> hasPermission(p, barriers));
    }

    /**
     * @return the access level at a path in the folder: that of the deepest sub folder holding
     *         the path, or of the folder itself.
     */
    public AccessMode getAllowedAccess(FolderInfo folder, String relativePath) {
        return getAllowedAccess(FolderPermissions.governingFolder(folder, relativePath));
    }

    public boolean hasReadPermissions(FolderInfo folder) {
        return folder != null && hasPermission(FolderPermission.read(folder));
    }

    public boolean hasReadPermissions(FolderInfo folder, FolderInfo[] barriers) {
        return folder != null && hasPermission(FolderPermission.read(folder), barriers);
    }

    public boolean hasReadPermissions(FolderInfo folder, String relativePath) {
        return folder != null && hasPermission(FolderPermission.read(
            FolderPermissions.governingFolder(folder, relativePath)));
    }

    public boolean hasWritePermissions(FolderInfo folder) {
        return folder != null && hasPermission(FolderPermission.readWrite(folder));
    }

    public boolean hasWritePermissions(FolderInfo folder, String relativePath) {
        return folder != null && hasPermission(FolderPermission.readWrite(
            FolderPermissions.governingFolder(folder, relativePath)));
    }

    public boolean hasAdminPermission(FolderInfo folder) {
        return folder != null && hasPermission(FolderPermission.admin(folder));
    }

    public boolean hasAdminPermission(FolderInfo folder, String relativePath) {
        return folder != null && hasPermission(FolderPermission.admin(
            FolderPermissions.governingFolder(folder, relativePath)));
    }

    public boolean hasOwnerPermission(FolderInfo folder) {
        return folder != null && hasPermission(FolderPermission.owner(folder));
    }

    /**
     * @return the folders the account reaches through a folder permission of its own or of its
     *         groups, each once.
     */
    public List<FolderInfo> getFolders() {
        Map<String, FolderInfo> folders = new LinkedHashMap<>();
        for (Permission permission : heldPermissions()) {
            if (permission instanceof FolderPermission
                && !(permission instanceof FolderDeletePermission))
            {
                FolderInfo folder = ((FolderPermission) permission).getFolder();
                folders.putIfAbsent(folder.getId(), folder);
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * @return the folders the account owns itself; they count against its quota and folder limit.
     */
    public List<FolderInfo> getFoldersCharged() {
        Map<String, FolderInfo> folders = new LinkedHashMap<>();
        for (Permission permission : getPermissions()) {
            if (permission instanceof FolderOwnerPermission) {
                FolderInfo folder = ((FolderPermission) permission).getFolder();
                folders.putIfAbsent(folder.getId(), folder);
            }
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * @return true when the account owns a folder of that name (ignoring case).
     */
    public boolean ownsFolderWithName(String folderName) {
        if (folderName == null) {
            return false;
        }
        for (FolderInfo folder : getFoldersCharged()) {
            if (folderName.equalsIgnoreCase(folder.getName())) {
                return true;
            }
        }
        return false;
    }

    public FolderInfo getDefaultSynchronizedFolder() {
        return defaultSynchronizedFolder;
    }

    public void setDefaultSynchronizedFolder(FolderInfo defaultSynchronizedFolder) {
        this.defaultSynchronizedFolder = defaultSynchronizedFolder;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    // Subscription, licence and limits ///////////////////////////////////////

    public OnlineStorageSubscription getOSSubscription() {
        if (osSubscription == null) {
            // Hibernate leaves an embedded value null when all its columns are null.
            osSubscription = new OnlineStorageSubscription();
        }
        return osSubscription;
    }

    /**
     * @return true for an account with no storage of its own that is no server admin: it may only
     *         be given folder access up to the configured limited-user level. The account of a
     *         federated partner is none: its storage is at the partner.
     */
    public boolean isLimitedUser() {
        return getOSSubscription().getStorageSize() == 0
            && !hasPermission(AdminPermission.INSTANCE) && !isFederatedAccount();
    }

    /**
     * Lifts the blocks of an account disabled for its usage or its expiry, e.g. after it left the
     * organization that was charged for it.
     */
    public void enable(Controller controller) {
        getOSSubscription().setDisabledUsageDate(null);
        getOSSubscription().setDisabledExpirationDate(null);
    }

    public boolean isProUser() {
        return proUser;
    }

    public int getAutoRenewDevices() {
        return autoRenewDevices;
    }

    public Date getAutoRenewTill() {
        return autoRenewTill;
    }

    /**
     * Sets the licence: number of devices, end of the automatic renewal (null for none) and the
     * pro status.
     */
    public void setAutoRenew(int devices, Date till, boolean pro) {
        this.autoRenewDevices = devices;
        this.autoRenewTill = till;
        this.proUser = pro;
    }

    /**
     * @return the maximum number of folders; null or negative for no limit.
     */
    public Integer getMaxFolders() {
        return maxFolders;
    }

    public void setMaxFolders(Integer maxFolders) {
        this.maxFolders = maxFolders;
    }

    public boolean isMaxFoldersUnlimited() {
        return maxFolders == null || maxFolders < 0;
    }

    public void setMaxFoldersUnlimited() {
        maxFolders = -1;
    }

    public int getAgreedToSVersion() {
        return agreedToSVersion;
    }

    public void setAgreedToSVersion(int agreedToSVersion) {
        this.agreedToSVersion = agreedToSVersion;
    }

    public Collection<String> getLicenseKeyFiles() {
        return new ArrayList<>(licenseKeyFileList);
    }

    /** Lists a licence key file (its name under the maintenance folder's license_keys/). */
    public void addLicenseKeyFile(String fileName) {
        if (!licenseKeyFileList.contains(fileName)) {
            licenseKeyFileList.add(fileName);
        }
    }

    // Dates //////////////////////////////////////////////////////////////////

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    /**
     * @return when the account was activated; null while it is not.
     */
    public Date getActivationDate() {
        return activated;
    }

    public void setActivationDate(Date activationDate) {
        this.activated = activationDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public MemberInfo getLastLoginFrom() {
        return lastLoginFrom;
    }

    /**
     * Records a login now from the computer (null for a login without one, e.g. from the web). A
     * computer not seen before is added to the devices of the account.
     *
     * @return true when the devices changed, so the whole account has to be stored; false when
     *         only the date and the computer of the last login changed.
     */
    public boolean setLastLoginFrom(MemberInfo node) {
        lastLoginDate = new Date();
        lastLoginFrom = node;
        return node != null && devices.add(node);
    }

    @Override
    public void setCreatedNowBy(Account createdBy) {
        auditFields().setCreatedNowBy(createdBy);
    }

    @Override
    public void setModifiedNowBy(Account modifiedBy) {
        auditFields().setModifiedNowBy(modifiedBy);
    }

    private AuditFields auditFields() {
        if (auditFields == null) {
            auditFields = new AuditFields();
        }
        return auditFields;
    }

    // Servers and devices ////////////////////////////////////////////////////

    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public void setServerStatic(boolean serverStatic) {
        this.serverStatic = serverStatic;
    }

    /**
     * @return the computers the account logged in from; a copy.
     */
    public Collection<MemberInfo> getDevices() {
        return new ArrayList<>(devices);
    }

    /**
     * @return the access tokens of the account at federated services, by service; a copy.
     */
    public Map<ServerInfo, String> getTokens() {
        return new LinkedHashMap<>(tokens);
    }

    /**
     * @return the access token of the account at the federated service, null if none.
     */
    public String getToken(ServerInfo service) {
        return service != null ? tokens.get(service) : null;
    }

    /**
     * Keeps the access token at the federated service; a blank token removes it.
     */
    public void setToken(ServerInfo service, String token) {
        Reject.ifNull(service, "Service is null");
        if (StringUtils.isBlank(token)) {
            tokens.remove(service);
        } else {
            tokens.put(service, token);
        }
    }

    // Merge and collections //////////////////////////////////////////////////

    /**
     * Takes over what the other account holds: its permissions, groups, addresses (its username
     * too, when it is one), devices, licence key files and the service tokens this account lacks.
     * The larger quota (unlimited first) and the later end of service win; an organization is
     * taken when this account has none. A note records the merge.
     */
    public void mergeAccounts(Account other) {
        Reject.ifNull(other, "Account is null");
        Reject.ifTrue(equals(other), "Unable to merge an account into itself: " + this);
        for (Permission permission : other.getPermissions()) {
            grant(permission);
        }
        for (Group group : other.getGroups()) {
            addGroup(group);
        }
        if (Util.isValidEmail(other.username)) {
            addEmail(other.username);
        }
        for (String email : other.emails) {
            addEmail(email);
        }
        devices.addAll(other.devices);
        for (String file : other.licenseKeyFileList) {
            if (!licenseKeyFileList.contains(file)) {
                licenseKeyFileList.add(file);
            }
        }
        for (Map.Entry<ServerInfo, String> entry : other.tokens.entrySet()) {
            tokens.putIfAbsent(entry.getKey(), entry.getValue());
        }
        if (!isMemberOfOrganization()) {
            organizationOID = other.organizationOID;
        }
        OnlineStorageSubscription mine = getOSSubscription();
        OnlineStorageSubscription theirs = other.getOSSubscription();
        if (!mine.isUnlimited() && (theirs.isUnlimited()
            || theirs.getStorageSize() > mine.getStorageSize()))
        {
            mine.setStorageSize(theirs.getStorageSize());
        }
        if (mine.getValidTill() != null && (theirs.getValidTill() == null
            || theirs.getValidTill().after(mine.getValidTill())))
        {
            mine.setValidTill(theirs.getValidTill());
        }
        addNotesWithDate("Merged account " + other.username + " (" + other.oid + ")");
    }

    /**
     * Replaces the collections loaded from the database by plain thread-safe copies, so the
     * account can be used and shared after its session ended. Collections the session did not
     * load stay as they are. Permissions that could not be read are dropped.
     */
    public void convertCollections() {
        if (Hibernate.isInitialized(permissions)) {
            Set<Permission> converted = new CopyOnWriteArraySet<>();
            for (Permission permission : permissions) {
                if (permission != null) {
                    converted.add(permission);
                }
            }
            permissions = converted;
        }
        if (Hibernate.isInitialized(emails)) {
            emails = new CopyOnWriteArrayList<>(emails);
        }
        if (Hibernate.isInitialized(groups)) {
            Set<Group> converted = new CopyOnWriteArraySet<>(groups);
            converted.forEach(Group::convertCollections);
            groups = converted;
        }
        if (Hibernate.isInitialized(devices)) {
            devices = new CopyOnWriteArraySet<>(devices);
        }
        if (Hibernate.isInitialized(licenseKeyFileList)) {
            licenseKeyFileList = new CopyOnWriteArrayList<>(licenseKeyFileList);
        }
        if (Hibernate.isInitialized(tokens)) {
            tokens = new ConcurrentHashMap<>(tokens);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Account && oid != null
            && oid.equals(((Account) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Account '" + (username != null ? username : oid) + "'";
    }
}
