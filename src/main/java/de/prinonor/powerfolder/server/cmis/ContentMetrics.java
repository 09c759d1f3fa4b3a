/*
 * Immutable holder of three counters, for folders, documents and a total size, set once in the
 * constructor and exposed through getters.
 */
package de.prinonor.powerfolder.server.cmis;

public class ContentMetrics {

    private final long folders;
    private final long documents;
    private final long totalSize;

    public ContentMetrics(long folders, long documents, long totalSize) {
        this.folders = folders;
        this.documents = documents;
        this.totalSize = totalSize;
    }

    public long getFolders() {
        return folders;
    }

    public long getDocuments() {
        return documents;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String toString() {
        // Renders all three values on one line, e.g. "ContentMetrics{folders=2, documents=10,
        // totalSize=4096}".
        return "ContentMetrics{folders=" + folders + ", documents=" + documents + ", totalSize=" + totalSize + "}";
    }
}
