/*
 * Builds and reads the text form of a license. toFileContent lays out a fixed header and then a
 * block of "Label: value" lines with CRLF endings between START_MARKER and END_MARKER, taking the
 * encoded key from the subclass's encodeKey, and writeToFile stores that text as UTF-8. Loading
 * runs the other way: loadFromFile reads a file into a string, parseContents checks markers and
 * labels and pulls values out with extractValue, and every load path, the configuration one
 * included, ends in applyLicense, which hands key and email to LicenseKeyParser to fill the given
 * LicenseKey. One default factory, replaceable through setDefault, is shared through static state.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

/**
 * Entrypoint for encoding and decoding PowerFolder license keys.
 */
public abstract class LicenseKeyFactory extends Loggable {

    /**
     * getDefault hands out whichever instance setDefault stored last; until then it is a
     * DefaultLicenseKeyFactory.
     */
    private static LicenseKeyFactory defaultFactory = new DefaultLicenseKeyFactory();

    /**
     * The parser splits this many trailing characters off the unpacked key as the signature and
     * treats the rest as the payload.
     */
    public static final int SIGNATURE_LENGTH = 24;

    /**
     * Each label is written as "Label: value" and found again by extractValue through the same
     * "Label: " prefix, so changing a label's text stops older files from being read.
     */
    public static final String KEY_LABEL = "License Key";
    public static final String COMPUTERS_LABEL = "Number of Computers";
    public static final String EMAIL_LABEL = "Email";
    public static final String ORDER_NUMBER_LABEL = "Order Number";
    public static final String VALID_FROM_LABEL = "Valid from";
    public static final String VALID_TO_LABEL = "Valid to";
    public static final String INSTALLATION_TYPE_LABEL = "Installation Type";
    public static final String ALLOWED_GB_LABEL = "Allowed GB";
    public static final String UPDATE_USERNAME_LABEL = "UpdateService username";
    public static final String UPDATE_PASSWORD_LABEL = "UpdateService password";
    public static final String PLUGINS_LABEL = "Plugins";
    /**
     * parseContents rejects any content that lacks either marker.
     */
    public static final String START_MARKER = "#LICENSE INFORMATION START------";
    public static final String END_MARKER = "#LICENSE INFORMATION END--------";

    /**
     * @return the default factory
     */
    public static LicenseKeyFactory getDefault() {
        return defaultFactory;
    }

    /**
     * Sets a new default factory.
     *
     * @param factory
     *            the new default factory.
     */
    public static void setDefault(LicenseKeyFactory factory) {
        Logger.getLogger(LicenseKeyFactory.class.getName()).fine(
            "Setting new default license key factory: " + factory);
        defaultFactory = factory;
    }

    /**
     * @return if this factory supports encoding or not.
     */
    public abstract boolean isSupported();

    /**
     * Encodes a new license key with the given details.
     *
     * @param details
     *            the details to put in
     * @return the encoded license key.
     */
    public abstract String encodeKey(LicenseKey details);

    /**
     * Writes the license key as file content to the given file.
     */
    public void writeToFile(LicenseKey licenseKey, Path targetFile)
        throws IOException {
        String content = toFileContent(licenseKey);
        // Null content means encodeKey gave no key, which toFileContent has already logged, so the
        // target file is neither created nor truncated.
        if (content == null) {
            // No content, nothing to write.
            return;
        }
        // With no open options the file is created, or truncated if it already exists.
        OutputStream fOut = Files.newOutputStream(targetFile);
        OutputStreamWriter out = new OutputStreamWriter(fOut,"UTF-8");

        out.write(content);
        // Closing the writer flushes the encoded text and also closes fOut.
        out.close();
        fOut.close();
    }

