/*
 * The CMIS migration API (/api/cmis-migration, /wapi/cmis-migration) the admin dashboard starts
 * and follows runs through, for server admins: start (parameter site, repeatable; none means every
 * site of the repository) answers 202 with the run, 409 while one runs, 503 without the migration
 * plugin or with the repository or owner not set; status answers the running or last run (404
 * before the first): its status, times, sites, the counters per site and the recent events;
 * cancel stops the running one.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.acl.Job;
import de.prinonor.powerfolder.server.acl.JobEvent;
import de.prinonor.powerfolder.server.metrics.CacheStats;
import de.prinonor.powerfolder.server.migration.MigrationState;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start, status and cancel each have a matching ...Allowed method that requires server admin
 * permission. GET and POST both go through callAction, so each action answers to either verb.
 */
public class CmisMigrationAPIServlet extends AbstractAPIServlet {

    public CmisMigrationAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        callAction(req, resp);
    }

    public boolean startAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void start(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // With no migration state the plugin is absent, answered with 503.
        MigrationState migration = MigrationState.getInstance(getController());
        if (migration == null) {
            sendMessageWithStatus(req, resp, "Repository migration not enabled",
                StatusCode.SERVICE_UNAVAILABLE);
            return;
        }
        // getParameterValues gives null when no site parameter is sent. That becomes an empty
        // list, which startMigration takes as the request for every site.
        String[] sites = req.getParameterValues("site");
        Job job;
        try {
            job = migration.startMigration(sites != null ? List.of(sites) : List.of());
        } catch (IllegalStateException e) {
            sendMessageWithStatus(req, resp, e.getMessage(), StatusCode.SERVICE_UNAVAILABLE);
            return;
        }
        // A null job without an exception means a run is already going, answered with 409.
        if (job == null) {
            sendMessageWithStatus(req, resp, "A migration runs already", StatusCode.CONFLICT);
            return;
        }
        // 202 Accepted carries the started run's JSON, the same shape that status and cancel
        // return.
        sendJSONObject(req, resp, toJSON(job), StatusCode.ACCEPTED.getCode());
    }

    public boolean statusAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void status(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MigrationState migration = MigrationState.getInstance(getController());
        // Status and cancel both read the job kept by the migration state, which is the running or
        // the last run. With no state or no run yet, they answer 404.
        Job job = migration != null ? migration.getJob() : null;
        if (job == null) {
            sendMessageWithStatus(req, resp, "No migration run yet", StatusCode.NOT_FOUND);
            return;
        }
        sendJSONObject(req, resp, toJSON(job));
    }

    public boolean cancelAllowed(HttpServletRequest req, HttpServletResponse resp) {
        return hasServerAdminPermission();
    }

    public void cancel(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        MigrationState migration = MigrationState.getInstance(getController());
        Job job = migration != null ? migration.getJob() : null;
        if (job == null) {
            sendMessageWithStatus(req, resp, "No migration run yet", StatusCode.NOT_FOUND);
            return;
        }
        // Cancel only raises the job's cancel flag and replies with the job as read right after.
        // It does so, with 200, for a run that has already finished as well.
        job.getCancelFlag().cancel();
        sendJSONObject(req, resp, toJSON(job));
    }

    private static JSONObject toJSON(Job job) {
        JSONObject json = new JSONObject();
        json.put("status", job.getStatus().name());
        json.put("startedAt", job.getStartedAt().getTime());
        // org.json drops a key whose value is null, so finishedAt is missing from the JSON, not
        // null, as long as the job has no finish time.
        json.put("finishedAt", job.getFinishedAt() != null ? job.getFinishedAt().getTime() : null);
        json.put("sites", new JSONArray(job.getFolderIds()));
        JSONObject stats = new JSONObject();
        // Every counter name in MigrationState.COUNTERS is written for every site, in that order,
        // so all site objects under stats carry the same keys.
        for (Map.Entry<String, CacheStats> site : job.getStats().getStatsByKey().entrySet()) {
            JSONObject counters = new JSONObject();
            for (String counter : MigrationState.COUNTERS) {
                counters.put(counter, site.getValue().getCount(counter));
            }
            stats.put(site.getKey(), counters);
        }
        json.put("stats", stats);
        JSONArray events = new JSONArray();
        for (JobEvent event : job.getEvents()) {
            // Each event gives its time in epoch milliseconds, its site's folder id and its
            // message.
            events.put(new JSONObject().put("time", event.time().getTime())
                .put("site", event.folderId()).put("message", event.message()));
        }
        json.put("events", events);
        return json;
    }
}
