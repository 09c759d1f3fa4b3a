/*
 * Stores and deletes the details of invitation activities (InvitationActivity).
 */
package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.InvitationActivity;

public interface InvitationActivityDAO {

    void store(InvitationActivity invitationActivity);

    void delete(InvitationActivity invitationActivity);

    /**
     * @return the InvitationActivity with the id.
     */
    Object findInvitationActivityById(String id);
}
