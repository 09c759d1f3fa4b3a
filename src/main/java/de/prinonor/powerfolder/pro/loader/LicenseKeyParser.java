/*
 * Decodes a raw license key string for a given email and writes the results onto a LicenseKey: key
 * id, limits, installation type, validity dates, expiry and a validity flag. parseLicense reads a
 * leading version character, Base64-decodes the rest for versions 1 to 4, maps substitute
 * characters back to Base64 ones, splits off the trailing signature, XORs the decoded payload with
 * xorKey and reads "|"-separated fields whose count depends on the version. The signature is
 * checked by hashing the payload plus toFolderName(email) with md5, XORing and Base64-encoding the
 * hash, and comparing the result with the split-off part. Any exception while decoding marks the
 * key invalid.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseKeyParser {

    private static final Logger logger = Logger.getLogger(LicenseKeyParser.class
        .getName());

    // XOR key used to obfuscate the license data (placeholder values)
    private static final byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns false in every case.
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * Blank key or email resets count, id and validity but leaves the bean's stored key and email
     * as they were.
     */
    static void parseLicense(final LicenseKey key, String rawKey, String email) {

        if (StringUtils.isBlank(rawKey) || StringUtils.isBlank(email)) {
            key.setMaxComputers(0);
            key.setKeyId(null);
            key.setValid(false);
        } else {
            // Main decode part, grab the values from the string.
            try {

                // The first character after trimming selects the format version and is not part of
                // the payload.
                char version = rawKey.trim().charAt(0);
                String keyWithoutVersion = rawKey.trim().substring(1,
                    rawKey.trim().length());
                // Versions 1 to 4 wrap the whole body in an extra Base64 layer; other first
                // characters skip it and read only id and computer count.
                if (version == '1' || version == '2' || version == '3' ||
                    version == '4') {
                    keyWithoutVersion = new String(
                        Base64.decode(keyWithoutVersion), Convert.UTF8);
                }
                // Dashes are only grouping; '*', '@' and '#' stand for '=', '+' and '/', so
                // "AB@C*" becomes "AB+C=".
                String tmp1 = keyWithoutVersion.replace("-", "");
                tmp1 = tmp1.replace('*', '=');
                tmp1 = tmp1.replace('@', '+');
                tmp1 = tmp1.replace('#', '/');
                // A body shorter than SIGNATURE_LENGTH throws here and ends in the catch below as
                // an invalid key.
                String tmp2 = tmp1.substring(0, tmp1.length() - LicenseKeyFactory.SIGNATURE_LENGTH);
                String signature = tmp1.substring(tmp1.length() - LicenseKeyFactory.SIGNATURE_LENGTH,
                    tmp1.length());
                byte[] decoded = xorWithKey(Base64.decode(tmp2));
                String lightweightKey = new String(decoded, Convert.UTF8);

                // Underscores are ignored when reading the fields
                StringTokenizer strtok = new StringTokenizer(lightweightKey.replace("_", ""), "|");
                String keyPart = strtok.nextToken();
                int maxComputers = Integer.valueOf(strtok.nextToken());

                int maxSubdevices = 0;
                String type = null;
                if (version == '2' || version == '3' || version == '4') {
                    maxSubdevices = Integer.valueOf(strtok.nextToken());
                    type = strtok.nextToken().trim();
                }

                Date dateFrom = null;
                Date dateTo = null;
                if (version == '1' || version == '2' || version == '3' ||
                    version == '4') {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String df1 = strtok.nextToken();
                    // "-" means no bound on that side.
                    if (df1.equals("-")) {
                        dateFrom = null;
                    } else {
                        dateFrom = df.parse(df1);
                    }
                    String df2 = strtok.nextToken();
                    if (df2.equals("-")) {
                        dateTo = null;
                    } else {
                        dateTo = df.parse(df2);
                    }
                    // Moves the end date to the last millisecond of that day, e.g. 2020-12-31
                    // 00:00 becomes 23:59:59.999 local time, so the key stays valid through it.
                    if (dateTo != null) {
                        dateTo = new Date(dateTo.getTime() + 1000L * 60L * 60 * 24 -
                            1L);
                    }
                }

                int maxUsers = 0;
                if (version == '3' || version == '4') {
                    maxUsers = Integer.valueOf(strtok.nextToken());
                }

                int allowedGB = 0;
                if (version == '4') {
                    allowedGB = Integer.valueOf(strtok.nextToken());
                }

                // Test-calculate signature
                String calculatedSignature = lightweightKey + "|" +
                    toFolderName(email);
                byte[] calculatedDecode = md5(calculatedSignature
                    .getBytes(Convert.UTF8));
                String calculatedEncode = Base64.encodeBytes(xorWithKey(calculatedDecode));

                // Check license key parts
                key.setKeyId(keyPart);
                key.setExpired(false);
                // A blocked id gets zero computers and is invalid; its other limits, type and
                // dates are not set.
                if (LicenseKey.isBlocked(keyPart)) {
                    key.setMaxComputers(0);
                    key.setValid(false);

                } else {
                    // Version 1 carries no type and falls back to PRO; an unknown name throws in
                    // valueOf and makes the key invalid.
                    if (StringUtils.isNotBlank(type)) {
                        key.setInstallationType(LicenseKey.InstallationType.valueOf(type));
                    } else {
                        key.setInstallationType(LicenseKey.InstallationType.PRO);
                    }
                    key.setMaxSubDevices(maxSubdevices);
                    key.setMaxComputers(maxComputers);
                    key.setValidFrom(dateFrom);
                    key.setValidTo(dateTo);
                    key.setMaxUsers(maxUsers);
                    key.setAllowedGB(allowedGB);

                    boolean keyOK = calculatedEncode.equals(signature);

                    // Both bounds are exclusive against the current time, and expiry is flagged
                    // even when the signature did not match.
                    if (key.getValidFrom() != null || key.getValidTo() != null) {
                        boolean datesOk = (key.getValidFrom() == null || new Date().after(key.getValidFrom()))
                            && (key.getValidTo() == null || new Date().before(key.getValidTo()));

                        if (!datesOk) {
                            key.setExpired(true);
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("License key expired for " + email +
                                                 "/" + keyPart + ". " +
                                                 "Valid to: " + key.getValidTo());
                            }
                        }
                        keyOK = keyOK && datesOk;
                    }
                    key.setValid(keyOK);
                }
            } catch (Exception e) {
                // Invalid license key, set invalid.
                logger.log(Level.WARNING, "Unable to read license key: "
                    + e.toString(), e);
                // Fields set before the failure keep their values; only count, id and validity are
                // reset.
                key.setMaxComputers(0);
                key.setKeyId(null);
                key.setValid(false);
            }
            // For any non-blank input the untrimmed raw key and the email are stored, whether
            // valid or not.
            key.setKey(rawKey);
            key.setEmail(email);
        }

    }

    public static String toFolderName(String email) {
        return padOrTruncate(email.replace('@', '_').replace('.', '_'),
            20, '_').toLowerCase();
    }

    /**
     * Longer input is cut to length, shorter input is filled at the end, so the result always has
     * exactly length characters.
     */
    public static String padOrTruncate(final String str, final int length,
        final char fill) {
        StringBuffer sb = new StringBuffer(str);
        if (sb.length() > length) {
            return str.substring(0, length);
        }
        while (sb.length() < length) {
            sb.append(fill);
        }
        return sb.toString();
    }

    /**
     * Encrypt or decrypt a byte array with the XOR - key.
     *
     * @param test
     *            Byte array to encrypt or decrypt
     * @return The byte array encrypted or decrypted
     */
    public static byte[] xorWithKey(final byte[] test) {
        Reject.ifNull(test, "input is null");
        byte[] cipher = new byte[test.length];
        // simple: cipher = test xor key
        for (int i = 0; i < test.length; i++) {
            // The key index wraps modulo the key length, and applying the function twice restores
            // the input, so one method both encodes and decodes.
            int k_i = i % xorKey.length;
            byte k = xorKey[k_i];
            byte c = (byte) (test[i] ^ k);
            cipher[i] = c;
        }
        return cipher;
    }

    /**
     * Computes the MD5 hash of a byte array
     *
     * @param in
     *            The byte array to hash
     * @return The MD5 digest of the byte array
     */
    public static byte[] md5(byte[] in) {
        // A new MessageDigest is created for each call.
        return md5Digest().digest(in);
    }

    private static MessageDigest getDigest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this unchecked rethrow is not expected to
            // happen.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static MessageDigest md5Digest() {
        return getDigest("MD5");
    }
}
