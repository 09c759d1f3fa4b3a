/*
 * The event "a file was uploaded through the web": which file (folder, relative name, version,
 * size), by which account and from which remote address. happened posts it as JSON to the URL of
 * ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB (nothing is sent while that is blank).
 */
package de.prinonor.powerfolder.event.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.StringUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class UploadedFileWeb extends PFComponent {

    /** The name of the event in the posted JSON. */
    public static final String EVENT_NAME = "UploadedFileWeb";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private FileInfo fileInfo;
    private Account account;
    private String remoteAddress;

    public UploadedFileWeb(Controller controller) {
        super(controller);
    }

    /** The uploaded file. */
    public UploadedFileWeb of(FileInfo uploaded) {
        this.fileInfo = uploaded;
        return this;
    }

    /** The account that uploaded the file. */
    public UploadedFileWeb fromRemote(Account uploader) {
        this.account = uploader;
        return this;
    }

    /** The remote address the upload came from. */
    public UploadedFileWeb fromRemote(String address) {
        this.remoteAddress = address;
        return this;
    }

    /** @return the event as JSON. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("event", EVENT_NAME);
        json.put("time", System.currentTimeMillis());
        if (fileInfo != null) {
            json.put("folderId", fileInfo.getFolderInfo().getId());
            json.putOpt("folderName", fileInfo.getFolderInfo().getName());
            json.put("relativeName", fileInfo.getRelativeName());
            json.put("size", fileInfo.getSize());
            json.put("version", fileInfo.getVersion());
            if (fileInfo.getModifiedDate() != null) {
                json.put("modifiedDate", fileInfo.getModifiedDate().getTime());
            }
        }
        if (account != null) {
            json.putOpt("accountOID", account.getOID());
            json.putOpt("username", account.getUsername());
        }
        json.putOpt("remoteAddress", remoteAddress);
        return json;
    }

    /**
     * Posts the event to the configured URL.
     *
     * @param inBackground
     *            true to post on an I/O thread and return at once
     * @return false if no URL is configured, else true (the outcome of a post is logged)
     */
    public boolean happened(boolean inBackground) {
        String url = ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB.getValue(getController());
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String body = toJSON().toString();
        if (inBackground && getController().getIOProvider() != null) {
            getController().getIOProvider().startIO(() -> post(url.trim(), body));
        } else {
            post(url.trim(), body);
        }
        return true;
    }

    private void post(String url, String body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                logWarning(EVENT_NAME + " event to " + url + " answered " + response.statusCode()
                    + ": " + response.body());
            } else {
                logFine(EVENT_NAME + " event sent to " + url + ": " + body);
            }
        } catch (IOException | IllegalArgumentException e) {
            logWarning("Unable to send " + EVENT_NAME + " event to " + url + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
