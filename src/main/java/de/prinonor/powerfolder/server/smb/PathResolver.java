/*
 * Maps a path inside a folder, as the SMB share presents it, to the folder that keeps the records
 * of that place. A path below an interrupted sub folder (a barrier: it keeps its own records and
 * permissions) belongs to that sub folder, so it is redirected there with the rest of the path as
 * the relative name; any other path stays in the requested folder. Barrier directories are matched
 * ignoring case, like the SMB clients name them. A redirect into a sub folder that is not mounted
 * here fails with MissingFolderException. checkNotInterrupted refuses removing or renaming a
 * barrier's own directory or a directory holding one.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Set;

import org.filesys.server.filesys.AccessDeniedException;

final class PathResolver {

    private PathResolver() {
    }

    /**
     * Where a requested path lives: the folder with its records, the name relative to that folder,
     * and the path as requested, relative to the requested folder.
     */
    static final class ResolvedPath {

        final Folder folder;
        final String relativeName;
        final String fullName;
        final boolean fromOtherFolder;

        ResolvedPath(Folder folder, String relativeName, String fullName,
            boolean fromOtherFolder)
        {
            this.folder = folder;
            this.relativeName = relativeName;
            this.fullName = fullName;
            this.fromOtherFolder = fromOtherFolder;
        }

        /** @return true if the path names the directory of an interrupted sub folder itself. */
        boolean holdsInterruptedSubfolder() {
            return fromOtherFolder && relativeName.isEmpty();
        }
    }

    /**
     * Thrown when a path lies in an interrupted sub folder that is not mounted here.
     */
    static final class MissingFolderException extends FileNotFoundException {

        private static final long serialVersionUID = 1L;

        /** The requested path, relative to the requested folder. */
        final String path;

        MissingFolderException(String path, FolderInfo subFolder) {
            super(path + ": sub folder " + subFolder.getName() + " is not available");
            this.path = path;
        }
    }

    /**
     * @param folder
     *            the folder the share name chose
     * @param subPath
     *            the path below it, with slashes
     * @return the folder keeping the records of the path and the name in it
     * @throws MissingFolderException
     *             if the path lies in an interrupted sub folder that is not mounted
     */
    static ResolvedPath resolveTarget(Controller controller, Folder folder, String subPath)
        throws MissingFolderException
    {
        String path = normalize(subPath);
        FolderInfo barrier = null;
        String barrierLocation = null;
        for (FolderInfo candidate : folder.interruptedSubFoldersIn("")) {
            // The barrier's place in this folder: its location in the top folder, rebased.
            String location = FolderInfo.relativeNameIn(folder.getInfo(),
                candidate.getTopFolder(), candidate.locationPath());
            if (location == null || location.isEmpty() || !holds(location, path)) {
                continue;
            }
            if (barrierLocation == null || location.length() > barrierLocation.length()) {
                barrier = candidate;
                barrierLocation = location;
            }
        }
        if (barrier == null) {
            return new ResolvedPath(folder, path, path, false);
        }
        String relativeName = path.length() == barrierLocation.length()
            ? "" : path.substring(barrierLocation.length() + 1);
        Folder target = controller.getFolderRepository().getFolder(barrier);
        if (target == null) {
            throw new MissingFolderException(path, barrier);
        }
        return new ResolvedPath(target, relativeName, path, true);
    }

    /**
     * Refuses the directory of an interrupted sub folder and any directory holding one: removing
     * or moving it would take the sub folder's place away.
     */
    static void checkNotInterrupted(ResolvedPath rp, String path) throws AccessDeniedException {
        if (rp.holdsInterruptedSubfolder()) {
            throw new AccessDeniedException("Not allowed, sub folder: " + path);
        }
        Collection<FolderInfo> inside = rp.folder.interruptedSubFoldersIn(rp.relativeName);
        if (!inside.isEmpty()) {
            throw new AccessDeniedException("Not allowed, holds sub folder "
                + inside.iterator().next().getName() + ": " + path);
        }
    }

    /** @return true if the set holds the name, ignoring case. */
    static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String location, String path) {
        return path.equalsIgnoreCase(location)
            || path.length() > location.length()
                && path.charAt(location.length()) == '/'
                && path.regionMatches(true, 0, location, 0, location.length());
    }

    private static String normalize(String subPath) {
        if (subPath == null) {
            return "";
        }
        String p = subPath.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
