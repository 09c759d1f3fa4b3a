/*
 * Answers an ActivityListRequest: the activities of the caller's account since the start date.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;

import java.util.List;

public class ActivityListReply extends D2DReplyMessage {

    private static final long serialVersionUID = 100L;

    private final List<?> activities;

    public ActivityListReply(String requestCode, StatusCode statusCode) {
        super(requestCode, statusCode);
        this.activities = null;
    }

    public ActivityListReply(String requestCode, StatusCode statusCode, List<?> activities) {
        super(requestCode, statusCode);
        this.activities = activities;
    }

    /** @return the activities, null in an error reply */
    public List<?> getActivities() {
        return activities;
    }
}
