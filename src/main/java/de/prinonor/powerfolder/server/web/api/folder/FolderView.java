/*
 * Builds the directory listing of one folder as a given account may see it, and decides whether
 * that account sees the folder at all. When the caller has neither folder read permission nor an
 * enclosing accessible path, or has no access at the path, list returns only navigation rows
 * towards the accessible paths. Otherwise it runs a database query, possibly redirected into an
 * interrupted subfolder's own database. It then drops barred subfolder rows, optionally keeps only
 * restorable entries, adds synthesized subfolder rows and, when recursive, hits from own-content
 * subfolders, and finally deduplicates by relative name and sorts. The caller and folder are fixed
 * at construction; all other state lives only within a single call.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.FileArchiver;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.InterruptedSubFolderIndex;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.TagUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The permission-filtered view of one folder for one account, as the web API
 * serves it: listing and visibility.
 * <p>
 * Besides the plain folder content, the listing contains entries synthesized
 * for subfolders: navigation-only directories leading to paths the caller may
 * access further down, and the directory rows of subfolders that serve their
 * own content database ({@link InterruptedSubFolderIndex}).
 */
public class FolderView extends PFComponent {

    /**
     * The account whose permissions filter every listing and visibility check of this view.
     */
    private final Account caller;
    private final Folder folder;

    public FolderView(Controller controller, Account caller, Folder folder) {
        super(controller);
        Reject.ifNull(caller, "Account");
        Reject.ifNull(folder, "Folder");
        this.caller = caller;
        this.folder = folder;
    }

    /**
     * Creates the view of a folder for an account.
     */
    public static FolderView of(Folder folder, Account caller) {
        // The folder is checked here because its controller is read on the next line; the caller
        // is checked by the constructor.
        Reject.ifNull(folder, "Folder");
        return new FolderView(folder.getController(), caller, folder);
    }

