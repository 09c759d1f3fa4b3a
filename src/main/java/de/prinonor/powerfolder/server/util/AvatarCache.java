/*
 * Stores avatar images as PNG files in two sizes inside the maintenance folder, and serves
 * thumbnails of files in synced folders. One instance exists per folder repository, and
 * getInstance rebuilds it when the controller's repository changes. Avatar files are named from a
 * sanitized name and the pixel size. After each write or delete, the maintenance folder is asked
 * to scan the changed files so its records follow the disk. Thumbnails go to a "thumbs" directory
 * under each folder's system subdirectory and are regenerated whenever their timestamp differs
 * from the source file.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.logging.Logger;

import net.coobird.thumbnailator.Thumbnails;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the avatar image maintenance store and resizes the images
 * if needed. There are two sizes available: {@link #LARGE_SIZE} (all requested
 * sizes other than 32 are resized to this size) and {@link #SMALL_SIZE}.
 * <p>
 * Resized images are kept in a subdirectory of the maintenance store.
 *
 */
public class AvatarCache {

    private final Logger LOG = Logger.getLogger(AvatarCache.class.getName());

    /**
     * The size of the smaller (by default used) avatar thumbnail image.
     */
    private static final int SMALL_SIZE = 32;
    /**
     * The size of the larger (detail) avatar thumbnail image.
     */
    private static final int LARGE_SIZE = 256;
    /**
     * The default avatar size to use if no size was requested or an invalid size
     * is required.
     */
    public static final int DEFAULT_AVATAR_SIZE = LARGE_SIZE;
    /**
     * How the stored image files are named.
     */
    private static final String AVATAR_FILE_FORMAT = "%s_%d.png";
    /**
     * Name of the subdirectory that is used to store the thumbnails.
     */
    private static final String THUMBS_DIR_NAME = "thumbs";
    /**
     * The related folder repository.
     */
    private final FolderRepository folderRepository;
    /**
     * The object manager to access the avatar storage.
     */
    private final MaintenanceFolderManager store;
    /**
     * The disk location of the avatars. Not-existing directories are created on
     * first access.
     */
    private final Path avatarDir;
    /**
     * The singleton instance.
     */
    private static AvatarCache instance;

    // Logic ******************************************************************

    /**
     * Private singleton ctor.
     */
    private AvatarCache(FolderRepository folderRepository, DAOProvider daoProvider) {
        this.folderRepository = folderRepository;
        this.store = daoProvider.getMaintenanceFolderManager();
        // The avatar directory is fixed at construction, relative to the maintenance folder's
        // local base, and is kept in a final field.
        this.avatarDir = store.getMaintenanceFolder().getLocalBase().resolve("resources/web-resources/avatars");

        // ensure that the directory exists
        ensureAvatarDir();
    }

