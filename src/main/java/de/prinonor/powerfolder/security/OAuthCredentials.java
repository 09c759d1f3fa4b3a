/*
 * OAuth client credentials, stored in table OAuth (entity name OAuth): the client id (column
 * clientId, property clientID) and the client secret, identified by id.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity(name = "OAuth")
@Table(name = "OAuth")
public class OAuthCredentials implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String id;

    @Column(name = "clientId")
    private String clientID;

    @Column(name = "clientSecret")
    private String clientSecret;

    // For Hibernate.
    protected OAuthCredentials() {
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof OAuthCredentials && id != null
            && id.equals(((OAuthCredentials) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "OAuthCredentials " + id + " of client " + clientID;
    }
}
