/*
 * Decides, from server configuration and an account's folder list, whether the tree-style
 * navigation view is on and which subfolders of a folder the account reaches. It expresses those
 * subfolders as slash-separated paths relative to the queried folder and answers path questions
 * over such a path set: inside, enclosing, or on the way to. barredLocations combines the index
 * barriers of the top folder with the account's access mode. In navigation view it keeps open the
 * barriers lying above a reachable subfolder. normalizeSubFolderEntries rewrites a caller's
 * mutable folder set in place. All methods are static and keep no state between calls, so they can
 * be called in any order.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.InterruptedSubFolderIndex;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Pure helpers for the subfolder navigation view: which subfolders of a
 * folder an account can reach, and which locations of the folder tree are
 * barred for it.
 *
 * <p>Accessibility of a barrier is read through
 * {@link Account#getAllowedAccess(FolderInfo)}.
 */
public final class SubFolderNavigation {

    /** Soft max of the email path line; beyond this an overlong folder path is shortened. */
    private static final int EMAIL_PATH_MAX_LENGTH = 80;
    /**
     * Counted as one character whenever shortenPath adds up the length of a shortened line.
     */
    private static final String ELLIPSIS = "\u2026";
    /**
     * Its three characters enter every length sum in shortenPath, so changing it moves where paths
     * are cut.
     */
    private static final String EMAIL_PATH_SEPARATOR = " / ";

    private SubFolderNavigation() {
    }

    /**
     * Server-wide mode switch: the navigation view applies ONLY when BOTH
     * the navigation flag AND the subfolder-sharing feature are enabled —
     * otherwise the classic non-tree view applies.
     */
    public static boolean isNavigationView(Controller controller) {
        // Both flags are read on every call, so a configuration change takes effect on the next
        // request.
        return ConfigurationEntry.FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED
                .getValueBoolean(controller)
                && ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
                        .getValueBoolean(controller);
    }

    /**
     * The subfolders among the account's folders that lie beneath
     * {@code folder} (exclusive); for a top folder all of its subfolders.
     */
    public static List<FolderInfo> accessibleSubFolders(Account account,
                                                        FolderInfo folder) {
        return accessibleSubFolders(account.getFolders(), folder);
    }

    /**
     * As {@link #accessibleSubFolders(Account, FolderInfo)} over an already
     * loaded collection of the account's folders.
     */
    public static List<FolderInfo> accessibleSubFolders(
            Collection<FolderInfo> accountFolders, FolderInfo folder) {
        // All subfolders of a tree share one top folder, so candidates are matched against the top
        // folder even when a subfolder is queried.
        FolderInfo root = folder.isSubFolder() ? folder.getTopFolder() : folder;
        // The trailing slash keeps a sibling such as "ProjekteX/a" from matching under "Projekte"
        // and excludes the queried subfolder itself, whose own path lacks the slash; null marks a
        // top folder query, where no path filter applies.
        String rootPath = folder.isSubFolder()
                ? folder.locationPath() + "/" : null;
        // Allocated only on the first match, so the common no-match case returns the shared empty
        // list.
        List<FolderInfo> result = null;
        for (FolderInfo candidate : accountFolders) {
            // Top folders and subfolders of other trees are skipped.
            if (!candidate.isSubFolder()
                    || !root.equals(candidate.getTopFolder())) {
                continue;
            }
            if (rootPath != null
                    && !candidate.locationPath().startsWith(rootPath)) {
                continue; // not beneath the queried subfolder
            }
            if (result == null) {
                result = new ArrayList<>();
            }
            result.add(candidate);
        }
        // The empty list is immutable; callers must not add to it.
        return result != null ? result : Collections.emptyList();
    }

    /**
     * Paths (relative to {@code folder}) of all subfolders an account may
     * access; empty = the account reaches no subfolder of this folder.
     */
    public static java.util.Set<String> accessiblePaths(Account account,
                                                        FolderInfo folder) {
        // An empty result returns before any location is read.
        List<FolderInfo> accessible = accessibleSubFolders(account, folder);
        return accessible.isEmpty()
                ? Collections.emptySet() // immutable: shared safely per request
                : pathsIn(folder, accessible);
    }

