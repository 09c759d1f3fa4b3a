/*
 * Light reference to a group: its OID and name. Sent over the node protocol, e.g. as the subject
 * of folder permissions. Two infos are equal when their OIDs are.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.util.Reject;


public class GroupInfo implements D2DObject {

    private static final long serialVersionUID = 100L;

    private final String oid;
    private final String name;

    public GroupInfo(String oid, String name) {
        Reject.ifBlank(oid, "Group OID is blank");
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof GroupInfo && oid.equals(((GroupInfo) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return "Group '" + name + "'";
    }
}
