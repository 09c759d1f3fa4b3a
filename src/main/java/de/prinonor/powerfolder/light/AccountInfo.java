/*
 * Light reference to an account: its OID and username. Sent over the node protocol and embedded in
 * persisted rows (Session, LoginHistory, FileLink, Token) as the columns oid and username. Two infos
 * are equal when their OIDs are equal; infos without an OID (invitation-only recipients, the
 * UNKNOWN_FROM_ARCHIVE marker) are equal when their usernames are. The e-mail addresses and the
 * avatar date are extra values filled in for replies to clients: they travel with the serialized
 * info and are not persisted.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.d2d.D2DObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class AccountInfo implements D2DObject {

    private static final long serialVersionUID = 100L;

    @Column(name = "oid")
    private String oid;

    @Column(name = "username")
    private String username;

    // Filled in by account search replies; not persisted.
    @Transient
    private Set<String> emails;

    // Last modification time of the avatar in ms, 0 when unknown; not persisted.
    @Transient
    private long avatarLastModifiedDate;

    // For Hibernate.
    protected AccountInfo() {
    }

    public AccountInfo(String oid, String username) {
        this.oid = oid;
        this.username = username;
    }

    public String getOID() {
        return oid;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The name to show for the account: the username, or the OID when the username is blank.
     */
    public String getDisplayName() {
        return username != null && !username.isBlank() ? username : oid;
    }

    public void setEmails(Set<String> emails) {
        this.emails = emails != null ? new HashSet<>(emails) : null;
    }

    public void setAvatarLastModifiedDate(long avatarLastModifiedDate) {
        this.avatarLastModifiedDate = avatarLastModifiedDate;
    }

    /**
     * A received copy of the UNKNOWN_FROM_ARCHIVE marker becomes the marker itself again, because
     * callers compare it by identity.
     */
    private Object readResolve() {
        return equals(FileInfo.UNKNOWN_FROM_ARCHIVE) ? FileInfo.UNKNOWN_FROM_ARCHIVE : this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountInfo)) {
            return false;
        }
        AccountInfo other = (AccountInfo) obj;
        if (oid != null || other.oid != null) {
            return Objects.equals(oid, other.oid);
        }
        return Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        return oid != null ? oid.hashCode() : Objects.hashCode(username);
    }

    @Override
    public String toString() {
        return "Account '" + getDisplayName() + "'";
    }
}
