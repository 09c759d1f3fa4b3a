/*
 * Serves an SMB disk share on top of the controller's folders. Each request path is split into a
 * share name, which is matched case-insensitively against the folders the session's account can
 * reach, and a sub path. resolvePath maps the sub path, possibly into another folder through
 * sub-folder redirects, and checks permissions at the resolved place. resolveFilePath and
 * resolveInShare then turn the relative name into a native path that must stay under the folder's
 * local base and outside its system directory. Open handles live in openFiles: writes and
 * truncations mark them modified, and closeFile either deletes the entry or checks the quota and
 * asks the folder to scan the file.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;
import de.prinonor.powerfolder.server.smb.PathResolver.MissingFolderException;
import de.prinonor.powerfolder.server.smb.PathResolver.ResolvedPath;
import de.prinonor.powerfolder.server.util.AccountDetailsUtils;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.core.BaseServlet;
import de.prinonor.powerfolder.util.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.filesys.server.SrvSession;
import org.filesys.server.core.DeviceContext;
import org.filesys.server.core.DeviceContextException;
import org.filesys.server.filesys.AccessDeniedException;
import org.filesys.server.filesys.CreateDisposition;
import org.filesys.server.filesys.DirectoryNotEmptyException;
import org.filesys.server.filesys.DiskFullException;
import org.filesys.server.filesys.DiskInterface;
import org.filesys.server.filesys.FileAttribute;
import org.filesys.server.filesys.FileExistsException;
import org.filesys.server.filesys.FileInfo;
import org.filesys.server.filesys.FileOpenParams;
import org.filesys.server.filesys.FileStatus;
import org.filesys.server.filesys.NetworkFile;
import org.filesys.server.filesys.SearchContext;
import org.filesys.server.filesys.SearchFlags;
import org.filesys.server.filesys.TreeConnection;
import org.filesys.smb.server.SMBSrvSession;
import org.springframework.extensions.config.ConfigElement;

/**
 * SMB DiskInterface over a PowerFolder {@link Controller}.
 * Top-level paths (the root search) list the shares the account may see;
 * everything below a share is resolved against the folder's local base.
 */
public class SmbDiskDriver extends PFComponent implements DiskInterface {

    private static final String PF_SUFFIX = ".pf";

    /**
     * Exact file names that isHiddenName treats as hidden, so directory searches skip them and
     * toFileInfo flags them Hidden.
     */
    private static final Set<String> IGNORED_NAMES = Set.of(
        "desktop.ini", "Thumbs.db", ".DS_Store", ".pf");
    /**
     * Name prefixes that isIgnoredName treats as scratch files; a name such as "~$report.docx"
     * matches both entries.
     */
    private static final Set<String> IGNORED_PREFIXES = Set.of("~$", "~");
    /**
     * Suffix of scratch files: for "x.tmp", closeFile starts no folder scan, and deleteEntry
     * deletes it straight from disk when the folder has no record of it.
     */
    private static final Set<String> IGNORED_SUFFIXES = Set.of(".tmp");

    /**
     * Open handles keyed by file id. Entries are added in openFile and createFile and removed in
     * closeFile's finally block. Share-root handles are never stored here.
     */
    private final Map<Integer, FolderNetworkFile> openFiles =
        new ConcurrentHashMap<>();
    /**
     * Source of handle ids, starting at 1 and rising by one for every stored handle; ids are not
     * reused.
     */
    private final AtomicInteger fileIdCounter = new AtomicInteger(1);

    public SmbDiskDriver(Controller controller) {
        super(controller);
    }

    @Override
    public DeviceContext createContext(String shareName,
        ConfigElement config) throws DeviceContextException
    {
        // Each share gets an NtfsDeviceContext named after the share; the config element is not
        // read.
        return new NtfsDeviceContext(shareName);
    }

    @Override
    public void treeOpened(SrvSession<?> sess, TreeConnection tree) {
        // The isFiner guard avoids building the message, and looking up the session account, when
        // finer logging is off.
        if (isFiner()) {
            logFiner("Tree opened: " + tree.getSharedDevice().getName()
                + " by " + accountFor(sess));
        }
    }

    @Override
    public void treeClosed(SrvSession<?> sess, TreeConnection tree) {
        if (isFiner()) {
            logFiner("Tree closed: " + tree.getSharedDevice().getName()
                + " by " + accountFor(sess));
        }
    }

    @Override
    public boolean isReadOnly(SrvSession<?> sess, DeviceContext ctx)
        throws IOException
    {
        // The device is always reported as writable; write access is refused per request by the
        // permission checks in resolvePath.
        return false;
    }

    @Override
    public FileStatus fileExists(SrvSession<?> sess, TreeConnection tree,
        String path)
    {
        // Every failure, including a missing account or a denied permission, ends in the catch
        // below and is reported as NotExist, so the client never learns the reason.
        try {
            Account account = requireAccount(sess);
            // The server root and, further down, a share's own root are reported as directories
            // without touching the disk.
            if (isRootPath(path)) {
                return FileStatus.DirectoryExists;
            }
            String shareName = shareName(path);
            String subPath = subPath(path);
            Folder folder = findFolder(account, shareName);
            if (folder == null) {
                return FileStatus.NotExist;
            }
            if (subPath == null || subPath.isEmpty()) {
                return FileStatus.DirectoryExists;
            }
            // Resolved for reading: with write false, only a redirected target gets a
            // read-permission check.
            ResolvedPath rp = resolvePath(account, folder, subPath, false);
            // A target outside the folder base or inside its system directory throws
            // AccessDeniedException here, which the catch turns into NotExist.
            Path target = resolveOrNull(rp.folder, rp.relativeName);
            if (target == null || !Files.exists(target)) {
                return FileStatus.NotExist;
            }
            return Files.isDirectory(target)
                ? FileStatus.DirectoryExists : FileStatus.FileExists;
        } catch (Exception e) {
            logFine("fileExists error for " + path + ": " + e.getMessage());
            return FileStatus.NotExist;
        }
    }

