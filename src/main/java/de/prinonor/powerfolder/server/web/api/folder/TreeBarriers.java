/*
 * Answers, per top folder, which subfolders and which barrier folders the navigation view should
 * use. It chooses between the live repository, the InterruptedSubFolderIndex and the folder DAO's
 * stored subfolder list by the folder's mount state. Each instance caches mount states, a one-time
 * snapshot of the mounted folders, stored trees and barrier arrays in plain HashMaps with no
 * synchronization. The four injected functions are the only outside reads, and the package-private
 * constructor lets other sources be supplied instead of the production ones.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.InterruptedSubFolderIndex;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.FolderMountPolicy;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The navigation view's barrier resolver: the subfolder tree and barrier
 * set of a top folder as the view shows them.
 *
 * <p>
 * Per top folder the source depends on its mount state:
 * <ul>
 * <li><b>complete</b> ({@link #isMounted}) — the repository's mounted
 * subfolders and the {@link InterruptedSubFolderIndex} barriers.</li>
 * <li><b>partial</b> (mount running) — mounted subfolders and index
 * barriers merged with the stored subfolder snapshot.</li>
 * <li><b>none</b> — the stored subfolder snapshot alone.</li>
 * </ul>
 *
 * <p>Repository, mount and DAO sources are injected (static
 * {@link #of(Controller)} provides production).</p>
 *
 * <p>Results are memoised per instance, so a view is internally
 * consistent.</p>
 */
public class TreeBarriers {

    /** Three-state folder mount state as the navigation view has to know it. */
    private enum Mount { COMPLETE, PARTIAL, NONE }

    /**
     * True when the repository holds the folder; the first test in mountOf.
     */
    private final Predicate<FolderInfo> topFolderMounted;
    /**
     * Consulted only for folders the repository holds, to tell a running mount from a complete
     * one.
     */
    private final Predicate<FolderInfo> mounting;
    private final Supplier<Collection<FolderInfo>> mountedFolders;
    private final Function<FolderInfo, Collection<FolderInfo>> storedSubFoldersOf;

    /** Per-folder mount state, read once per view. */
    private final Map<FolderInfo, Mount> mounts = new HashMap<>();

    /** Complete mounts first seen after the mounted trees were
     *  snapshotted — they merge in the stored tree. */
    private final Set<FolderInfo> completeAfterSnapshot = new HashSet<>();

    /** Lazily built: top folder → its mounted subfolders. */
    private Map<FolderInfo, List<FolderInfo>> mountedTrees;

    /**
     * Stored trees after stale-entry filtering, one per top folder; its size is what
     * storedTreeCount reports.
     */
    private final Map<FolderInfo, List<FolderInfo>> storedTrees = new HashMap<>();
    /**
     * Filled only through of(FolderInfo); barriersOf itself does not cache.
     */
    private final Map<FolderInfo, FolderInfo[]> barriers = new HashMap<>();

    TreeBarriers(Predicate<FolderInfo> topFolderMounted,
                 Predicate<FolderInfo> mounting,
                 Supplier<Collection<FolderInfo>> mountedFolders,
                 Function<FolderInfo, Collection<FolderInfo>> storedSubFoldersOf) {
        this.topFolderMounted = topFolderMounted;
        this.mounting = mounting;
        this.mountedFolders = mountedFolders;
        this.storedSubFoldersOf = storedSubFoldersOf;
    }

    /** Per-request view backed by the live repository and the folder DAO. */
    public static TreeBarriers of(Controller controller) {
        PowerFolderServerPlugin plugin =
                PowerFolderServerPlugin.getInstance(controller);
        // Without the server plugin or its mounter, mounting always answers false, so every
        // repository folder counts as complete.
        FolderMountPolicy policy = plugin != null
                ? plugin.getFolderMounter() : null;
        return new TreeBarriers(
                folder -> controller.getFolderRepository().getFolder(folder) != null,
                folder -> policy != null && policy.isMounting(folder),
                () -> {
                    // Collects the FolderInfo of every repository folder, top folders included;
                    // mountedTrees keeps only subfolders.
                    List<FolderInfo> mounted = new ArrayList<>();
                    for (Folder candidate : controller.getFolderRepository()
                            .getFolders()) {
                        mounted.add(candidate.getInfo());
                    }
                    return mounted;
                },
                folder -> DAOProvider.getInstance(controller).getFolderInfoDAO()
                        .getSubFolders(folder));
    }

    /** Whether the folder is in the repository and not being mounted. */
    public boolean isMounted(FolderInfo folder) {
        return mountOf(folder) == Mount.COMPLETE;
    }

    /**
     * The folder's mount state, read once per view: NONE if it is not in
     * the repository, PARTIAL while it is being mounted, COMPLETE otherwise.
     */
    private Mount mountOf(FolderInfo folder) {
        Mount mount = mounts.get(folder);
        if (mount == null) {
            // Example: a folder absent from the repository is NONE even if mounting would report
            // true, because the repository test comes first.
            mount = !topFolderMounted.test(folder) ? Mount.NONE
                    : mounting.test(folder) ? Mount.PARTIAL : Mount.COMPLETE;
            mounts.put(folder, mount);
            // Example: subFoldersOf(A) builds the snapshot, then the first call for B finds B
            // complete. Since the snapshot may predate B's mount, B is flagged and later gets its
            // mounted list merged with its stored tree.
            if (mountedTrees != null && mount == Mount.COMPLETE) {
                // The mounted trees were already snapshotted and may lack
                // this folder's subtree — merge the stored tree for it.
                completeAfterSnapshot.add(folder);
            }
        }
        return mount;
    }

