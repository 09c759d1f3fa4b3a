/*
 * Data access for MemberInfo entities, with only the generic operations.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

public interface MemberInfoDAO extends GenericDAO<MemberInfo> {
}
