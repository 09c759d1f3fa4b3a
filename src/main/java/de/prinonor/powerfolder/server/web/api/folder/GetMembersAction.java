/*
 * Answers a members request with a JSON object of the form {"ResultSet":{"Result":[...]}} that
 * lists the accounts and groups holding permissions for a folder. execute takes one of two paths.
 * A folder that only a server admin can reach gets just its own direct members. A regular folder
 * is walked by writeMembersAlongTree from the requested directory up towards the top folder. Both
 * paths call writeOwnMembers, which writes one JSON object per member and records each member's
 * OID in one set shared for the request, so a member appears once, from the first folder that
 * yields it. Optionally, writeSubFolderGroups appends groups from the whole top folder tree, using
 * strongestOf to pick each group's folder.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FolderJSONConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * <b>General:</b> Get member list of a folder.
 * <p>
 * For a folder reached only by a server admin (no regular folder available),
 * the accounts/groups with permissions directly on that folder are returned.
 * <p>
 * Otherwise this returns the accounts/groups of the folder plus those of all
 * parent (sub)folders up to the top folder. We call this the inheritance tree.
 * If the inheritance of permissions is interrupted somewhere along this path,
 * all further parents will be ignored. With the parameter
 * includeSubFolderGroups, groups with permissions on the top folder or any of
 * its subfolders are added once, with their strongest permission.
 */
public class GetMembersAction extends AbstractAPIAction {

