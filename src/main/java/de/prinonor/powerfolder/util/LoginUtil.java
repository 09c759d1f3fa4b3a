/*
 * Password helpers. Obfuscation is a reversible, deterministic encoding for secrets that have to be
 * stored or passed on in a recoverable form (config entries ending in _OBF, the PasswordOBF request
 * parameter): the UTF-8 bytes are XORed with a fixed key and Base64-encoded. It hides a password
 * from a casual look and nothing more.
 *
 * Hashing: hashAndSalt gives "$argon2id$v=19$m=19456,t=2,p=1$<salt>$<hash>" (Argon2id through
 * Bouncy Castle) while Argon2 is enabled, the default, and "SHA-256:<salt>:<hash>" (one SHA-256
 * over salt and UTF-8 password, both Base64) while it is switched off. "SHA-256:" and "MD5:" hashes
 * count as legacy. matches checks a password against any of the three forms.
 *
 * Usernames: the setting SERVER_USERNAME_IS_EMAIL says what a login name is. "true": an e-mail
 * address only; "false" (the default): a username; "any": a username or an e-mail address. Any
 * other value is the label the login page shows for the name field, and the name is free as with
 * "any".
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class LoginUtil {

    private static final String ARGON2_PREFIX = "$argon2id$";
    private static final String SHA256_PREFIX = "SHA-256:";
    private static final String MD5_PREFIX = "MD5:";
    /** Argon2id cost: 19 MiB memory, 2 passes, 1 lane. */
    private static final int ARGON2_MEMORY_KB = 19456;
    private static final int ARGON2_ITERATIONS = 2;
    private static final int ARGON2_PARALLELISM = 1;
    private static final int HASH_LENGTH = 32;
    private static final int SALT_LENGTH = 16;
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MIN_OTP_LENGTH = 16;
    private static final int MAX_OTP_LENGTH = 256;
    /** The SERVER_USERNAME_IS_EMAIL value for "username or e-mail address". */
    public static final String USERNAME_IS_EMAIL_ANY = "any";
    private static final byte[] OBFUSCATION_KEY =
        digest("SHA-256", LoginUtil.class.getName().getBytes(StandardCharsets.UTF_8));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final java.util.Base64.Encoder B64 =
        java.util.Base64.getEncoder().withoutPadding();

    private static volatile boolean argon2Enabled = true;

    private LoginUtil() {
    }

    // Obfuscation ////////////////////////////////////////////////////////////

    /** @return the obfuscated form of the password, or null for null. Equal input, equal output. */
    public static String obfuscate(char[] password) {
        if (password == null) {
            return null;
        }
        byte[] bytes = toUTF8(password);
        xor(bytes);
        String result = Base64.encodeBytes(bytes);
        Arrays.fill(bytes, (byte) 0);
        return result;
    }

    /** @return the password behind an obfuscated text, or null for null or text that is not one. */
    public static char[] deobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(obfuscated);
        } catch (IllegalArgumentException e) {
            return null;
        }
        xor(bytes);
        try {
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes));
            char[] result = Arrays.copyOf(chars.array(), chars.limit());
            Arrays.fill(chars.array(), '\0');
            return result;
        } catch (CharacterCodingException e) {
            return null;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Overwrites the password characters; null is ignored. */
    public static void clear(char[] password) {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }

    // Hashing ////////////////////////////////////////////////////////////////

    public static boolean isArgon2Enabled() {
        return argon2Enabled;
    }

    /** Switches the scheme of new hashes between Argon2id (true) and salted SHA-256 (false). */
    public static void setArgon2Enabled(boolean enabled) {
        argon2Enabled = enabled;
    }

    /** @return a new salted hash of the password in the current scheme. */
    public static String hashAndSalt(char[] password) {
        Reject.ifNull(password, "Password");
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        if (argon2Enabled) {
            return ARGON2_PREFIX + "v=19$m=" + ARGON2_MEMORY_KB + ",t=" + ARGON2_ITERATIONS + ",p="
                + ARGON2_PARALLELISM + "$" + B64.encodeToString(salt) + "$"
                + B64.encodeToString(argon2(password, salt, ARGON2_MEMORY_KB, ARGON2_ITERATIONS,
                    ARGON2_PARALLELISM, HASH_LENGTH));
        }
        return SHA256_PREFIX + B64.encodeToString(salt) + ":"
            + B64.encodeToString(saltedDigest("SHA-256", salt, password));
    }

    /**
     * @return true when the password is the one behind the hash (Argon2id, SHA-256 or MD5 form);
     *         false for null or an unknown form.
     */
    public static boolean matches(char[] password, String hash) {
        if (password == null || hash == null) {
            return false;
        }
        try {
            if (hash.startsWith(ARGON2_PREFIX)) {
                // "", "argon2id", "v=19", "m=..,t=..,p=..", salt, hash
                String[] parts = hash.split("\\$");
                if (parts.length != 6 || !parts[2].equals("v=19")) {
                    return false;
                }
                int m = 0;
                int t = 0;
                int p = 0;
                for (String kv : parts[3].split(",")) {
                    int v = Integer.parseInt(kv.substring(2));
                    switch (kv.substring(0, 2)) {
                        case "m=": m = v; break;
                        case "t=": t = v; break;
                        case "p=": p = v; break;
                        default: return false;
                    }
                }
                byte[] expected = java.util.Base64.getDecoder().decode(parts[5]);
                return MessageDigest.isEqual(expected, argon2(password,
                    java.util.Base64.getDecoder().decode(parts[4]), m, t, p, expected.length));
            }
            String algorithm = hash.startsWith(SHA256_PREFIX) ? "SHA-256"
                : hash.startsWith(MD5_PREFIX) ? "MD5" : null;
            if (algorithm == null) {
                return false;
            }
            String[] parts = hash.substring(hash.indexOf(':') + 1).split(":");
            if (parts.length != 2) {
                return false;
            }
            byte[] salt = java.util.Base64.getDecoder().decode(parts[0]);
            return MessageDigest.isEqual(java.util.Base64.getDecoder().decode(parts[1]),
                saltedDigest(algorithm, salt, password));
        } catch (RuntimeException e) {
            // Damaged hash text: no password matches it.
            return false;
        }
    }

    /** True for text in one of the hash forms, as opposed to a plain password. */
    public static boolean isHashed(String value) {
        return value != null && (value.startsWith(ARGON2_PREFIX) || isLegacyHash(value));
    }

    /** True for the legacy SHA-256 and MD5 forms. */
    public static boolean isLegacyHash(String hash) {
        return hash != null && (hash.startsWith(SHA256_PREFIX) || hash.startsWith(MD5_PREFIX));
    }

    /**
     * True when a stored password is not in the scheme new hashes get: with Argon2 on, anything
     * but Argon2id; with it off, anything but SHA-256. A blank value (no local password) never
     * needs a rehash.
     */
    public static boolean needsRehash(String hash) {
        if (StringUtils.isBlank(hash)) {
            return false;
        }
        return argon2Enabled ? !hash.startsWith(ARGON2_PREFIX) : !hash.startsWith(SHA256_PREFIX);
    }

    // Policies ///////////////////////////////////////////////////////////////

    /**
     * The password rule for accounts: at least 8 characters, no control characters, and characters
     * from at least three of the four classes lower case, upper case, digit and other. Null fails.
     */
    public static boolean satisfiesUnixPolicy(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isISOControl(c)) {
                return false;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int classes = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return classes >= 3;
    }

    /**
     * True when the text can be a one-time password: 16 to 256 letters, digits, '-' or '_' (an id
     * from IdGenerator.makeId qualifies). Checked before an OTP is stored or looked up.
     */
    public static boolean isOTPValid(String otp) {
        if (otp == null || otp.length() < MIN_OTP_LENGTH || otp.length() > MAX_OTP_LENGTH) {
            return false;
        }
        for (int i = 0; i < otp.length(); i++) {
            char c = otp.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_'))
            {
                return false;
            }
        }
        return true;
    }

    // Usernames //////////////////////////////////////////////////////////////

    /** True when login names must be e-mail addresses (SERVER_USERNAME_IS_EMAIL "true"). */
    public static boolean isUsernameEmailOnly(Controller controller) {
        return "true".equalsIgnoreCase(usernameIsEmail(controller));
    }

    /** True when login names may be usernames or e-mail addresses (SERVER_USERNAME_IS_EMAIL "any"). */
    public static boolean isUsernameAny(Controller controller) {
        return USERNAME_IS_EMAIL_ANY.equalsIgnoreCase(usernameIsEmail(controller));
    }

    /** True when SERVER_USERNAME_IS_EMAIL is "true" or "false" rather than another value. */
    public static boolean isBoolConfValue(Controller controller) {
        String value = usernameIsEmail(controller);
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    /**
     * True when the name can be a login name: not blank, no control characters, and a valid
     * e-mail address when login names must be e-mail addresses.
     */
    public static boolean isValidUsername(Controller controller, String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        for (int i = 0; i < username.length(); i++) {
            if (Character.isISOControl(username.charAt(i))) {
                return false;
            }
        }
        return !isUsernameEmailOnly(controller) || Util.isValidEmail(username);
    }

    private static String usernameIsEmail(Controller controller) {
        String value = ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValue(controller);
        return value != null ? value.trim() : "";
    }

    // Login links ////////////////////////////////////////////////////////////

    /**
     * Adds the login parameters to a URL: "Username" when a username is given and "PasswordOBF"
     * (the obfuscated password) when a password is given, before any "#fragment".
     */
    public static String decorateURL(String url, String username, char[] password) {
        if (url == null) {
            return null;
        }
        StringBuilder params = new StringBuilder();
        if (StringUtils.isNotBlank(username)) {
            params.append("Username=").append(Util.encodeForURL(username));
        }
        if (password != null && password.length > 0) {
            params.append(params.length() > 0 ? "&" : "").append("PasswordOBF=")
                .append(Util.encodeForURL(obfuscate(password)));
        }
        if (params.length() == 0) {
            return url;
        }
        int hashPos = url.indexOf('#');
        String base = hashPos >= 0 ? url.substring(0, hashPos) : url;
        String fragment = hashPos >= 0 ? url.substring(hashPos) : "";
        String sep = base.indexOf('?') < 0 ? "?"
            : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + sep + params + fragment;
    }

    /** As decorateURL with a char[] password; password is the plain password or null. */
    public static String decorateURL(String url, String username, String password) {
        return decorateURL(url, username, password != null ? password.toCharArray() : null);
    }

    // Internals //////////////////////////////////////////////////////////////

    private static byte[] argon2(char[] password, byte[] salt, int memoryKB, int iterations,
        int parallelism, int length)
    {
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withMemoryAsKB(memoryKB)
            .withIterations(iterations)
            .withParallelism(parallelism)
            .withSalt(salt)
            .build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);
        byte[] out = new byte[length];
        byte[] pw = toUTF8(password);
        try {
            generator.generateBytes(pw, out);
        } finally {
            Arrays.fill(pw, (byte) 0);
        }
        return out;
    }

    private static byte[] saltedDigest(String algorithm, byte[] salt, char[] password) {
        byte[] pw = toUTF8(password);
        byte[] input = new byte[salt.length + pw.length];
        System.arraycopy(salt, 0, input, 0, salt.length);
        System.arraycopy(pw, 0, input, salt.length, pw.length);
        try {
            return digest(algorithm, input);
        } finally {
            Arrays.fill(pw, (byte) 0);
            Arrays.fill(input, (byte) 0);
        }
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    private static byte[] toUTF8(char[] chars) {
        ByteBuffer buf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
        Arrays.fill(buf.array(), (byte) 0);
        return bytes;
    }

    private static void xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= OBFUSCATION_KEY[i % OBFUSCATION_KEY.length];
        }
    }
}