    /**
     * Lists the contents of a directory at a folder-relative path.
     *
     * @param path
     *            folder-relative path of the directory, empty for the root
     * @param nameFilter
     *            filename search filter, {@code null} for no filter
     * @param recursive
     *            whether all subdirectories are included as well
     * @param restorableOnly
     *            whether only entries restorable from the archive are listed
     * @param type
     *            files only, directories only or both, {@code null} = both
     * @param sort
     *            the order of the entries, {@code null} leaves the order of
     *            the underlying query
     * @return the listing; a navigation skeleton when the caller has no
     *         access at the path itself
     */
    public FolderListing list(String path, String nameFilter,
        boolean recursive, boolean restorableOnly,
        FileInfoCriteria.Type type, Comparator<FileInfo> sort)
    {
        // A null path means the root, so query is never null from here on.
        String query = path != null ? path : "";
        FolderInfo topInfo = folder.getInfo();
        // Access at the exact query path; it decides the skeleton case below and becomes the
        // access mode of a normal listing.
        AccessMode access = caller.getAllowedAccess(topInfo, query);

        // Without read permission on the folder and without an accessible
        // path enclosing the query, or without any access at the path, only
        // the navigation skeleton towards the accessible paths is listed
        Set<String> napos = SubFolderNavigation.navigationPaths(getController(),
            caller, topInfo);
        // A non-null navigation path set together with missing folder-wide read permission means
        // the caller reaches this folder only through paths further down.
        boolean noPermissionsHere = napos != null
            && !caller.hasPermission(FolderPermission.read(topInfo));
        // Only computed in the no-permission case, so it is false otherwise; a caller without
        // folder read permission still gets a real listing when the query lies within one of its
        // accessible paths.
        boolean enclosingVisible = noPermissionsHere
            && SubFolderNavigation.enclosingAccessible(query, napos) != null;
        // The && binds tighter than ||: the skeleton is chosen when (no folder permission and no
        // enclosing path) or when the path itself has NO_ACCESS.
        if (noPermissionsHere && !enclosingVisible
            || access == AccessMode.NO_ACCESS)
        {
            // Reuses the navigation paths when they were found, otherwise the plain accessible
            // paths are fetched.
            Set<String> accessible = napos != null
                ? napos
                : SubFolderNavigation.accessiblePaths(caller, topInfo);
            List<FileInfo> skeleton = new ArrayList<>(
                synthesizeSkeleton(folder, query, accessible));
            if (isFine()) {
                logFine(folder + ": Synthesized " + skeleton.size()
                    + " navigation skeleton entries at '" + query + "' for "
                    + caller.getUsername() + " (access " + access
                    + "): " + skeleton);
            }
            // An empty skeleton reports NO_ACCESS, otherwise READ; the final flag is true only on
            // this path and false for the normal listing.
            return new FolderListing(folder, skeleton,
                skeleton.isEmpty() ? AccessMode.NO_ACCESS : AccessMode.READ,
                true);
        }

        // A path inside an interrupted subfolder is served from that
        // subfolder's own database, if it is available here
        FolderInfo owner = FolderInfo.findEnclosingInterruptedSubFolder(
            topInfo, query);
        // Serve the requested folder and path unless both the owning subfolder and the path inside
        // it are resolved below.
        Folder serveFolder = folder;
        String servePath = query;
        if (owner != null) {
            // Mounting happens before the repository lookup of the owning subfolder on the next
            // step.
            PowerFolderServerPlugin.getInstance(getController())
                .getFolderMounter().mount(owner);
            Folder subFolder = getController().getFolderRepository()
                .getFolder(owner);
            String inOwner = FolderInfo.relativeNameIn(owner, topInfo, query);
            // If the path maps into the subfolder but that folder is not in the repository, a
            // warning is logged and the top folder is queried; if the path does not map, the top
            // folder is queried silently.
            if (subFolder != null && inOwner != null) {
                serveFolder = subFolder;
                servePath = inOwner;
            } else if (inOwner != null) {
                logWarning(topInfo + ": " + query + " belongs to subfolder "
                    + owner.getLocalizedName() + ", which is not available "
                    + "here - listing what this folder has for that path instead");
            }
        }
        FileInfoCriteria criteria = FileInfoCriteriaFactory.forFolder(
            serveFolder, servePath, nameFilter, recursive, restorableOnly);
        if (type != null) {
            criteria.setType(type);
        }
        // Tags in the criteria override the caller's path and recursion, so a tag search always
        // covers the whole serving folder.
        if (!criteria.getTags().isEmpty()) {
            // A tag filter searches the whole folder
            criteria.setPath("");
            criteria.setRecursive(true);
        }
        List<FileInfo> fileInfos = new ArrayList<>(
            serveFolder.searchFiles(criteria));
        // Runs before synthesizeSubFolderEntries, which treats every row still present as already
        // listed and does not synthesize it again.
        hideBarredSubFolderRows(serveFolder, fileInfos);
        if (restorableOnly) {
            // Uses the criteria path rather than servePath, since a tag filter may have reset it
            // to the root.
            keepRestorable(serveFolder, criteria.getPath() != null
                ? criteria.getPath() : "", fileInfos);
        }
        // The directory rows of subfolders not contained in the database
        List<DirectoryInfo> synthetized = synthesizeSubFolderEntries(
            serveFolder, criteria.getPath(), fileInfos, criteria.isRecursive());
        // Synthesized rows bypassed the database query, so the name filter and the type
        // restriction are applied to them here.
        synthetized.removeIf(dirInfo -> !matchesQuery(criteria, dirInfo));
        if (restorableOnly && !synthetized.isEmpty()) {
            // Only subfolders with archived files are restorable
            Map<DirectoryInfo, Folder> subFolders = getController()
                .getFolderRepository().getSubFolders(serveFolder);
            // Drops subfolder rows whose folder is not mapped or has nothing archived anywhere
            // below its root.
            synthetized.removeIf(dirInfo -> {
                Folder sub = subFolders.get(dirInfo);
                return sub == null
                    || !sub.getFileArchiver().hasArchivedFilesBelow("");
            });
        }
        if (!synthetized.isEmpty() && isFine()) {
            logFine(serveFolder + ": Synthesized " + synthetized.size()
                + " subfolder entries at '" + criteria.getPath() + "' for "
                + caller.getUsername() + ": " + synthetized);
        }
        fileInfos.addAll(synthetized);
        // Reference comparison: true only when the query was redirected into an interrupted
        // subfolder.
        if (serveFolder != this.folder) {
            // Address the entries relative to the requested folder
            fileInfos.replaceAll(fileInfo -> toAddressedFolder(fileInfo,
                topInfo));
        }
        // These hits are already addressed relative to topInfo, so they are added after the
        // remapping above and not remapped again.
        if (criteria.isRecursive()) {
            // Own-content subfolders below the searched path serve their own
            // content database, see searchOwnContentSubFolders
            fileInfos.addAll(searchOwnContentSubFolders(serveFolder, criteria,
                topInfo, nameFilter, restorableOnly, type));
        }
        // One entry per relative name, the first one wins; system
        // subdirectories are left out
        Map<String, FileInfo> unique = new LinkedHashMap<>();
        // Order is query rows, then synthesized rows, then own-content hits, so a database row
        // wins; for example, a query row "docs" hides a synthesized or subfolder hit named "docs".
        for (FileInfo fileInfo : fileInfos) {
            if (!Folder.namesSystemSubDir(fileInfo)) {
                unique.putIfAbsent(fileInfo.getRelativeName(), fileInfo);
            }
        }
        List<FileInfo> entries = new ArrayList<>(unique.values());
        if (sort != null) {
            entries.sort(sort);
        }
        // The listing names serveFolder, which differs from the requested folder after a redirect
        // into a subfolder.
        return new FolderListing(serveFolder, entries, access, false);
    }

