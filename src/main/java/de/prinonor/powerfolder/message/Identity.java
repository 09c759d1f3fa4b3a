/*
 * First half of the handshake: the first message on every connection, in both directions. It says
 * which node the sender is (its MemberInfo with nick, id, network id, the address it listens at and
 * its D2D port), the magic id of this connection, the protocol and program version, the operating
 * system and the config URL the sender was set up from. The flags say whether the sender can
 * encrypt the connection and whether it reaches the peer through a tunnel (HTTP/WebSocket), in
 * which case the address the peer sees is not the sender's own.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.util.Reject;

import java.net.InetSocketAddress;

public class Identity extends Message {

    private static final long serialVersionUID = 100L;

    /**
     * Protocol version of this program. Peers at 113 or below know no sub folders, peers below 110
     * no folders hidden from legacy clients.
     */
    public static final int PROTOCOL_VERSION = 114;

    private final MemberInfo member;
    private final String magicId;
    private final int protocolVersion;
    private final String programVersion;
    private final String operatingSystem;
    private final String configURL;
    private final boolean supportsEncryption;
    private final boolean tunneled;
    // The peer's address as the sender sees it, for the log of the peer.
    private final InetSocketAddress observedAddress;

    /**
     * @param controller
     *            the sender's controller (program version, config URL)
     * @param member
     *            the sender's own info
     * @param magicId
     *            the id of this connection
     * @param supportsEncryption
     *            true when the sender can encrypt the connection
     * @param tunneled
     *            true when the connection runs through a tunnel (HTTP/WebSocket)
     * @param handler
     *            the connection the identity goes over
     */
    public Identity(Controller controller, MemberInfo member, String magicId,
        boolean supportsEncryption, boolean tunneled, ConnectionHandler handler)
    {
        Reject.ifNull(member, "Member is null");
        this.member = member;
        this.magicId = magicId;
        this.protocolVersion = PROTOCOL_VERSION;
        String version = Controller.class.getPackage().getImplementationVersion();
        this.programVersion = version != null ? version : "dev";
        this.operatingSystem = System.getProperty("os.name") + " "
            + System.getProperty("os.version");
        this.configURL = controller != null ? ConfigurationEntry.CONFIG_URL.getValue(controller)
            : null;
        this.supportsEncryption = supportsEncryption;
        this.tunneled = tunneled;
        this.observedAddress = handler != null ? handler.getRemoteAddress() : null;
    }

    public MemberInfo getMemberInfo() {
        return member;
    }

    public String getMagicId() {
        return magicId;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getProgramVersion() {
        return programVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    /** @return the URL of the config the sender was set up from, null if none. */
    public String getConfigURL() {
        return configURL;
    }

    public boolean supportsEncryption() {
        return supportsEncryption;
    }

    public boolean isTunneled() {
        return tunneled;
    }

    @Override
    public String toString() {
        return "Identity of " + member + ", protocol " + protocolVersion + ", " + programVersion
            + " on " + operatingSystem + (tunneled ? ", tunneled" : "")
            + (observedAddress != null ? ", sees peer at " + observedAddress : "");
    }
}
