/*
 * The sub folders that interrupt the permission inheritance ("barriers"), per top folder, with
 * their directories. Each of them keeps its own index of files: the scans of the folders above it
 * do not go into its directory. They are registered when they are mounted or seeded by the
 * repository (also when not mounted here) and forgotten when removed.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FolderInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InterruptedSubFolderIndex {

    private static final FolderInfo[] NONE = new FolderInfo[0];

    /** By top folder: the barriers and their directories. */
    private static final Map<FolderInfo, Map<FolderInfo, Path>> BY_TOP = new ConcurrentHashMap<>();

    private InterruptedSubFolderIndex() {
    }

    /**
     * @param topFolder
     *            a top folder
     * @return the interrupted sub folders of the top folder's tree, ordered by location.
     */
    public static FolderInfo[] barriersOf(FolderInfo topFolder) {
        Map<FolderInfo, Path> barriers = topFolder == null ? null : BY_TOP.get(topFolder);
        if (barriers == null || barriers.isEmpty()) {
            return NONE;
        }
        List<FolderInfo> list = new ArrayList<>(barriers.keySet());
        list.sort(Comparator.comparing(FolderInfo::locationPath));
        return list.toArray(NONE);
    }

    /**
     * Registers an interrupted sub folder (with the current location of its info) and its
     * directory. A sub folder that inherits permissions is forgotten instead.
     */
    static void register(FolderInfo subFolder, Path directory) {
        if (subFolder == null || !subFolder.isSubFolder()) {
            return;
        }
        if (subFolder.inheritsPermissions()) {
            forget(subFolder);
            return;
        }
        forget(subFolder);
        BY_TOP.compute(subFolder.getTopFolder(), (t, barriers) -> {
            Map<FolderInfo, Path> map = barriers == null ? new ConcurrentHashMap<>() : barriers;
            map.put(subFolder, directory);
            return map;
        });
    }

    /** Forgets the sub folder. */
    static void forget(FolderInfo subFolder) {
        if (subFolder == null) {
            return;
        }
        for (FolderInfo top : BY_TOP.keySet()) {
            BY_TOP.computeIfPresent(top, (t, barriers) -> {
                barriers.remove(subFolder);
                return barriers.isEmpty() ? null : barriers;
            });
        }
    }

    /** @return the directory of the interrupted sub folder, null if it is not registered. */
    static Path directoryOf(FolderInfo subFolder) {
        if (subFolder == null || !subFolder.isSubFolder()) {
            return null;
        }
        Map<FolderInfo, Path> barriers = BY_TOP.get(subFolder.getTopFolder());
        return barriers == null ? null : barriers.get(subFolder);
    }

    /**
     * @param folder
     *            a top folder or sub folder
     * @return the relative names (in the folder) of the directories of the interrupted sub
     *         folders below the folder; the folder's own directory is not among them.
     */
    static List<String> barrierLocationsIn(FolderInfo folder) {
        FolderInfo top = folder.isSubFolder() ? folder.getTopFolder() : folder;
        Map<FolderInfo, Path> barriers = BY_TOP.get(top);
        if (barriers == null || barriers.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> locations = new ArrayList<>();
        for (FolderInfo barrier : barriers.keySet()) {
            if (barrier.equals(folder)) {
                continue;
            }
            String location = FolderInfo.relativeNameIn(folder, top, barrier.locationPath());
            if (location != null && !location.isEmpty()) {
                locations.add(location);
            }
        }
        return locations;
    }
}