    /**
     * Keeps only the restorable entries of a listing: deleted files with an
     * archived version and the directories containing such files. Everything
     * is removed if nothing below {@code path} is archived.
     */
    private void keepRestorable(Folder serveFolder, String path,
        List<FileInfo> fileInfos)
    {
        FileArchiver archiver = serveFolder.getFileArchiver();
        // When nothing is archived below the path, the listing is emptied without running the
        // deleted-file query.
        if (!archiver.hasArchivedFilesBelow(path)) {
            fileInfos.clear();
            return;
        }
        Set<String> allowedDirs = directoriesWithRestorableFiles(serveFolder,
            path);
        fileInfos.removeIf(fileInfo -> !isRestorable(fileInfo, archiver,
            allowedDirs));
    }

    private static boolean isRestorable(FileInfo fileInfo,
        FileArchiver archiver, Set<String> allowedDirs)
    {
        // A directory counts as restorable only if some restorable file lies below it; a file only
        // if it is deleted and has an archived version.
        if (fileInfo.isDiretory()) {
            return allowedDirs.contains(fileInfo.getRelativeName());
        }
        return fileInfo.isDeleted() && archiver.hasArchivedFileInfo(fileInfo);
    }

    /**
     * All directories containing restorable deleted files below {@code path}
     * (recursively), derived from the deleted files in the folder's database.
     */
    private Set<String> directoriesWithRestorableFiles(Folder serveFolder,
        String path)
    {
        FileArchiver archiver = serveFolder.getFileArchiver();
        // Queries the serving folder's own database recursively from path, including deleted
        // entries, which are the only candidates.
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(serveFolder);
        criteria.setPath(path);
        criteria.setRecursive(true);
        criteria.setIncludeDeleted(true);
        Set<String> allowedDirs = new HashSet<>();
        for (FileInfo fileInfo : serveFolder.getDAO().findFiles(criteria)) {
            if (fileInfo.isDeleted() && !fileInfo.isDiretory()
                && archiver.hasArchivedFileInfo(fileInfo))
            {
                // Walk up the parent paths to collect every directory
                // containing the file
                String relativeName = fileInfo.getRelativeName();
                // Walks up the parents: "a/b/c.txt" adds "a/b", then "a"; the loop ends when no
                // slash remains or the only slash is at index 0.
                for (int segment = relativeName.lastIndexOf('/');
                     segment > 0;
                     segment = relativeName.lastIndexOf('/'))
                {
                    relativeName = relativeName.substring(0, segment);
                    // Once a parent is already in the set, all of its ancestors are too, because
                    // entries are always added from the deepest level upwards.
                    if (!allowedDirs.add(relativeName)) {
                        // This ancestor chain is complete already
                        break;
                    }
                }
            }
        }
        return allowedDirs;
    }

    /**
     * Removes the directory rows of subfolders barred for the caller.
     */
    private void hideBarredSubFolderRows(Folder serveFolder,
        List<FileInfo> fileInfos)
    {
        // Barred locations are resolved against the serving folder, which may be a subfolder after
        // a redirect.
        Set<String> barred = SubFolderNavigation.barredLocations(
            getController(), caller, serveFolder.getInfo());
        if (!barred.isEmpty()) {
            fileInfos.removeIf(fileInfo -> fileInfo.isDiretory()
                && barred.contains(fileInfo.getRelativeName()));
        }
    }

