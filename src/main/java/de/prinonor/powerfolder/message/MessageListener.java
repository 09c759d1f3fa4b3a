/*
 * Receives the messages of one type that any connected node sends; registered at the NodeManager
 * (addMessageListenerToAllNodes). Called in the thread that received the message: a listener
 * with long work hands it on to another thread.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.event.CoreListener;

public interface MessageListener extends CoreListener {

    /**
     * @param source
     *            the node that sent the message
     * @param message
     *            the message, of the type the listener was registered for
     */
    void handleMessage(Member source, Message message);
}
