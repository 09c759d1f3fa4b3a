/*
 * The kinds of activity the activity stream records: changes of files, the steps of an invitation
 * and changes of folder permissions.
 */
package de.prinonor.powerfolder.activity.domain;

public enum ActivityType {
    FILE_CREATED,
    FILE_DELETED,
    FILE_MODIFIED,
    INVITATION_RECEIVED,
    INVITATION_ACCEPTED,
    INVITATION_DECLINED,
    PERMISSION_PUBLIC,
    PERMISSION_GRANTED,
    PERMISSION_CHANGED,
    PERMISSION_REVOKED;

    public boolean isFileActivity() {
        return this == FILE_CREATED || this == FILE_DELETED || this == FILE_MODIFIED;
    }

    public boolean isInvitationActivity() {
        return this == INVITATION_RECEIVED || this == INVITATION_ACCEPTED
            || this == INVITATION_DECLINED;
    }
}