    /**
     * Whether a synthesized directory entry matches the criteria; never when
     * only files are requested.
     */
    private static boolean matchesQuery(FileInfoCriteria criteria,
        DirectoryInfo dirInfo)
    {
        // The type check comes first, so a directory never matches when only files are requested,
        // whatever criteria.matches says.
        return criteria.getType() != FileInfoCriteria.Type.FILES_ONLY
            && criteria.matches(dirInfo);
    }

    /**
     * Maps an entry onto the top folder and, if the addressed folder is a
     * subfolder, onto that subfolder.
     */
    private static FileInfo toAddressedFolder(FileInfo fileInfo,
        FolderInfo topInfo)
    {
        // An entry is first lifted onto the top folder, then re-addressed into topInfo when the
        // requested folder is itself a subfolder.
        FileInfo addressed = FileInfoFactory.mapToTopFolder(fileInfo);
        return topInfo.isSubFolder()
            ? FileInfoFactory.mapToSubFolder(addressed, topInfo)
            : addressed;
    }

    /**
     * @return Whether the folder is visible to the caller.
     */
    public boolean isVisible() {
        return isVisible(getController(), caller, folder.getInfo());
    }

    /**
     * An account sees a folder (never a meta folder) if it has read
     * permissions on it or navigation access to a path further down.
     */
    public static boolean isVisible(Controller controller, Account account,
        FolderInfo folderInfo)
    {
        // Null inputs and meta folders are rejected before any permission check.
        if (account == null || folderInfo == null || folderInfo.isMetaFolder())
        {
            return false;
        }
        return account.hasReadPermissions(folderInfo)
            || SubFolderNavigation.hasNavigationAccess(controller, account,
                folderInfo);
    }

    /**
     * Directory rows for the immediate children of {@code parent} on the way
     * to the accessible paths. Accessible subfolders use the real directory
     * row if one is available.
     */
    private List<DirectoryInfo> synthesizeSkeleton(Folder serveFolder,
        String parent, Set<String> accessible)
    {
        // Example: parent "a" with accessible {"a/b/c", "a/d", "x"} gives prefix "a/" and children
        // "a/b" and "a/d"; "x" is skipped, and the length check excludes a path equal to the
        // prefix.
        String prefix = parent.isEmpty() ? "" : parent + "/";
        Set<String> children = new LinkedHashSet<>();
        for (String path : accessible) {
            if (path.startsWith(prefix) && path.length() > prefix.length()) {
                String rest = path.substring(prefix.length());
                int sep = rest.indexOf('/');
                children.add(prefix + (sep < 0 ? rest : rest.substring(0, sep)));
            }
        }
        List<DirectoryInfo> entries = new ArrayList<>(children.size());
        // Subfolders by relative name, read on first use
        Map<String, Folder> subFolderNames = null;
        for (String path : children) {
            if (accessible.contains(path)) {
                if (subFolderNames == null) {
                    subFolderNames = new LinkedHashMap<>();
                    for (Map.Entry<DirectoryInfo, Folder> subFolder
                        : getController().getFolderRepository().getSubFolders(
                            serveFolder).entrySet())
                    {
                        if (subFolder.getValue() != null) {
                            subFolderNames.put(subFolder.getKey().
                                getRelativeName(), subFolder.getValue());
                        }
                    }
                }
                Folder subFolder = subFolderNames.get(path);
                FileInfo syncedRow = subFolder != null
                    ? TagUtil.directoryOf(subFolder.getInfo(),
                        getController().getFolderRepository()) : null;
                // The real row is used only when it is a DirectoryInfo, is not a lookup instance
                // and has a modification date.
                if (syncedRow instanceof DirectoryInfo
                    && !syncedRow.isLookupInstance()
                    && syncedRow.getModifiedDate() != null)
                {
                    // Real metadata of the subfolder directory
                    entries.add((DirectoryInfo) syncedRow);
                    continue;
                }
                if (subFolder != null) {
                    // No usable row: synthesize it with the subfolder's
                    // version and tags
                    entries.add(synthesizeDirectory(serveFolder, path,
                        subFolder.getInfo()));
                    continue;
                }
            }
            // Children that only lead towards accessible paths, and accessible paths without a
            // subfolder, get a neutral row with version 0 and no tags.
            entries.add(synthesizeDirectory(serveFolder, path, null));
        }
        return entries;
    }

