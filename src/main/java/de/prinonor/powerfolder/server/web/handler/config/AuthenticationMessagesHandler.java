/*
 * Keeps the HTML messages shown at login, registration and login popups as files in a server
 * message folder, one file per config key as listed in messageFiles. saveMessage sanitizes the
 * HTML, reads the old text for the audit log, writes the file and has the folder scan it.
 * loadMessage reads a file, creating an empty one when the folder has none, and keeps the text in
 * a shared cache that every write invalidates. apply and render map the keys to and from JSON, and
 * getNonEmptyMessage uses render, substitutes the version placeholder and drops messages without
 * visible text.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.web.auth.ConfigAuditor;
import de.prinonor.powerfolder.server.web.auth.HtmlSanitizer;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles authentication-related web configurations.
 */
public class AuthenticationMessagesHandler extends AbstractConfigSaver
        implements ConfigHandler {

    /**
     * Shared by all instances and keyed by the relative file path, with one-minute entries, so a
     * file changed outside saveMessage may be served stale for up to that long.
     */
    private static final SimpleCache<String, String> messageCache = new SimpleCache<>(1L, TimeUnit.MINUTES);

    /**
     * Insertion order is kept, so apply and render visit the keys in the order of the static block
     * below.
     */
    private static final Map<String, String> messageFiles = new LinkedHashMap <>();
    /**
     * apply passes this label as the auditor in place of a client IP.
     */
    private static final String ADMIN_PREFERENCES_LABEL = "admin preferences";
    private final Folder messageFolder;

    static {
        messageFiles.put(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey(), "client_deployment/login_message.html");
        messageFiles.put(ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey(), "client_deployment/register_message.html");
        messageFiles.put(ConfigurationServerEntry.LOGIN_POPUP_MESSAGE.getConfigKey(), "client_deployment/login_popup_message.html");
        messageFiles.put(ConfigurationServerEntry.LOGIN_POPUP_RESELLER_MESSAGE.getConfigKey(), "client_deployment/login_popup_reseller_message.html");
    }

    public AuthenticationMessagesHandler(Controller controller) {
        super(controller);
        // The message folder is resolved once per handler instance.
        this.messageFolder = DAOProvider.getInstance(getController()).getMaintenanceFolderManager().getMaintenanceFolder();
    }

    @Override
    public StatusCode apply(JSONObject params) {
        StatusCode code = StatusCode.OK;

        // Only known keys present in params are saved, and extra keys are ignored; one failed save
        // sets the error code but the remaining keys are still tried.
        for (String key: messageFiles.keySet()) {
            if (params.has(key)) {
                if (!saveMessage(
                    key,
                    params.optString(key),
                    ADMIN_PREFERENCES_LABEL)) {
                    code = StatusCode.INTERNAL_SERVER_ERROR;
                }
            }
        }

        return code;
    }

    public static Set<String> getMessageKeys() {
        // Callers get a read-only view of the config keys.
        return Collections.unmodifiableSet(messageFiles.keySet());
    }

    /**
     * Sanitizes html and saves a message in message file in message folder
     *
     * @param messageKey the config key of the message
     * @param messageHtml the message to save
     * @param auditorIp who is saving the message, recorded in the audit log
     * @return true if the message was successfully saved. Otherwise false.
     */
    public boolean saveMessage(String messageKey, String messageHtml, String auditorIp) {

        String messageFile = messageFiles.get(messageKey);

        // Unknown keys write nothing and report failure.
        if (messageFile == null) {
            return false;
        }

        // A null message is saved as an empty file.
        messageHtml = messageHtml == null ? "" : messageHtml;
        messageHtml = HtmlSanitizer.sanitize(messageHtml);

        // Invalidate the cached entry.
        messageCache.invalidate(messageFile);

        // The old text is read after the invalidation, so it comes from disk; this read caches it
        // again, which is why writeMessageFile invalidates once more.
        String oldValue = loadMessage(messageFile);
        if (!writeMessageFile(messageHtml, messageFile)) {
            return false;
        }

        // The change is audited only after the write succeeded.
        ConfigAuditor.logChangedValue(messageKey, oldValue, messageHtml, auditorIp);

        return true;
    }

    /**
     * Gets a previously saved message
     *
     * @param messageKey the config key of the message
     * @return the message if found. Otherwise {@code null}.
     */
    public String getMessage(String messageKey) {
        String messageFile = messageFiles.get(messageKey);
        return messageFile == null ? null : loadMessage(messageFile);
    }

    private boolean writeMessageFile(String messageHtml, String messageFile) {

        FileInfo fInfo = FileInfoFactory.lookupInstance(messageFolder.getInfo(), messageFile);
        FileInfo storedInfo = messageFolder.getFile(fInfo);

        // A file the folder knows as deleted is treated as absent, so the text goes to the path
        // under the folder's local base.
        boolean fileExists = storedInfo != null && !storedInfo.isDeleted();

        Path file = fileExists ?
            storedInfo.getDiskFile(getController().getFolderRepository()) :
            messageFolder.getLocalBase().resolve(messageFile);

        // The invalidation in finally runs whether or not the write works, dropping the old text
        // that saveMessage's loadMessage call just cached.
        try {
            // Creates the parent directory of the relative path when it is missing, so a first
            // write succeeds.
            Files.createDirectories(file.getParent());
            Files.writeString(file, messageHtml, StandardCharsets.UTF_8);
        }  catch (IOException | RuntimeException e) {
            logWarning(messageFile + ": Unable to write the message. " + e);
            return false;
        } finally {
            // Invalidate the cached entry.
            messageCache.invalidate(messageFile);
        }

        // For a new file the looked-up FileInfo is scanned, for an existing one the stored entry,
        // so the folder picks up the change.
        messageFolder.scanChangedFile(fileExists ? storedInfo : fInfo);
        return true;
    }

    @Override
    public JSONObject render(JSONObject params) {
        try {
            for (Map.Entry<String, String> entry : messageFiles.entrySet()) {
                // Each value comes through loadMessage, so rendering can create empty message
                // files for keys never saved.
                params.put(entry.getKey(), loadMessage(entry.getValue()));
            }
        } catch (JSONException ex) {
            logWarning("Failed to write JSON object while fetching " +
                    "Authentication messages Reason: " + ex.getMessage());
        }

        return params;
    }

    /**
     * Returns the message with version placeholder replaced, if it has any
     * content. If the message is empty or has only empty tags in it, then the
     * return value is {@code null}.
     *
     * @param messageKey the config key of the message
     * @return the message if it's not empty. Otherwise {@code null}.
     */
    public String getNonEmptyMessage(String messageKey) {
        // All messages are rendered just to read one; an unknown key makes getString throw, which
        // is logged, and the result is null.
        JSONObject params = render(new JSONObject());
        String message = null;
        try {
            message = replaceVersionPlaceholder(params.getString(messageKey));
        } catch (JSONException e) {
            logWarning(e);
        }
        return hasContent(message) ? message : null;
    }

    /**
     * Returns {@code false} if text is null or empty, or contains only spaces,
     * <nobr>&amp;nbsp;</nobr>, line breaks, paragraphs holding only these, or
     * a combination of these. HTML tags are matched case-insensitively.
     * Otherwise {@code true}.
     */
    static boolean hasContent(String str) {

        // Examples: "<p>&nbsp;<br/></p>" is removed by the first pattern and gives false, "<P> hi
        // </P>" stays and gives true, and "<b></b>" also gives true because only p and br tags are
        // stripped.
        if (StringUtils.isEmpty(str)) {
            return false;
        }

        String textContent = str
            // Removes paragraphs holding only whitespace, &nbsp; or <br>, <br/>, <br />
            .replaceAll("(?i)<p>(\\s|&nbsp;|<br\\s*/?>)*</p>", "")
            .replaceAll("(?i)<br\\s*/?>", "")
            .replaceAll("&nbsp;", " ")
            .trim();

        // This should take care of text with only spaces.
        return !textContent.isEmpty();
    }

    /**
     * Returns the file text, or an empty string when the file cannot be read.
     */
    private String loadMessage(String messageFile) {

        FileInfo fInfo = FileInfoFactory.lookupInstance(messageFolder.getInfo(), messageFile);
        // The folder lookup runs before the cache check, so it happens even on a cache hit.
        fInfo = messageFolder.getFile(fInfo);

        String message = messageCache.getValidEntry(messageFile);

        if (message != null) {
            return message;
        }

        Path file;
        if (fInfo != null && !fInfo.isDeleted()) {
            file = fInfo.getDiskFile(getController().getFolderRepository());
        } else {
            if (isFine()) {
                logFine("No Message found for " + messageFile);
            }
            file = messageFolder.getLocalBase().resolve(messageFile);
            try {
                // Creating an empty file makes later reads return an empty message; if the parent
                // directory is missing this fails, is logged, and the read below then fails too.
                file.toFile().createNewFile();
            } catch (IOException e) {
                logWarning("There was an error creating the file " + messageFile + ". " + e);
            }
        }

        try {
            message = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logWarning("There was an error parsing the message please check the file " + messageFile + ". " + e);
            // This empty result is not cached, so the next call tries the disk again.
            return "";
        }

        messageCache.put(messageFile, message);
        return message;
    }

    /** Replace $programVersion with the program version. */
    private static String replaceVersionPlaceholder(final String html) {
        if (StringUtils.isEmpty(html)) {
            return html;
        }

        // The dollar sign is escaped because replaceAll takes a regex; every occurrence is
        // replaced with the fixed version string.
        return html.replaceAll("\\$programVersion", "30.0.103");
    }
}
