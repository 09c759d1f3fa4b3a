/*
 * Sets the storage select policy for a server admin. The "policy" parameter is matched
 * case-insensitively against the StorageGuard.SelectPolicy constants, and a blank value falls back
 * to the configured default. A valid name is saved to the local config, audited and stored in the
 * database, then pushed to the connected cluster nodes. An unknown name gets a bad-request reply
 * and changes nothing.
 */
package de.prinonor.powerfolder.server.web.api.storage;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ConfigurationLoadRequest;
import de.prinonor.powerfolder.server.invitation.StorageGuard;
import de.prinonor.powerfolder.server.web.auth.ConfigAuditor;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class SetPolicyAction extends AbstractStorageAPIAction {
    public SetPolicyAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        String policyName = request.getParameter("policy");
        if (StringUtils.isBlank(policyName)) {
            // A blank or missing parameter therefore resets the policy to the default instead of
            // being rejected.
            policyName = ConfigurationServerEntry.STORAGE_SELECT_POLICY.getDefaultValue();
        }
        StorageGuard.SelectPolicy[] policies = StorageGuard.SelectPolicy.values();
        boolean found = false;
        for (StorageGuard.SelectPolicy policy : policies) {
            // The match ignores case, but the name stored and sent on is the caller's own
            // spelling, not the enum's canonical name.
            if (policy.name().equalsIgnoreCase(policyName)) {
                found = true;
                break;
            }
        }
        if (found) {
            logInfo("Changed storage select policy to: %s", policyName);
            logInfo("StorageAPI#setPolicy - called by [Account : %s] policy : %s", getAccount().getDisplayName(), policyName);
            changePolicy(policyName);
            sendMessageWithStatus(request, response, StatusCode.OK.getCode(), "storage.changed_policy", policyName);
        } else {
            sendMessageWithStatus(request, response, StatusCode.BAD_REQUEST.getCode(), "storage.unknown_policy", policyName);
        }
    }

    /**
     * The snapshot is taken before setValue so that auditConfigChanges can compare it with the new
     * state. The config is saved locally before the change is audited, stored in the database and
     * sent to other nodes.
     */
    private void changePolicy(String newPolicy) {
        Map configBefore = ConfigAuditor.getConfigSnapshot(getController());
        ConfigurationServerEntry.STORAGE_SELECT_POLICY.setValue(getController(), newPolicy);
        getController().saveConfig();
        ConfigAuditor.auditConfigChanges(getController(), configBefore, "API storage setPolicy");
        getDAOProvider().getMaintenanceFolderManager().updateClusterConfig();
        ConfigurationLoadRequest msg = new ConfigurationLoadRequest(ConfigurationServerEntry.STORAGE_SELECT_POLICY.getConfigKey(),
                newPolicy, Boolean.TRUE, false);
        Collection<ServerInfo> cluster = getDAOProvider().getServerInfoDAO().findAllServers();
        // Every known server entry is visited. Nodes that are not completely connected are skipped
        // and receive no message from this call.
        for (ServerInfo node : cluster) {
            Member member = node.getNode().getNode(getController(), true);
            if (member.isCompletelyConnected()) {
                member.sendMessagesAsynchron(msg);
            }
        }
    }
}
