/*
 * A problem of a folder that is shown to its users until it is solved or removed.
 */
package de.prinonor.powerfolder.disk.problem;

import java.util.Date;

public abstract class Problem {

    private final Date date = new Date();

    /** @return the text that describes the problem to a user. */
    public abstract String getDescription();

    /** @return when the problem was detected. */
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
