/*
 * A throwable that is never a failure of its own: it records where and when it was made, so a log
 * line can show the calling path ("new StackDump()" as the throwable of a warning) or an open
 * database session can remember who opened it and since when.
 */
package de.prinonor.powerfolder.util;

import java.util.Date;

public class StackDump extends Exception {

    private static final long serialVersionUID = 1L;

    private final long created = System.currentTimeMillis();

    public StackDump() {
        super("Stack dump");
    }

    public StackDump(String message) {
        super(message);
    }

    /** @return when this dump was made. */
    public Date getCreated() {
        return new Date(created);
    }
}
