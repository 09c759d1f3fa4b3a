/*
 * Answers a FileSearchRequest: the files found.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.List;

/**
 * Carries the answer to a FileSearchRequest under its request code; the two-argument constructor
 * builds an error reply with no file list, and the three-argument one carries the matches.
 */
public class FileSearchReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final List<FileInfo> files;

    public FileSearchReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.files = null;
    }

    public FileSearchReply(String requestCode, StatusCode statusCode, List<FileInfo> files) {
        super(requestCode, statusCode);
        // The list is stored as given, not copied, so any caller holding it shares it.
        this.files = files;
    }

    /** @return the files found, null in an error reply */
    public List<FileInfo> getFiles() {
        return files;
    }
}