    public GetMembersAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request,
                                    HttpServletResponse response)
    {
        // Read access through the normal login check is enough; otherwise a server admin passes
        // whenever the request context names a folder, even one not available as a regular folder.
        return isLoggedInAndHasAccess(request, AccessMode.READ) ||
                blockedFolderForAdmin(request) != null;
    }

    private FolderInfo blockedFolderForAdmin(HttpServletRequest request)
    {
        // Returns null for non-admins, so callers use a non-null result both as the admin test and
        // as the folder to report.
        return hasServerAdminPermission() ? ra(request).getBlockedFolderInfo() : null;
    }

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response) throws IOException, JSONException
    {
        // The check is repeated here; on failure nothing is written and execute just returns.
        if (!checkPermissions(request, response)) {
            return;
        }

        Folder folder = ra(request).getFolder2();
        FolderInfo folderInfo = null;
        if (folder == null) {
            // not available as regular folder - only server admins get it here
            folderInfo = blockedFolderForAdmin(request);
        }
        
        // Both null means neither a regular folder nor an admin-only folder was resolved, and the
        // not-found answer goes out before any JSON is opened.
        if (folder == null && folderInfo == null) {
            notFound(request, response, "Folder");
            return;
        }

        // A missing value or anything other than "true" (ignoring case) parses to false.
        boolean manageableGroupsOnly = Boolean.parseBoolean(request.getParameter("manageableGroupsOnly"));
        FolderJSONConverter json = new FolderJSONConverter(getController());

        JSONWriter w = new JSONWriter(response.getWriter());
        w.object();
        w.key("ResultSet");
        w.object();
        w.key("Result");
        w.array();

        if (folderInfo != null) {
            // A fresh id set is enough because only this one folder is listed, and inherited is
            // false since no parent is visited.
            writeOwnMembers(w, json, folderInfo, new HashSet<>(), false, manageableGroupsOnly);
        } else {
            // collects and de-duplicates from parent folders backwards,
            // aborts when inheritance is interrupted.
            writeMembersAlongTree(request, w, json, folder, manageableGroupsOnly);
        }

        w.endArray();
        w.endObject();
        w.endObject();
    }

    /**
     * Write the members of the folder and of its parents along the
     * inheritance tree. Each member is written once, from the nearest folder.
     *
     * @param request
     * @param w
     * @param json
     * @param folder
     * @param manageableGroupsOnly
     *            skip accounts and all groups the current account can't
     *            administer.
     */
    private void writeMembersAlongTree(HttpServletRequest request,
                                       JSONWriter w,
                                       FolderJSONConverter json,
                                       Folder folder,
                                       boolean manageableGroupsOnly) throws JSONException
    {
        String path = request.getParameter("subDirPath");
        path = ServletUtils.normalizeSubPath(path);

        if (folder.isSubFolder()) {
            // targeted folder
            String loc = folder.getInfo().getLocation().getRelativeName();
            // The lookup below runs against the top folder, so a subfolder's own location is
            // prefixed: location "a" with sub path "b" gives "a/b", and a blank sub path gives
            // just "a".
            path = StringUtils.isNotBlank(path) ? loc + "/" + path : loc;
        }
        Folder topFolder = folder.getTopFolder();
        DirectoryInfo dirInfo = FileInfoFactory.lookupDirectory(topFolder
                .getInfo(), path);
        // Remembered so that only the starting directory counts as the folder's own level; every
        // folder found above it is written as inherited.
        DirectoryInfo first = dirInfo;

        // we only walk up to the first parent that interrupts inheritance.
        Set<String> idSet = new HashSet<>();
        Map<DirectoryInfo, Folder> subMap = getController()
                .getFolderRepository().getSubFolders(topFolder);
        // The walk ends at the top folder, at the base directory of the tree.
        subMap.put(topFolder.getBaseDirectoryInfo(), topFolder);
        // Walks parent by parent until getParent returns null; directories without a subfolder are
        // passed over without ending the walk. Example: starting at "a/b" where only "a" is a
        // subfolder, "a/b" writes nothing and "a" is written with inherited set because it differs
        // from first.
        while (dirInfo != null) {
            Folder f = subMap.get(dirInfo);
            if (f != null) {
                // write, and check inheritance continuation
                FolderInfo fi = f.getInfo();
                writeOwnMembers(w, json, fi, idSet, !dirInfo.equals(first), manageableGroupsOnly);
                // The non-inheriting folder's own members have already been written at this point;
                // only the folders above it are left out.
                if (!fi.inheritsPermissions()) {
                    // that's it, we are interrupted - forget the rest
                    break;
                }
            }
            dirInfo = dirInfo.getParent();
        }
        // ok, include the groups that have permissions on any folder in our
        // folder tree?
        if (Boolean.parseBoolean(request.getParameter("includeSubFolderGroups"))) {
            // Shares idSet with the walk, so a group already listed from the tree keeps that entry
            // and is not added a second time.
            writeSubFolderGroups(w, json, topFolder.getInfo(), idSet, manageableGroupsOnly);
        }
    }

    private void writeOwnMembers(JSONWriter w,
                                 FolderJSONConverter json,
                                 FolderInfo fi,
                                 Set<String> idSet,
                                 boolean inherited,
                                 boolean manableGroupsOnly)
        throws JSONException
    {
        Collection<Account> accounts;
        // With manableGroupsOnly set, no accounts are listed at all, only groups.
        accounts = manableGroupsOnly ? Collections.emptyList() : getDAOProvider().getAccountDAO().findAllWithFolder(fi);
        for (Account a : accounts) {
            // Set.add returns false for an OID already present, which is how a member written for
            // a nearer folder suppresses this one.
            if (!idSet.add(a.getOID())) {
                // already written
                continue;
            }
            w.object();
            json.writeMember(w, fi, a);
            if (inherited) {
                writePermissionInheritedFrom(w, fi);
            }
            w.endObject();
        }
        Collection<Group> groups = getDAOProvider().getGroupDAO()
                .findWithFolderPermission(fi);
        for (Group g : groups) {
            // skip groups the current account can't administer, if requested
            if (manableGroupsOnly && !getAccount().hasPermission(new GroupAdminPermission(g))) {
                continue;
            }
            if (!idSet.add(g.getOID())) {
                continue;
            }
            w.object();
            json.writeMember(w, fi, g);
            if (inherited) {
                writePermissionInheritedFrom(w, fi);
            }
            w.endObject();
        }
    }

    private void writeSubFolderGroups(JSONWriter w,
                                      FolderJSONConverter json,
                                      FolderInfo topFolder,
                                      Set<String> idSet,
                                      boolean manableGroupsOnly)
        throws JSONException
    {
        // The top folder goes first, so when permissions are equally strong, strongestOf keeps the
        // top folder.
        List<FolderInfo> combined = new ArrayList<>();
        combined.add(topFolder);
        combined.addAll(getDAOProvider().getFolderInfoDAO().getSubFolders(topFolder));

        for (Group g : getDAOProvider().getGroupDAO().findWithFolderPermission(combined)) {
            // find strongest permission
            FolderInfo strongest = strongestOf(g, combined);
            // strongestOf returns null when every folder in the list gives this group NO_ACCESS.
            if (strongest == null) {
                // has no permission at all on either root or subfolders - skip
                continue;
            }
            if (!manableGroupsOnly || getAccount().hasPermission(new GroupAdminPermission(g))) {
                if (idSet.add(g.getOID())) {
                    w.object();
                    // The group is written against the folder of its strongest permission and gets
                    // no permissionInheritedFrom entry.
                    json.writeMember(w, strongest, g);
                    w.endObject();
                }
            }
        }
    }

    private static FolderInfo strongestOf(Group group, Collection<FolderInfo> combined)
    {
        FolderInfo strongestFolderInfo = null;
        AccessMode strongest = null;

        for (FolderInfo info : combined) {
            AccessMode permission = group.getAllowedAccess(info);
            // A mode replaces the current best only if its ordinal is strictly higher, so ties
            // keep the earlier folder; for example, ordinals 2, 4, 4 over three folders select the
            // second folder.
            if (AccessMode.NO_ACCESS == permission
                || (strongest != null && permission.ordinal() <= strongest.ordinal()))
            {
                continue;
            }
            strongestFolderInfo = info;
            strongest = permission;
        }
        return strongestFolderInfo;
    }

    private void writePermissionInheritedFrom(JSONWriter w, FolderInfo parent) throws JSONException
    {
        // Adds a key to the member object that is still open, so callers must invoke this after
        // writeMember and before endObject.
        w.key("permissionInheritedFrom");
        w.object();
        w.key("folderName");
        w.value(parent.getLocalizedName());
        w.endObject();
    }
}
