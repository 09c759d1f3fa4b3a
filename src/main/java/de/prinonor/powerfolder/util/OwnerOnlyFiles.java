/*
 * Files that only the account the server runs as may read or write (private keys, the initial
 * admin password, database backups). On POSIX file systems that means mode rw-------; on file
 * systems with ACLs (Windows) one ACL entry that gives the file owner full access. create and
 * write refuse (IOException) when they cannot restrict the file; the ...IfPosix methods restrict
 * only where POSIX permissions exist and leave other file systems as they are.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class OwnerOnlyFiles {

    private static final Set<PosixFilePermission> OWNER_READ_WRITE =
        EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private OwnerOnlyFiles() {
    }

    /**
     * Creates a new, empty file that only the owner may access.
     *
     * @throws IOException when the file exists already, cannot be created or cannot be
     *             restricted (then it is removed again).
     */
    public static void create(Path file) throws IOException {
        if (isPosix(file)) {
            FileAttribute<Set<PosixFilePermission>> attr =
                PosixFilePermissions.asFileAttribute(OWNER_READ_WRITE);
            Files.createFile(file, attr);
            // The umask may have taken bits away, never added; set the mode explicitly anyway.
            Files.setPosixFilePermissions(file, OWNER_READ_WRITE);
            return;
        }
        Files.createFile(file);
        try {
            restrictAcl(file);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(file);
            throw e;
        }
    }

    /**
     * On a POSIX file system, creates the file (which must not exist) with mode rw-------;
     * elsewhere does nothing, and the file is created by whoever writes it.
     */
    public static void createIfPosix(Path file) throws IOException {
        if (isPosix(file)) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_READ_WRITE));
            Files.setPosixFilePermissions(file, OWNER_READ_WRITE);
        }
    }

    /** On a POSIX file system, sets the mode of the existing file to rw-------. */
    public static void restrictIfPosix(Path file) throws IOException {
        if (isPosix(file)) {
            Files.setPosixFilePermissions(file, OWNER_READ_WRITE);
        }
    }

    /**
     * Writes the content to the file, replacing it, such that only the owner may access the new
     * file: the bytes go to a restricted temporary sibling, which is then moved over the file.
     */
    public static void write(Path file, byte[] content) throws IOException {
        Reject.ifNull(content, "Content");
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = parent.resolve(file.getFileName() + "." + IdGenerator.makeId() + ".tmp");
        create(temp);
        try {
            Files.write(temp, content);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * @return who besides the owner may read or write the file, e.g. "group read, others read"
     *         or "BUILTIN\Users", or null when nobody else may. A file whose permissions cannot be
     *         read counts as open: the reason is returned.
     */
    public static String othersWithAccess(Path file) {
        try {
            if (isPosix(file)) {
                Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file);
                List<String> open = new ArrayList<>();
                addIf(open, perms, PosixFilePermission.GROUP_READ, "group read");
                addIf(open, perms, PosixFilePermission.GROUP_WRITE, "group write");
                addIf(open, perms, PosixFilePermission.OTHERS_READ, "others read");
                addIf(open, perms, PosixFilePermission.OTHERS_WRITE, "others write");
                return open.isEmpty() ? null : String.join(", ", open);
            }
            AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (view == null) {
                return "permissions of this file system cannot be read";
            }
            UserPrincipal owner = view.getOwner();
            List<String> open = new ArrayList<>();
            for (AclEntry entry : view.getAcl()) {
                if (entry.type() == AclEntryType.ALLOW && !entry.principal().equals(owner)
                    && (entry.permissions().contains(AclEntryPermission.READ_DATA)
                        || entry.permissions().contains(AclEntryPermission.WRITE_DATA)))
                {
                    open.add(entry.principal().getName());
                }
            }
            return open.isEmpty() ? null : String.join(", ", open);
        } catch (IOException | RuntimeException e) {
            return "permissions unreadable: " + e;
        }
    }

    private static boolean isPosix(Path file) {
        return file.getFileSystem().supportedFileAttributeViews().contains("posix");
    }

    /** Replaces the ACL of the file by one entry giving its owner full access. */
    private static void restrictAcl(Path file) throws IOException {
        AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (view == null) {
            throw new IOException(file + ": Unable to restrict access, the file system has "
                + "neither POSIX permissions nor ACLs");
        }
        AclEntry ownerOnly = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(view.getOwner())
            .setPermissions(EnumSet.allOf(AclEntryPermission.class))
            .build();
        view.setAcl(List.of(ownerOnly));
    }

    private static void addIf(List<String> open, Set<PosixFilePermission> perms,
        PosixFilePermission perm, String text)
    {
        if (perms.contains(perm)) {
            open.add(text);
        }
    }
}
