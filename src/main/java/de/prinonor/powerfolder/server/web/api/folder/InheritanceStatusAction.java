/*
 * Builds a JSON status report for one subfolder. It says whether the subfolder's permission
 * inheritance is interrupted, whether the caller may change that, and whether a stored permission
 * snapshot exists. It also lists which accounts and groups with direct permissions on the
 * subfolder have no access on the folder it would inherit from. checkPermissions requires folder
 * admin rights on the folder resolved for admins. execute then resolves the folder, the targeted
 * subfolder and the top folder, and assembles the object. The losing entry comes from losingAccess
 * when inheritance is interrupted and from emptyHolders otherwise, so the response always has the
 * same keys.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>General:</b> REST API returning the permission inheritance status of a
 * subfolder: whether inheritance is interrupted, whether the current account
 * may change it, whether archived permissions exist and which holders of
 * access rights lose access.
 */
public class InheritanceStatusAction extends AbstractAPIAction {

    /** Max holders listed per kind in the status JSON. */
    private static final int MAX_HOLDERS = 25;

    public InheritanceStatusAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request,
                                    HttpServletResponse response)
    {
        Account account = getAccount();
        if (account == null) {
            return false;
        }

        // Uses the admin lookup of the folder; a missing account or folder yields false rather
        // than an error response.
        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            return false;
        }
        return account.hasPermission(FolderAdminPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response) throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }

        Folder folder = ra(request).getFolder2();
        if (folder == null) {
            missingParameters(request, response, "folder");
            return;
        }

        // With no subfolder targeted, subSubFolder stays null, which makes inheritanceInterrupted
        // and archivedPermissions false and leaves the losing lists empty.
        Folder sub = ra(request).getSubFolder(false);
        FolderInfo subSubFolder = sub != null ? sub.getInfo() : null;
        // A top folder serves as its own top.
        FolderInfo top = folder.isSubFolder() ? folder.getInfo().getTopFolder() : folder.getInfo();
        boolean interrupted = subSubFolder != null && !subSubFolder.inheritsPermissions();
        
        JSONObject j = new JSONObject();

        // id of the targeted subfolder, or empty if there is none
        j.put("folderId", subSubFolder != null ? subSubFolder.getId() : "");
        j.put("inheritanceInterrupted", interrupted);
        // Evaluated against the folder from getFolder, not the one from getFolderForAdmin that
        // checkPermissions used.
        j.put("changeAllowed", getAccount().hasPermission(FolderAdminPermission.admin(folder.getInfo())));

        // Losers are computed only while inheritance is interrupted: they are the holders with a
        // direct permission on the subfolder that have NO_ACCESS on the folder it would inherit
        // from.
        j.put("losing", interrupted && subSubFolder != null && top != null
                ? losingAccess(subSubFolder, inheritsFrom(subSubFolder, top))
                : emptyHolders());

        // a stored permission snapshot exists and inheritance is active.
        j.put("archivedPermissions", subSubFolder != null && !interrupted
            && FolderPermissionSnapshot.load(getController(), subSubFolder) != null
        );

        // The body carries statusCode 200 as well, matching the HTTP status set below.
        j.put("statusCode", 200);
        j.write(response.getWriter());

        response.setStatus(200);
        response.flushBuffer();
    }

    private JSONObject emptyHolders() throws JSONException
    {
        // Has the same keys as the losingAccess result, with empty arrays and zero totals.
        JSONObject e = new JSONObject();
        e.put("accounts", new JSONArray());
        e.put("groups", new JSONArray());
        e.put("accountsTotal", 0);
        e.put("groupsTotal", 0);
        return e;
    }

    // first folder above info, or the anchor if there is none
    private FolderInfo inheritsFrom(FolderInfo info, FolderInfo anchor)
    {
        DAOProvider daos = DAOProvider.getInstance(getController());
        // Takes the first entry of the list returned by foldersAbove; an empty list falls back to
        // anchor, which execute passes as the top folder.
        List<FolderInfo> above = ServerSecurityService.foldersAbove(daos, info);
        return above.isEmpty() ? anchor : above.get(0);
    }

    /** Up to {@link #MAX_HOLDERS} losing entries; counts total losers (accounts/groups) without truncation. */
    private JSONObject losingAccess(FolderInfo info, FolderInfo strongest) throws JSONException
    {
        DAOProvider daos = DAOProvider.getInstance(getController());

        JSONArray accounts = new JSONArray();
        int accountsTotal = 0;
        // Only holders with NO_ACCESS on strongest are counted. Every loser raises the total, but
        // entries stop at MAX_HOLDERS, so with 30 losing accounts accountsTotal is 30 and the
        // array holds the first 25.
        for (Account acc : daos.getAccountDAO().findAllWithFolder(info)) {
            if (acc.getAllowedAccess(strongest) != AccessMode.NO_ACCESS) {
                continue;
            }
            accountsTotal++;
            if (accounts.length() >= MAX_HOLDERS) {
                continue;
            }
            FolderPermission fp = acc.getPermissionFor(info);
            JSONObject a = new JSONObject();
            a.put("id", acc.getOID());
            a.put("username", acc.getUsername());
            a.put("displayName", acc.getDisplayName());
            // An empty string stands for a holder that has no permission object on this subfolder
            // itself.
            a.put("permission", fp != null ? fp.getMode().toString() : "");
            accounts.put(a);
        }

        JSONArray groups = new JSONArray();
        int groupsTotal = 0;
        // Groups follow the same count-then-cap rule with their own total and limit, and list a
        // name instead of a username and display name.
        for (Group g : daos.getGroupDAO().findWithFolderPermission(info)) {
            if (g.getAllowedAccess(strongest) != AccessMode.NO_ACCESS) {
                continue;
            }
            groupsTotal++;
            if (groups.length() >= MAX_HOLDERS) {
                continue;
            }
            FolderPermission fp = g.getPermissionFor(info);
            JSONObject a = new JSONObject();
            a.put("id", g.getOID());
            a.put("name", g.getName());
            a.put("permission", fp != null ? fp.getMode().toString() : "");
            groups.put(a);
        }
        JSONObject r = new JSONObject();
        r.put("accounts", accounts);
        r.put("groups", groups);
        r.put("accountsTotal", accountsTotal);
        r.put("groupsTotal", groupsTotal);
        return r;
    }
}