    /**
     * Searches the subfolders below the searched path that have their own
     * content database and whose permissions are not inherited, as far as
     * the caller may read them. Hits are addressed relative to
     * {@code topInfo}.
     */
    private List<FileInfo> searchOwnContentSubFolders(Folder serveFolder,
        FileInfoCriteria criteria, FolderInfo topInfo, String nameFilter,
        boolean restorableOnly, FileInfoCriteria.Type type)
    {
        FolderInfo serveInfo = serveFolder.getInfo();
        // Without barriers in the top folder there are no own-content subfolders, so the
        // repository is not queried.
        if (InterruptedSubFolderIndex.barriersOf(serveInfo.isSubFolder()
            ? serveInfo.getTopFolder()
            : serveInfo).length == 0)
        {
            return Collections.emptyList();
        }
        Map<DirectoryInfo, Folder> subFolders = getController()
            .getFolderRepository().getSubFolders(serveFolder);
        if (subFolders.isEmpty()) {
            return Collections.emptyList();
        }
        String path = criteria.getPath() != null ? criteria.getPath() : "";
        String prefix = path.isEmpty() ? "" : path + "/";
        List<Folder> pathParts = new ArrayList<>(0);
        for (Map.Entry<DirectoryInfo, Folder> subFolder : subFolders
            .entrySet())
        {
            String part = subFolder.getKey().getRelativeName();
            Folder sf = subFolder.getValue();
            // An empty name is the serving folder itself; the prefix test keeps the whole subtree
            // below path, at any depth.
            if (part.isEmpty() || !part.startsWith(prefix) || sf == null) {
                continue;
            }
            FolderInfo partInfo = sf.getInfo();
            // Only subfolders with their own permissions that the caller may read are searched;
            // inheriting ones are covered by the main query.
            if (partInfo.isSubFolder() && !partInfo.inheritsPermissions()
                && caller.hasReadPermissions(partInfo))
            {
                pathParts.add(sf);
            }
        }
        if (pathParts.isEmpty()) {
            return Collections.emptyList();
        }
        // The criteria are built from the first subfolder but used for all of them, each searched
        // recursively from its root.
        FileInfoCriteria subCriteria = FileInfoCriteriaFactory.forFolder(
            pathParts.get(0), "", nameFilter, true, restorableOnly);
        if (type != null) {
            subCriteria.setType(type);
        }
        List<FileInfo> results = new ArrayList<>(0);
        // Restorability is judged per folder - cache the per-directory set
        Map<Folder, Set<String>> restorableDirs = new HashMap<>();
        for (FileInfo fileInfo : getController().getFolderRepository()
            .searchFiles(pathParts, subCriteria))
        {
            if (restorableOnly) {
                Folder owner = fileInfo.getFolder(getController().getFolderRepository());
                // In restorable mode, hits whose owning folder cannot be resolved are dropped.
                if (owner == null) {
                    continue;
                }
                Set<String> restorableInFolder = restorableDirs.computeIfAbsent(
                    owner, f -> directoriesWithRestorableFiles(f, ""));
                if (!isRestorable(fileInfo, owner.getFileArchiver(),
                    restorableInFolder))
                {
                    continue;
                }
            }
            results.add(toAddressedFolder(fileInfo, topInfo));
        }
        if (!results.isEmpty() && isFine()) {
            logFine(serveFolder + ": " + results.size()
                + " hits from subfolders with their own content database "
                + "below '" + path + "' for " + caller.getUsername());
        }
        return results;
    }