    /**
     * Called before every avatar access, so a directory removed at runtime is recreated. A
     * creation failure is only logged and the path is still returned, so the next read or write
     * reports the error instead.
     */
    private Path ensureAvatarDir() {
        if( Files.notExists(avatarDir)) {
            try {
                Files.createDirectories(avatarDir);
                // The new directory is scanned so that the maintenance folder records it.
                store.getMaintenanceFolder().scanChangedFile(FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), avatarDir));
            } catch (IOException e) {
                LOG.warning("Could not create avatar directory at " + avatarDir);
            }
        }
        return avatarDir;
    }

    /**
     * Accesses the singleton.
     *
     * @param controller
     *            the controller to use for initialization if needed.
     * @return the AvatarCache singleton instance.
     */
    public static AvatarCache getInstance(Controller controller) {
        FolderRepository repo = controller.getFolderRepository();
        // A different repository, such as one from a new controller, replaces the cached instance.
        // Otherwise the existing instance is reused and the controller is not consulted further.
        if (instance == null || instance.folderRepository != repo) {
            instance = new AvatarCache(repo, DAOProvider.getInstance(controller));
        }
        return instance;
    }

    /**
     * Retrieves the thumbnail of the file for the given file info. The
     * thumbnail is generated if it does not exist or is outdated.
     *
     * @param fInfo
     *            the FileInfo for a file in a folder.
     * @param size
     *            the requested size
     * @return the related thumbnail.
     */
    @NotNull
    public Path getThumbnail(@NotNull FileInfo fInfo, int size)
            throws IOException {

        Reject.ifNull(fInfo, "FileInfo");
        Folder folder = fInfo.getFolder(folderRepository);
        if (folder == null) {
            throw new FileNotFoundException("Folder not existing: "
                    + fInfo);
        }
        Path sourcePath = folder.getDiskFile(fInfo);
        if (Files.notExists(sourcePath)) {
            throw new FileNotFoundException("File not existing: "
                    + fInfo);
        }

        // normalize the size
        var newSize = normalizeSize(size);
        // Before the check, any ".jpg" thumbnail with the same name and size is removed; the PNG
        // checked below is kept.
        deleteThumbnail(fInfo, folder, newSize);
        Path thumbDir = folder.getSystemSubDir().resolve(THUMBS_DIR_NAME);
        // The relative name may contain subdirectories, so the parent is created below when
        // missing. For example, "docs/a.png" at size 256 gives thumbs/docs/a.png_256.png.
        Path thumbFilePath = thumbDir.resolve(String.format(AVATAR_FILE_FORMAT, fInfo.getRelativeName(), newSize));
        FileTime lastModifiedTime = Files.getLastModifiedTime(sourcePath);
        // After generation the thumbnail's modification time is set to the source's. Any
        // difference, older or newer, therefore means the source changed and the image is
        // regenerated.
        if( !Files.exists(thumbFilePath) || Files.getLastModifiedTime(thumbFilePath).compareTo(lastModifiedTime) != 0){
            if( Files.notExists(thumbFilePath.getParent()) ) {
                Files.createDirectories(thumbFilePath.getParent());
            }
            LOG.fine("Generating thumbnail image for " + fInfo.toString());
            // resizeFile logs and swallows IO failures rather than throwing them.
            resizeFile(sourcePath, thumbFilePath, newSize, newSize);
            // A failed resize leaves no file, which the caller treats as no thumbnail.
            if (Files.exists(thumbFilePath)) {
                Files.setLastModifiedTime(thumbFilePath, lastModifiedTime);
            }
        }
        return thumbFilePath;
    }

    private void deleteThumbnail(@NotNull FileInfo fileInfo, @NotNull Folder folder, int newSize) {
        Path thumbDir = folder.getSystemSubDir().resolve(THUMBS_DIR_NAME);
        // Only the ".jpg" name is deleted. A failure is logged at fine level and never stops
        // thumbnail creation.
        Path thumbFilePath = thumbDir.resolve(fileInfo.getRelativeName() + "_" + newSize + ".jpg");
        try {
            Files.deleteIfExists(thumbFilePath);
        } catch (IOException e) {
            LOG.fine("Could not delete file " + thumbFilePath + ": " + e.getMessage());
        }
    }

    /**
     * Calculated the size of all thumbnails for a given folder.
     *
     * @param folder the folder
     * @return the number of bytes thumbnails consume in the {@value THUMBS_DIR_NAME} directory
     *   for that folder
     */
    long getThumbnailsSize(@NotNull Folder folder) {
        // Index 0 of the size-and-count result is taken as the byte total.
        return PathUtils.calculateDirectorySizeAndCount(folder.getSystemSubDir().resolve(THUMBS_DIR_NAME))[0];
    }

    /**
     * Takes the content from the given {@link URL} and stores it into the
     * maintenance folder using the given name and the appropriate file name
     * suffix.
     *
     * @param source
     *            the (image) source url.
     * @param target
     *            the target file, without the size or extension
     * @throws IOException
     *            if the image cannot be read or written.
     */
    public void storeAvatarFromUrl(@NotNull URL source, @NotNull String target)
            throws IOException {
        // The name is sanitized before paths are built; for example, target "bob" gives
        // bob_256.png and bob_32.png.
        target = PathUtils.removeInvalidFilenameChars(target);
        Path largeFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, target, LARGE_SIZE));
        Path smallFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, target, SMALL_SIZE));

        // The URL is opened twice because each resize consumes its input stream, and
        // TRUNCATE_EXISTING replaces any older avatar of that name. If either resize throws, the
        // exception propagates and no scan is made for the files already written.
        try (
            InputStream inStream = new BufferedInputStream(source.openStream());
            OutputStream outStream = Files.newOutputStream(largeFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        ) {
            resizeStream(inStream, outStream, LARGE_SIZE, LARGE_SIZE);
        }
        try (
            InputStream inStream = new BufferedInputStream(source.openStream());
            OutputStream outStream = Files.newOutputStream(smallFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        ) {
            resizeStream(inStream, outStream, SMALL_SIZE, SMALL_SIZE);
        }
        // The scans run only after both files are written, so the maintenance folder picks up both
        // sizes.
        FileInfo largeFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), largeFile);
        FileInfo smallFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), smallFile);
        store.getMaintenanceFolder().scanChangedFile(largeFileInfo);
        store.getMaintenanceFolder().scanChangedFile(smallFileInfo);
    }

    /**
     * Stores the given file in the local avatar storage with the given target
     * file name. Will create two instances, one in large and one in small size.
     *
     * @param source
     *            the source file
     * @param target
     *            the target file, without the size or extension
     * @throws IOException
     *             if the source cannot be read or the target cannot be written.
     */
    public void storeAvatarFromFile(@NotNull Path source, @NotNull String target)
            throws IOException {
        target = PathUtils.removeInvalidFilenameChars(target);
        Path largeFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, target, LARGE_SIZE));
        Path smallFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, target, SMALL_SIZE));

        // Uses the same two-pass scheme as storeAvatarFromUrl, reading the source file once per
        // size, with buffered output.
        try (
            InputStream inStream = new BufferedInputStream(Files.newInputStream(source));
            OutputStream outStream = new BufferedOutputStream(Files.newOutputStream(largeFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
        ) {
            resizeStream(inStream, outStream, LARGE_SIZE, LARGE_SIZE);
        }
        try (
            InputStream inStream = new BufferedInputStream(Files.newInputStream(source));
            OutputStream outStream = new BufferedOutputStream(Files.newOutputStream(smallFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
        ) {
            resizeStream(inStream, outStream, SMALL_SIZE, SMALL_SIZE);
        }

        FileInfo largeFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), largeFile);
        FileInfo smallFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), smallFile);
        store.getMaintenanceFolder().scanChangedFile(largeFileInfo);
        store.getMaintenanceFolder().scanChangedFile(smallFileInfo);
    }

    /**
     * Provides access to a known avatar path. No verification will be made if
     * the avatar in question exists.
     *
     * @param name
     *            file name to access.
     * @param size
     *            the pixel size of the avatar image
     * @return the avatar path
     */
    @NotNull
    public Path getAvatarPath(@NotNull String name, int size) {
        // Any size other than 32 maps to 256.
        int newSize = normalizeSize(size);
        name = PathUtils.removeInvalidFilenameChars(name);
        Path dir = ensureAvatarDir().normalize();
        Path avatarPath = dir.resolve(String.format(AVATAR_FILE_FORMAT, name, newSize)).normalize();
        // After normalization the name must resolve to a file directly inside the avatar
        // directory. A name whose path lands elsewhere, for example through a separator or "..",
        // throws IllegalArgumentException.
        if( !dir.equals(avatarPath.getParent()) ){
            throw new IllegalArgumentException("Avatar outside of the avatar storage: " + name);
        }
        return avatarPath;
    }

    /**
     * Removes all stored avatar instances for the named file.
     *
     * @param name
     *            the unique avatar name
     * @throws IOException
     */
    public void deleteAvatar(@NotNull String name) throws IOException {
        name = PathUtils.removeInvalidFilenameChars(name);
        Path largeFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, name, LARGE_SIZE));
        Path smallFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, name, SMALL_SIZE));
        // Missing files are not an error. The scan afterwards lets the maintenance folder record
        // the removals.
        Files.deleteIfExists(largeFile);
        Files.deleteIfExists(smallFile);

        FileInfo largeFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), largeFile);
        FileInfo smallFileInfo = FileInfoFactory.lookupInstance(store.getMaintenanceFolder(), smallFile);
        store.getMaintenanceFolder().scanChangedFile(largeFileInfo);
        store.getMaintenanceFolder().scanChangedFile(smallFileInfo);
    }

    /**
     * Returns the timestamp of the avatar with the given file name. Tries to
     * resolve the last modification date of a large avatar file. Returns
     * {@code -1} if something goes wrong, the file does not exist or has no
     * modification date.
     *
     * @param name
     * @return the timestamp in milliseconds or -1 if the timestamp could not be
     *         determined.
     */
    public long getAvatarTimestamp(@NotNull String name) {
        name = PathUtils.removeInvalidFilenameChars(name);
        // Only the large file is consulted, here and in hasAvatar, so a small file on its own
        // counts as no avatar.
        Path avatarFile = ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, name, LARGE_SIZE));
        if( Files.notExists(avatarFile)){
            return -1;
        }
        try {
            return Files.getLastModifiedTime(avatarFile).toMillis();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Checks if an avatar exists for the given file name.
     *
     * @param name
     * @return whether the large avatar file exists
     */
    public boolean hasAvatar(@NotNull String name) {
        name = PathUtils.removeInvalidFilenameChars(name);
        return Files.exists(ensureAvatarDir().resolve(String.format(AVATAR_FILE_FORMAT, name, LARGE_SIZE)));
    }

    // Helper code ************************************************************

    /**
     * Normalize size to the fixed two sizes that are supported.
     */
    private int normalizeSize(int size) {
        // Example: 32 stays 32, while 0, 64 or 512 all become 256.
        if (size == SMALL_SIZE) {
            return SMALL_SIZE;
        }
        return LARGE_SIZE;
    }

    public void resizeFile(Path source, Path target, int width, int height) {
        // Files.newOutputStream without options creates or truncates the target. Failures,
        // including an unreadable image, are logged at fine level and not thrown.
        try (
            InputStream inStream = new BufferedInputStream(Files.newInputStream(source));
            OutputStream outStream = new BufferedOutputStream(Files.newOutputStream(target))
        ) {
            resizeStream(inStream, outStream, width, height);
        } catch (IOException e) {
            LOG.fine("Failed to write Thumbnail for " + source + " @ " + e);
            try {
                Files.deleteIfExists(target);
            } catch (IOException ex) {
                LOG.fine("Could not delete file " + target + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Resizes the given {@link InputStream} to the given sizes and writes the result into
     * the {@link OutputStream} as PNG. Both streams are not closed by the method.
     *
     * @param inStream
     * @param outStream
     * @param width
     * @param height
     * @throws IOException
     */
    private void resizeStream(@NotNull InputStream inStream, @NotNull OutputStream outStream, int width, int height) throws IOException {
        // Thumbnails fits the image within width by height and writes PNG whatever the input
        // format was.
        Thumbnails.of(inStream)
                .size(width, height)
                .outputFormat("png")
                .toOutputStream(outStream);
    }

}
