/*
 * Turns a group into a JSONObject for the web client: identity fields, capped previews of member
 * accounts and folders with their full counts, and, when nested groups are enabled, child and
 * parent groups. Each preview is capped at 15 entries and paired with a total and a Truncated
 * flag, so the client can tell a preview from the whole list. convert(Group, Account) starts from
 * convert(Group) and adds the admin count, the viewer's admin status, the organization name and
 * avatar presence. The DAOs are fetched once in the constructor and shared by all conversions.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.AvatarCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter for groups.
 */
public class GroupJSONConverter extends PFComponent implements JSONConverter<Group> {

    /**
     * Each cap bounds one preview list. The matching count is queried separately, so the truncated
     * flag is true whenever the count exceeds what was written.
     */
    private static final int FOLDER_PREVIEW_CAP = 15;
    private static final int ACCOUNT_PREVIEW_CAP = 15;
    private static final int CHILD_GROUP_PREVIEW_CAP = 15;

    private final AccountDAO adao;
    private final GroupDAO gdao;
    private final OrganizationDAO orgdao;

    public GroupJSONConverter(Controller controller) {
        super(controller);
        DAOProvider w = DAOProvider.getInstance(controller);
        adao = w.getAccountDAO();
        gdao = w.getGroupDAO();
        orgdao = w.getOrganizationDAO();
    }

    @Override
    public JSONObject convert(Group group) {
        JSONObject jo = new JSONObject();
        // A JSONException anywhere in the block is only logged at fine level, so the returned
        // object may lack every key after the failing put.
        try {
            jo.put("ID", group.getOID());
            jo.put("name", group.getName());
            jo.put("displayName", group.getDisplayName());
            jo.put("organizationID", group.getOrganizationOID());
            jo.put("notes", group.getNotes());

            // The account list is a capped preview; nAccounts carries the
            // full count.
            int nAccounts = adao.countInGroup(group);
            JSONArray jArray = collectAccounts(group);
            jo.put("nAccounts", nAccounts);
            jo.put("accounts", jArray);
            jo.put("accountsTruncated", nAccounts > jArray.length());

            JSONArray jArrayF = new JSONArray();
            int nFolderDistinct = collectFolders(group, jArrayF);
            jo.put("nFolder", nFolderDistinct);
            jo.put("folders", jArrayF);
            jo.put("foldersTruncated", nFolderDistinct > jArrayF.length());

            // With nested groups disabled, none of the child or parent keys are written.
            if (ConfigurationServerEntry.NESTED_GROUPS_ENABLED
                .getValueBoolean(getController()))
            {
                // Capped preview of child groups plus all parent groups.
                int nChildGroups = gdao.countChildrenOf(group);
                jo.put("nChildGroups", nChildGroups);

                JSONArray jArrayChildren = new JSONArray();
                // The query is limited to the cap, and null children are dropped, so the array can
                // be shorter than the cap even when nChildGroups is larger.
                for (Group child : gdao.findChildrenOf(group, CHILD_GROUP_PREVIEW_CAP)) {
                    if (child != null) {
                        jArrayChildren.put(child.getDisplayName());
                    }
                }
                jo.put("childGroups", jArrayChildren);
                jo.put("childGroupsTruncated", nChildGroups > jArrayChildren.length());

                JSONArray jArrayParentIds = new JSONArray();
                JSONArray jArrayParentNames = new JSONArray();
                // Parents are not capped. Ids and names go into two parallel arrays in the same
                // order, and null parents are skipped in both.
                for (Group parent : group.getParents()) {
                    if (parent != null) {
                        jArrayParentIds.put(parent.getOID());
                        jArrayParentNames.put(parent.getDisplayName());
                    }
                }
                jo.put("parentGroupIDs", jArrayParentIds);
                jo.put("parentGroupNames", jArrayParentNames);
            }
        } catch (JSONException e) {
            logFine("Error While Building JSONObject for Group " + group);
        }
        return jo;
    }

    public JSONObject convert(Group group, Account account) {
        JSONObject jo = convert(group);
        try {
            jo.put("nAdmins", adao.countWithPermission(
                    new GroupAdminPermission(group)));
            jo.put("isGroupAdmin", account != null
                    && account.hasPermission(new GroupAdminPermission(group)));

            Organization org = null;
            // A blank organization id skips the lookup. That case and an id that finds no
            // organization both give an empty orgName.
            if (StringUtils.isNotBlank(group.getOrganizationOID())) {
                org = orgdao.getById(group.getOrganizationOID());
            }
            jo.put("orgName", org != null ? org.getName() : "");
            jo.put("hasAvatar", AvatarCache.getInstance(getController()).hasAvatar(group.getOID()));
        } catch (JSONException e) {
            logFine("Error While Building JSONObject for Group " + group);
        }
        return jo;
    }

    private JSONArray collectAccounts(Group group) throws JSONException {
        JSONArray jArray = new JSONArray();
        for (Account a : adao.findAllInGroupPage(group, ACCOUNT_PREVIEW_CAP)) {
            // Null entries from the page are skipped, so the array may hold fewer than the cap
            // even when more accounts exist.
            if (a == null) {
                continue;
            }
            JSONObject acc = new JSONObject();
            acc.put("name", a.getDisplayName());
            acc.put("username", a.getUsername());
            // One permission check per listed account, so at most 15 per conversion.
            acc.put("isGroupAdmin", a.hasPermission(
                    new GroupAdminPermission(group)));
            jArray.put(acc);
        }
        return jArray;
    }

    /**
     * Collects the group's folders: those from {@code getFolders()} plus
     * those from {@code getAllFolders()} where the group's allowed access
     * is not {@code NO_ACCESS}. The folders are sorted by name and up to
     * the preview cap are written into the array.
     *
     * @return the distinct folder count (callers compare it against
     *         {@code jArray.length()} to decide {@code truncated}).
     */
    private int collectFolders(Group group, JSONArray jArray) throws JSONException {
        // Keyed by folder id to remove duplicates between the two sources. Folders from getFolders
        // are kept whatever their access and win when an id appears in both sources.
        Map<String, FolderInfo> all = new LinkedHashMap<>();
        for (var fi : group.getFolders()) {
            if (fi != null) {
                all.putIfAbsent(fi.getId(), fi);
            }
        }
        // Folders from getAllFolders are added only if new and if the group's access to them is
        // not NO_ACCESS.
        for (FolderInfo fi : group.getAllFolders()) {
            if (fi != null && !all.containsKey(fi.getId())
                    && !AccessMode.NO_ACCESS.equals(group.getAllowedAccess(fi)))
            {
                all.put(fi.getId(), fi);
            }
        }
        List<FolderInfo> sorted = new ArrayList<>(all.values());
        // Null names sort as empty strings, so they come first; comparison ignores case.
        sorted.sort(Comparator.comparing(
                fi -> fi.getName() == null ? "" : fi.getName(),
                String.CASE_INSENSITIVE_ORDER));
        // For example, 20 distinct folders write the first 15 in sorted order and return 20, so
        // foldersTruncated is true.
        for (int i = 0; i < sorted.size() && jArray.length() < FOLDER_PREVIEW_CAP; i++) {
            FolderInfo fi = sorted.get(i);
            JSONObject jog = new JSONObject();
            jog.put("folderName", fi.getDisplayPath());
            jog.put("permission", group.getAllowedAccess(fi).toString());
            jArray.put(jog);
        }
        return all.size();
    }
}
