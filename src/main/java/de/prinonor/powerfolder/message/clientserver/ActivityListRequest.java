/*
 * Asks for the activities of the caller's account since a date.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.d2d.D2DRequestMessage;

import java.util.Date;

public class ActivityListRequest extends D2DRequestMessage {

    private static final long serialVersionUID = 100L;

    private final Date startDate;

    public ActivityListRequest(Date startDate) {
        this.startDate = startDate;
    }

    /** @return the date from which on the activities are wanted */
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public boolean isValid() {
        return startDate != null;
    }
}
