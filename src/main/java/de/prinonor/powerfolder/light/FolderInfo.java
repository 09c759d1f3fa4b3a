/*
 * Light description of a folder, sent over the node protocol and stored as table FolderInfo. A
 * folder is a top folder or a sub folder: a sub folder has a top folder and lies in the directory
 * topPath/name of it (topPath empty for a sub folder directly below the top), and may interrupt
 * the permission inheritance from above. The version rises with every change of the description;
 * a lookup instance (version -1) only knows the id (and maybe a name) and is never treated as the
 * full description. A meta folder holds the metadata of a content folder and has the content
 * folder's id behind META_FOLDER_ID_PREFIX. Two infos are equal when their ids are.
 *
 * Interning keeps the newest known description per id in memory (weakly held): intern() registers
 * this description or returns a newer known one, latest() answers the newest one, and loading a
 * row from the database registers it. The static sub folder lookups without a candidate list
 * consult these known descriptions.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "FolderInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
// No lazy proxies: callers read the public fields directly.
@Proxy(lazy = false)
public class FolderInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Prefix of the id of a meta folder; the rest of the id is the id of its content folder.
     */
    public static final String META_FOLDER_ID_PREFIX = "META-";

    /**
     * Version of a lookup instance.
     */
    static final int LOOKUP_VERSION = -1;

    // Newest known description per id. The key is the id string of the registered instance, so an
    // entry lives as long as that instance is referenced somewhere.
    private static final Map<String, WeakReference<FolderInfo>> INTERNED = new WeakHashMap<>();

    // The folder id; public for the callers that read it directly. Treat as read-only.
    @Id
    public String id;

    private String name;

    private int version;

    // Null for a top folder.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "topFolder_id")
    private FolderInfo topFolder;

    // Directory of a sub folder in its top folder, without the sub folder's own name; empty or
    // null directly below the top.
    @Column(length = 2048)
    private String topPath;

    private boolean inheritsPermissions = true;

    @Column(length = 2048)
    private String tags;

    // For Hibernate.
    protected FolderInfo() {
    }

    FolderInfo(String id, String name, int version, FolderInfo topFolder, String topPath,
        boolean inheritsPermissions, String tags)
    {
        Reject.ifBlank(id, "Folder id is blank");
        this.id = id;
        this.name = name;
        this.version = version;
        this.topFolder = topFolder;
        this.topPath = topPath;
        this.inheritsPermissions = inheritsPermissions;
        this.tags = tags;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name to show: the name, or the id when the name is not known (lookup instances).
     */
    public String getLocalizedName() {
        return StringUtils.isNotBlank(name) ? name : id;
    }

    /**
     * The path to show: the name of a top folder, or top folder name/location of a sub folder, e.g.
     * "Documents/Projects/Alpha".
     */
    public String getDisplayPath() {
        if (!isSubFolder()) {
            return getLocalizedName();
        }
        return topFolder.getLocalizedName() + "/" + locationPath();
    }

    public int getVersion() {
        return version;
    }

    public String getTags() {
        return tags;
    }

    public boolean isLookupInstance() {
        return version < 0;
    }

    public boolean isSubFolder() {
        return topFolder != null;
    }

    public boolean isTopFolder() {
        return topFolder == null;
    }

    /**
     * @return the top folder of a sub folder, null for a top folder.
     */
    public FolderInfo getTopFolder() {
        return topFolder;
    }

    public String getTopPath() {
        return topPath;
    }

    public boolean inheritsPermissions() {
        return inheritsPermissions;
    }

    /**
     * The relative name of a sub folder's directory in its top folder (topPath/name, or name
     * directly below the top); empty for a top folder.
     */
    public String locationPath() {
        if (!isSubFolder()) {
            return "";
        }
        String ownName = name != null ? name : "";
        return StringUtils.isBlank(topPath) ? ownName : topPath + "/" + ownName;
    }

    /**
     * The directory of a sub folder in its top folder; null for a top folder.
     */
    public DirectoryInfo getLocation() {
        if (!isSubFolder()) {
            return null;
        }
        return FileInfoFactory.lookupDirectory(topFolder, locationPath());
    }

    public boolean isMetaFolder() {
        return id.startsWith(META_FOLDER_ID_PREFIX);
    }

    /**
     * The content folder of a meta folder (the known description or a lookup instance); this
     * folder itself for any other folder.
     */
    public FolderInfo lookupContentFolderInfo() {
        if (!isMetaFolder()) {
            return this;
        }
        return FolderInfoFactory.lookupInstance(id.substring(META_FOLDER_ID_PREFIX.length()));
    }

    /** @return the folder mounted here with this id, null if it is not mounted here. */
    public Folder getFolder(Controller controller) {
        return controller.getFolderRepository().getFolder(this);
    }

    /**
     * True when the other info describes the same folder in the same way, apart from the version.
     */
    public boolean saysTheSameAs(FolderInfo other) {
        if (other == null) {
            return false;
        }
        return id.equals(other.id) && Objects.equals(name, other.name)
            && Objects.equals(topFolder, other.topFolder)
            && Objects.equals(StringUtils.trim(topPath), StringUtils.trim(other.topPath))
            && inheritsPermissions == other.inheritsPermissions
            && Objects.equals(tags, other.tags);
    }

    // Interning

    /**
     * Registers this description as the newest known one for its id, unless a description of the
     * same or a higher version is known already, which is returned instead. Lookup instances are
     * never registered.
     */
    public FolderInfo intern() {
        return intern(false);
    }

    /**
     * Like intern(); with force, this description replaces the known one whatever their versions
     * (used when another cluster node changed the row).
     */
    public FolderInfo intern(boolean force) {
        synchronized (INTERNED) {
            FolderInfo known = knownInstance(id);
            if (known == this) {
                return this;
            }
            if (isLookupInstance() || !force && known != null && known.version >= version) {
                return known != null ? known : this;
            }
            // Removed first, so the entry is keyed by this instance's own id string.
            INTERNED.remove(id);
            INTERNED.put(id, new WeakReference<>(this));
            return this;
        }
    }

    /**
     * The newest known description of this folder if it is of a higher version than this one,
     * otherwise this one.
     */
    public FolderInfo latest() {
        FolderInfo known = knownInstance(id);
        return known != null && known.version > version ? known : this;
    }

    /**
     * The known (interned) description of the id, or null.
     */
    static FolderInfo knownInstance(String folderId) {
        synchronized (INTERNED) {
            WeakReference<FolderInfo> ref = INTERNED.get(folderId);
            return ref != null ? ref.get() : null;
        }
    }

    private static List<FolderInfo> knownSubFolders(FolderInfo top) {
        List<FolderInfo> result = new ArrayList<>();
        synchronized (INTERNED) {
            for (WeakReference<FolderInfo> ref : INTERNED.values()) {
                FolderInfo info = ref.get();
                if (info != null && top.equals(info.topFolder)) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    @PostLoad
    private void registerLoaded() {
        intern();
    }

    // Sub folder helpers

    /**
     * The ids of the folders, in iteration order.
     */
    public static String[] ids(Collection<FolderInfo> folderInfos) {
        String[] ids = new String[folderInfos.size()];
        int i = 0;
        for (FolderInfo folderInfo : folderInfos) {
            ids[i++] = folderInfo.id;
        }
        return ids;
    }

    /**
     * The deepest sub folder among the candidates whose directory holds the path, which is
     * relative to the given folder (a top folder or a sub folder of the same tree). With no
     * candidates, the known sub folders of the tree are searched. Returns null when none holds the
     * path.
     * Example: for folder X, path "team/a.txt" and a candidate sub folder of X at "team", that sub
     * folder is returned.
     */
    public static FolderInfo findEnclosingSubFolder(Collection<FolderInfo> candidates,
        FolderInfo folder, String relativeName)
    {
        Reject.ifNull(folder, "Folder is null");
        FolderInfo top = topOf(folder);
        Collection<FolderInfo> subFolders = candidates == null || candidates.isEmpty()
            ? knownSubFolders(top)
            : candidates;
        return deepestHolding(subFolders, top, pathInTop(folder, relativeName), false);
    }

    /**
     * The deepest known sub folder of the tree that interrupts the permission inheritance and whose
     * directory holds the path, which is relative to the given folder; null when there is none.
     */
    public static FolderInfo findEnclosingInterruptedSubFolder(FolderInfo folder,
        String relativeName)
    {
        Reject.ifNull(folder, "Folder is null");
        FolderInfo top = topOf(folder);
        return deepestHolding(knownSubFolders(top), top, pathInTop(folder, relativeName), true);
    }

    /**
     * Rebases a relative name: the path, relative to folder 'base', as a relative name in folder
     * 'target' of the same tree. Gives "" for the target's own directory and null when the path
     * lies outside the target or the folders are of different trees.
     * Example: target at "a/b", base the top folder and path "a/b/c.txt" give "c.txt".
     */
    public static String relativeNameIn(FolderInfo target, FolderInfo base, String relativeName) {
        Reject.ifNull(target, "Target folder is null");
        Reject.ifNull(base, "Base folder is null");
        if (!topOf(target).equals(topOf(base))) {
            return null;
        }
        String path = pathInTop(base, relativeName);
        String location = target.locationPath();
        if (location.isEmpty()) {
            return path;
        }
        if (path.equals(location)) {
            return "";
        }
        return path.startsWith(location + "/") ? path.substring(location.length() + 1) : null;
    }

    private static FolderInfo topOf(FolderInfo folder) {
        return folder.isSubFolder() ? folder.topFolder : folder;
    }

    /**
     * The relative name in the top folder of a path relative to the folder.
     */
    private static String pathInTop(FolderInfo folder, String relativeName) {
        String path = FileInfoFactory.normalize(relativeName);
        String location = folder.locationPath();
        if (location.isEmpty()) {
            return path;
        }
        return path.isEmpty() ? location : location + "/" + path;
    }

    private static FolderInfo deepestHolding(Collection<FolderInfo> subFolders, FolderInfo top,
        String pathInTop, boolean interruptedOnly)
    {
        FolderInfo deepest = null;
        int deepestLength = -1;
        for (FolderInfo sub : subFolders) {
            if (sub == null || !sub.isSubFolder() || !top.equals(sub.topFolder)
                || interruptedOnly && sub.inheritsPermissions)
            {
                continue;
            }
            String location = sub.locationPath();
            boolean holds = pathInTop.equals(location) || pathInTop.startsWith(location + "/");
            if (holds && location.length() > deepestLength) {
                deepest = sub;
                deepestLength = location.length();
            }
        }
        return deepest;
    }

    public String toDetailString() {
        return "Folder '" + name + "' (id " + id + ", version " + version
            + (isSubFolder() ? ", sub folder of " + topFolder.id + " at '" + locationPath() + "'"
                + (inheritsPermissions ? "" : ", inheritance interrupted") : "")
            + (isLookupInstance() ? ", lookup instance" : "") + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof FolderInfo && id != null && id.equals(((FolderInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Folder '" + getLocalizedName() + "'";
    }
}