    /**
     * Returns null when encodeKey yields null; otherwise the text ends with END_MARKER and has no
     * trailing line break.
     */
    public String toFileContent(LicenseKey license) {
        String encodedKey = encodeKey(license);
        if (encodedKey == null) {
            // No key, can't print.
            logWarning("Unable to create license key: "
                + license);
            return null;
        }

        StringBuffer fileContent = new StringBuffer();
        fileContent.append("License Key File\r\n");
        fileContent.append("----------------\r\n");
        fileContent.append("\r\n");
        fileContent.append("This file contains your license information.\r\n");
        fileContent.append("It proves that you purchased the software.\r\n");
        fileContent
            .append("Never give this file out to anyone untrusted!\r\n");
        fileContent.append("Save this file in a secure location!\r\n");
        fileContent.append("\r\n");

        fileContent.append(START_MARKER);
        fileContent.append("\r\n");

        fileContent.append(ORDER_NUMBER_LABEL + ": " + license.getOrderNumber());
        fileContent.append("\r\n");
        fileContent.append(EMAIL_LABEL + ": " + license.getEmail());
        fileContent.append("\r\n");

        if (license.getInstallationType() != null) {
            fileContent.append(INSTALLATION_TYPE_LABEL + ": "
                + license.getInstallationType().name());
            fileContent.append("\r\n");
        }

        fileContent.append(COMPUTERS_LABEL + ": "
            + license.getMaxComputers());
        fileContent.append("\r\n");
        // Sub-devices, users and allowed GB are only written when set (above zero, user-limited,
        // non-zero), so short licenses keep a short file.
        if (license.getMaxSubDevices() > 0) {
            fileContent.append("Number of Sub-Devices: "
                + license.getMaxSubDevices());
            fileContent.append("\r\n");
        }
        if (license.isUserLimited()) {
            fileContent.append("Number of Users: "
                + license.getMaxUsers());
            fileContent.append("\r\n");
        }
        if (license.getAllowedGB() != 0) {
            fileContent.append(ALLOWED_GB_LABEL + ": "
                + license.getAllowedGB());
            fileContent.append("\r\n");
        }

        // A key spanning several lines goes on its own lines after "License Key: " and is closed
        // by "License Key;", which lets extractValue read up to that terminator instead of the
        // first line end.
        if (encodedKey.contains("\n") || encodedKey.contains("\r")) {
            fileContent.append(KEY_LABEL + ": ");
            fileContent.append("\r\n");
            fileContent.append(encodedKey);
            fileContent.append("\r\n");
            fileContent.append(KEY_LABEL
                + ";");
        } else {
            fileContent.append(KEY_LABEL + ": " + encodedKey);
        }

        fileContent.append("\r\n");
        if (license.getValidFrom() != null) {
            // createDateFormat writes only the day, e.g. 2020-01-31, so any time of day in the
            // bean is dropped.
            fileContent.append(VALID_FROM_LABEL + ": "
                + createDateFormat().format(license.getValidFrom()));
            fileContent.append("\r\n");
        }
        if (license.getValidTo() != null) {
            fileContent.append(VALID_TO_LABEL + ": "
                + createDateFormat().format(license.getValidTo()));
            fileContent.append("\r\n");
        }

        // The password line is tied to a non-blank username and is not written on its own.
        if (!StringUtils.isEmpty(license.getUpdateUsername())) {
            // UpdateService "Account"
            fileContent.append(UPDATE_USERNAME_LABEL + ": "
                + license.getUpdateUsername());
            fileContent.append("\r\n");
            fileContent.append(UPDATE_PASSWORD_LABEL + ": "
                + license.getUpdatePassword());
            fileContent.append("\r\n");
        }

        fileContent.append(END_MARKER);
        return fileContent.toString();

    }

    // /////////////////
    // Saving / Loading
    // /////////////////

    public LicenseKey loadFromConfig(LicenseKey licenseKey, Controller controller) {
        Reject.ifNull(controller, "Controller is null");

        String key = ConfigurationProEntry.LICENSE_KEY
            .getValue(controller);
        String email = ConfigurationProEntry.LICENSE_EMAIL
            .getValue(controller);

        // The bean is filled in place from the two configuration values and returned; its file
        // content is not touched here.
        applyLicense(licenseKey, key, email);

        return licenseKey;
    }

    public void saveToConfig(LicenseKey licenseKey, Controller controller) {
        // Only key and email are stored, since the parser derives every other field from them when
        // loadFromConfig reads them back.
        ConfigurationProEntry.LICENSE_KEY.setValue(controller,
            licenseKey.getKey());
        ConfigurationProEntry.LICENSE_EMAIL.setValue(controller,
            licenseKey.getEmail());
    }

