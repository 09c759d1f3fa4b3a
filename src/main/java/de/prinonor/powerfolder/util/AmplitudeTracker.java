/*
 * Sends usage events (logins, folders created, invitations, checkouts, transfers, ...) to the
 * analytics service in the form of its HTTP API: batches of {"api_key", "events":[{"user_id"
 * (account OID), "event_type", "time", "revenue" and "event_properties" with the amount if one is
 * given}]} are
 * POSTed to <ANALYTICS_URL>/2/httpapi every FLUSH_INTERVAL. It is enabled by initialize when
 * ANALYTICS_URL and ANALYTICS_API_KEY are set (stubs/analytics/ holds a stand-in of the service);
 * before that and without them events are dropped. Failed batches are kept and sent again, up to
 * MAX_QUEUED events. shutdown sends what is queued and disables it. One tracker per JVM.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.AbstractSecurityManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.transfer.Download;
import de.prinonor.powerfolder.transfer.Transfer;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class AmplitudeTracker extends Loggable {

    /** Path of the event API below the service URL. */
    public static final String API_PATH = "/2/httpapi";
    private static final long FLUSH_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final int MAX_QUEUED = 1000;

    private static final AmplitudeTracker INSTANCE = new AmplitudeTracker();

    private final LinkedList<JSONObject> queue = new LinkedList<>();
    private volatile Controller controller;
    private volatile String url;
    private volatile String apiKey;
    private ScheduledFuture<?> flushTask;

    private AmplitudeTracker() {
    }

    /** @return the tracker of this JVM. */
    public static AmplitudeTracker getInstance() {
        return INSTANCE;
    }

    /** Enables the tracker with the controller's settings and starts sending. */
    public static void initialize(Controller controller) {
        INSTANCE.configure(controller);
    }

    /** Sends the queued events and disables the tracker. */
    public static void shutdown(Controller controller) {
        if (INSTANCE.controller == controller) {
            INSTANCE.stop();
        }
    }

    /** @return true if events are sent. */
    public boolean isEnabled() {
        return url != null && apiKey != null;
    }

    /** Records an event of the account. */
    public void track(Account account, String eventType) {
        track(account, eventType, null);
    }

    /** Records an event of the account with an amount (revenue), e.g. of an order. */
    public void track(Account account, String eventType, Double amount) {
        if (!isEnabled() || StringUtils.isBlank(eventType)) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("user_id", account != null ? account.getOID() : "anonymous");
        event.put("event_type", eventType);
        event.put("time", System.currentTimeMillis());
        if (amount != null) {
            event.put("revenue", amount.doubleValue());
            event.put("event_properties", new JSONObject().put("amount", amount.doubleValue()));
        }
        enqueue(event);
    }

    /**
     * Records a completed transfer: "file_downloaded" for a download, "file_uploaded" for an
     * upload, with the partner node as device, the account logged in on it as user (if known),
     * and the file size in bytes.
     */
    public void trackTransfer(Transfer transfer) {
        if (!isEnabled() || transfer == null) {
            return;
        }
        JSONObject event = new JSONObject();
        Member partner = transfer.getPartner();
        AccountInfo account = accountOf(partner);
        event.put("user_id", account != null ? account.getOID() : "anonymous");
        event.put("device_id", partner.getId());
        event.put("event_type",
            transfer instanceof Download ? "file_downloaded" : "file_uploaded");
        event.put("time", System.currentTimeMillis());
        event.put("event_properties", new JSONObject().put("size", transfer.getFile().getSize()));
        enqueue(event);
    }

    /** @return the account logged in on the node, null if unknown. */
    private AccountInfo accountOf(Member node) {
        Controller c = controller;
        if (c == null || !(c.getSecurityManager() instanceof AbstractSecurityManager)) {
            return null;
        }
        return ((AbstractSecurityManager) c.getSecurityManager()).getAccountInfo(node);
    }

    private void enqueue(JSONObject event) {
        synchronized (queue) {
            queue.add(event);
            while (queue.size() > MAX_QUEUED) {
                queue.removeFirst();
            }
        }
    }

    /**
     * Puts what the pages need to send events from the browser: amplitudeApiKey,
     * amplitudeServerUrl and amplitudeUserId (the account OID, if logged in). Nothing when
     * disabled.
     */
    public void populateContext(VelocityContext context, Account account) {
        if (!isEnabled() || context == null) {
            return;
        }
        context.put("amplitudeApiKey", apiKey);
        context.put("amplitudeServerUrl", url + API_PATH);
        if (account != null) {
            context.put("amplitudeUserId", account.getOID());
        }
    }

    private synchronized void configure(Controller controller) {
        stop();
        this.controller = controller;
        String configuredUrl = ConfigurationServerEntry.ANALYTICS_URL.getValue(controller);
        String configuredKey = ConfigurationServerEntry.ANALYTICS_API_KEY.getValue(controller);
        if (StringUtils.isBlank(configuredUrl) || StringUtils.isBlank(configuredKey)) {
            logFine("Analytics disabled: " + ConfigurationServerEntry.ANALYTICS_URL.getConfigKey()
                + " or " + ConfigurationServerEntry.ANALYTICS_API_KEY.getConfigKey() + " not set");
            return;
        }
        url = Util.removeLastSlashFromURI(configuredUrl.trim());
        apiKey = configuredKey.trim();
        flushTask = controller.scheduleAndRepeat(this::flush, FLUSH_INTERVAL, FLUSH_INTERVAL);
        logInfo("Analytics events go to " + url);
    }

    private synchronized void stop() {
        if (flushTask != null) {
            controller.removeScheduled(flushTask);
            flushTask = null;
        }
        if (isEnabled()) {
            flush();
        }
        url = null;
        apiKey = null;
    }

    /** Sends the queued events in one batch; they stay queued if sending fails. */
    private void flush() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(queue);
        }
        String target = url;
        String key = apiKey;
        Controller c = controller;
        if (target == null || key == null || c == null) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("api_key", key);
        body.put("events", new JSONArray(batch));
        HttpPost post = new HttpPost(target + API_PATH);
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = Util.createHttpClientBuilder(c).build();
            CloseableHttpResponse response = client.execute(post))
        {
            int status = response.getStatusLine().getStatusCode();
            if (status / 100 != 2) {
                logWarning("Analytics service answered " + status + ", "
                    + batch.size() + " events kept");
                return;
            }
        } catch (IOException | RuntimeException e) {
            logWarning("Unable to send " + batch.size() + " analytics events: " + e);
            return;
        }
        synchronized (queue) {
            queue.removeAll(batch);
        }
        if (isFine()) {
            logFine("Sent " + batch.size() + " analytics events");
        }
    }
}