    /**
     * Directory rows for the subfolders at (or, if recursive, below)
     * {@code path} that are not contained in {@code fileInfos}: accessible
     * subfolders get their own row, subfolders on the way to an accessible
     * path a navigation-only row.
     */
    private List<DirectoryInfo> synthesizeSubFolderEntries(Folder serveFolder,
        String path, List<FileInfo> fileInfos, boolean recursive)
    {
        FolderInfo serveInfo = serveFolder.getInfo();
        FolderInfo topFolder = serveInfo.isSubFolder()
            ? serveInfo.getTopFolder()
            : serveInfo;
        // Same early exit as in searchOwnContentSubFolders: no barriers means no subfolder rows to
        // synthesize.
        if (InterruptedSubFolderIndex.barriersOf(topFolder).length == 0) {
            return Collections.emptyList();
        }
        Map<DirectoryInfo, Folder> subFolders = getController()
            .getFolderRepository().getSubFolders(serveFolder);
        if (subFolders.isEmpty()) {
            return Collections.emptyList();
        }
        String parent = path != null ? path : "";
        String prefix = parent.isEmpty() ? "" : parent + "/";
        Set<String> listed = new LinkedHashSet<>();
        for (FileInfo fileInfo : fileInfos) {
            listed.add(fileInfo.getRelativeName());
        }
        Set<String> napos = SubFolderNavigation.navigationPaths(getController(),
            caller, topFolder);
        List<DirectoryInfo> entries = new ArrayList<>(0);
        for (Map.Entry<DirectoryInfo, Folder> subFolder : subFolders
            .entrySet())
        {
            String part = subFolder.getKey().getRelativeName();
            // Without recursion only direct children count: with prefix "a/", "a/b" is kept but
            // "a/b/c" has a slash after the prefix and is skipped.
            if (part.isEmpty() || !part.startsWith(prefix)
                || !recursive && part.indexOf('/', prefix.length()) >= 0
                || listed.contains(part))
            {
                continue;
            }
            Folder sf = subFolder.getValue();
            if (sf == null) {
                continue;
            }
            // Any access to the subfolder yields its real row; without access only a navigation
            // row is added, and only if it lies on the way to an accessible path.
            if (caller.getAllowedAccess(sf.getInfo()) != AccessMode.NO_ACCESS)
            {
                entries.add(synthesizeSubFolderEntry(serveFolder, sf, part));
                continue;
            }
            if (napos != null && SubFolderNavigation.isOnPathToAccessible(
                sf.getInfo().locationPath(), napos))
            {
                entries.add(synthesizeDirectory(serveFolder, part, null));
            }
        }
        return entries;
    }

    /**
     * The directory row of a subfolder: its own base directory row mapped
     * onto the top folder, with the subfolder's tags, if available, else a
     * synthesized one.
     */
    private DirectoryInfo synthesizeSubFolderEntry(Folder serveFolder,
        Folder keptSubFolder, String path)
    {
        FileInfo syncedRow = keptSubFolder.getFile(
            keptSubFolder.getBaseDirectoryInfo());
        // Falls back to a synthesized row, carrying the subfolder's version and tags, under the
        // same conditions used for the skeleton.
        if (!(syncedRow instanceof DirectoryInfo)
            || syncedRow.isLookupInstance()
            || syncedRow.getModifiedDate() == null)
        {
            return synthesizeDirectory(serveFolder, path,
                keptSubFolder.getInfo());
        }
        // The synced row is mapped onto the top folder, then rebuilt with identical metadata
        // except that the tags come from the subfolder's info.
        FileInfo levelRow = FileInfoFactory.mapToTopFolder(
            (DirectoryInfo) syncedRow);
        return (DirectoryInfo) FileInfoFactory.unmarshallExistingFile(
            levelRow.getFolderInfo(), levelRow.getRelativeName(),
            levelRow.getOID(), levelRow.getSize(), levelRow.getModifiedBy(),
            levelRow.getModifiedByAccount(), levelRow.getModifiedDate(),
            levelRow.getVersion(), null, true,
            keptSubFolder.getInfo().getTags());
    }

    /**
     * A directory row that only exists as path component - name and type are
     * correct, all other metadata is neutral.
     */
    private DirectoryInfo synthesizeDirectory(Folder serveFolder, String path,
        FolderInfo folderInfo)
    {
        // Modification date of the directory if it exists locally
        Date modifiedDate = null;
        // A failure while reading the date is logged at fine level and the date falls back to the
        // epoch.
        try {
            Path dir = serveFolder.getLocalBase().resolve(path);
            if (Files.exists(dir)) {
                modifiedDate = new Date(Files.getLastModifiedTime(dir)
                    .toMillis());
            }
        } catch (Exception e) {
            logFine("Unable to read the modification date of " + path + ": "
                + e);
        }
        // Size is 0, the date is the epoch if the directory does not exist locally, and version
        // and tags come from folderInfo, or 0 and none without it.
        return (DirectoryInfo) FileInfoFactory.unmarshallExistingFile(
            serveFolder.getInfo(), path, null, 0, null, null,
            modifiedDate != null ? modifiedDate : new Date(0), folderInfo != null
                ? folderInfo.getVersion() : 0, null, true,
            folderInfo != null ? folderInfo.getTags() : null);
    }
}
