/*
 * A stored object that records who created and who last modified it, and when. The stores call
 * these methods on insert and on update with the account of the current web session (null when
 * the change has no web session behind it).
 */
package de.prinonor.powerfolder.security;

public interface Auditable {

    void setCreatedNowBy(Account createdBy);

    void setModifiedNowBy(Account modifiedBy);
}
