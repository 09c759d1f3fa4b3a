/*
 * Data-access contract for OAuth credentials, adding existence checks by account OID or node id
 * and a lookup by account OID to the generic DAO.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.List;

public interface OAuthCredentialsDAO extends GenericDAO<OAuthCredentials> {

    public boolean existsByAccountOID(String oid);

    public boolean existsByNodeID(String id);

    public List<OAuthCredentials> findByAccountOID(String accountOID);

    @Override
    void store(OAuthCredentials oAuthCredentials);

}
