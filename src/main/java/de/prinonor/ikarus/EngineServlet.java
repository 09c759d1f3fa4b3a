/*
 * Serves the admin page for the Ikarus engine. It requires admin permission, fills the template
 * context with the remove-malware setting, server info, the plugin's scan counters and its last
 * result, then applies the requested action. The actions enable or disable the plugin through the
 * plugin manager, queue a scan of all folders, or turn off auto-refresh for command execution. The
 * context is filled before the action runs, so values an action writes replace earlier values
 * under the same key.
 */
package de.prinonor.ikarus;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for Ikarus Engine Control
 *
 */
public class EngineServlet extends PageServlet {

    /**
     * The plugin whose counters and enabled state this page shows and changes. It is never null
     * after construction.
     */
    private IKARUSPlugin plugin;

    public EngineServlet(Controller controller, IKARUSPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    @Override
    public String getTemplateFilename() {
        return "cmp/engine.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {
        // This is called before any context value is set or any action is applied.
        requiredAdminPermission();

        // These are defaults. Only the refresh action sets refresh to true, and only sendCommand
        // clears autoRefresh.
        getContext().put("autoRefresh", true);
        getContext().put("refresh", false);

        getContext().put("removeMalware",
                ConfigurationServerEntry.IKARUS_REMOVE_MALWARE.getValueBoolean(getController()));

        // Server info for the template.
        getContext().put("serverName", getController().getMySelf().getNick());
        getContext().put("servers", getDAOProvider().getServerInfoDAO().findAllServers());
        getContext().put("thisserver",
                getService(ClusterService.class).getServerInfo());

        String command = request.getParameter("command");
        getContext().put("command", command);

        // The enabled state is read before the action runs. Start or stop then overwrite enabled,
        // and stop also sets error, for this render.
        boolean enabled = getController().getPluginManager().isEnabled(plugin);
        getContext().put("enabled", enabled);
        if (!enabled) {
            logFine("Cloud Malware Protect disabled");
            getContext().put("error", "Cloud Malware Protect disabled");
            getContext().put("enabled", false);
        }

        String action = request.getParameter("action");
        getContext().put("malwareProtectionType", "IKARUS");
        getContext().put("scansDone", plugin.scansDone);
        getContext().put("scansOK", plugin.scansOK);
        getContext().put("scanFindings", plugin.scanFindings);
        getContext().put("scanErrors", plugin.scanErrors);
        getContext().put("lastFile", plugin.lastFile);
        getContext().put("lastPath", plugin.lastPath);
        // lastResult stays unset when the plugin has no result yet. Otherwise the clean or
        // infected label is chosen, and the infected label is followed by the value of getiSigID.
        if (plugin.lastResult != null && !plugin.lastResult.isInfected()) {
            getContext().put("lastResult", t(request, "cmp.result.not_infected"));
        } else if (plugin.lastResult != null && plugin.lastResult.isInfected()) {
            getContext().put("lastResult", t(request, "cmp.result.infected") + ": " + plugin.lastResult.getiSigID());
        }
        getContext().put("lastActivity", plugin.lastActivity);
        getContext().put("queueLength", plugin.getQueueLength());

        // Actions are matched case-insensitively. A missing or unknown action changes no plugin
        // state.
        if ("refresh".equalsIgnoreCase(action)) {
            getContext().put("refresh", true);
        } else if ("start".equalsIgnoreCase(action)) {
            getController().getPluginManager().setEnabled(plugin, true);
            getContext().put("enabled", true);
        } else if ("stop".equalsIgnoreCase(action)) {
            getController().getPluginManager().setEnabled(plugin, false);
            logWarning("Cloud Malware Protect disabled");
            getContext().put("error", "Cloud Malware Protect disabled");
            getContext().put("enabled", false);
        }

        // This check is a separate chain from start and stop. A scan is queued whether or not the
        // plugin is currently enabled.
        if ("scan".equalsIgnoreCase(action)) {
            plugin.queueForScanAllFolders();
        } else if ("sendCommand".equalsIgnoreCase(action)) {
            // no refresh for command execution
            getContext().put("autoRefresh", false);
        }
    }
}