    public LicenseKey loadFromFile(Path file) {
        return loadFromFile(new LicenseKey(), file);
    }

    public LicenseKey loadFromFile(LicenseKey licenseKey, Path file) {
        // The stream is decoded as UTF-8 and read one char at a time into the builder;
        // try-with-resources closes both streams on any exit.
        try (final InputStream fIn = new BufferedInputStream(
                Files.newInputStream(file));
             final InputStreamReader in = new InputStreamReader(fIn, "UTF-8")) {

            StringBuilder builder = new StringBuilder();
            int i;
            while ((i = in.read()) != -1) {
                builder.append((char) i);
            }
            return parseContents(licenseKey, builder.toString());
        } catch (Exception e) {
            logFine("Unable read license key file: " + file + ". " + e);
            logFiner(e);
        }
        return null;
    }

    public LicenseKey parseFromString(String fileContent) {
        LicenseKey licenseKey = new LicenseKey();
        return parseContents(licenseKey, fileContent);
    }

    public LicenseKey parseContents(LicenseKey licenseKey,
        String contents) {
        try {
            // Checks run before the bean is touched, so invalid content returns null and leaves
            // the given LicenseKey unchanged.
            Reject
                .ifBlank(contents, "Contents are blank");
            Reject.ifTrue(!contents.contains(START_MARKER),
                "Invalid");
            Reject.ifTrue(!contents.contains(END_MARKER), "Invalid");
            Reject.ifTrue(!contents.contains(EMAIL_LABEL), "Invalid");
            // These are plain substring tests, so a label text anywhere in the content passes, not
            // only a "Label: " line.
            Reject.ifTrue(!contents.contains(KEY_LABEL), "Invalid");
        } catch (Exception e) {
            logFiner("Invalid license key. " + e);
            return null;
        }

        String email = extractValue(contents, EMAIL_LABEL);
        // The key is stored on the bean before applyLicense, which sets it again from the same
        // value whenever key and email are non-blank.
        String key = extractValue(contents, KEY_LABEL).trim();
        licenseKey.setKey(key);
        // Keeping the full text lets the bean carry its file form; parseKeyAndEmail clears it
        // instead.
        licenseKey.setFileContent(contents);
        applyLicense(licenseKey, key, email);

        // Add UpdateService "Account"
        licenseKey.setUpdateUsername(extractValue(contents,
                UPDATE_USERNAME_LABEL));
        licenseKey.setUpdatePassword(extractValue(contents,
                UPDATE_PASSWORD_LABEL));

        return licenseKey;
    }

    // Simple
    public LicenseKey parseKeyAndEmail(String key, String email) {
        LicenseKey licenseKey = new LicenseKey();
        return parseKeyAndEmail(licenseKey, key, email);
    }

    // Simple
    public LicenseKey parseKeyAndEmail(LicenseKey licenseKey,
        String key, String email) {
        // The key did not come from a file, so any file content left by an earlier parse of this
        // bean is dropped.
        licenseKey.setFileContent(null);
        return applyLicense(licenseKey, key, email);
    }

    // /////////////////
    // Helper code
    // /////////////////

    /**
     * Installs the new key parsed to the given licensekey bean
     *
     * @param licenseKey
     * @param key
     * @param email
     * @return the given license key bean
     */
    private LicenseKey applyLicense(LicenseKey licenseKey,
                                    String key, String email) {
        // The parser catches decoding errors itself and marks the bean invalid, so bad keys come
        // back as an invalid bean.
        LicenseKeyParser.parseLicense(licenseKey, key, email);
        return licenseKey;
    }

    protected DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private String extractValue(String contents, String keyLabel) {
        String startString = keyLabel + ": ";
        String endString = keyLabel + ";";
        int posStart = contents.indexOf(startString);
        if (posStart < 0) {
            return null;
        }
        posStart += startString.length();
        int posLineEnd = contents.indexOf("\n", posStart);
        // A terminator found anywhere after the value takes precedence over the line end.
        int posEndKey = contents.indexOf(endString, posStart);
        if (posEndKey >= 0) {
            return contents.substring(posStart, posEndKey).trim();
        }
        return contents.substring(posStart, posLineEnd).trim();
    }
}
