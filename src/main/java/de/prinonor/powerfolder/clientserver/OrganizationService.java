/*
 * Organization calls of a server node: creating an organization (a trial for an account, or a
 * plain one) and changing its subscription: cancel, renew, number of users, storage space.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;

public interface OrganizationService {

    Organization createTrial(String name, Account account);

    Organization simplifiedCreate(String name);

    void cancelSubscription(String oid);

    void renewSubscription(String oid);

    void changeMaxUsers(String oid, int oldMaxUsers, int newMaxUsers);

    void changeSpaceAllowed(String oid, long oldSpace, long newSpace);
}
