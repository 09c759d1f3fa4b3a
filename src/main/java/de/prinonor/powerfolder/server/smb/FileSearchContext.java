/*
 * The answer to one SMB directory search of SmbDiskDriver: the entries collected when the search
 * started, handed out one by one in list order. The resume id is the index of the next entry; a
 * search resumed by file name continues after the entry of that name.
 */
package de.prinonor.powerfolder.server.smb;

import java.util.List;

import org.filesys.server.filesys.FileInfo;
import org.filesys.server.filesys.SearchContext;

class FileSearchContext extends SearchContext {

    private final List<FileInfo> entries;
    private int index;

    FileSearchContext(List<FileInfo> entries) {
        this.entries = entries;
    }

    @Override
    public int getResumeId() {
        return index;
    }

    @Override
    public boolean hasMoreFiles() {
        return index < entries.size();
    }

    @Override
    public boolean nextFileInfo(FileInfo info) {
        if (!hasMoreFiles()) {
            return false;
        }
        FileInfo entry = entries.get(index++);
        info.copyFrom(entry);
        if (info.getFileId() == 0) {
            info.setFileId(entry.getFileName().hashCode());
        }
        return true;
    }

    @Override
    public String nextFileName() {
        return hasMoreFiles() ? entries.get(index++).getFileName() : null;
    }

    @Override
    public int numberOfEntries() {
        return entries.size();
    }

    @Override
    public boolean restartAt(int resumeId) {
        if (resumeId < 0 || resumeId > entries.size()) {
            return false;
        }
        index = resumeId;
        return true;
    }

    @Override
    public boolean restartAt(FileInfo info) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getFileName().equals(info.getFileName())) {
                index = i + 1;
                return true;
            }
        }
        return false;
    }
}
