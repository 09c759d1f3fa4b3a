/*
 * Renders folders, their account and group members and an account's pending invitations as JSON
 * for a web client, writing through an org.json JSONWriter. A caller may first pass the folder
 * list to prefetchFor, which loads member counts, settings and owners in batches into the instance
 * maps; the per-folder readers consult those maps and query the DAOs only for folders not in them.
 * write opens an array, optionally emits the account's invitations, then writes one object per
 * folder via writeSingle. writeSingle combines in-memory Folder state, DB statistics and settings,
 * the viewer's permissions and optional caller-supplied extras. Nothing clears the maps, so one
 * instance keeps prefetched data across calls.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.FolderInfoRenderer;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class FolderJSONConverter extends PFComponent {

    private final DAOProvider daoProvider;
    private final FolderInfoRenderer renderer;
    // Prefetched per-folder lookups populated by prefetchFor(...). When a
    // folder is absent from these maps the readers fall back to a
    // per-folder DB query.
    private final java.util.Map<FolderInfo, Integer> membersAccountPerFolder =
        new java.util.HashMap<>();
    private final java.util.Map<FolderInfo, Integer> membersGroupPerFolder =
        new java.util.HashMap<>();
    // Folder settings prefetched by folder id via findSettingsByIds(...).
    private final java.util.Map<String, FolderSettings> settingsPerFolderId =
        new java.util.HashMap<>();
    // Per-folder owner Account populated by prefetchFor(...) via
    // findOwnersOfFolders(...). When a folder is absent from this map the
    // readers fall back to a per-folder findOwnerOfFolder lookup.
    private final java.util.Map<FolderInfo, Account> ownerPerFolder =
        new java.util.HashMap<>();
    // Provides the barriers passed to the access-control checks in
    // writeSingle. Default returns null (no barriers).
    private java.util.function.Function<FolderInfo, FolderInfo[]> barriersFor =
        folderInfo -> null;

    public FolderJSONConverter(Controller controller) {
        super(controller);
        this.daoProvider = DAOProvider.getInstance(getController());

        this.renderer = new FolderInfoRenderer(getController());
    }

    /**
     * Sets a per-folder barrier provider for access-control evaluation.
     * Callers without barriers leave this at the default.
     */
    public void setBarriersFor(java.util.function.Function<FolderInfo, FolderInfo[]> st) {
        // Replaces the default provider that returns null. writeSingle calls it once per folder
        // and hands the result to every permission check for that folder, so it must be set before
        // writing.
        this.barriersFor = st;
    }

    /**
     * Prefetches per-folder member counts, settings and owners for the
     * given collection in one batched DB query each, so the writers can
     * read them from maps instead of querying per folder.
     *
     * <p>Empty or null input is a no-op; the writers then fall back to
     * their per-folder queries.
     */
    public void prefetchFor(Collection<FolderInfo> folderInfos) {
        // The early return leaves the maps untouched, so entries from an earlier prefetch stay in
        // effect.
        if (folderInfos == null || folderInfos.isEmpty()) {
            return;
        }
        // Folder ids are gathered in iteration order for the settings query, which is keyed by id
        // string rather than by FolderInfo like the other maps.
        String[] ids = new String[folderInfos.size()];
        int i = 0;
        for (FolderInfo fi : folderInfos) {
            ids[i++] = fi.getId();
            // Zero defaults so a folder missing from the batched results
            // still counts as 0; the batch results overwrite these.
            membersAccountPerFolder.put(fi, Integer.valueOf(0));
            membersGroupPerFolder.put(fi, Integer.valueOf(0));
        }
        // putAll overwrites the zero defaults only for folders the DAO returned. For example, if
        // three folders are prefetched and the count query returns one entry, the other two stay
        // at 0 and never fall back to a per-folder query.
        membersAccountPerFolder.putAll(
            daoProvider.getAccountDAO().countPerFolder(folderInfos));
        membersGroupPerFolder.putAll(
            daoProvider.getGroupDAO().countWithFolderPermission(folderInfos));
        // Folders with no settings in the result get no map entry, so settings(...) queries them
        // individually later.
        for (FolderSettings fs : daoProvider.getFolderSettingsDAO().findByIds(ids)) {
            settingsPerFolderId.put(fs.getId(), fs);
        }
        // Folders without an owner get no entry here. hasOwnerOfItsOwn then uses membership in
        // membersAccountPerFolder to tell that the folder was batched and skips its fallback
        // lookup.
        ownerPerFolder.putAll(
            daoProvider.getAccountDAO().findOwnersOfFolders(folderInfos));
    }

    /**
     * Writes a complete JSON folder collection including invitations
     *
     * @param writer
     * @param folderInfos
     * @param account
     *            the account
     * @param includeInvitations
     *            include invitations for the given account
     * @throws JSONException
     */
    public void write(JSONWriter writer,
        Collection<FolderInfo> folderInfos, Account account,
        boolean includeInvitations) throws JSONException
    {
        // Null extras means no folder gets extra keys or the available, systemArchive or
        // archiveSize behaviour.
        write(writer, folderInfos, account, includeInvitations, null);
    }

    /**
     * Writer overload that consumes per-folder extra attributes from a
     * parallel Map. The Map's values are emitted as additional JSON
     * keys on the per-folder object.
     *
     * <p>Keys that also change the output:
     *
     * <ul>
     *   <li>{@code available: Boolean} — when true, resourceURL, size /
     *       archiveSize / files / sync, membersAccount / membersGroup /
     *       blocks, joinRequests, problems and warnSeconds / versions /
     *       basePath are omitted.</li>
     *   <li>{@code systemArchive: Boolean} together with
     *       {@code ownerAccountId: String} — marks a system archive
     *       folder. When the owner may be shown, the name is suffixed
     *       with the owner's username; an owner matching the account
     *       gets OWNER permission and pAdmin.</li>
     *   <li>{@code archiveSize} — when present, suppresses the inline
     *       {@code archiveSize} emission so the key isn't written
     *       twice.</li>
     * </ul>
     */
    public void write(JSONWriter writer,
        Collection<FolderInfo> folderInfos, Account account,
        boolean includeInvitations,
        java.util.Map<FolderInfo, java.util.Map<String, Object>> extrasByFolderInfo)
        throws JSONException
    {
        // Both are checked before any query or output, so a null input fails before the array is
        // opened.
        Reject.ifNull(folderInfos, "Folder infos");
        Reject.ifNull(writer, "JSON writer");

        // Statistics for all folders are fetched in one query up front and shared by every
        // writeSingle call below. A folder missing from the result falls back to its in-memory
        // statistics.
        Map<FolderInfo, FolderStatisticInfo> statistics = DAOProvider
            .getInstance(getController()).getFolderSettingsDAO()
            .loadStatistics(folderInfos);

        writer.array();

        // Invitation objects go into the same array ahead of the folder objects and are marked by
        // their invited key. writeInvitations rejects a null account, so includeInvitations needs
        // one.
        if (includeInvitations) {
            writeInvitations(writer, account);
        }

        for (FolderInfo fInfo : folderInfos) {
            // Extras are looked up by FolderInfo key; folders absent from the map get null and are
            // written without extras.
            writeSingle(writer, fInfo, account, statistics,
                extrasByFolderInfo != null ? extrasByFolderInfo.get(fInfo) : null);
        }

        writer.endArray();
    }

    /**
     * Writes folders in a non-array context
     * 
     * @param writer
     * @param folderInfo
     * @param account
     * @param statistics
     * @throws JSONException
     */
    public void writeSingle(JSONWriter writer, FolderInfo folderInfo,
        Account account,
        Map<FolderInfo, FolderStatisticInfo> statistics) throws JSONException
    {
        // Delegates with null extras. The writer must already be in a context where an object
        // value is allowed, such as an open array.
        writeSingle(writer, folderInfo, account, statistics, null);
    }

    /**
     * Returns the account-member count for the folder, preferring the
     * batched map populated by {@link #prefetchFor(Collection)} and
     * falling back to a per-folder DB query when the folder wasn't
     * included in the batch.
     */
    private int membersAccount(FolderInfo fi) {
        Integer cached = membersAccountPerFolder.get(fi);
        return cached != null
            ? cached.intValue()
            : daoProvider.getAccountDAO().countWithFolder(fi);
    }

    /**
     * Returns the account count to render for this folder. The folder's
     * own owner is excluded from the count unless
     * {@code WEB_FOLDER_OWNER_VISIBLE} is enabled.
     */
    private int membersAccountVisible(FolderInfo fi) {
        int n = membersAccount(fi);
        // Subtracting only when the count is positive keeps the result from going below zero. For
        // example, three accounts, an owner and owner visibility off render 2, while 0 stays 0.
        if (n > 0) {
            if (!ConfigurationServerEntry.WEB_FOLDER_OWNER_VISIBLE.getValueBoolean(getController())) {
                if (hasOwnerOfItsOwn(fi)) {
                    n -= 1;
                }
            }
        }
        return n;
    }

    /**
     * Whether this folder has an owner account. Checks the prefetched
     * owner map first, falling back to a per-folder owner lookup for
     * top-level folders that weren't part of the batch.
     */
    private boolean hasOwnerOfItsOwn(FolderInfo fi) {
        if (ownerPerFolder.get(fi) != null) return true;
        // Per-folder fallback only when the batch didn't include
        // this folder.
        if (fi.isSubFolder() || membersAccountPerFolder.containsKey(fi)) {
            return false;
        }
        return daoProvider.getAccountDAO().findOwnerOfFolder(fi) != null;
    }

    /**
     * Group-permission count for the folder, read from the batch map when present and otherwise
     * counted per folder.
     */
    private int membersGroup(FolderInfo fi) {
        Integer cached = membersGroupPerFolder.get(fi);
        return cached != null
            ? cached.intValue()
            : daoProvider.getGroupDAO().countWithFolderPermission(fi);
    }

    /**
     * Resolves the {@link FolderSettings} for a folder, preferring the
     * batched map populated by {@link #prefetchFor(Collection)} and
     * falling back to a per-folder DB query when the folder wasn't
     * included in the batch. Mirrors the
     * {@link #membersAccount(FolderInfo)} shape.
     */
    private FolderSettings settings(FolderInfo fi) {
        FolderSettings cached = settingsPerFolderId.get(fi.getId());
        return cached != null
            ? cached
            : daoProvider.getFolderSettingsDAO().getById(fi.getId());
    }

    /**
     * Writes folders in a non-array context with optional per-folder
     * extra attributes. See {@link #write(JSONWriter, Collection, Account,
     * boolean, java.util.Map)} for the recognised extras keys.
     */
    public void writeSingle(JSONWriter writer, FolderInfo folderInfo,
        Account account, Map<FolderInfo, FolderStatisticInfo> statistics,
        java.util.Map<String, Object> extras) throws JSONException
    {
        // Every key below goes into this one object. Extras are appended last, just before the
        // object is closed.
        writer.object();

        // This is null when the folder isn't loaded in this controller. Each later use of folder
        // is guarded and falls back to DB statistics or settings.
        Folder folder = folderInfo.getFolder(getController());

        // Batched-or-fallback settings lookup.
        FolderSettings settings = settings(folderInfo);

        // The same id is written under both ID and folderID.
        writer.key("ID").value(folderInfo.id);
        writer.key("folderID").value(folderInfo.id);

        // System archive rows are marked via extras; caller is true when
        // the account is the archive's owner given as ownerAccountId.
        boolean systemArchive = extras != null
            && Boolean.TRUE.equals(extras.get("systemArchive"));
        // The OID is compared with the extras value by equals, so a missing ownerAccountId makes
        // caller false.
        boolean caller = systemArchive
            && account != null
            && account.getOID().equals(extras.get("ownerAccountId"));
        // Barriers are resolved once here and reused by the owner, admin and access checks below.
        FolderInfo[] barriers = barriersFor.apply(folderInfo);
        boolean isOwner = account != null
            && account.hasPermission(
                FolderPermission.owner(folderInfo), barriers);
        // The owner name is only rendered when WEB_FOLDER_OWNER_VISIBLE is
        // enabled, and then for admins, non-owners of regular folders and
        // non-owners of system archives.
        boolean renderName = account != null
            && ConfigurationServerEntry.WEB_FOLDER_OWNER_VISIBLE
                .getValueBoolean(getController())
            && (account.hasPermission(AdminPermission.INSTANCE)
                || !systemArchive && !isOwner
                || systemArchive && !caller);
        String name;
        if (systemArchive && renderName) {
            // Append the archive owner's username so the caller can tell
            // whose archive this is.
            String ownerAccountId = (String) extras.get("ownerAccountId");
            // A missing or unknown ownerAccountId leaves the bare localized name without a suffix.
            Account owner = ownerAccountId != null
                ? daoProvider.getAccountDAO().findByOid(ownerAccountId)
                : null;
            String base = folderInfo.getLocalizedName();
            name = owner != null ? base + " (" + owner.getUsername() + ")" : base;
        } else {
            // The owner account comes from the prefetched ownerPerFolder map,
            // or from a per-folder lookup when the folder wasn't batched.
            Account owner = ownerPerFolder.get(folderInfo);
            if (owner == null && renderName
                && !membersAccountPerFolder.containsKey(folderInfo))
            {
                owner = daoProvider.getAccountDAO().findOwnerOfFolder(folderInfo);
            }
            String ownerName = owner != null
                ? owner.getDisplayName()
                : null;
            // The renderer builds the final text from the folder, the renderName flag and the
            // owner's display name.
            name = renderer.name(folderInfo, renderName, ownerName);
        }
        writer.key("name").value(name);
        writer.key("localizedName").value(folderInfo.getLocalizedName());
        writer.key("internalName").value(folderInfo.getName());

        // Display path for subfolders (e.g. "HR/Contracts"). Only
        // surfaced when admin or navigation view is enabled, since it
        // reveals the parent folder name.
        if (folderInfo.isSubFolder() && account != null) {
            boolean includeDisplayPath = account.hasPermission(
                        AdminPermission.INSTANCE)
                    || SubFolderNavigation.isNavigationView(getController());
            if (includeDisplayPath) {
                writer.key("displayPath").value(folderInfo.getDisplayPath());
            }
        }

        // Folders marked as available via extras omit resourceURL and the
        // size / member / problem / archiver details below.
        boolean extrasAvailable = extras != null && Boolean.TRUE.equals(extras.get("available"));

        // inCloud is always written; resourceURL only for cloud folders not marked available.
        boolean inCloud = renderer.inCloud(folderInfo);
        writer.key("inCloud").value(inCloud);
        if (inCloud && !extrasAvailable) {
            // A server recorded in the settings builds the URL itself; otherwise LinkBuilder
            // builds a folder link from the controller.
            ServerInfo server = settings != null ? settings.getServer() : null;
            String url;
            if (server != null) {
                url = server.getURL(folderInfo);
            } else {
                url = LinkBuilder.folderUrl(getController(), folderInfo);
            }
            writer.key("resourceURL").value(url);
        }
        // isFederated: whether the folder's settings are stored in the
        // federation.
        writer.key("isFederated").value(settings != null
                && settings.isStoredInFederation());

        // Without an account the row is NO_ACCESS and pAdmin is false, and the account-dependent
        // keys further down are left out.
        AccessMode permission = account != null
            ? account.getAllowedAccess(folderInfo, barriers)
            : AccessMode.NO_ACCESS;
        // pAdmin: does this Account hold the folder-admin permission?
        boolean pAdmin = account != null && account.hasPermission(
                FolderPermission.admin(folderInfo), barriers);
        // navigationOnly = the viewer has navigation access to this folder
        // through the navigation tree but no effective permission on it.
        boolean navigationOnly = account != null
                && !caller
                && permission == AccessMode.NO_ACCESS
                && SubFolderNavigation.hasNavigationAccess(getController(), account, folderInfo);

        // A null statistics map is accepted for writeSingle callers that have none; stats is then
        // null.
        FolderStatisticInfo stats = statistics != null ? statistics
            .get(folderInfo) : null;
        // Log when the stats in the DB are missing or smaller than the
        // in-memory ones
        if (folder != null
            && !daoProvider.getFolderSettingsManager().needsStatsRefresh(folder))
        {
            if (stats == null
                || folder.getStatistic().getLocalSize() > stats
                    .getTotalSize())
            {
                logInfo("Stats in DB for " + folderInfo.getName() + '/'
                    + folderInfo.getId() + ": in DB: " + stats
                    + ", in Mem: itemscount="
                    + folder.getStatistic().getLocalFilesCount()
                    + ", localsize="
                    + folder.getStatistic().getLocalSize());
            }
        }

        // When the extras carry archiveSize, the inline archiveSize
        // emission is skipped.
        boolean extrasSuppliesArchiveSize = extras != null
            && extras.containsKey("archiveSize");

        if (!navigationOnly && !extrasAvailable) {
            // Prefer statistics from the DB
            if (stats != null) {
                writer.key("size").value(stats.getTotalSize());
                if (!extrasSuppliesArchiveSize) {
                    writer.key("archiveSize").value(stats.getArchiveSize());
                }
                writer.key("files").value(stats.getTotalFilesCount());

                // sync is written only when the statistics resolve a server node; otherwise the
                // key is absent.
                Member server = stats.getServerNode(getController());
                if (server != null) {
                    writer.key("sync").value(stats.getSyncPercentage(server
                        .getInfo()));
                }
            } else if (folder != null) {
                writer.key("size").value(
                    folder.getStatistic().getLocalSize());
                if (!extrasSuppliesArchiveSize) {
                    writer.key("archiveSize").value(
                        folder.getStatistic().getArchiveSize());
                }
                writer.key("files").value(
                    folder.getStatistic().getLocalFilesCount());
                writer.key("sync").value(
                    folder.getStatistic().getLocalSyncPercentage());
            }
        }

        if (!navigationOnly && !extrasAvailable) {
            // Member counts and blocks are not shown on navigation-only rows.
            writer.key("membersAccount").value(membersAccountVisible(folderInfo));
            writer.key("membersGroup").value(membersGroup(folderInfo));
            // Missing settings count as zero blocks, so isBlocked is false.
            int blocks = (settings != null) ? settings.getBlocks() : 0;
            writer.key("isBlocked").value(blocks > 0);
            writer.key("blocks").value(blocks);
        }

        // Always written, even when the counts above are suppressed.
        writer.key("navigationOnly").value(navigationOnly);

        boolean moderated = (settings != null) && settings.isModerated();
        writer.key("moderated").value(moderated);

        // joinRequests only for folder admins, hidden on navigation-only
        // and available rows.
        if (moderated && !navigationOnly && !extrasAvailable && account != null && pAdmin) {
            writer.key("joinRequests").value(
                daoProvider.getInvitationDAO()
                    .countJoinRequests(folderInfo));
        }

        writer.key("isTopFolder").value(folderInfo.isTopFolder());
        // Written as a negation, so true means the folder does not inherit permissions.
        writer.key("inheritanceInterrupted").value(
            !folderInfo.inheritsPermissions());

        writer.key("tags").array();
        for (String tag : TagUtil.tagsOf(folderInfo, getController().getFolderRepository()))
        {
            writer.value(tag);
        }
        writer.endArray();

        // Problems are skipped for available rows and for the folder that folderStatsDAO reports
        // as currently in use.
        if (folder != null && !extrasAvailable
            && daoProvider.getFolderSettingsManager().getFolderInUse() != folder)
        {
            String problems = "";
            // fist marks the first description so that separators go only between entries. For
            // example, two problems A and B give "A, B". An empty result writes no problems key.
            boolean fist = true;
            for (Problem problem : folder.getProblems()) {
                if (!fist) {
                    problems += ", ";
                }
                problems += problem.getDescription();
                fist = false;
            }
            if (StringUtils.isNotBlank(problems)) {
                writer.key("problems").value(problems);
            }
        }
        if (account != null) {
            // The owner of a system archive gets OWNER; navigation-only
            // rows are shown as READ.
            AccessMode effectivePermission = caller
                ? AccessMode.OWNER
                : permission;
            if (navigationOnly) {
                effectivePermission = AccessMode.READ;
            }
            writer.key("pAdmin").value(caller || pAdmin);
            writer.key("permission").value(effectivePermission.name());

            // isOwner is passed as the flag that makes isStorageExceeded judge the viewer's own
            // quota; otherwise it uses the folder owner's quota.
            writer.key("isStorageExceeded").value(
                isStorageExceeded(folderInfo, account, isOwner));

        }

        boolean showSystemInfo = account != null
            && account.hasPermission(SystemSettingsPermission.INSTANCE);
        // warnSeconds / versions / basePath come from the in-memory
        // `folder` when present, otherwise from the DB-backed `settings`
        // when folders are mounted dynamically.
        if (folder != null && !extrasAvailable) {
            int warnSecondsValue = folder.getSyncWarnSeconds();
            // Zero is taken as unset and replaced by the global FOLDER_SYNC_WARN_SECONDS value.
            if (warnSecondsValue == 0) {
                warnSecondsValue = ConfigurationEntry.FOLDER_SYNC_WARN_SECONDS
                    .getValueInt(getController());
            }
            writer.key("warnSeconds").value(warnSecondsValue);
            writer.key("versions").value(
                folder.getFileArchiver().getVersionsPerFile());
            if (showSystemInfo) {
                // basePath is the absolute physical directory and is shown only to holders of
                // SystemSettingsPermission.
                java.nio.file.Path localBase = folder.getPhysicalDir()
                    .toAbsolutePath();
                writer.key("basePath").value(localBase);
            }
        } else if (!extrasAvailable
            && ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())
            && settings != null)
        {
            // No live `folder`: fall back to the DB-backed settings.
            writer.key("versions").value(
                settings.getArchiveVersions());
            if (showSystemInfo && settings.getStoragePathAsString() != null) {
                writer.key("basePath").value(
                    settings.getStoragePathAsString());
            }
        }

        // Every extras entry is emitted as given, including the control keys available,
        // systemArchive and ownerAccountId, so these appear in the output too.
        if (extras != null && !extras.isEmpty()) {
            for (java.util.Map.Entry<String, Object> e : extras.entrySet()) {
                writer.key(e.getKey()).value(e.getValue());
            }
        }
        writer.endObject();
    }

    /**
     * Whether the effective account's storage usage is at or above 90% of
     * its subscription. Unlimited subscriptions are never exceeded.
     * The effective account is the caller when the caller owns the
     * folder, otherwise the folder's owner.
     */
    private boolean isStorageExceeded(FolderInfo folderInfo,
            Account callerAccount, boolean hasContextExtra) {
        Account effectiveAccount =
            determineEffectiveAccount(folderInfo, callerAccount, hasContextExtra);
        // No owner found means not exceeded.
        if (effectiveAccount == null) {
            return false;
        }

        // Unlimited subscriptions return before the account details are collected, so that work is
        // skipped for them.
        if (effectiveAccount.getOSSubscription().isUnlimited()) {
            return false;
        }

        AccountDetails accountDetails = AccountDetailsUtils
            .collectDetails(getController(), effectiveAccount);
        long storageSize = effectiveAccount.getOSSubscription()
            .getStorageSize();
        // Exceeded at 90% of the subscribed storage.
        return accountDetails.getSpaceUsed() * 100L >= storageSize * 90L;
    }

    /**
     * Returns the caller account when flagged, else the folder's owner
     * from the prefetched {@code ownerPerFolder} map or, as fallback, a
     * per-folder {@code findOwnerOfFolder} lookup.
     */
    private Account determineEffectiveAccount(FolderInfo folderInfo,
            Account callerAccount, boolean hasContextExtra) {
        if (hasContextExtra) {
            return callerAccount;
        }
        // Unlike hasOwnerOfItsOwn, a miss here always queries the DAO, including for subfolders
        // and batched folders.
        Account cached = ownerPerFolder.get(folderInfo);
        if (cached != null) {
            return cached;
        }
        return daoProvider.getAccountDAO().findOwnerOfFolder(folderInfo);
    }

    /**
     * Writes keys only, with no object braces. The caller must open an object before and close it
     * after, as writeAccountPermissions does so it can append the name fields. Access here is
     * computed without barriers.
     */
    public void writeMember(JSONWriter writer, FolderInfo folderInfo,
        Account sMember) throws JSONException
    {
        AccessMode permission = sMember.getAllowedAccess(folderInfo);

        writer.key("type").value("account");
        writer.key("id").value(sMember.getOID());
        writer.key("username").value(sMember.getUsername());
        writer.key("displayName").value(sMember.getDisplayName());
        writer.key("isProxy").value(sMember.isFederatedAccount());
        writer.key("permission").value(permission.name());
    }

    /**
     * Uses the same key layout as the account variant, with the group's name under username and no
     * isProxy key. The caller again owns the enclosing object.
     */
    public void writeMember(JSONWriter writer, FolderInfo folderInfo,
        Group group) throws JSONException
    {
        AccessMode permission = group.getAllowedAccess(folderInfo);

        writer.key("type").value("group");
        writer.key("id").value(group.getOID());
        writer.key("username").value(group.getName());
        writer.key("displayName").value(group.getDisplayName());
        writer.key("permission").value(permission.name());
    }

    /**
     * Prints the complete Account permissions JSON for folder
     *
     * @param writer
     * @param folderInfo
     * @throws JSONException
     */
    public void writeAccountPermissions(JSONWriter writer, FolderInfo folderInfo)
        throws JSONException
    {
        Reject.ifNull(folderInfo, "Folder");
        Reject.ifNull(writer, "JSON writer");

        // Produces {"ResultSet":{"Result":[...]}}; the three closing calls at the end must match
        // these openings.
        writer.object().key("ResultSet");
        writer.object().key("Result");
        writer.array();

        // Only accounts are listed here; groups with access to the folder are not part of this
        // result.
        Collection<Account> foundMember = daoProvider.getAccountDAO()
            .findAllWithFolder(folderInfo);

        for (Account sMember : foundMember) {
            writer.object();
            writeMember(writer, folderInfo, sMember);

            // defaultString turns a null name into an empty string, so both keys are always
            // present.
            writer.key("firstname").value(
                org.apache.commons.lang3.StringUtils.defaultString(sMember.getFirstname()));
            writer.key("surname").value(
                org.apache.commons.lang3.StringUtils.defaultString(sMember.getSurname()));

            writer.endObject();
        }

        writer.endArray().endObject().endObject();
    }

    /**
     * Prints pending invitations of the account
     *
     * @param writer
     * @param account
     * @throws JSONException
     */
    public void writeInvitations(JSONWriter writer, Account account)
        throws JSONException
    {
        Reject.ifNull(account, "Account");
        writeInvitations(writer, account,
            daoProvider.getInvitationDAO().findByRecipient(account));
    }

    /**
     * Prints the given invitations
     *
     * @param writer
     * @param account
     * @param invitations
     * @throws JSONException
     */
    public void writeInvitations(JSONWriter writer, Account account,
        Collection<Invitation> invitations) throws JSONException
    {
        Reject.ifNull(writer, "JSON writer");
        Reject.ifNull(account, "Account");
        // A null collection writes nothing. No array is opened here, so the writer must already be
        // in an array context.
        if (invitations == null) {
            return;
        }
        for (Invitation invitation : invitations) {
            FolderPermission proposedPermission = invitation.getPermission();
            // Invitations without a permission carry no folder and are skipped, as are join
            // requests.
            if (proposedPermission == null) {
                continue;
            }
            if (invitation.isJoinRequest()) {
                continue;
            }

            FolderInfo fInfo = proposedPermission.getFolder();
            writer.object();
            writer.key("folderID").value(fInfo.getId());
            String folderName = fInfo.getLocalizedName();
            // With a sender, the name gets a suffix: the inviter account's display name when the
            // sender resolves as a node id, else the raw sender string. For example, folder Docs
            // from an account displayed as X becomes "Docs (X)".
            if (StringUtils.isNotBlank(invitation.getSender())) {
                writer.key("sender").value(invitation.getSender());
                Account inviterAccount = daoProvider.getAccountDAO()
                    .findByUsername(invitation.getSender());
                if (inviterAccount != null) {
                    writer.key("senderDisplayName").value(
                        inviterAccount.getDisplayName());
                    folderName += " (" + inviterAccount.getDisplayName() + ")";
                } else {
                    writer.key("senderDisplayName").value(
                        invitation.getSender());
                    folderName += " (" + invitation.getSender() + ")";
                }
            }
            writer.key("name").value(folderName);
            writer.key("internalName").value(fInfo.getName());
            writer.key("invited").value(true);
            writer.key("inviteID").value(invitation.getOID());
            // Uses the mode's toString(), whereas the folder and member writers emit name().
            writer.key("invitePermission").value(
                invitation.getPermission().getMode().toString());

            writer.endObject();
        }
    }

    /**
     * Builds the group entries as a standalone JSONArray rather than streaming them through a
     * writer.
     */
    public JSONArray getGroups(FolderInfo fInfo) throws JSONException {
        JSONArray jArray = new JSONArray();
        java.util.Collection<de.prinonor.powerfolder.security.Group> foundGroups = daoProvider
                .getGroupDAO().findWithFolderPermission(fInfo);

        for (Group g : foundGroups) {
            // Find folder with id
            for (Permission permission : g.getPermissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission fp = (FolderPermission) permission;
                    if (fp.getFolder().getId().equals(fInfo.getId())) {
                        JSONObject jo = new JSONObject();
                        jo.put("id", g.getOID());
                        jo.put("username", g.getName());
                        jo.put("displayName", g.getDisplayName());
                        jo.put("permission", fp.getMode().name());
                        jArray.put(jo);
                    }
                }
            }
        }
        return jArray;
    }
}