    @Override
    public FileInfo getFileInformation(SrvSession<?> sess, TreeConnection tree,
        String path) throws IOException
    {
        // Unlike fileExists, this method lets missing accounts, unknown shares and refused paths
        // reach the client as exceptions.
        Account account = requireAccount(sess);
        if (isRootPath(path)) {
            // The server root is a synthetic directory with an empty name, stamped with the
            // current time on every call.
            FileInfo info = new FileInfo();
            info.setFileName("");
            info.setFileAttributes(FileAttribute.Directory);
            info.setSize(0);
            long now = System.currentTimeMillis();
            info.setCreationDateTime(now);
            info.setModifyDateTime(now);
            info.setAccessDateTime(now);
            return info;
        }
        String shareName = shareName(path);
        String subPath = subPath(path);
        Folder folder = findFolder(account, shareName);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + shareName);
        }
        if (subPath == null || subPath.isEmpty()) {
            // A share root is also synthetic: its times are "now", not the times of the folder's
            // base directory.
            return newDirectoryInfo(shareName);
        }
        ResolvedPath rp = resolvePath(account, folder, subPath, false);
        Path target = resolveOrNull(rp.folder, rp.relativeName);
        if (target == null || !Files.exists(target)) {
            throw new FileNotFoundException(path);
        }
        // The name comes from the last segment of the requested path, not from the native file, so
        // the client sees the name it asked for.
        return toFileInfo(target, baseName(path));
    }

    @Override
    public void setFileInformation(SrvSession<?> sess, TreeConnection tree,
        String path, FileInfo info) throws IOException
    {
        // Delete-on-close requested via set-info (flag 0x400): only check that
        // the entry may be removed, the delete itself happens in closeFile().
        if (info.hasSetFlag(1024)
            && info.hasDeleteOnClose()) {
            // requireEmpty is true here, so marking a non-empty directory for deletion fails at
            // once with DirectoryNotEmptyException instead of at close.
            Account account = requireAccount(sess);
            resolveForRemoval(account, path, true);
        }
    }

    @Override
    public SearchContext startSearch(SrvSession sess, TreeConnection tree,
        String searchPath, int attributes, EnumSet<SearchFlags> searchFlags)
        throws FileNotFoundException
    {
        Account account;
        try {
            // A missing account is reported as FileNotFoundException, because startSearch may only
            // throw that type.
            account = requireAuthenticatedAccount(sess);
        } catch (AccessDeniedException e) {
            throw new FileNotFoundException("Not authenticated");
        }
        String parent = parentPath(searchPath);
        String spec = searchPattern(searchPath);

        if (isRootPath(parent)) {
            return searchShares(account, spec);
        }

        String shareName = shareName(parent);
        String subPath = subPath(parent);
        Folder folder = findFolder(account, shareName);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + shareName);
        }
        if (subPath == null || subPath.isEmpty()) {
            return searchFolder(account, folder, shareName, spec);
        }
        ResolvedPath rp;
        try {
            rp = resolvePath(account, folder, subPath, false);
        } catch (PermissionDeniedException e) {
            return emptySearch();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(searchPath);
        }
        return searchSubfolder(account, rp.folder, rp.relativeName, spec);
    }

    @Override
    public NetworkFile openFile(SrvSession<?> sess, TreeConnection tree,
        FileOpenParams params) throws IOException
    {
        // The share name and sub path are derived before any resolution, so the share-root check
        // below works on the raw sub path.
        Account account = requireAccount(sess);
        String path = params.getPath();
        String shareName = shareName(path);
        String subPath = subPath(path);
        // For delete-on-close the target is resolved as an existing entry
        // that is about to be removed.
        final boolean deleteOnClose = params.isDeleteOnClose();
        // For delete-on-close, resolveForRemoval runs first with requireEmpty false: it resolves
        // with write permission and refuses the system directory and interrupted targets. A share
        // root has no sub path, so it is refused with AccessDeniedException before the share-root
        // branch is reached.
        final ResolvedPath deletionTarget =
            deleteOnClose ? resolveForRemoval(account, path, false) : null;

        // Share root: open as directory
        if (subPath == null || subPath.isEmpty()) {
            // A share-root handle is never stored in openFiles and carries no folder or relative
            // path, so closeFile never scans it.
            FolderNetworkFile file = new FolderNetworkFile(shareName);
            file.setFullName(path);
            file.markDirectory(true);
            file.setFileSize(0);
            return file;
        }

        // The write flag decides both the permission check in resolvePath and the access granted
        // to the handle.
        final boolean write = params.isReadWriteAccess()
            || params.isWriteOnlyAccess();
        // A delete-on-close target that was already resolved is reused. Otherwise requireFolder
        // throws FileNotFoundException for an unknown share.
        ResolvedPath rp = deletionTarget != null ? deletionTarget
            : resolvePath(account, requireFolder(account, shareName),
                subPath, write);
        Path target = resolveOrNull(rp.folder, rp.relativeName);
        // Records whether write permission was already verified, so that checkCreateAllowed only
        // re-resolves for a read-only open. For example, a read-only OPEN_IF on a missing file
        // still needs write permission to create it.
        final boolean writeChecked = write || deletionTarget != null;
        CreateDisposition action = params.getOpenAction();
        // CREATE fails on an existing target, OPEN_IF and OVERWRITE_IF create a missing target,
        // and every other disposition requires the target to exist.
        if (action == CreateDisposition.CREATE) {
            if (target != null && Files.exists(target)) {
                throw new FileExistsException("File already exists: " + path);
            }
            checkCreateAllowed(account, shareName, subPath, writeChecked);
            // ensureFile also creates any missing parent directories.
            target = ensureFile(rp.folder, rp.relativeName);
        } else if (action == CreateDisposition.OPEN_IF
            || action == CreateDisposition.OVERWRITE_IF) {
            // OPEN_IF / OVERWRITE_IF: create the file when it does not exist
            // yet.
            if (target == null || !Files.exists(target)) {
                checkCreateAllowed(account, shareName, subPath, writeChecked);
                target = ensureFile(rp.folder, rp.relativeName);
            }
        } else if (target == null || !Files.exists(target)) {
            throw new FileNotFoundException(path);
        }

        FolderNetworkFile file = new FolderNetworkFile(baseName(path));
        file.setFullName(path);
        file.setLocalPath(target);
        file.setFolder(rp.folder);
        file.setRelativePath(rp.relativeName);
        file.setAccount(account);
        // The grant follows only the requested access, so a delete-on-close open that asked for
        // reading gets READ_ONLY even though write permission was checked.
        file.setGrantedAccess(write
            ? NetworkFile.Access.READ_WRITE : NetworkFile.Access.READ_ONLY);
        // Directories report size 0 and keep the default modify date. Files take their size and
        // modify time from disk at open time.
        if (Files.isDirectory(target)) {
            file.markDirectory(true);
            file.setFileSize(0);
        } else {
            file.setFileSize(Files.size(target));
            file.setModifyDate(Files.getLastModifiedTime(target).toMillis());
        }
        // The flag is acted on in closeFile, which calls deleteOnClose.
        file.setDeleteOnClose(deleteOnClose);
        // getAndIncrement gives concurrent opens distinct ids.
        int fid = fileIdCounter.getAndIncrement();
        file.setFileId(fid);
        openFiles.put(fid, file);
        return file;
    }

    @Override
    public NetworkFile createFile(SrvSession<?> sess, TreeConnection tree,
        FileOpenParams params) throws IOException
    {
        Account account = requireAccount(sess);
        String path = params.getPath();
        String shareName = shareName(path);
        String subPath = subPath(path);
        Folder folder = findFolder(account, shareName);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + shareName);
        }
        // Resolved with write permission. A path that ends at an interrupted subfolder is reported
        // as existing and is not created over.
        ResolvedPath rp = resolvePath(account, folder, subPath, true);
        if (rp.holdsInterruptedSubfolder()) {
            throw new FileExistsException("File already exists: " + path);
        }
        // Checked with zero extra bytes, so this fails only when the owner is already over the
        // limit: with storage 100, used 100 gives 100 > 100, which is false, and creation is
        // allowed.
        checkQuota(account, rp.folder, 0);
        // ensureFile does not truncate a file that already exists at the target.
        Path target = ensureFile(rp.folder, rp.relativeName);

        FolderNetworkFile file = new FolderNetworkFile(baseName(path));
        file.setFullName(path);
        file.setLocalPath(target);
        file.setFolder(rp.folder);
        file.setRelativePath(rp.relativeName);
        file.setAccount(account);
        file.setGrantedAccess(NetworkFile.Access.READ_WRITE);
        file.setFileSize(0);
        // A new file counts as changed, so closeFile() hands it to the folder
        // scan.
        file.setModified(true);
        int fid = fileIdCounter.getAndIncrement();
        file.setFileId(fid);
        openFiles.put(fid, file);
        return file;
    }

    @Override
    public void closeFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file) throws IOException
    {
        // Handles of any other type are ignored.
        if (file instanceof FolderNetworkFile f) {
            // The handle is closed before the delete or scan, so the file is not held open while
            // the folder works on it.
            f.closeHandle();
            try {
                // Delete-on-close takes precedence over a pending change, so a file that was
                // written and then deleted is never scanned.
                if (f.hasDeleteOnClose()) {
                    deleteOnClose(sess, f);
                } else if (f.isModified() && f.getFolder() != null
                    && f.getRelativePath() != null) {
                    // A changed file is checked against the quota and then
                    // handed to the folder scan.
                    checkQuota(f.getAccount(), f.getFolder(), f.getFileSize());
                    // If checkQuota throws, this scan is skipped and DiskFullException reaches the
                    // client, while the written bytes stay on disk.
                    triggerSync(f);
                }
            } finally {
                // Runs even when the delete or the quota check fails, so failed closes do not
                // leave handles in openFiles.
                openFiles.remove(f.getFileId());
            }
        }
    }

    private void deleteOnClose(SrvSession<?> sess, FolderNetworkFile f)
        throws IOException {
        // Falls back to the session account when the handle has none, as for share-root handles.
        Account account = f.getAccount() != null
            ? f.getAccount() : requireAccount(sess);
        try {
            // With wantDirectory true, resolveForRemoval refuses directories that have visible
            // entries. Plain files pass, because hasVisibleChildren returns false for anything
            // that is not a directory.
            deleteEntry(account, f.getFullName(), true);
        } catch (DirectoryNotEmptyException e) {
            // A non-empty directory is kept.
            logFine(f.getFullName() + ": Kept on close, the directory is not empty");
        } catch (IOException e) {
            logInfo(f.getFullName()
                + ": Not deleted on close, " + e.getMessage());
            // Other failures are logged and rethrown; closeFile still removes the handle in its
            // finally block.
            throw e;
        }
    }

    @Override
    public int readFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file, byte[] buf, int bufPos, int size, long fileOffset)
        throws IOException
    {
        if (!(file instanceof FolderNetworkFile f)) {
            throw new IOException("Invalid file handle");
        }
        // The read uses the explicit offset from the request, so no file position is consulted.
        return f.readAt(buf, bufPos, size, fileOffset);
    }

    @Override
    public int writeFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file, byte[] buf, int bufPos, int size, long fileOffset)
        throws IOException
    {
        if (!(file instanceof FolderNetworkFile f)) {
            throw new IOException("Invalid file handle");
        }
        if (f.getFolder() != null && f.getAccount() != null) {
            // The quota is checked against the size of this write, not the growth of the file:
            // overwriting 4096 existing bytes counts as 4096 new bytes.
            checkQuota(f.getAccount(), f.getFolder(), size);
        }
        f.writeAt(buf, bufPos, size, fileOffset);
        // A written file is synchronized into the folder when it is closed.
        f.setModified(true);
        // The full requested size is reported as written, because writeAt returns no count here.
        return size;
    }

    @Override
    public long seekFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file, long pos, int type) throws IOException {
        // The requested position is returned unchanged; reads and writes carry their own offsets,
        // so this driver keeps no position.
        return pos;
    }

    @Override
    public void truncateFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file, long size) throws IOException
    {
        if (file instanceof FolderNetworkFile f) {
            // Only handles of this driver's own type are truncated; any other handle is left
            // untouched.
            f.truncateFile(size);
            // A truncation is a change like any other write.
            f.setModified(true);
        }
    }

    @Override
    public void flushFile(SrvSession<?> sess, TreeConnection tree,
        NetworkFile file) throws IOException {
        if (file instanceof FolderNetworkFile f) {
            f.flushFile();
        }
    }

    @Override
    public void createDirectory(SrvSession<?> sess, TreeConnection tree,
        FileOpenParams params) throws IOException
    {
        // Creating a directory follows the same share lookup and write resolution as createFile.
        Account account = requireAccount(sess);
        String path = params.getPath();
        String shareName = shareName(path);
        String subPath = subPath(path);
        Folder folder = findFolder(account, shareName);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + shareName);
        }
        ResolvedPath rp = resolvePath(account, folder, subPath, true);
        // An interrupted subfolder at the target counts as an existing directory.
        if (rp.holdsInterruptedSubfolder()) {
            throw new FileExistsException("Directory already exists: " + path);
        }
        Path target = resolveFilePath(rp.folder, rp.relativeName);
        // createDirectories does not fail when the directory already exists. The scan that follows
        // registers the directory with the folder under the account's identity.
        Files.createDirectories(target);
        de.prinonor.powerfolder.light.FileInfo fInfo =
            FileInfoFactory.lookupInstance(rp.folder.getInfo(),
                rp.relativeName);
        rp.folder.scanChangedFile(account.createInfo(), fInfo);
    }

    @Override
    public void deleteFile(SrvSession<?> sess, TreeConnection tree,
        String path) throws IOException
    {
        // wantDirectory is false, so no emptiness check is made for a plain file delete.
        deleteEntry(requireAccount(sess), path, false);
    }

    /**
     * Removes a file or directory from the folder.
     */
    private void deleteEntry(Account account, String path, boolean wantDirectory)
        throws IOException {
        // The folder's record is looked up first. A file on disk without a record is either
        // deleted directly, if it has a scratch name, or scanned in so that it gets a record.
        // removeFilesLocal then removes it.
        ResolvedPath rp = resolveForRemoval(account, path, wantDirectory);
        Path target = resolveFilePath(rp.folder, rp.relativeName);
        de.prinonor.powerfolder.light.FileInfo fInfo =
            FileInfoFactory.lookupInstance(rp.folder.getInfo(),
                rp.relativeName);
        de.prinonor.powerfolder.light.FileInfo file = rp.folder.getFile(fInfo);
        if (file == null && Files.exists(target)) {
            // For example "~$a.docx" or "x.tmp": these never get a folder record, so a scan here
            // would not help.
            if (isIgnoredName(rp.relativeName)) {
                // Scratch files are not folder entries; delete them directly
                // on disk.
                deleteFilePath(target, path);
                return;
            }
            rp.folder.scanChangedFile(account.createInfo(),
                FileInfoFactory.lookupInstance(rp.folder, target));
            // The record is looked up again after the scan; if it is still null, the next check
            // throws FileNotFoundException.
            file = rp.folder.getFile(fInfo);
        }
        if (file == null) {
            throw new FileNotFoundException(path);
        }
        // The removal is done by the folder under the account's identity, not by a direct disk
        // delete in this method.
        rp.folder.removeFilesLocal(account.createInfo(), file);
    }

    /**
     * Resolves the path of an existing entry that is to be removed. Refuses
     * the folder's system directory and interrupted targets and, if
     * requested, directories with visible entries.
     */
    private ResolvedPath resolveForRemoval(Account account, String path,
        boolean requireEmpty)
        throws IOException
    {
        // A null sub path means the server root or a share root, and neither may be removed.
        String subPath = subPath(path);
        if (subPath == null) {
            throw new AccessDeniedException("Not allowed: " + path);
        }
        ResolvedPath rp = resolvePath(account,
            requireFolder(account, shareName(path)), subPath, true);
        // Checked here even when requireEmpty is false and no native path is built below.
        checkNotSystemDir(rp.folder, rp.relativeName);
        // Refuses removal when the resolved target is interrupted, as decided by
        // PathResolver.checkNotInterrupted.
        PathResolver.checkNotInterrupted(rp, path);
        // hasVisibleChildren ignores hidden names, so a directory holding only "desktop.ini" or
        // ".x" counts as empty.
        if (requireEmpty
            && hasVisibleChildren(resolveFilePath(rp.folder, rp.relativeName))) {
            throw new DirectoryNotEmptyException(path);
        }
        return rp;
    }

    /**
     * Checks the write permission for creating a new entry when the path was
     * resolved for reading only.
     */
    private void checkCreateAllowed(Account account, String shareName,
        String subPath, boolean writeChecked) throws IOException {
        // Re-resolves with write true only for its permission check, which throws on refusal; the
        // result is discarded.
        if (!writeChecked) {
            resolvePath(account, requireFolder(account, shareName), subPath,
                true);
        }
    }

    private Folder requireFolder(Account account, String shareName)
        throws FileNotFoundException {
        Folder folder = findFolder(account, shareName);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + shareName);
        }
        return folder;
    }

    /**
     * Checks if the given folder has any entries that would be visible in a
     * folder listing.
     *
     * @param target
     *            the folder
     * @return true if there is at least one visible entry
     * @throws IOException
     *             if the folder can not be traversed
     */
    private boolean hasVisibleChildren(Path target) throws IOException {
        if (target == null || !Files.isDirectory(target)) {
            return false;
        }
        // try-with-resources closes the listing stream and releases the directory handle.
        try (Stream<Path> children = Files.list(target)) {
            return children.anyMatch(
                p -> !isHiddenName(p.getFileName().toString()));
        }
    }

    private static void deleteFilePath(Path target, String path)
        throws IOException {
        try {
            // delete(...) does not follow symbolic links, it is the same for
            // files and directories.
            Files.delete(target);
        } catch (java.nio.file.DirectoryNotEmptyException e) {
            // Translated into the filesys DirectoryNotEmptyException, which deleteOnClose catches
            // to keep a non-empty directory.
            throw new DirectoryNotEmptyException(path);
        }
    }

    @Override
    public void deleteDirectory(SrvSession<?> sess, TreeConnection tree,
        String path) throws IOException
    {
        // requireEmpty is true, so a directory with visible entries is refused with
        // DirectoryNotEmptyException.
        deleteEntry(requireAccount(sess), path, true);
    }

    @Override
    public void renameFile(SrvSession<?> sess, TreeConnection tree,
        String fromName, String toName, NetworkFile file) throws IOException
    {
        Account account = requireAccount(sess);
        String fromShare = shareName(fromName);
        String fromSub = subPath(fromName);
        String toShare = shareName(toName);
        String toSub = subPath(toName);
        // The share names are compared case-sensitively, while findFolder matches
        // case-insensitively, so "/docs/a" to "/Docs/b" is refused.
        if (!fromShare.equals(toShare)) {
            throw new AccessDeniedException("Cross-share move not supported");
        }
        Folder folder = findFolder(account, fromShare);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + fromShare);
        }
        // Both ends need write permission. Each end can resolve into a different folder through
        // redirects, so the move may still cross folders.
        ResolvedPath from = resolvePath(account, folder, fromSub, true);
        ResolvedPath to = resolvePath(account, folder, toSub, true);
        PathResolver.checkNotInterrupted(from, fromName);
        PathResolver.checkNotInterrupted(to, toName);

        Path src = resolveFilePath(from.folder, from.relativeName);
        Path dst = resolveFilePath(to.folder, to.relativeName);
        // The source must exist on disk. Files.move without options throws
        // FileAlreadyExistsException when the destination already exists.
        if (!Files.exists(src)) {
            throw new FileNotFoundException(fromName);
        }
        // The disk move happens before the folder records change, so a failed move leaves the
        // records untouched.
        Files.move(src, dst);

        // Rename = delete old in the origin folder + new entry in the target folder.
        de.prinonor.powerfolder.light.FileInfo fromInfo =
            FileInfoFactory.lookupInstance(from.folder.getInfo(),
                from.relativeName);
        de.prinonor.powerfolder.light.FileInfo old = from.folder.getFile(fromInfo);
        // old is null when the source was never recorded; then only the new entry is scanned.
        if (old != null) {
            from.folder.removeFilesLocal(account.createInfo(), old);
        }
        de.prinonor.powerfolder.light.FileInfo toInfo =
            FileInfoFactory.lookupInstance(to.folder.getInfo(),
                to.relativeName);
        to.folder.scanChangedFile(account.createInfo(), toInfo);
    }

    // --- path helpers ---

    private boolean isRootPath(String path) {
        // null, "", "/" and a single backslash all count as the root.
        if (path == null) {
            return true;
        }
        String normalized = path.replace("\\", "/").replace("//", "/");
        return normalized.equals("/") || normalized.isEmpty();
    }

    /**
     * Returns the first path segment as the client sent it: "\My Docs\a.txt" gives "My Docs".
     * SMB paths are plain names, so "A+B" and "50%20" stay as they are.
     */
    String shareName(String path) {
        String normalized = normalizePath(path);
        if (normalized.isEmpty()) {
            return "";
        }
        // Searching from index 1 skips the leading slash that normalizePath always adds.
        int slash = normalized.indexOf('/', 1);
        String share = slash > 0
            ? normalized.substring(1, slash)
            : normalized.substring(1);
        return share;
    }

    /**
     * Returns everything after the share segment, without URL decoding: "/Docs/a/b" gives "a/b",
     * while "/Docs" and "/Docs/" give null.
     */
    String subPath(String path) {
        String normalized = normalizePath(path);
        int slash = normalized.indexOf('/', 1);
        if (slash < 0 || slash >= normalized.length() - 1) {
            return null;
        } else {
            return normalized.substring(slash + 1);
        }
    }

    /**
     * Turns backslashes into slashes, collapses repeated slashes, drops one trailing slash except
     * on the root, and ensures a leading slash. For example "a\\b\" becomes "/a/b". Only null
     * gives "".
     */
    private String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace("\\", "/");
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        if (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    /**
     * Returns the last segment: "/Docs/a.txt" gives "a.txt", while "/" is returned as it is.
     */
    private String baseName(String path) {
        String p = normalizePath(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0 || slash >= p.length() - 1) {
            return p;
        }
        return p.substring(slash + 1);
    }

    private String parentPath(String path) {
        String p = normalizePath(path);
        int slash = p.lastIndexOf('/');
        if (slash <= 0) {
            return "/";
        }
        return p.substring(0, slash);
    }

    /**
     * Returns the last segment as the search pattern. Only a null path, which normalizes to "",
     * falls back to "*".
     */
    private String searchPattern(String path) {
        String p = normalizePath(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0) {
            return "*";
        }
        return p.substring(slash + 1);
    }

    private static String toNativeSeparators(String path) {
        if (path == null) {
            return "";
        }
        // Converts to the platform separator before the path is resolved against the base
        // directory.
        return path.replace("/", File.separator);
    }

    /**
     * Returns the first folder the account is offered whose name equals the share name, ignoring
     * case. An unmounted folder is mounted on demand and fetched again, and the result can still
     * be null if it is still not available.
     */
    private Folder findFolder(Account account, String shareName) {
        if (shareName == null || shareName.isEmpty()) {
            return null;
        }
        for (FolderInfo folderInfo : BaseServlet.getFolders(getController(),
            account, true, -1)) {
            if (folderInfo.getName().equalsIgnoreCase(shareName)) {
                Folder folder = folderInfo.getFolder(getController());
                if (folder == null) {
                    PowerFolderServerPlugin.getInstance(getController())
                        .getFolderMounter().mount(folderInfo);
                    folder = folderInfo.getFolder(getController());
                }
                return folder;
            }
        }
        return null;
    }

    /**
     * Resolves folder + relative path, following sub-folder redirects
     * ({@link SubFolderNavigation}). Permissions are checked against the
     * resolved location.
     *
     * @throws MissingFolderException
     *             for redirects into a missing target folder, after the read
     *             permission was checked
     * @throws PermissionDeniedException
     *             when reading is forbidden
     * @throws AccessDeniedException
     *             when writing is forbidden
     */
    ResolvedPath resolvePath(Account account, Folder folder,
        String subPath, boolean write) throws IOException {
        // A target inside the same folder gets only the folder-level write check, and only when
        // write is true. A redirected target gets a per-path read check and, for writes, a
        // per-path write check. A redirect into a missing folder gets its read check before being
        // rethrown, so an unreadable redirect shows as denied.
        FolderInfo folderInfo = folder.getInfo();
        ResolvedPath rp;
        try {
            rp = PathResolver.resolveTarget(getController(), folder, subPath);
        } catch (MissingFolderException mfe) {
            checkReadPermission(account, folderInfo, mfe.path);
            throw mfe;
        }
        if (!rp.fromOtherFolder) {
            if (write) {
                checkWritePermission(account, folderInfo);
            }
            return rp;
        }
        checkReadPermission(account, folderInfo, rp.fullName);
        // The per-path write check is made against the folder the request started from, using the
        // redirect's full name.
        if (write && !account.hasWritePermissions(folderInfo, rp.fullName)) {
            throw new AccessDeniedException(account.getUsername()
                + " has no write permission to " + folderInfo.getName()
                + "/" + rp.fullName);
        }
        return rp;
    }

    private static void checkReadPermission(Account account, FolderInfo folderInfo,
        String path) throws PermissionDeniedException {
        // PermissionDeniedException is a FileNotFoundException, so callers that do not catch it
        // specifically treat a denied read as a missing entry.
        if (!account.hasReadPermissions(folderInfo, path)) {
            throw new PermissionDeniedException(folderInfo.getName() + "/" + path);
        }
    }

    /**
     * Removes directories from a listing that are barred locations for the
     * account.
     */
    private void filterBarredEntries(Account account, Folder folder,
        String subPath, List<FileInfo> entries) {
        // For example, with sub path "a" and "A/Secret" barred, a directory entry named "secret"
        // is dropped from the listing. Only directories are removed; a file with a barred name
        // stays.
        Set<String> barred = SubFolderNavigation.barredLocations(getController(),
            account, folder.getInfo());
        if (barred.isEmpty()) {
            return;
        }
        // A share-root listing uses an empty prefix, so entry names are compared as top-level
        // locations.
        String dir = (subPath == null || subPath.isEmpty())
            ? "" : subPath + "/";
        entries.removeIf(f -> f.isDirectory()
            && PathResolver.containsIgnoreCase(barred, dir + f.getFileName()));
    }

    private Path resolveOrNull(Folder folder, String relativeName)
        throws AccessDeniedException {
        // A missing folder or relative name gives null, which callers treat as a missing target.
        if (folder == null || relativeName == null) {
            return null;
        }
        return resolveFilePath(folder, relativeName);
    }

    /**
     * Resolves the native file path of a target that is local to the given
     * folder and refuses the internal system directory of the folder
     * ({@link PathUtils#isInSystemSubDir}).
     */
    private Path resolveFilePath(Folder folder, String relativeName)
        throws AccessDeniedException {
        // The system-directory check runs on the name as given and again on the normalized path
        // relative to the base, so ".." segments cannot lead into the system directory.
        checkNotSystemDir(folder, relativeName);
        Path target = resolveInShare(folder.getLocalBase(), relativeName);
        checkNotSystemDir(folder, folder.getLocalBase().toAbsolutePath().normalize()
            .relativize(target).toString().replace(File.separator, "/"));
        return target;
    }

    private void checkNotSystemDir(Folder folder, String relativeName)
        throws AccessDeniedException {
        if (PathUtils.isInSystemSubDir(relativeName)) {
            logWarning(folder + ": Refused SMB access to the system directory, "
                // No control sequences and C0 control codes may go into a log
                + relativeName.replaceAll("\\p{Cntrl}", "?"));
            // The client sees only a generic denial, while the log keeps the sanitized name.
            throw new AccessDeniedException("Not allowed: " + relativeName);
        }
    }

    /**
     * Resolves a path relative to the share root and refuses any target that
     * escapes the base directory.
     */
    static Path resolveInShare(Path base, String relativeName)
        throws AccessDeniedException {
        // Both paths are normalized, so ".." segments collapse before the check. With base /srv/f,
        // "../g/x" becomes /srv/g/x, which is outside and refused. Path.startsWith compares whole
        // name elements, so /srv/f2 does not count as inside /srv/f.
        Path baseAbs = base.toAbsolutePath().normalize();
        Path target = baseAbs.resolve(toNativeSeparators(relativeName))
            .toAbsolutePath().normalize();
        if (!target.startsWith(baseAbs)) {
            throw new AccessDeniedException("Path escapes share root: "
                + relativeName);
        }
        return target;
    }

    private Path ensureFile(Folder folder, String relativeName)
        throws IOException {
        // Goes through resolveFilePath, so scratch and new files get the same escape and
        // system-directory checks.
        Path target = resolveFilePath(folder, relativeName);
        Path parent = target.getParent();
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
        if (!Files.exists(target)) {
            // An existing file is left as it is.
            Files.createFile(target);
        }
        return target;
    }

    private Account requireAccount(SrvSession<?> sess)
        throws AccessDeniedException {
        // Every request except startSearch goes through this and fails with AccessDeniedException
        // when the session has no account.
        Account account = accountFor(sess);
        if (account == null) {
            throw new AccessDeniedException("Not authenticated");
        }
        return account;
    }

    private Account requireAuthenticatedAccount(SrvSession sess)
        throws AccessDeniedException {
        Account account = accountFor(sess);
        if (account == null) {
            throw new AccessDeniedException("Not authenticated");
        }
        return account;
    }

    /**
     * An account is found only for an SMBSrvSession whose server uses a PowerFolderAuthenticator;
     * every other case gives null.
     */
    Account accountFor(SrvSession<?> sess) {
        if (sess instanceof SMBSrvSession smbSession) {
            PowerFolderAuthenticator auth = findAuthenticator(smbSession);
            if (auth != null) {
                return auth.getSessionAccount(sess);
            }
        }
        return null;
    }

    private PowerFolderAuthenticator findAuthenticator(SMBSrvSession sess) {
        try {
            // Any failure, including a ClassCastException when another authenticator is
            // configured, gives null, and callers then treat the session as unauthenticated.
            return (PowerFolderAuthenticator) sess.getSMBServer()
                .getSMBConfiguration().getAuthenticator();
        } catch (Exception e) {
            return null;
        }
    }

    private void checkWritePermission(Account account, FolderInfo folderInfo)
        throws AccessDeniedException {
        // Checks folder-wide write permission, used when the target lies inside the requested
        // folder itself.
        if (!account.hasWritePermissions(folderInfo)) {
            throw new AccessDeniedException(account.getUsername()
                + " has no write permission to " + folderInfo.getName());
        }
    }

    /**
     * The quota belongs to the folder's owner, not the writing account. Folders without an owner
     * and unlimited subscriptions are not limited. Example: with storage 1000 and 900 used, 200
     * more bytes give 1100 > 1000 and DiskFullException, while 100 more give 1000, which is
     * allowed.
     */
    private void checkQuota(Account account, Folder folder, long additionalBytes)
        throws DiskFullException {
        try {
            Account owner = DAOProvider.getInstance(getController())
                .getAccountDAO().findOwnerOfFolder(folder.getInfo());
            if (owner == null) {
                return;
            }
            if (owner.getOSSubscription().isUnlimited()) {
                return;
            }
            long spaceUsed = AccountDetailsUtils
                .collectDetails(getController(), owner).getSpaceUsed();
            if (spaceUsed + additionalBytes
                > owner.getOSSubscription().getStorageSize()) {
                throw new DiskFullException(
                    "Quota exceeded for " + owner.getUsername());
            }
        } catch (DiskFullException e) {
            // Rethrown as it is, so a real quota breach keeps its own message rather than the
            // generic failure below.
            throw e;
        } catch (Exception e) {
            // Fail closed: if the quota cannot be determined, the write is
            // rejected.
            logWarning("Quota check error, denying write: " + e.getMessage());
            throw new DiskFullException("Quota check failed");
        }
    }

    /**
     * Any failure is logged and swallowed, so closing a file does not fail because of the scan.
     */
    private void triggerSync(FolderNetworkFile file) {
        try {
            Folder folder = file.getFolder();
            Account account = file.getAccount();
            String relativePath = file.getRelativePath();
            if (folder == null || account == null || relativePath == null) {
                return;
            }
            // Scratch files are not synchronized.
            if (isIgnoredName(relativePath)) {
                return;
            }
            de.prinonor.powerfolder.light.FileInfo fInfo =
                FileInfoFactory.lookupInstance(folder.getInfo(),
                    relativePath);
            folder.scanChangedFile(account.createInfo(), fInfo);
            if (isFiner()) {
                logFiner("Sync triggered for: " + relativePath + " in " + folder.getName());
            }
        } catch (Exception e) {
            logWarning("Failed to trigger sync: " + e.getMessage());
        }
    }

    /**
     * Only the last path segment is tested against the prefixes and suffixes, case-sensitively, so
     * "X.TMP" is not a scratch file. The exact IGNORED_NAMES are not consulted here.
     */
    private boolean isIgnoredName(String relativePath) {
        if (relativePath == null) {
            return false;
        }
        String name =
            relativePath.contains("/") ? relativePath.substring(relativePath.lastIndexOf('/') + 1) : relativePath;
        for (String prefix : IGNORED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        for (String suffix : IGNORED_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    boolean isHiddenName(String name) {
        // The match is case-sensitive: "thumbs.db" in lower case is not hidden, while any name
        // starting with a dot is.
        return IGNORED_NAMES.contains(name) || name.startsWith(".");
    }

    private FileInfo toFileInfo(Path target, String name) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(target, 
        BasicFileAttributes.class);
        FileInfo info = new FileInfo();
        info.setFileName(name);
        info.setSize(attrs.size());
        // Round the allocation size up to the next 512-byte boundary.
        info.setAllocationSize((attrs.size() + 0x1FFL) & ~0x1FFL);
        info.setCreationDateTime(attrs.creationTime().toMillis());
        info.setModifyDateTime(attrs.lastModifiedTime().toMillis());
        // Falls back to the modify time when no access time is available.
        info.setAccessDateTime(attrs.lastAccessTime() != null
            ? attrs.lastAccessTime().toMillis()
            : attrs.lastModifiedTime().toMillis());
        int attr = 0;
        if (attrs.isDirectory()) {
            attr |= FileAttribute.Directory;
        }
        // Marks dot-names and the exact ignored names as Hidden. Listings already skip these, so
        // the flag shows mainly on direct lookups.
        if (name.startsWith(".") || isHiddenName(name)) {
            attr |= FileAttribute.Hidden;
        }
        info.setFileAttributes(attr);
        return info;
    }

    private FileInfo newDirectoryInfo(String shareName) {
        FileInfo info = new FileInfo();
        info.setFileName(shareName);
        info.setFileAttributes(FileAttribute.Directory);
        info.setSize(0);
        long now = System.currentTimeMillis();
        info.setCreationDateTime(now);
        info.setModifyDateTime(now);
        info.setAccessDateTime(now);
        return info;
    }

    /**
     * Shares come from the same list findFolder uses, are filtered again by the security manager's
     * read permission and the pattern, and are returned as synthetic directories.
     */
    private SearchContext searchShares(Account account, String pattern) {
        Collection<FolderInfo> folders =
            BaseServlet.getFolders(getController(), account, true, -1);
        List<FileInfo> entries = new ArrayList<>();
        for (FolderInfo folderInfo : folders) {
            if (getController().getSecurityManager()
                .hasPermission(account, FolderPermission.read(folderInfo))
                && matchesPattern(folderInfo.getName(), pattern)) {
                entries.add(newDirectoryInfo(folderInfo.getName()));
            }
        }
        return new FileSearchContext(entries);
    }

    private SearchContext searchFolder(Account account, Folder folder, String shareName,
        String pattern) {
        List<FileInfo> entries = new ArrayList<>();
        try {
            // Lists the folder base directly, without resolveFilePath. Hidden names are skipped,
            // an unreadable entry is logged and left out, and a listing error still returns
            // whatever was collected.
            Path base = folder.getLocalBase();
            if (Files.isDirectory(base)) {
                try (var stream = Files.list(base)) {
                    stream.forEach(p -> {
                        String name = p.getFileName().toString();
                        if (isHiddenName(name)) {
                            return;
                        }
                        if (matchesPattern(name, pattern)) {
                            try {
                                entries.add(toFileInfo(p, name));
                            } catch (IOException e) {
                                logFine("Error reading " + p + ": " + e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (IOException e) {
            logWarning("Error listing folder " + shareName + ": " + e.getMessage());
        }
        // Barred locations are removed after the disk listing, using an empty sub path for the
        // share root.
        filterBarredEntries(account, folder, "", entries);
        return new FileSearchContext(entries);
    }

    private SearchContext emptySearch() {
        // Returned for locations the account may not read, so they appear as empty directories.
        return new FileSearchContext(new ArrayList<>());
    }

    private SearchContext searchSubfolder(Account account, Folder folder, String subPath,
        String pattern) {
        List<FileInfo> entries = new ArrayList<>();
        try {
            // A refused path, such as the system directory or one that escapes the base, throws an
            // IOException that the catch below logs. Like a target that is not a directory, it
            // gives an empty listing.
            Path target = resolveFilePath(folder, subPath);
            if (Files.isDirectory(target)) {
                try (var stream = Files.list(target)) {
                    stream.forEach(p -> {
                        String name = p.getFileName().toString();
                        if (isHiddenName(name)) {
                            return;
                        }
                        if (matchesPattern(name, pattern)) {
                            try {
                                entries.add(toFileInfo(p, name));
                            } catch (IOException e) {
                                logFine("Error reading " + p + ": " + e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (IOException e) {
            logWarning("Error listing " + subPath + ": " + e.getMessage());
        }
        filterBarredEntries(account, folder, subPath, entries);
        return new FileSearchContext(entries);
    }

    private boolean matchesPattern(String name, String pattern) {
        // "*.*" matches every name, including names without a dot.
        if (pattern == null || pattern.equals("*") || pattern.equals("*.*")) {
            return true;
        }
        // Wildcards become regex parts, every other character is literal.
        StringBuilder rx = new StringBuilder();
        // For example "*.txt" becomes ".*" followed by quoted literals, and with "(?i)" it matches
        // "Notes.TXT"; "a?c" matches "abc".
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                rx.append(".*");
            } else if (c == '?') {
                rx.append('.');
            } else {
                rx.append(Pattern.quote(String.valueOf(c)));
            }
        }
        try {
            return name.matches("(?i)" + rx);
        } catch (Exception e) {
            // A pattern that cannot be evaluated matches everything rather than hiding entries.
            return true;
        }
    }

    /**
     * Thrown when the account may not read the requested location.
     */
    static final class PermissionDeniedException extends FileNotFoundException {
        /**
         * Extends FileNotFoundException, so startSearch must catch it before its general
         * FileNotFoundException catch to list such a location as empty.
         */
        PermissionDeniedException(String msg) {
            super(msg);
        }
    }

}
