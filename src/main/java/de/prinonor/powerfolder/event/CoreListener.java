/*
 * Base of the program's listener interfaces: each says whether its callbacks want the event
 * dispatch thread.
 */
package de.prinonor.powerfolder.event;

import java.util.EventListener;

public interface CoreListener extends EventListener {

    /**
     * @return true if the listener must be called in the event dispatch thread, false to be
     *         called in the thread that fires the event.
     */
    boolean fireInEventDispatchThread();
}
