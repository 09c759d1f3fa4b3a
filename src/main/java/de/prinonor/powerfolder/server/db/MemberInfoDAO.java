/*
 * Data access for MemberInfo entities: the generic operations and a search by nick.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface MemberInfoDAO extends GenericDAO<MemberInfo> {

    /**
     * @return the nodes whose nick starts with the text (case ignored), at most maxResults, by
     *         nick.
     */
    Collection<MemberInfo> findFirstMatches(String start, int maxResults);
}
