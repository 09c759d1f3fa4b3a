/*
 * Builds a list of recent activity ("news items") from the files of a set of folders. Each file
 * modified in the last 90 days is tied to the account that changed it. Files by the same account
 * in the same folder whose times lie within a time frame (15 minutes by default) of an existing
 * item join that item. Files with no known modifier are attached to the one known-actor item they
 * fit, or grouped among themselves. The folder set is fixed at construction: either all
 * non-maintenance server folders or the folders of one account. A member-to-account cache is
 * cleared around each scan.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class NewsItemFactory extends PFComponent {

    /**
     * 1000 × 60 × 15 = 900,000 ms. It is not final, and the constructors read it when called, so
     * changing it affects only factories created afterwards.
     */
    public static long DEFAULT_POST_TIME_FRAME_MS = 1000L * 60 * 15;

    /**
     * Default include period which is used for calculating the
     * millisecond date after which posts will be included.
     */
    public static final int N_DAYS_DEFAULT_INCLUDE = 90;

    /**
     * The number of days in the past to consider when scanning files.
     */
    private final int nDaysPast = N_DAYS_DEFAULT_INCLUDE;

    /**
     * The time frame in ms within which modifications are grouped into one
     * news item.
     */
    private final long postTimeFrame;

    /**
     * The folders
     */
    private final Collection<FolderInfo> folders;

    /**
     * True for the controller-only constructor and for accounts holding AdminPermission; in both
     * cases folders comes from collectAllServerFolders.
     */
    private final boolean allFolders;

    /**
     * Internal cache for memberInfo to accountInfo relationship
     */
    private final Map<MemberInfo, AccountInfo> cache;

    // Construction/Setup *****************************************************

    /**
     * Create a news item factory for all server folders with the default
     * post time frame.
     *
     * @param controller
     */
    public NewsItemFactory(Controller controller) {
        this(controller, DEFAULT_POST_TIME_FRAME_MS);
    }

    /**
     * Create a news item factory for all server folders with a custom
     * post timeframe.
     *
     * @param controller
     * @param postTimeFrame
     */
    public NewsItemFactory(Controller controller, long postTimeFrame) {
        super(controller);
        this.postTimeFrame = postTimeFrame;
        cache = new HashMap<MemberInfo, AccountInfo>();

        // The folder list is built once here. Folders added to the repository later are not
        // scanned by this factory.
        folders = collectAllServerFolders();
        allFolders = true;
    }

    /**
     * Create a news item factory for the given account. If the account is
     * an administrator, news will be aggregated for all server folders.
     *
     * @param controller
     * @param account
     */
    public NewsItemFactory(Controller controller, Account account) {
        super(controller);
        this.postTimeFrame = DEFAULT_POST_TIME_FRAME_MS;
        cache = new HashMap<MemberInfo, AccountInfo>();
        allFolders = account.hasPermission(AdminPermission.INSTANCE);

        // Non-admin accounts use whatever collection account.getFolders() returns; the getter
        // exposes it only through a read-only view.
        folders = allFolders
                ? collectAllServerFolders()
                : account.getFolders();
    }

    // Main API
    /**
     * @return Whether the posts will originate from all server folders, not
     * the specific {@link #getFolders()}
     */
    public boolean spansAllFolders() {
        return allFolders;
    }

    public Collection<FolderInfo> getFolders() {
        return Collections.unmodifiableCollection(folders);
    }

    private Collection<FolderInfo> collectAllServerFolders() {
        List<FolderInfo> list = new ArrayList<>(
                getController().getFolderRepository().getFolders().size());
        // Maintenance folders are filtered out so their file changes never appear as news.
        MaintenanceFolderManager maintenanceFolderManager = DAOProvider.getInstance(getController())
                .getMaintenanceFolderManager();
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            if (maintenanceFolderManager.isMaintenanceFolder(folder)) {
                continue;
            }

            list.add(folder.getInfo());
        }
        return list;
    }

    /**
     * Process folders to find the last 100 posts.
     *
     * @return Collection of the last 100 posts.
     */
    public synchronized Collection<NewsItem> getPosts() {
        return getPosts(100);
    }

    /**
     * Process folders to find the last posts.
     *
     * @param limit the maximum number of posts to return.
     * @return the posts, at most {@code limit} if limit is positive.
     */
    public synchronized Collection<NewsItem> getPosts(long limit) {
        // Cleared before the scan so account resolution in getModifier reflects the current
        // member-to-account mapping, not one from an earlier call.
        synchronized (cache) {
            // Could be out of date by now. Clear and let the cache them
            // fill up again
            cache.clear();
        }

        // The empty result is immutable, unlike the TreeSet returned otherwise.
        if (folders.isEmpty()) {
            return Collections.emptyList();
        }

        logFine("Scanning " + folders.size() + " folders for news items");
        long now = System.currentTimeMillis();
        Calendar calendarNow = Calendar.getInstance();
        // Cutoff is 90 calendar days before now. Files modified earlier than this are skipped, as
        // are files dated after now.
        calendarNow.add(Calendar.DATE, -nDaysPast);
        long nDaysBefore = calendarNow.getTimeInMillis();

        List<NewsItem> list = new ArrayList<NewsItem>();

        // folderInfo → accountInfo → items.
        Map<FolderInfo, Map<AccountInfo, List<NewsItem>>> big
                = new HashMap<>();

        // Only when a CMIS URL is configured are migration report files, matched by the folder
        // prefix or the file-name suffix, kept out of the news.
        boolean abbreviateMigrationFiles = ConfigurationServerEntry.CMIS_URL
                .hasNonBlankValue(getController());

        for (FolderInfo folderInfo : folders) {
            Folder folder = folderInfo.getFolder(getController());
            // A FolderInfo that no longer resolves to a local Folder is skipped instead of failing
            // the whole scan.
            if (folder == null) {
                continue;
            }
            // Files without a known modifier are held per folder and merged only after all
            // known-actor files of that folder are grouped, so they can join those groups.
            List<FileInfo> unknowns = new ArrayList<FileInfo>();

            // Check each file in directory.
            for (FileInfo fileInfo : folder.getKnownFiles()) {
                if(folder.getDiskItemFilter().isExcluded(fileInfo)) {
                    continue;
                }
                if (abbreviateMigrationFiles
                        && (fileInfo.getRelativeName().startsWith("!Migrationsreport 2026!/")
                        || fileInfo.getRelativeName().endsWith("Migration-Report.html"))) {
                    // Skip migration report files
                    continue;
                }
                long modifiedDate = fileInfo.getModifiedDate().getTime();
                if (modifiedDate > now) {
                    continue;
                }
                if (modifiedDate < nDaysBefore) {
                    continue;
                }
                // The file lies in the time interval that we are
                // interested in. Determine its actor.

                AccountInfo actor = getModifier(fileInfo);
                if (actor == null) {
                    // This will be an "unknown" news."
                    unknowns.add(fileInfo);
                } else {
                    // Single actor. Find out whether we are registering the
                    // same thing.
                    List<NewsItem> entries = bucketOf(big, fileInfo, actor);
                    addToEntry(list, big, fileInfo, actor,
                            findInBucket(entries, modifiedDate));
                }
            }

            addUnknown(list, big, unknowns);
        }

        synchronized (cache) {
            // Could be out of date by now. Clear and let the cache them
            // fill up again
            cache.clear();
        }

        logFine("Found " + list.size() + " news items in " + folders.size() + " folders");

        // Results are ordered by NewsItem's own ordering. Because this is a set, items that
        // compare as equal are kept only once.
        SortedSet<NewsItem> sortedSet = new TreeSet<NewsItem>(list);
        // A limit of zero or less means no limit. For example, with limit 100 and 250 items, the
        // first 100 in sorted order are copied into a new TreeSet.
        if (limit > 0 && sortedSet.size() > limit) {
            return sortedSet.stream().limit(limit).collect(
                    Collectors.toCollection(
                            TreeSet::new));
        }
        return sortedSet;
    }

    /**
     * Add a new news item, or add a file to an existing news item.
     *
     * @param list
     * @param big
     * @param fileInfo
     * @param actor
     * @param entry    Either there is an existing entry, or this file entry
     *                 needs to be added to the result list and to the
     *                 bucket.
     */
    private void addToEntry(Collection<NewsItem> list, Map<FolderInfo, Map<AccountInfo, List<NewsItem>>> big, FileInfo fileInfo, AccountInfo actor, NewsItem entry) {
        // A missing entry starts a new item dated at this file's time. It is registered in both
        // the result list and big[folder][actor], so later files of the same actor can find it.
        if (entry == null) {
            // Create a new news item.
            entry = new NewsItem(fileInfo.getModifiedDate(), actor, fileInfo.getFolderInfo());
            list.add(entry);
            // And update the big bucket.
            big.computeIfAbsent(fileInfo.getFolderInfo(), fi -> new HashMap<>())
                    .computeIfAbsent(actor, ai -> new ArrayList<>()).add(entry);
        } else if (fileInfo.getModifiedDate().after(entry.getDate())) {
            entry.setDate(fileInfo.getModifiedDate());
        }
        // Now the entry is uptodate and all included in the result list.
        entry.addFile(fileInfo);
    }

    /**
     * Returns the item list for one folder and actor. A null actor selects the bucket of
     * unknown-modifier items, since HashMap accepts a null key.
     */
    private static List<NewsItem> bucketOf(Map<FolderInfo, Map<AccountInfo, List<NewsItem>>> big, FileInfo fileInfo, AccountInfo actor) {
        Map<AccountInfo, List<NewsItem>> s = big.get(fileInfo.getFolderInfo());
        return s != null ? s.get(actor) : null;
    }

    /**
     * Works in two passes. All single-actor matches are found first, against the known-actor items
     * only, so an unknown file moving an item's date does not change which item the other unknown
     * files match.
     */
    private void addUnknown(Collection<NewsItem> list, Map<FolderInfo, Map<AccountInfo, List<NewsItem>>> big, List<FileInfo> unknowns) {
        List<NewsItem> mono = new ArrayList<NewsItem>(unknowns.size());
        // Are these unknowns relevant with respect to the known actors?
        for (FileInfo unknown : unknowns) {
            mono.add(getSingleActorEntry(big, unknown, unknown.getModifiedDate().getTime()));
        }

        // Finally add all non mono to the list.
        for (int index = 0; index < unknowns.size(); index++) {
            FileInfo fileInfo = unknowns.get(index);
            // Passing a null actor means a newly created item has no actor and is stored under the
            // null key, where the next unknown files of this folder can group with it.
            addToEntry(list, big, fileInfo, null, mono.get(index) != null
                    ? mono.get(index)
                    // Otherwise group with other unknown entries of this folder.
                    : findInBucket(bucketOf(big, fileInfo, null), fileInfo.getModifiedDate().getTime()));
        }
    }

    // The most obvious fit (if there is one)
    private NewsItem getSingleActorEntry(Map<FolderInfo, Map<AccountInfo, List<NewsItem>>> big, FileInfo unknown, long modifiedDate) {
        Map<AccountInfo, List<NewsItem>> s = big.get(unknown.getFolderInfo());
        if (s == null) {
            return null;
        }
        NewsItem first = null;
        for (Map.Entry<AccountInfo, List<NewsItem>> entry : s.entrySet()) {
            // The null key holds unknown-modifier items, which must not count as a known actor's
            // match.
            if (entry.getKey() == null) {
                continue;
            }
            NewsItem find = findInBucket(entry.getValue(), modifiedDate);
            if (find == null) {
                continue;
            }
            if (first != null) {
                // Ambigous.
                first = null;
                break;
            } else {
                first = find;
            }
        }

        return first;
    }

    /**
     * Returns the first item in list order whose date lies strictly inside postTimeFrame of t, in
     * either direction. With 900,000 ms, an item at 1,000,000 matches t = 1,899,999 but not t =
     * 1,900,000.
     */
    private NewsItem findInBucket(List<NewsItem> findIn, long t) {
        if (findIn == null) {
            return null;
        }
        for (NewsItem check : findIn) {
            long diff = check.getDate().getTime() - t;
            if (diff < 0) {
                diff = -diff;
            }
            if (diff < postTimeFrame) {
                return check;
            }
        }
        return null;
    }

    /**
     * Resolves a file's modifier in order: the known account stored on the file, then the
     * modifying node's account via the controller, with results cached by MemberInfo. It returns
     * null when there is no modifier or the node cannot be found.
     */
    private AccountInfo getModifier(FileInfo fileInfo) {
        AccountInfo result = fileInfo.getModifiedByKnownAccount();
        if (result != null) {
            return result;
        }
        if (fileInfo.getModifiedBy() == null) {
            return null;
        }

        Member member = fileInfo.getModifiedBy().getNode(getController(), false);
        if (member != null) {
            AccountInfo ai;
            // The lock covers only the map access; member.getAccountInfo() runs outside it, so two
            // threads may both look up and store the same member.
            synchronized (cache) {
                ai = cache.get(member.getInfo());
            }
            if (ai == null) {
                ai = member.getAccountInfo();
            }

            synchronized (cache) {
                // A null account is stored too, but a null from get looks like a miss, so such
                // members are looked up again each time.
                cache.put(member.getInfo(), ai);
            }

            return ai;
        }

        return null;
    }
}
