/*
 * Tags of folders. A folder's tags are part of its description (FolderInfo.getTags, separated like
 * file tags by FileInfo.TAG_SEPARATOR); the newest description is the one of the folder mounted
 * here, else the newest one known. A sub folder also shows as a directory of its top folder; its
 * directory record carries the date and version of that directory.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TagUtil {

    private TagUtil() {
    }

    /**
     * @return the folder's tags, trimmed, without empty ones and without repeats (case ignored;
     *         the first spelling is kept); empty when it has none.
     */
    public static List<String> tagsOf(FolderInfo folderInfo, FolderRepository repository) {
        if (folderInfo == null) {
            return Collections.emptyList();
        }
        Folder folder = repository != null ? repository.getFolder(folderInfo) : null;
        FolderInfo current = folder != null ? folder.getInfo() : folderInfo.latest();
        String tags = current.getTags();
        if (StringUtils.isBlank(tags)) {
            return Collections.emptyList();
        }
        Map<String, String> unique = new LinkedHashMap<>();
        for (String tag : tags.split(FileInfo.TAG_SEPARATOR)) {
            String t = tag.trim();
            if (!t.isEmpty()) {
                unique.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * @return the record of the directory a sub folder lies in: the top folder's record of it
     *         when the top folder is mounted here and has one, else the sub folder's record of its
     *         own base directory, else the directory as lookup instance of the top folder; null
     *         for a top folder.
     */
    public static FileInfo directoryOf(FolderInfo subFolder, FolderRepository repository) {
        if (subFolder == null || !subFolder.isSubFolder()) {
            return null;
        }
        FileInfo location = subFolder.getLocation();
        if (repository == null) {
            return location;
        }
        Folder top = repository.getFolder(subFolder.getTopFolder());
        FileInfo known = top != null ? top.getFile(location) : null;
        if (known != null) {
            return known;
        }
        Folder own = repository.getFolder(subFolder);
        known = own != null ? own.getFile(own.getBaseDirectoryInfo()) : null;
        return known != null ? known : location;
    }
}
