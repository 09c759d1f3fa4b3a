/*
 * Figures of a folder: total size, archive size, number of files and blocks, plus the size, file
 * count and sync percentage per node (member) holding the folder. -1 means unknown for the totals.
 * Sent over the node protocol and kept in the folder's system directory as the file
 * "FolderStatistic": save writes the serialized figures (atomically, through a temporary file) and
 * load reads them back, accepting only the classes of the figures; an unreadable file loads as
 * null.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.util.Reject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.logging.Logger;

public class FolderStatisticInfo implements Serializable {

    private static final long serialVersionUID = 100L;
    private static final Logger LOG = Logger.getLogger(FolderStatisticInfo.class.getName());

    // The classes a statistic file may hold; everything else is refused while reading.
    private static final ObjectInputFilter FILE_FILTER = ObjectInputFilter.Config.createFilter(
        "maxdepth=24;maxrefs=1000000;maxarray=1000000;"
            + "de.prinonor.powerfolder.light.*;java.lang.*;java.util.HashMap;java.util.Map$Entry;"
            + "java.util.Date;java.net.InetSocketAddress;java.net.InetSocketAddress$*;"
            + "java.net.InetAddress;java.net.InetAddress$*;java.net.Inet4Address;"
            + "java.net.Inet6Address;java.net.Inet6Address$*;java.net.SocketAddress;!*");

    private final FolderInfo folder;
    private long totalSize = -1;
    private long archiveSize = -1;
    private long totalFilesCount = -1;
    private int blocks;
    private final HashMap<MemberInfo, Long> sizes = new HashMap<>();
    private final HashMap<MemberInfo, Integer> filesCounts = new HashMap<>();
    private final HashMap<MemberInfo, Double> syncPercentages = new HashMap<>();

    public FolderStatisticInfo(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(long archiveSize) {
        this.archiveSize = archiveSize;
    }

    public long getTotalFilesCount() {
        return totalFilesCount;
    }

    public void setTotalFilesCount(long totalFilesCount) {
        this.totalFilesCount = totalFilesCount;
    }

    public void setBlocks(int blocks) {
        this.blocks = blocks;
    }

    /**
     * Records what one node holds of the folder.
     */
    public synchronized void setMemberFigures(MemberInfo member, long size, int filesCount,
        double syncPercentage)
    {
        Reject.ifNull(member, "Member is null");
        sizes.put(member, size);
        filesCounts.put(member, filesCount);
        syncPercentages.put(member, syncPercentage);
    }

    /**
     * @return the size the node holds, null when not known.
     */
    public synchronized Long getSize(MemberInfo member) {
        return sizes.get(member);
    }

    /**
     * @return the number of files the node holds, null when not known.
     */
    public synchronized Integer getFilesCount(MemberInfo member) {
        return filesCounts.get(member);
    }

    /**
     * @return how far the node is in sync, 0 to 100, or -1 when not known.
     */
    public synchronized double getSyncPercentage(MemberInfo member) {
        Double percentage = syncPercentages.get(member);
        return percentage != null ? percentage : -1;
    }

    /**
     * @return the server node among the nodes with figures, this server first; null if no known
     *         server has figures.
     */
    public synchronized Member getServerNode(Controller controller) {
        Member mySelf = controller.getMySelf();
        if (mySelf != null && mySelf.isServer() && syncPercentages.containsKey(mySelf.getInfo())) {
            return mySelf;
        }
        for (MemberInfo member : syncPercentages.keySet()) {
            Member node = member.getNode(controller, false);
            if (node != null && node.isServer()) {
                return node;
            }
        }
        return null;
    }

    /**
     * Reads the figures from a file written by save.
     *
     * @return the figures, or null when the file does not exist or cannot be read (that is
     *         logged).
     */
    public static FolderStatisticInfo load(Path file) {
        Reject.ifNull(file, "File is null");
        if (Files.notExists(file)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
            new BufferedInputStream(Files.newInputStream(file))))
        {
            in.setObjectInputFilter(FILE_FILTER);
            Object read = in.readObject();
            if (read instanceof FolderStatisticInfo) {
                return (FolderStatisticInfo) read;
            }
            LOG.warning(file + ": Not a folder statistic: " + read);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LOG.warning(file + ": Unable to read folder statistic: " + e);
        }
        return null;
    }

    /**
     * Writes the figures to the file, replacing it at once.
     */
    public synchronized void save(Path file) throws IOException {
        Reject.ifNull(file, "File is null");
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".writing");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(Files.newOutputStream(temp))))
            {
                out.writeObject(this);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    @Override
    public String toString() {
        return "Statistic of " + folder + ": size " + totalSize + ", archive " + archiveSize
            + ", files " + totalFilesCount + ", blocks " + blocks;
    }
}
