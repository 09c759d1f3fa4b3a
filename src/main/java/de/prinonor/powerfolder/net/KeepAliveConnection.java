/*
 * What the keep-alive check of the IOProvider needs of a connection: whether it is open, when
 * its last frame arrived, a way to send a Ping and a way to close it with its member.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.message.Message;

import java.util.Date;

public interface KeepAliveConnection {

    boolean isConnected();

    /** @return when the last frame arrived */
    Date getLastKeepaliveMessageTime();

    /** Queues the messages to be sent, in the given order. */
    void sendMessagesAsynchron(Message... messages);

    /** Shuts the member of the connection down (if any), then the connection. */
    void shutdownWithMember();
}
