/*
 * A connection to another node that can be encrypted: on top of what every ConnectionHandler
 * does, it carries the magic ids both sides chose for it, encodes its messages with a
 * MessageCodec that runs the key exchange, and says whether it runs on the LAN and how well it
 * carries messages.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionQuality;

public interface PeerConnection extends ConnectionHandler {

    /** Queues one message to be sent. */
    void sendMessage(Message message);

    /** @return the identity this side sent, null before init sent it */
    Identity getMyIdentity();

    /** @return the magic id this side chose for the connection */
    String getMyMagicId();

    /** @return the magic id the peer chose for the connection, from its identity */
    String getRemoteMagicId();

    /** @return true when this node opened the connection */
    boolean isOutgoing();

    /** @return true when the messages go encrypted in both directions */
    boolean isEncrypted();

    /** @return true when the peer is on the local network */
    boolean isOnLAN();

    void setOnLAN(boolean onLAN);

    /** @return true when the connection can tell the difference between the two nodes' clocks */
    boolean canMeasureTimeDifference();

    /** @return how far the peer's clock is ahead of ours, in ms; 0 when not measured */
    long getTimeDeltaMS();

    /**
     * @return true when the key exchange of the connection ended well or none was started; false
     *         when it failed or the peer did not answer it
     */
    boolean acceptHandshake();

    ConnectionQuality getConnectionQuality();

    MessageCodec getMessageCodec();
}
