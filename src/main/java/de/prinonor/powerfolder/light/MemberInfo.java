/*
 * Light description of a node (member) of the network: its id, nick and network id, the address it
 * can be reached at and when it last connected. Sent over the node protocol, used as map key (also
 * in the persisted key store) and stored as table MemberInfo. Two infos are equal when their ids
 * are. The connect address is stored as text "host:port" and read back without a DNS lookup.
 * Devices of the iOS app are told by the suffix of their node id: the host app ends with _HA, its
 * share extension with _SE and its file provider with _FP.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.util.Reject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "MemberInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
// No lazy proxies: callers read the public fields directly.
@Proxy(lazy = false)
public class MemberInfo implements D2DObject {

    private static final long serialVersionUID = 100L;

    public static final String IOS_HOST_APP_SUFFIX = "_HA";
    public static final String IOS_SHARE_EXTENSION_SUFFIX = "_SE";
    public static final String IOS_FILE_PROVIDER_SUFFIX = "_FP";

    // The node id; public for the callers that read it directly. Treat as read-only.
    @Id
    public String id;

    // The nick name of the node. Treat as read-only.
    public String nick;

    // The id of the network the node belongs to. Treat as read-only.
    public String networkId;

    @Convert(converter = SocketAddressConverter.class)
    private InetSocketAddress connectAddress;

    private Date lastConnectTime;

    // Port of the node's direct (device to device) connections, 0 when unknown. Set by the node
    // that sends its own info in its identity; not persisted.
    @Transient
    private int d2dPort;

    // For Hibernate.
    protected MemberInfo() {
    }

    public MemberInfo(String nick, String id, String networkId) {
        Reject.ifBlank(id, "Node id is blank");
        this.nick = nick;
        this.id = id;
        this.networkId = networkId;
    }

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getNetworkId() {
        return networkId;
    }

    public InetSocketAddress getConnectAddress() {
        return connectAddress;
    }

    public void setConnectAddress(InetSocketAddress connectAddress) {
        this.connectAddress = connectAddress;
    }

    public Date getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(Date lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public int getD2dPort() {
        return d2dPort;
    }

    /**
     * True for the host app of the iOS app (node id ending with _HA).
     */
    public boolean isIOSHostApp() {
        return id != null && id.endsWith(IOS_HOST_APP_SUFFIX);
    }

    /**
     * True for every device of the iOS app: the host app and its share and file provider
     * extensions.
     */
    public boolean isIOS() {
        return isIOSHostApp() || id != null
            && (id.endsWith(IOS_SHARE_EXTENSION_SUFFIX) || id.endsWith(IOS_FILE_PROVIDER_SUFFIX));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof MemberInfo && id != null && id.equals(((MemberInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Member '" + nick + "' (" + id + ")";
    }

    /**
     * Stores an address as "host:port" ("[v6-address]:port" for IPv6 literals). An IP literal is
     * read back as a resolved address, a host name as an unresolved one, so loading never waits for
     * DNS.
     */
    public static class SocketAddressConverter implements AttributeConverter<InetSocketAddress, String> {

        @Override
        public String convertToDatabaseColumn(InetSocketAddress address) {
            if (address == null) {
                return null;
            }
            String host = address.getHostString();
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + address.getPort();
        }

        @Override
        public InetSocketAddress convertToEntityAttribute(String text) {
            if (text == null || text.isBlank()) {
                return null;
            }
            int colon = text.lastIndexOf(':');
            if (colon <= 0) {
                return null;
            }
            int port;
            try {
                port = Integer.parseInt(text.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
            String host = text.substring(0, colon).trim();
            boolean v6 = host.startsWith("[") && host.endsWith("]");
            if (v6) {
                host = host.substring(1, host.length() - 1);
            }
            if (v6 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                try {
                    // An IP literal is parsed, not looked up.
                    return new InetSocketAddress(InetAddress.getByName(host), port);
                } catch (UnknownHostException | IllegalArgumentException e) {
                    return InetSocketAddress.createUnresolved(host, port);
                }
            }
            return InetSocketAddress.createUnresolved(host, port);
        }
    }

    /**
     * @return the node of this info known to the controller's node manager; with create, a new
     *         node is made when none is known yet.
     */
    public Member getNode(Controller controller, boolean create) {
        return create ? controller.getNodeManager().getOrCreateNode(this)
            : controller.getNodeManager().getNode(id);
    }
}