    /**
     * The subfolders of a top folder. Complete mounts: the mounted
     * subfolders — except folders first seen complete after the snapshot
     * (see {@link #mountOf}), which merge the stored tree. Partial mounts:
     * mounted subfolders merged with the stored tree. No mount: the stored
     * tree, verbatim.
     */
    public Collection<FolderInfo> subFoldersOf(FolderInfo folder) {
        Mount mount = mountOf(folder);
        if (mount == Mount.NONE) {
            return storedTree(folder);
        }
        List<FolderInfo> mounted = mountedTrees().getOrDefault(
                folder, Collections.emptyList());
        if (mount == Mount.COMPLETE
                && !completeAfterSnapshot.contains(folder)) {
            return mounted;
        }
        // LinkedHashSet keeps mounted entries first and drops stored entries equal to a mounted
        // one.
        Set<FolderInfo> merged = new LinkedHashSet<>(mounted);
        merged.addAll(storedTree(folder));
        return merged;
    }

    /** Barriers of a tree, memoised — see the class resolution rules. */
    public FolderInfo[] of(FolderInfo folder) {
        return barriers.computeIfAbsent(folder, this::barriersOf);
    }

    private FolderInfo[] barriersOf(FolderInfo folder) {
        Mount mount = mountOf(folder);
        if (mount == Mount.COMPLETE) {
            // Complete mounts take index barriers only; the stored list is not read.
            return InterruptedSubFolderIndex.barriersOf(folder);
        }
        // Deduplicated: live index barriers plus non-inheriting stored
        // entries.
        Set<FolderInfo> set = new LinkedHashSet<>();
        // For NONE the index is not consulted, so barriers come only from stored non-inheriting
        // entries.
        if (mount == Mount.PARTIAL) {
            Collections.addAll(set, InterruptedSubFolderIndex.barriersOf(folder));
        }
        for (FolderInfo stored : storedTree(folder)) {
            if (!stored.inheritsPermissions()) {
                set.add(stored);
            }
        }
        // Built fresh here, but of(FolderInfo) caches it, so repeated calls return the same array.
        return set.toArray(new FolderInfo[0]);
    }

    /** Barriers of the top folder of a subfolder; {@code null} for a
     *  top folder or {@code null}. */
    public FolderInfo[] forFolder(FolderInfo folder) {
        // Callers get null, not an empty array, for top folders and must check for it.
        return folder != null && folder.isSubFolder()
                ? of(folder.getTopFolder()) : null;
    }

    /** Number of stored trees read since construction. */
    public int storedTreeCount() {
        return storedTrees.size();
    }

    /** Mounted subfolders, grouped by top folder — resolved once from a
     *  single repository snapshot. */
    private Map<FolderInfo, List<FolderInfo>> mountedTrees() {
        if (mountedTrees == null) {
            // Built from a single mountedFolders call; later repository changes are not seen by
            // this instance.
            mountedTrees = new HashMap<>();
            for (FolderInfo mounted : mountedFolders.get()) {
                if (mounted.isSubFolder()) {
                    mountedTrees.computeIfAbsent(mounted.getTopFolder(),
                            top -> new ArrayList<>()).add(mounted);
                }
            }
        }
        return mountedTrees;
    }

    /** The stored tree of one folder, read once per view — with stale
     *  entries removed (see {@link #withoutStaleEntries}). */
    private List<FolderInfo> storedTree(FolderInfo folder) {
        // The DAO is queried at most once per folder per instance.
        return storedTrees.computeIfAbsent(folder,
                key -> withoutStaleEntries(storedSubFoldersOf.apply(key)));
    }

    /**
     * Drops inheriting entries at the exact path of a non-inheriting entry;
     * the non-inheriting entry at that path takes precedence.
     */
    static List<FolderInfo> withoutStaleEntries(
            Collection<FolderInfo> stored) {
        // The first pass collects the paths of non-inheriting entries so the second pass can test
        // each inheriting entry by set lookup.
        Set<String> denies = new HashSet<>();
        for (FolderInfo entry : stored) {
            if (!entry.inheritsPermissions()) {
                denies.add(entry.locationPath());
            }
        }
        List<FolderInfo> usable = new ArrayList<>(stored.size());
        for (FolderInfo entry : stored) {
            // Example: stored entries "A" inheriting, "A" non-inheriting and "B" inheriting keep
            // the non-inheriting "A" and "B", in their original order.
            if (entry.inheritsPermissions()
                    && denies.contains(entry.locationPath())) {
                continue; // stale — the non-inheriting entry at this path wins
            }
            usable.add(entry);
        }
        return usable;
    }
}
