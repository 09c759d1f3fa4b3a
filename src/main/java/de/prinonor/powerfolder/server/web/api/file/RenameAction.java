/*
 * Renames one entry inside the directory a request targets, keeping shared subfolders and the
 * folder database consistent. execute validates parameters and permissions and maps the integer
 * status returned by rename to a response. rename first handles subfolders recorded exactly at the
 * entry: it detaches them and moves a registered subfolder through its folder service. Otherwise
 * renameOnDisk moves a plain file or directory, or hands a directory holding shared subfolders to
 * renameCarryingSubFolders. That method detaches, moves mounted subfolders, merges the rest with
 * moveRemainder, moves unmounted ones in the database, and on failure replays recorded moves in
 * reverse.
 */
package de.prinonor.powerfolder.server.web.api.file;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rename an item on the disk
 * <p>
 * The caller must have write permission on the item. A directory holding
 * shared subfolders gets renamed together with them; should that fail, the
 * moves done so far are undone.
 */
public class RenameAction extends AbstractAPIAction {

    private static final String API_NOT_ALLOWED = "api.not_allowed";
    private static final String API_SERVER_ERROR = "api.server_error";

    /**
     * Status sent when the rename failed.
     */
    static final int METHOD_FAILURE = 420;

    public RenameAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request,
                                    HttpServletResponse response) {
        // Returns false for no account, an unresolved target or missing write permission. It
        // writes nothing to the response, so execute sends the 403 itself.
        Account account = getAccount();
        FileInfo fileInfo = ra(request).getFileInfo();
        if (account == null || fileInfo == null
                || !account.hasWritePermissions(fileInfo.getFolderInfo(), fileInfo.getRelativeName())) {
            return false;
        }
        return true;
    }

    @Override
    public void execute(HttpServletRequest request,
                        HttpServletResponse response)
            throws IOException
    {
        if (!checkPermissions(request, response)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_FORBIDDEN, "api.permission_denied");
            return;
        }
        Account account = getAccount();
        // A null from findTargetInfo answers 404 even though the permission check passed.
        FileInfo fileInfo = ra(request).getLocalFileInfo();
        if (fileInfo == null) {
            notFound(request, response, "File");
            return;
        }
        String oldName = request.getParameter("oldName");
        String newName = request.getParameter("newName");
        // Only newName is trimmed; oldName is used exactly as sent.
        if (newName != null) newName = newName.trim();
        if (StringUtils.isBlank(newName) || StringUtils.isBlank(oldName)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_BAD_REQUEST, "api.missing_parameters");
            return;
        }
        // The comparison is case-sensitive, so "a.txt" to "A.txt" goes on to the existence check
        // in renameOnDisk. Identical names answer 409.
        if (oldName.equals(newName)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_CONFLICT, "api.already_exists");
            return;
        }
        if (PathUtils.containsInvalidChar(newName)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_NOT_ACCEPTABLE, "api.illegal_characters");
            return;
        }
        // Reserved names can neither be renamed nor be the new name.
        if (ra(request).isSystemPath(oldName)
                || ra(request).isSystemPath(newName))
        {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_FORBIDDEN, "api.permission_denied");
            return;
        }
        // newLocation is the current location of the entry: target directory "docs" and oldName
        // "a" give "docs/a", and write permission is required there. isName first rejects ".",
        // ".." and names holding a slash or backslash, so oldName cannot reach outside the target
        // directory.
        String newLocation = isName(oldName) ? itemLocation(fileInfo, oldName) : null;
        if (newLocation == null || !account.hasWritePermissions(fileInfo.getFolderInfo(), newLocation)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_FORBIDDEN, "api.permission_denied");
            return;
        }
        logAPI("FilesAPI#rename - called by [Account : %s @ %s], File : %s, Newname : %s",
                account.getDisplayName(),
                request.getRemoteAddr(),
                fileInfo,
                newName);
        int status = rename(fileInfo.getFolder(getController().getFolderRepository()), fileInfo, oldName, newName, account);
        // Each known status from rename maps to its own message. Any other value, including
        // METHOD_FAILURE, falls to the default and is sent as 420 with a server error message.
        switch (status) {
            case HttpServletResponse.SC_OK:
                sendMessageWithStatus(request, response, HttpServletResponse.SC_OK, "api.data_updated");
                break;
            case HttpServletResponse.SC_NOT_FOUND:
                notFound(request, response, "File");
                break;
            case HttpServletResponse.SC_CONFLICT:
                sendMessageWithStatus(request, response, HttpServletResponse.SC_CONFLICT, "api.already_exists");
                break;
            case HttpServletResponse.SC_FORBIDDEN:
                sendMessageWithStatus(request, response, HttpServletResponse.SC_FORBIDDEN, "api.permission_denied");
                break;
            case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
                sendMessageWithStatus(request, response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, API_NOT_ALLOWED);
                break;
            default:
                sendMessageWithStatus(request, response, METHOD_FAILURE, API_SERVER_ERROR);
        }
    }

    /**
     * Renames an item on disk. A shared subfolder gets moved through the
     * folder service.
     *
     * @return an HTTP status code.
     */
    int rename(Folder folder, FileInfo fileInfo, String oldName, String newName, Account account) {

        // For a directory target, fileDir is that directory itself; for a file target it is the
        // parent. Either way oldName names an entry of that directory.
        String fileDir = parentLocation(fileInfo);
        String oldLocation = itemLocation(fileInfo, oldName);
        // Locations are taken relative to the top folder.
        String topLocation = topLocation(folder.getInfo(), oldLocation);

        // Example: a folder that is a subfolder at "team", target directory "docs", oldName "a"
        // and newName "b" give topLocation "team/docs/a" and newFileTopLocation "team/docs/b".
        String newFileTopLocation = renamedSubFolderLocation(folder.getInfo(), fileDir, newName);
        // The subfolders recorded right at the renamed directory.
        List<FolderInfo> mounted = new ArrayList<>();
        if (fileInfo instanceof DirectoryInfo) {
            // Only subfolders whose recorded location equals topLocation are collected here; any
            // others returned are left to renameOnDisk.
            for (FolderInfo fi : getDAOProvider().getFolderInfoDAO().getSubFoldersAt(topInfoOf(folder), topLocation)) {
                if (topLocation.equals(fi.locationPath())) {
                    mounted.add(fi);
                }
            }
        }

        if (!mounted.isEmpty()) {
            // Subfolder locations are relative to the top folder, so the permission and conflict
            // checks resolve against its base, not the subfolder handle.
            Folder realFolder = folder.getInfo().isSubFolder() ? folder.getTopFolder() : folder;
            if (realFolder == null) {
                return METHOD_FAILURE;
            }
            // No moving the folder somewhere not permitted.
            if (!mayMove(account, realFolder, mounted, topLocation, newFileTopLocation)) {
                return HttpServletResponse.SC_FORBIDDEN;
            }
            // The conflict check runs before detaching, so a taken target leaves the subfolders
            // attached.
            if (Files.exists(realFolder.getLocalBase().resolve(newFileTopLocation))) {
                return HttpServletResponse.SC_CONFLICT;
            }
            for (FolderInfo x : mounted) {
                PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(x);
            }
        }

        // A subfolder registered for the directory at oldLocation is moved whole by its folder
        // service. Its boolean result becomes 200 or METHOD_FAILURE, and the on-disk rename is
        // skipped.
        Folder subFolder = getController().getFolderRepository().findSubFolder(
                FileInfoFactory.lookupDirectory(folder.getInfo(), oldLocation));
        if (subFolder != null) {
            return getFolderService(subFolder.getInfo()).moveSubFolder(subFolder.getInfo(), newFileTopLocation)
                    ? HttpServletResponse.SC_OK
                    : METHOD_FAILURE;
        }
        return renameOnDisk(folder, fileInfo, oldLocation, oldName, newName, account);
    }

    /** The location part of the requested item. */
    private static String parentLocation(FileInfo fileInfo) {
        // For a directory the location is its own relative name, so entries are resolved inside
        // it; for a file it is the file's parent location.
        return fileInfo instanceof DirectoryInfo
                ? fileInfo.getRelativeName()
                : FileInfo.parentOfRelativeName(fileInfo.getRelativeName());
    }

    /** The location of the requested item, not necessarily identical with the folder path. */
    static String itemLocation(FileInfo fileInfo, String name) {
        String location = parentLocation(fileInfo);
        // An empty parent location means the folder root, so "a" stays "a" rather than "/a".
        return location.isEmpty() ? name : location + "/" + name;
    }

    /** Whether the given value names an item within its parent folder, not a path into sibling parents. */
    static boolean isName(String string) {
        // Example: "a.txt" and "..a" pass, while "..", "x/y" and "x\\y" fail. An empty string also
        // passes, but execute rejects blank names earlier.
        return !".".equals(string) && !"..".equals(string) && string.indexOf('/') < 0 && string.indexOf('\\') < 0;
    }

    /**
     * Renames an item on disk. A directory holding shared subfolders below is
     * handed to {@link #renameCarryingSubFolders}.
     *
     * @return an HTTP status code.
     */
    int renameOnDisk(Folder folder, FileInfo fileInfo, String oldLocation, String oldName, String newName, Account account) {

        Path path;
        // Both branches yield the directory containing the entry: the target directory itself, or
        // the one holding the target file on disk.
        if (fileInfo instanceof DirectoryInfo) {
            path = folder.getLocalBase().resolve(fileInfo.getRelativeName());
        }
        else {
            path = fileInfo.getDiskFile(getController().getFolderRepository()).toAbsolutePath().getParent();
        }

        Path newFile = path.resolve(newName);
        // An existing target answers 409 before anything is touched, so the plain path never
        // merges.
        if (Files.exists(newFile)) {
            return HttpServletResponse.SC_CONFLICT;
        }
        Path oldFile = path.resolve(oldName);

        // A directory holding shared subfolders moves together with them.
        if (Files.isDirectory(oldFile)) {
            // Only an entry that is a directory on disk is checked for shared subfolders; anything
            // else goes on to the database lookup.
            List<FolderInfo> subFolder = sharedSubFoldersBelow(folder, oldLocation);
            if (!subFolder.isEmpty()) {
                return renameCarryingSubFolders(folder, oldLocation, oldFile, newFile, newName, subFolder, account);
            }
        }

        // If the entry lies inside an interrupted subfolder, holderOf detaches it and its handle
        // replaces folder, so the lookup and scans below run against it.
        Folder subFolder = holderOf(folder, oldLocation);
        if (subFolder != null ) {
            folder = subFolder;
        }

        // An entry absent from the folder database answers 404 even when it exists on disk. After
        // that, only a lock whose status reads "edit" blocks the rename with 405; other lock
        // statuses allow it.
        FileInfo dbFile = folder.getFile(FileInfoFactory.lookupInstance(folder, oldFile));
        if (dbFile == null) {
            return HttpServletResponse.SC_NOT_FOUND;
        }
        // A file locked for editing may not be renamed.
        if (dbFile.isLocked(getController()) && "edit".equals(lockStatusOf(dbFile))) {
            return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        }
        try {
            Files.move(oldFile, newFile);
        }
        catch (IOException e) {
            // A directory is not copied over.
            if (Files.isDirectory(oldFile)) {
                logWarning(oldFile + ": Unable to rename to " + newName + ". " + e);
                return METHOD_FAILURE;
            }
            // A single file gets copied, then deleted under the old name.
            boolean copied = false;
            try {
                // Files.copy without options fails if newFile exists, so nothing is overwritten.
                // copied records whether the copy must be removed when deleting the original
                // fails, which leaves the original in place.
                Files.copy(oldFile, newFile);
                copied = true;
                Files.delete(oldFile);
            }
            catch (IOException e2) {
                if (copied) {
                    deleteQuietly(newFile);
                }
                logWarning(oldFile + ": Unable to rename to " + newName + ". " + e + " / " + e2);
                return METHOD_FAILURE;
            }
        }
        // The new entry reuses the old hashes and is attributed to this node and the calling
        // account.
        FileInfo newFI = FileInfoFactory.modifiedFile(dbFile, folder, newFile, getController().getMySelf()
            .getInfo(), account.createInfo(), dbFile.getHashes());
        // Both names are rescanned, the old one first, so the folder records the change at each.
        folder.scanChangedFile(account.createInfo(), dbFile);
        folder.scanChangedFile(newFI);
        if (fileInfo instanceof DirectoryInfo) {
            // For a directory the running scan is aborted before the moved-directory update.
            // scanMovedDirectory runs only when the database entry is itself a directory; a full
            // local scan always follows.
            getController().getFolderRepository().getFolderScanner().abortScan();
            if (dbFile.isDiretory()) {
                folder.scanMovedDirectory(account.createInfo(), (DirectoryInfo) dbFile, newFile);
            }
            folder.scanLocalFiles();
        }
        return HttpServletResponse.SC_OK;
    }

    /**
     * A failure to remove the copy is only logged; the caller still returns METHOD_FAILURE.
     */
    private void deleteQuietly(Path newFile) {
        try {
            Files.deleteIfExists(newFile);
        }
        catch (IOException e) {
            logWarning(newFile + ": Unable to remove after the failed rename. " + e);
        }
    }

    /**
     * Renames a directory holding shared subfolders below.
     * <p>
     * The subfolders are detached first. Those mounted at their place are moved
     * through the folder service, the rest of the directory is moved on disk,
     * and the subfolders not mounted are moved in the database only. On a
     * failure, the moves done so far are undone.
     *
     * @return an HTTP status code.
     */
    private int renameCarryingSubFolders(Folder folder,
                                         String oldLocation,
                                         Path oldFile,
                                         Path newFile,
                                         String newName,
                                         List<FolderInfo> subFolders,
                                         Account account) {
        // All locations below are relative to the top folder, so a rename inside a subfolder still
        // works against the top folder's base and database entries.
        Folder topFolder =
            folder.getInfo().isSubFolder() ? folder.getTopFolder() : folder;
        if (topFolder == null) {
            return METHOD_FAILURE;
        }
        // Old and new location relative to the top folder.
        String topLocation = topLocation(folder.getInfo(), oldLocation);
        // newTopLocation holds the parent of the old location, not a new one. "team/docs/a" with
        // newName "b" gives parent "team/docs" and newLocation "team/docs/b", or just "b" at the
        // root.
        String newTopLocation = FileInfo.parentOfRelativeName(topLocation);
        String newLocation = newTopLocation.isEmpty() ? newName : newTopLocation + "/" + newName;
        // Permissions are checked on the outermost subfolders before detaching, so a refusal here
        // changes nothing.
        if (!mayMove(account, topFolder, outermost(subFolders), topLocation, newLocation)) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        // x and y only time the detaching, in milliseconds, for the final log line.
        long x = System.currentTimeMillis();
        for (FolderInfo fi : subFolders) {
            PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(fi);
        }
        long y = System.currentTimeMillis() - x;
        // Query the subfolders again after detaching.
        subFolders = sharedSubFoldersBelow(folder, oldLocation);
        // The list is read again after detaching and the permission check is repeated on it, so
        // every later step uses the post-detach set.
        if (!mayMove(account, topFolder, outermost(subFolders), topLocation, newLocation)) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        List<FolderInfo> needStanding = new ArrayList<>();
        List<FolderInfo> standing = new ArrayList<>();
        // Each subfolder falls into one of three cases. One mounted where recorded goes to
        // needStanding and is moved by its service. One mounted anywhere else aborts with
        // METHOD_FAILURE before any move. An unmounted one goes to standing for a database-only
        // move, unless ServerFolderService.twinOfMounted reports it for this list.
        for (FolderInfo fi : subFolders) {
            if (atItsPlace(topFolder, fi)) {
                needStanding.add(fi);
            }
            else if (getController().getFolderRepository().getFolder(fi) != null) {
                // Mounted, but at another place.
                logWarning(fi + ": Not mounted at " + fi.locationPath() + ", keeping " + topLocation);
                return METHOD_FAILURE;
            }
            else if (!ServerFolderService.twinOfMounted(getController(), fi, subFolders)) {
                standing.add(fi);
            }
        }
        // Subfolders below a mounted one move along with it.
        List<FolderInfo> outermostStanding = outermost(needStanding);
        // A standing subfolder below an outermost mounted one, such as "a/x/y" below "a/x", is
        // dropped because moving "a/x" carries it. The "/" suffix keeps "a/xy" from matching.
        standing.removeIf(fi -> outermostStanding.stream().anyMatch(ns -> fi.locationPath().startsWith(ns.locationPath() + "/")));
        // Moves performed, to be undone in reverse on failure.
        Deque<Path[]> moves = new ArrayDeque<>();
        // carried maps each subfolder moved by its service to its old location, in insertion
        // order, for moveBack.
        Map<FolderInfo, String> carried = new LinkedHashMap<>();
        try {
            for (FolderInfo fi : outermostStanding) {
                // Example: topLocation "docs/a", newLocation "docs/b" and subfolder "docs/a/x/s"
                // give movedLocation "docs/b/x/s". Parent directories are created first because
                // the new tree does not exist yet.
                String movedLocation = newLocation + fi.locationPath().substring(topLocation.length());
                Files.createDirectories(topFolder.getLocalBase().resolve(movedLocation).getParent());
                if (getFolderService(fi).moveSubFolder(fi, movedLocation)) {
                    carried.put(fi, fi.locationPath());
                }
                else {
                    logWarning(fi + ": Unable to move it along with " + topLocation + " to " + movedLocation);
                    // A refused move undoes only the earlier service moves; no disk entry has been
                    // moved at this point.
                    moveBack(topFolder, carried, newFile);
                    return METHOD_FAILURE;
                }
            }
            // The remainder moves after the mounted subfolders, so newFile may already exist from
            // their created parents; moveRemainder then merges into it.
            moveRemainder(oldFile, newFile, moves);
            // Subfolders not mounted are moved in the database only.
            ServerFolderService.moveInDatabase(getController(), topFolder, standing, topLocation, newLocation);
        }
        catch (IOException | RuntimeException e) {
            logWarning(topLocation + ": Unable to rename to " + newLocation + " - " + e, e);
            // Also move back those already mounted at the new place.
            for (FolderInfo fi : outermostStanding) {
                String movedLocation = newLocation + fi.locationPath().substring(topLocation.length());
                if (!carried.containsKey(fi) && mountedAt(topFolder, fi, movedLocation)) {
                    carried.put(fi, fi.locationPath());
                }
            }
            // Disk entries are restored first, latest first; then the subfolders go back, and an
            // emptied new directory is removed.
            moveEntriesBack(moves);
            moveBack(topFolder, carried, newFile);
            return METHOD_FAILURE;
        }
        // The final scan runs on the interrupted subfolder enclosing the old location when there
        // is one, which holderOf also detaches; otherwise it runs on the given folder.
        Folder subFolder = holderOf(folder, oldLocation);
        (subFolder != null ? subFolder : folder).scanLocalFiles();
        logInfo(topLocation + ": Renamed to " + newLocation + " with " + outermostStanding.size() + " shared subfolder(s) moved along, "  + standing.size() + " in the database alone, " + needStanding.size() + " mounted in " + y + " ms");
        return HttpServletResponse.SC_OK;
    }

    /**
     * Whether the given account may move all of the given sub folders along, and place each anew within the new
     * location of their common parent.
     *
     * @param topLocation    the old location of the common parent of all.
     * @param newTopLocation the common parent's new location.
     */
    private static boolean mayMove(Account account, Folder newFolder, List<FolderInfo> subFolders, String topLocation, String newTopLocation) {
        // Example: topLocation "docs/a", newTopLocation "docs/b" and subfolder "docs/a/s" need
        // write permission on the subfolder's own root and on "docs/b/s" in newFolder. Any single
        // refusal denies the whole move; an empty list is permitted.
        for (FolderInfo fi : subFolders) {
            String newLocation = newTopLocation + fi.locationPath().substring(topLocation.length());
            if (!account.hasWritePermissions(fi, "") || !account.hasWritePermissions(newFolder.getInfo(), newLocation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the given subfolder is mounted at the place recorded for it.
     */
    private boolean atItsPlace(Folder folder, FolderInfo fi) {
        return mountedAt(folder, fi, fi.locationPath());
    }

    /**
     * Whether the given subfolder is mounted at the given relative location.
     *
     * @param folder the top-level folder's current handle.
     */
    private boolean mountedAt(Folder folder, FolderInfo fi, String relativeMount) {
        // Both paths are made absolute and normalized before comparing, so "top/./a" and "top/a"
        // match. An unmounted subfolder never matches.
        Folder mounted = getController().getFolderRepository().getFolder(fi);
        return mounted != null &&
                folder.getLocalBase().resolve(relativeMount).toAbsolutePath().normalize().equals(
                        mounted.getLocalBase().toAbsolutePath().normalize());
    }

    /**
     * Moves the carried ones back to the given locations, and finally removes
     * the new top location if it holds no data.
     *
     * @param carried the carried sub folders, and the locations to move them to.
     * @param movedTo the new top location.
     */
    private void moveBack(Folder topFolder, Map<FolderInfo, String> carried, Path movedTo) {
        for (Map.Entry<FolderInfo, String> entry : carried.entrySet()) {
            // Any empty directory tree at the original place is removed before moving the
            // subfolder back there. A refused or throwing move back is logged, and the loop goes
            // on with the rest.
            deleteWithoutData(topFolder, topFolder.getLocalBase().resolve(entry.getValue()));
            try {
                if (!getFolderService(entry.getKey()).moveSubFolder(entry.getKey(), entry.getValue())) {
                    logWarning(entry.getKey() + ": Unable to move it back to " + entry.getValue());
                }
            }
            catch (RuntimeException e) {
                logWarning(entry.getKey() + ": Unable to move it back to " + entry.getValue() + ". " + e, e);
            }
        }

        // Last, the new top location is removed if only empty directories remain in it.
        deleteWithoutData(topFolder, movedTo);
    }

    /**
     * Moves the entries recorded by {@link #moveRemainder} back to their
     * original places, latest first.
     */
    private void moveEntriesBack(Deque<Path[]> moves) {
        // moveRemainder pushes to the head, so this loop undoes nested moves before their parents.
        for (Path[] move : moves) {
            try {
                // The original parent may be gone.
                Files.createDirectories(move[0].getParent());
                Files.move(move[1], move[0]);
            }
            catch (IOException e) {
                logWarning(move[1] + ": Unable to move it back to " + move[0] + ". " + e);
            }
        }
    }

    /**
     * Removes the given directory and its subdirectories, provided it holds no
     * files and no shared subfolder.
     */
    void deleteWithoutData(Folder topFolder, Path path) {
        // Nothing is deleted unless the path is a directory, PathUtils.hasFiles reports no files,
        // and holdsShare finds no share.
        if (Files.isDirectory(path) && !PathUtils.hasFiles(path) && !holdsShare(topFolder, path)) {
            List<Path> dirList;
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order lists each child before its parent, such as "b/c" before "b", so
                // directories are deleted bottom up.
                dirList = paths.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            catch (IOException | UncheckedIOException e) {
                logWarning(path + ": Unable to remove after the failed rename. " + e);
                return;
            }
            for (Path dir : dirList) {
                try {
                    Files.delete(dir);
                }
                catch (DirectoryNotEmptyException ignore) {
                    // Still holds something; keep it.
                }
                catch (IOException e) {
                    logWarning(dir + ": Unable to remove after the failed rename. " + e);
                }
            }
        }
    }

    /**
     * Whether the given directory must be kept: it is the folder's base or lies
     * outside it, or shared subfolders are recorded at it or mounted below it.
     *
     * @param topFolder the top-level folder's current handle.
     */
    private boolean holdsShare(Folder topFolder, Path path) {
        Path local = topFolder.getLocalBase().toAbsolutePath().normalize();
        path = path.toAbsolutePath().normalize();
        // The base itself and any path outside it fall to the final return and are kept.
        if (!path.equals(local) && path.startsWith(local)) {
            // Separators are turned into "/" to match the stored location form; on Windows
            // "docs\\b" becomes "docs/b".
            String location = local.relativize(path).toString().replace(local.getFileSystem().getSeparator(), "/");
            if (!getDAOProvider().getFolderInfoDAO().getSubFoldersAt(topFolder.getInfo(), location).isEmpty()) {
                return true;
            }
            // Subfolders mounted below the directory.
            for (Folder subFolder : getController().getFolderRepository().getSubFolders(topFolder).values()) {
                // A subfolder mounted anywhere beneath the path, not only one recorded at it, also
                // keeps the path.
                if (subFolder != null && subFolder.getLocalBase().toAbsolutePath().normalize().startsWith(path)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The shared subfolders the database lists at the given location, less
     * those mounted right there.
     *
     * @param oldLocation the literally requested location.
     */
    private List<FolderInfo> sharedSubFoldersBelow(Folder folder, String oldLocation) {
        // Locations are taken relative to the top folder.
        String topLocation = topLocation(folder.getInfo(), oldLocation);
        List<FolderInfo> subFolders = new ArrayList<>(getDAOProvider().getFolderInfoDAO().getSubFoldersAt(
                topInfoOf(folder), topLocation));
        // Subfolders recorded exactly at the location and currently mounted are dropped. Unmounted
        // ones there, and entries at other locations, stay.
        subFolders.removeIf(fi -> topLocation.equals(fi.locationPath()) && fi.getFolder(getController()) != null);

        return subFolders;
    }

    /** The info of the given folder's top folder. */
    private static FolderInfo topInfoOf(Folder folder) {
        // For a subfolder, the top folder's info is used, matching how subfolder locations are
        // kept relative to the top folder.
        return folder.getInfo().isSubFolder() ? folder.getInfo().getTopFolder() : folder.getInfo();
    }

    /** The given folders, yet excluding such having an (also unmounted) ancestor in the list. */
    private static List<FolderInfo> outermost(List<FolderInfo> folders) {
        List<FolderInfo> outermost = new ArrayList<>(folders.size());
        // This is quadratic in the list size. Example: "a", "a/b" and "ab" give "a" and "ab",
        // since "ab" does not start with "a/".
        for (FolderInfo fi : folders) {
            boolean hasAncestor = false;
            for (FolderInfo other : folders) {
                if (other != fi && fi.locationPath().startsWith(other.locationPath() + "/")) {
                    hasAncestor = true;
                    break;
                }
            }
            if (!hasAncestor) {
                outermost.add(fi);
            }
        }
        return outermost;
    }

    /** A renamed item's new location, relative to the top folder. */
    static String renamedSubFolderLocation(FolderInfo folderInfo, String fileDir, String newName) {
        // Example: a subfolder at "team", fileDir "docs" and newName "b" give "team/docs/b"; an
        // empty fileDir gives "team/b".
        return topLocation(folderInfo, fileDir.isEmpty() ? newName : fileDir + "/" + newName);
    }

    /**
     * The given location relative to the top folder.
     *
     * @param folderInfo the info of the folder the location is relative to.
     * @param location   the location within that folder.
     */
    static String topLocation(FolderInfo folderInfo, String location) {
        // A top folder returns the location unchanged; a subfolder at "team" maps "docs/a" to
        // "team/docs/a". An empty location under a subfolder gives "team/".
        return folderInfo.isSubFolder() ? folderInfo.locationPath() + "/" + location : location;
    }

    /**
     * Moves the given source to the given target. Where the target exists
     * already, the source's entries are moved into it, merging existing
     * subdirectories recursively.
     * <p>
     * Each move performed is recorded in the given deque, latest first.
     *
     * @param source the directory whose content gets moved to the other one.
     * @param target the directory given content gets moved to.
     * @param moves  the already performed moves.
     */
    void moveRemainder(Path source, Path target, Deque<Path[]> moves)
        throws IOException {

        // When the target is missing, the whole source moves in one step and is recorded as one
        // entry.
        if (!Files.exists(target)) {
            Files.move(source, target);
            moves.push(new Path[]{ source, target });
            return;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(source)) {
            for (Path path : entries) {
                // Example: source "a" holding "x/f" and "g", with target "b" holding "x". Then "x"
                // is merged recursively and "g" moves to "b/g". A file clashing with an existing
                // target entry makes Files.move throw, ending the merge with the moves made so far
                // recorded.
                Path remaining = target.resolve(path.getFileName().toString());
                if (Files.isDirectory(path) && Files.isDirectory(remaining)) {
                    moveRemainder(path, remaining, moves);
                }
                else {
                    Files.move(path, remaining);
                    moves.push(new Path[]{ path, remaining });
                }
            }
        }
        try {
            // The source is deleted only if it ended up empty; a failure is ignored and anything
            // left behind stays in place.
            Files.delete(source);
        }
        catch (IOException ignore) {
            // Not empty; leave it.
        }
    }

    /**
     * The interrupted sub folder enclosing the given location, if other than
     * the given folder. It gets detached first.
     */
    private Folder holderOf(Folder folder, String location) {
        // The enclosing interrupted subfolder is detached before its handle is fetched. Null is
        // returned when there is none or it is the given folder itself.
        FolderInfo fi = FolderInfo.findEnclosingInterruptedSubFolder(folder.getInfo(), location);
        if (fi != null && !fi.equals(folder.getInfo())) {
            PowerFolderServerPlugin.getInstance(getController()).getFolderMounter().mount(fi);
            return fi.getFolder(getController());
        }
        return null;
    }
}
