/*
 * An upload of a file to one node (the partner): the node received the file from this node.
 */
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FileInfo;

public class Upload extends Transfer {

    public Upload(FileInfo file, Member partner) {
        super(file, partner);
    }

    @Override
    public String toString() {
        return "Upload of " + getFile() + " to " + getPartner();
    }
}