    /**
     * Converts a list of subfolders into paths relative to {@code folder}
     * (top folder → the location's relative name; subfolder → path within
     * {@code folder}, resolved through the candidate's top folder).
     * Subfolders without a location or outside {@code folder} yield no path.
     */
    static java.util.Set<String> pathsIn(FolderInfo folder,
                                         List<FolderInfo> subFolders) {
        // A set, so two subfolders resolving to the same path produce one entry.
        java.util.Set<String> paths = new java.util.HashSet<>();
        for (FolderInfo candidate : subFolders) {
            DirectoryInfo location = candidate.getLocation();
            if (location == null) {
                continue; // no location — no path
            }
            // For a top folder the location's relative name is already relative to the query; for
            // a subfolder the name is rebased through relativeNameIn, and a null from it is
            // dropped below.
            String path = folder.isSubFolder()
                    ? FolderInfo.relativeNameIn(folder,
                            candidate.getTopFolder(),
                            location.getRelativeName())
                    : location.getRelativeName();
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * {@link #accessiblePaths} in navigation mode only, {@code null}
     * otherwise or when no subfolder is accessible — {@code null} means
     * "no tree boundary".
     */
    public static java.util.Set<String> navigationPaths(
            Controller controller, Account account, FolderInfo folder) {
        // Returning null instead of an empty set tells callers there is no boundary; the
        // no-accessible-subfolder case is folded into the same null.
        if (!isNavigationView(controller)) {
            return null;
        }
        // Same work as accessiblePaths, but with null instead of an empty set when nothing is
        // reachable.
        List<FolderInfo> accessible = accessibleSubFolders(account, folder);
        return accessible.isEmpty() ? null : pathsIn(folder, accessible);
    }

    /**
     * How a folder is named in notification mails. Classic view: the
     * localized folder name. Navigation view: a subfolder is addressed by
     * its displayed path ({@link #shortenPath}, e.g.
     * {@code Dok / … / Projekte / Alpha}). Top-level folders keep the plain
     * name.
     */
    public static String emailDisplayName(Controller controller,
                                          FolderInfo folder) {
        // Both conditions are needed: a top folder, or any folder in the classic view, uses the
        // localized name.
        if (isNavigationView(controller) && folder.isSubFolder()) {
            return shortenPath(folder.getDisplayPath());
        }
        return folder.getLocalizedName();
    }

    /**
     * Shortens a displayed folder path for notification mails: a path up to
     * {@value #EMAIL_PATH_MAX_LENGTH} characters stays intact; longer paths
     * collapse the middle to {@code top / … / innermost} unless that is not
     * shorter anyway. A path of at most two segments is never shortened.
     * Best effort, not a guarantee of the maximum length.
     */
    static String shortenPath(String path) {
        if (path == null) {
            return null;
        }
        String[] segments = path.split("/");
        // Example: "Dok/Projekte/Alpha" becomes "Dok / Projekte / Alpha", and the limit is
        // measured against this joined form, not the raw path.
        String full = String.join(EMAIL_PATH_SEPARATOR, segments);
        // With two segments there is no middle to hide, so even an overlong pair is returned
        // whole.
        if (full.length() <= EMAIL_PATH_MAX_LENGTH || segments.length <= 2) {
            return full; // uncritical length, or pair minimum reached
        }
        // Keep the top folder and grow towards the innermost segment while
        // the shortened line still fits.
        String top = segments[0];
        // The innermost segment is always kept, even if it alone exceeds the limit.
        StringBuilder tail = new StringBuilder(segments[segments.length - 1]);
        // Walks outward from the segment just above the innermost one. The break stops at the
        // first segment that does not fit, so the kept tail is always a contiguous run ending at
        // the innermost segment.
        for (int i = segments.length - 2; i >= 1; i--) {
            // Length of "top / … / segment / tail": top, plus two separators and the ellipsis (7
            // characters), the segment, one more separator (3) and the tail. Example: top 10,
            // segment 30 and tail 20 give 10+7+30+3+20 = 70, which fits 80, so the segment is
            // prepended.
            int withNext = top.length()
                    + 2 * EMAIL_PATH_SEPARATOR.length()
                    + ELLIPSIS.length() + segments[i].length()
                    + EMAIL_PATH_SEPARATOR.length() + tail.length();
            if (withNext > EMAIL_PATH_MAX_LENGTH) {
                break;
            }
            tail.insert(0, segments[i] + EMAIL_PATH_SEPARATOR);
        }
        // If no middle segment fits, the line is just top, ellipsis and innermost segment, which
        // can still exceed the limit.
        String compacted = top + EMAIL_PATH_SEPARATOR + ELLIPSIS
                + EMAIL_PATH_SEPARATOR + tail;
        // If hiding the middle segments is no shortening, the full path is
        // the better answer.
        return compacted.length() < full.length() ? compacted : full;
    }

    /**
     * Navigation boundary check for handlers: the navigation view is active
     * and the folder reaches down to at least one accessible subfolder.
     */
    public static boolean hasNavigationAccess(Controller controller,
                                              Account account,
                                              FolderInfo folder) {
        // Short-circuits, so the account's folders are scanned only in navigation view.
        return isNavigationView(controller)
                && !accessibleSubFolders(account, folder).isEmpty();
    }

    /**
     * Whether {@code childPath} lies within an accessible subtree — i.e.
     * equals an accessible path or descends from one. Path based, so it
     * needs no per-folder access query.
     */
    public static boolean isWithinAccessible(String childPath,
                                             java.util.Set<String> accessiblePaths) {
        if (childPath == null) {
            return false; // no path — nothing within
        }
        // Appending "/" before startsWith keeps "A/BC" out of "A/B", while both "A/B" and "A/B/C"
        // count as inside.
        for (String accessible : accessiblePaths) {
            if (childPath.equals(accessible)
                    || childPath.startsWith(accessible + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The <em>innermost</em> accessible subtree that entails {@code path}
     * (itself or any ancestor), {@code null} if none.
     */
    public static String enclosingAccessible(String path,
                                             java.util.Set<String> accessiblePaths) {
        // Example: with accessible {"A", "A/B"} and path "A/B/C" both match, and the longer "A/B"
        // wins as the innermost; for path "A/X" only "A" matches.
        String best = null;
        if (path != null) {
            for (String accessible : accessiblePaths) {
                if ((path.equals(accessible)
                        || path.startsWith(accessible + "/"))
                        && (best == null
                                || accessible.length() > best.length())) {
                    best = accessible;
                }
            }
        }
        return best;
    }

    /**
     * Whether {@code containerPath} is itself accessible or an accessible
     * subtree lies below it, so there is something to navigate to.
     * {@code containerPath == null} yields {@code false}.
     */
    public static boolean isOnPathToAccessible(String containerPath,
                                               java.util.Set<String> accessiblePaths) {
        if (containerPath == null) {
            return false;
        }
        for (String accessible : accessiblePaths) {
            // The reverse direction of isWithinAccessible: the accessible path must lie at or
            // below the container. So container "A" answers true for accessible "A/B/C" but false
            // for "AB/C".
            if (accessible.equals(containerPath)
                    || accessible.startsWith(containerPath + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Barrier locations of the folder tree the account has no access to, as
     * paths relative to {@code folder}. In navigation view, barriers on the
     * way to an accessible subfolder are left out.
     */
    public static java.util.Set<String> barredLocations(Controller controller,
                                                        Account account,
                                                        FolderInfo folder) {
        // Barriers are indexed per tree, so a subfolder query looks them up on its top folder.
        FolderInfo topFolder = folder.isSubFolder()
                ? folder.getTopFolder() : folder;
        FolderInfo[] barriers = InterruptedSubFolderIndex.barriersOf(topFolder);
        // Returns before navigationPaths, which would otherwise scan the account's folders for
        // nothing.
        if (barriers.length == 0) {
            return Collections.emptySet();
        }
        // Stays null until the first barred location, so requests without any denial get the
        // shared empty set.
        java.util.Set<String> result = null;
        // Paths relative to the top folder, null outside navigation view.
        java.util.Set<String> navigationPaths =
                navigationPaths(controller, account, topFolder);
        for (FolderInfo barrier : barriers) {
            // Barrier paths are relative to the top folder; for a subfolder query they are rebased
            // onto the queried folder with relativeNameIn.
            String location = folder.isTopFolder()
                    ? barrier.locationPath()
                    : FolderInfo.relativeNameIn(folder, topFolder,
                            barrier.locationPath());
            if (location == null || location.isEmpty()) {
                continue; // outside this folder, or its root itself
            }
            // A barrier is listed only when the account has no access to it. In navigation view it
            // is also skipped when an accessible subfolder lies at or below it. This check uses
            // the top-folder-relative barrier path, matching navigationPaths, which was computed
            // for topFolder.
            if (account.getAllowedAccess(barrier) == AccessMode.NO_ACCESS
                    && (navigationPaths == null
                            || !isOnPathToAccessible(barrier.locationPath(),
                                    navigationPaths))) {
                if (result == null) {
                    result = new java.util.HashSet<>();
                }
                result.add(location);
            }
        }
        // Immutable empty shared by all denial-free requests.
        return result != null ? result : Collections.emptySet();
    }

    /**
     * Normalizes a set of folder entries in place:
     *
     * <ul>
     *   <li>outside navigation mode with {@code includeDecorativeOnPath},
     *       subfolder entries whose top folder is missing are replaced by
     *       that top folder;</li>
     *   <li>subfolder entries whose top folder is present are removed —
     *       unless {@code includeDecorativeOnPath} is off and a barrier
     *       denying the account lies on the way to them.</li>
     * </ul>
     */
    public static java.util.Set<FolderInfo> normalizeSubFolderEntries(
            Account account, java.util.Set<FolderInfo> entries,
            boolean navigationMode, boolean includeDecorativeOnPath) {
        // Uses the live barrier index; the overload below accepts any barrier source.
        return normalizeSubFolderEntries(account, entries, navigationMode,
                includeDecorativeOnPath,
                InterruptedSubFolderIndex::barriersOf);
    }

    /**
     * As {@link #normalizeSubFolderEntries(Account, java.util.Set, boolean,
     * boolean)} with an injectable barrier source.
     */
    public static java.util.Set<FolderInfo> normalizeSubFolderEntries(
            Account account, java.util.Set<FolderInfo> entries,
            boolean navigationMode, boolean includeDecorativeOnPath,
            Function<FolderInfo, FolderInfo[]> barriersProvider) {
        // The caller's set is changed in place and returned, so it must be mutable.
        if (!navigationMode && includeDecorativeOnPath) {
            java.util.Set<FolderInfo> virtualTops = new java.util.HashSet<>();
            // Example: entries {Dok/Alpha} without Dok become {Dok}. The tops are collected aside
            // and added after the pass because removeIf is still iterating the set.
            entries.removeIf(nested -> {
                if (nested.isSubFolder()
                        && !entries.contains(nested.getTopFolder())) {
                    virtualTops.add(nested.getTopFolder());
                    return true;
                }
                return false;
            });
            entries.addAll(virtualTops);
        }
        // After the first branch every subfolder's top is present, so with includeDecorativeOnPath
        // set every subfolder entry is removed here. With it off, a subfolder survives only when a
        // denying barrier sits strictly above it. Barriers are fetched only for subfolders whose
        // top is present.
        entries.removeIf(nested -> nested.isSubFolder()
                && entries.contains(nested.getTopFolder())
                && (includeDecorativeOnPath || !isBarredOnTheWay(
                        account, nested,
                        barriersProvider.apply(nested.getTopFolder()))));
        return entries;
    }

    /**
     * Whether one of {@code barriers} lies above {@code nested} and denies
     * the account access.
     */
    static boolean isBarredOnTheWay(Account account, FolderInfo nested,
                                    FolderInfo[] barriers) {
        String nestedPath = nested.locationPath();
        for (FolderInfo barrier : barriers) {
            String barrierPath = barrier.locationPath();
            // The slash makes the barrier a strict ancestor, so a barrier at the subfolder's own
            // path or at a sibling with a longer name does not count. Access is evaluated with the
            // whole barrier array through the two-argument getAllowedAccess.
            if (barrierPath != null
                    && nestedPath.startsWith(barrierPath + "/")
                    && account.getAllowedAccess(barrier, barriers)
                            == AccessMode.NO_ACCESS) {
                return true;
            }
        }
        return false;
    }
}
