/*
 * Client of the outside CRM that keeps the server's leads. It speaks JSON over HTTP to the base URL
 * of the setting crm.url: POST <url>/leads creates a lead and answers its id, PUT <url>/leads/<id>
 * changes the fields sent, GET <url>/status answers while the CRM is up. Without that setting the
 * CRM is disabled. One client per Controller. (stubs/crm/ holds a stand-in of the CRM.)
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrmClient extends PFComponent {

    private static final Map<Controller, CrmClient> INSTANCES = new WeakHashMap<>();
    private static final int TIMEOUT_MILLIS = 10_000;

    private volatile boolean connected;

    private CrmClient(Controller controller) {
        super(controller);
    }

    /** @return the CRM client of the controller, created on first use. */
    public static CrmClient getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(controller, CrmClient::new);
        }
    }

    /**
     * @return the CRM client of the controller, after checking that the CRM answers; a disabled
     *         CRM is not contacted and stays not connected.
     * @throws IOException
     *             if the CRM is enabled but cannot be reached.
     */
    public static CrmClient login(Controller controller) throws IOException {
        CrmClient client = getInstance(controller);
        if (client.isEnabled()) {
            client.request("GET", "/status", null);
        }
        return client;
    }

    /** @return true if a CRM URL is set. */
    public boolean isEnabled() {
        return ConfigurationServerEntry.CRM_URL.hasNonBlankValue(getController());
    }

    /** @return true if the last request to the CRM succeeded. */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Creates the lead in the CRM and sets the id it got there.
     *
     * @throws IOException
     *             if the CRM is disabled, cannot be reached or refuses the lead.
     */
    public void createLead(CrmLead lead) throws IOException {
        Reject.ifNull(lead, "Lead");
        JSONObject answer = request("POST", "/leads", lead.toJSON());
        String id = answer != null ? answer.optString("id", null) : null;
        if (StringUtils.isBlank(id)) {
            throw new IOException("CRM answered no lead id for " + lead);
        }
        lead.setId(id);
        logFine("Created CRM lead " + lead);
    }

    /**
     * Sets the fields set in the lead on the CRM's lead of the same id.
     *
     * @throws IOException
     *             if the CRM is disabled, cannot be reached or does not know the lead.
     */
    public void updateLead(CrmLead lead) throws IOException {
        Reject.ifNull(lead, "Lead");
        Reject.ifBlank(lead.getId(), "Lead id");
        request("PUT", "/leads/" + URLEncoder.encode(lead.getId(), StandardCharsets.UTF_8), lead.toJSON());
        logFine("Updated CRM lead " + lead);
    }

    private JSONObject request(String method, String path, JSONObject body) throws IOException {
        String base = ConfigurationServerEntry.CRM_URL.getValue(getController());
        if (StringUtils.isBlank(base)) {
            throw new IOException("No CRM set (" + ConfigurationServerEntry.CRM_URL.getConfigKey() + ")");
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
            if (status < 200 || status >= 300) {
                throw new IOException("CRM answered " + status + " to " + method + " " + path + ": " + text);
            }
            connected = true;
            return text.isBlank() ? null : new JSONObject(text);
        } catch (IOException | JSONException e) {
            connected = false;
            throw e instanceof IOException ? (IOException) e : new IOException("CRM answer unreadable: " + e, e);
        } finally {
            connection.disconnect();
        }
    }
}
