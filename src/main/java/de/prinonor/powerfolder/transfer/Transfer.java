/*
 * One transfer of a file between this node and another node (its partner): a Download (this node
 * receives) or an Upload (this node sends).
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;

public abstract class Transfer {

    private final FileInfo file;
    private final Member partner;
    private final Date startTime = new Date();

    protected Transfer(FileInfo file, Member partner) {
        Reject.ifNull(file, "File is null");
        Reject.ifNull(partner, "Partner is null");
        this.file = file;
        this.partner = partner;
    }

    public FileInfo getFile() {
        return file;
    }

    /** @return the other node of the transfer. */
    public Member getPartner() {
        return partner;
    }

    /** @return when the transfer was requested. */
    public Date getStartTime() {
        return startTime;
    }
}
