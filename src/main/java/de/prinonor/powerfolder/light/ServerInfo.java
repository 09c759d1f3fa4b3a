/*
 * A server known to this one, stored as table ServerInfo: either a server of the own cluster, which
 * has a node (MemberInfo) and the node's id as its id, or a federated service of another
 * organization, which has no node and is known by its web URL (its id is that URL, trimmed and in
 * lower case, as findByAddress expects). Holds the web and HTTP tunnel URLs, the last time the
 * server was up, the federation protocol version and the dates and code of the federation
 * validation handshake. Two infos are equal when their ids are.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "ServerInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
// No lazy proxies: the infos are compared and sent over the node protocol as they are.
@Proxy(lazy = false)
public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    @Id
    private String id;

    // The node of a cluster server; null for a federated service.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "node_id")
    private MemberInfo node;

    @Column(length = 1024)
    private String webUrl;

    @Column(length = 1024)
    private String httpTunnelUrl;

    private Date lastUpTime;

    private String federationVersion;

    private String validationCode;

    // When this side confirmed the handshake of the partner.
    private Date validationReceived;

    // When this side sent its validation to the partner.
    private Date validationSend;

    // For Hibernate.
    protected ServerInfo() {
    }

    private ServerInfo(MemberInfo node, String webUrl, String httpTunnelUrl) {
        this.node = node;
        this.webUrl = webUrl;
        this.httpTunnelUrl = httpTunnelUrl;
        migrateId();
    }

    /**
     * A server of the own cluster, identified by its node.
     */
    public static ServerInfo newClusterServer(MemberInfo node, String webUrl, String httpTunnelUrl) {
        Reject.ifNull(node, "Node is null");
        return new ServerInfo(node, webUrl, httpTunnelUrl);
    }

    /**
     * A federated service, identified by its web URL. The URL is kept trimmed and in lower case.
     */
    public static ServerInfo newFederatedService(String webUrl, String httpTunnelUrl) {
        Reject.ifBlank(webUrl, "Web URL is blank");
        return new ServerInfo(null, webUrl.trim().toLowerCase(Locale.ROOT), httpTunnelUrl);
    }

    /**
     * Gives an entry without an id the id it is known by: the node id, or for a federated service
     * its web URL (trimmed, lower case). An entry that has an id keeps it.
     */
    public void migrateId() {
        if (StringUtils.isNotBlank(id)) {
            return;
        }
        if (node != null) {
            id = node.id;
        } else if (StringUtils.isNotBlank(webUrl)) {
            id = webUrl.trim().toLowerCase(Locale.ROOT);
        }
    }

    public String getId() {
        return id;
    }

    public MemberInfo getNode() {
        return node;
    }

    public void setNode(MemberInfo node) {
        this.node = node;
    }

    public boolean isClusterServer() {
        return node != null;
    }

    public boolean isFederatedService() {
        return node == null;
    }

    /**
     * The node nick of a cluster server; the host of the web URL (or the URL itself) of a federated
     * service.
     */
    public String getName() {
        if (node != null && StringUtils.isNotBlank(node.nick)) {
            return node.nick;
        }
        if (StringUtils.isNotBlank(webUrl)) {
            try {
                String host = URI.create(webUrl.trim()).getHost();
                if (StringUtils.isNotBlank(host)) {
                    return host;
                }
            } catch (IllegalArgumentException e) {
                // Not a URI: the text itself is the name.
            }
            return webUrl;
        }
        return id;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getHTTPTunnelUrl() {
        return httpTunnelUrl;
    }

    public void setHTTPTunnelUrl(String httpTunnelUrl) {
        this.httpTunnelUrl = httpTunnelUrl;
    }

    /**
     * The URL of a path on this server's web interface, e.g. "/files" gives
     * "https://host/files"; null when the web URL is unknown.
     */
    public String getURL(String path) {
        if (StringUtils.isBlank(webUrl)) {
            return null;
        }
        String base = webUrl.endsWith("/") ? webUrl.substring(0, webUrl.length() - 1) : webUrl;
        if (StringUtils.isBlank(path)) {
            return base;
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * The URL of the folder's file view on this server: /files/ followed by the Base64 form of the
     * folder id.
     */
    public String getURL(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        return getURL("/files/" + Base64.encodeString(folder.getId()));
    }

    public void setLastUpTime(Date lastUpTime) {
        this.lastUpTime = lastUpTime;
    }

    public String getFederationVersion() {
        return federationVersion;
    }

    public void setFederationVersion(String federationVersion) {
        this.federationVersion = federationVersion;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public Date getValidationReceived() {
        return validationReceived;
    }

    public void setValidationReceived(Date validationReceived) {
        this.validationReceived = validationReceived;
    }

    public Date getValidationSend() {
        return validationSend;
    }

    public void setValidationSend(Date validationSend) {
        this.validationSend = validationSend;
    }

    /**
     * True once both sides of the federation handshake are done: this side sent its validation and
     * confirmed the partner's.
     */
    public boolean isValidated() {
        return validationSend != null && validationReceived != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ServerInfo && id != null && id.equals(((ServerInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return (isFederatedService() ? "Federated service '" : "Server '") + getName() + "'";
    }
}
