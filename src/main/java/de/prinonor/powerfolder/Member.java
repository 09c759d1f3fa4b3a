/*
 * One node of the network as this node knows it: this node itself (mySelf) or a peer that
 * connected or was connected to. The NodeManager keeps one Member per node id. A member is
 * connected while it has a connection (its peer) and completely connected once both sides
 * accepted each other's identity. Received messages go through handleMessage: keep-alives are
 * answered, the last FolderList is kept, file and folder lists decide which folders the node takes
 * part in (only those its login may read; the local folder's membership listeners hear of each
 * join and leave), and every message goes on to the message listeners
 * registered at the NodeManager. A member is a server when this node says so: this node when it
 * runs as server, other nodes when the cluster recognises them as its servers (never because a
 * peer claims it). Members are ordered by node id, so every node sorts a set of members the same
 * way.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.FileList;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.security.AbstractSecurityManager;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.util.Reject;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Member extends PFComponent implements Comparable<Member> {

    private final NodeManager nodeManager;
    private final MemberInfo info;
    private volatile ConnectionHandler peer;
    private volatile boolean completelyConnected;
    private volatile boolean server;
    // The identity of the current or, after a disconnect, the last connection.
    private volatile Identity lastIdentity;
    private volatile FolderList lastFolderList;
    // The folders the node takes part in while connected.
    private final Set<FolderInfo> joinedFolders = ConcurrentHashMap.newKeySet();

    public Member(NodeManager nodeManager, MemberInfo info) {
        super(nodeManager.getController());
        Reject.ifNull(info, "Member info is null");
        this.nodeManager = nodeManager;
        this.info = info;
    }

    public MemberInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public String getNick() {
        return info.getNick();
    }

    /**
     * Takes nick and network id of a newer description of this node, and its connect address if
     * wanted.
     *
     * @param withConnectAddress
     *            true to take the connect address as well
     */
    public void updateInfo(MemberInfo newInfo, boolean withConnectAddress) {
        Reject.ifNull(newInfo, "Member info is null");
        Reject.ifFalse(info.equals(newInfo), "Info of another node: " + newInfo);
        info.nick = newInfo.getNick();
        info.networkId = newInfo.getNetworkId();
        if (withConnectAddress) {
            info.setConnectAddress(newInfo.getConnectAddress());
        }
    }

    public boolean isMySelf() {
        return nodeManager.getMySelf() == this;
    }

    /** @return true for this node running as server and for the recognised cluster servers */
    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    /**
     * @return true when the node accepts connections from other nodes: it announced the address it
     *         listens at and is not reached through a tunnel
     */
    public boolean isSupernode() {
        Identity identity = lastIdentity;
        return identity != null && !identity.isTunneled()
            && identity.getMemberInfo().getConnectAddress() != null;
    }

    /** @return true for the devices of the iOS app */
    public boolean isIOS() {
        return info.isIOS();
    }

    /** @return the connection to the node, null when not connected */
    public ConnectionHandler getPeer() {
        return peer;
    }

    /** @return the identity of the current or last connection, null if never connected */
    public Identity getIdentity() {
        return lastIdentity;
    }

    public boolean isConnected() {
        ConnectionHandler p = peer;
        return p != null && p.isConnected();
    }

    /** @return true when connected and both sides accepted each other's identity */
    public boolean isCompletelyConnected() {
        return completelyConnected && isConnected();
    }

    /**
     * @return where to reach the node: the address of its connection with the port it listens at;
     *         when tunneled or not connected, the address it announced (null if none)
     */
    public InetSocketAddress getReconnectAddress() {
        ConnectionHandler p = peer;
        Identity identity = lastIdentity;
        InetSocketAddress remote = p != null ? p.getRemoteAddress() : null;
        if (remote != null && remote.getAddress() != null
            && (identity == null || !identity.isTunneled()))
        {
            return new InetSocketAddress(remote.getAddress(), p.getRemoteListenerPort());
        }
        return info.getConnectAddress();
    }

    /** @return the port of the reconnect address: where the node accepts connections, 0 if unknown */
    public int getPort() {
        InetSocketAddress address = getReconnectAddress();
        return address != null ? address.getPort() : 0;
    }

    /** @return the IP address of the connection, null when not connected */
    public String getIP() {
        ConnectionHandler p = peer;
        InetSocketAddress remote = p != null ? p.getRemoteAddress() : null;
        return remote != null && remote.getAddress() != null
            ? remote.getAddress().getHostAddress() : null;
    }

    /** @return the account the node is logged in with, null if none */
    public AccountInfo getAccountInfo() {
        SecurityManager securityManager = getController().getSecurityManager();
        return securityManager instanceof AbstractSecurityManager
            ? ((AbstractSecurityManager) securityManager).getAccountInfo(this) : null;
    }

    /** @return the username of the account the node is logged in with, null if none */
    public String getUsername() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getUsername() : null;
    }

    /** @return the last folder list the node sent, null if none */
    public FolderList getLastFolderList() {
        return lastFolderList;
    }

    /** @return true when the node takes part in the folder */
    public boolean hasJoined(FolderInfo folder) {
        return joinedFolders.contains(folder);
    }

    /**
     * Brings the folders the node takes part in in line with its login: folders of its last
     * folder list it may now read are joined, joined folders it may no longer read are left.
     */
    public void synchronizeFolderMemberships() {
        Set<FolderInfo> candidates = new HashSet<>(joinedFolders);
        FolderList folderList = lastFolderList;
        if (folderList != null && (isMySelf() || isConnected())) {
            candidates.addAll(Arrays.asList(folderList.folders));
        }
        for (FolderInfo folder : candidates) {
            if (maySync(folder)) {
                join(folder);
            } else if (joinedFolders.remove(folder)) {
                if (isFine()) {
                    logFine(this + " left " + folder + ", no read permission");
                }
                fireMembership(folder, false);
            }
        }
    }

    private void join(FolderInfo folder) {
        if (joinedFolders.add(folder)) {
            fireMembership(folder, true);
        }
    }

    /** Tells the local folder, if this node has it, that the node joined or left it. */
    private void fireMembership(FolderInfo folderInfo, boolean joined) {
        if (getController().getFolderRepository() == null) {
            return;
        }
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        if (folder == null) {
            return;
        }
        if (joined) {
            folder.fireMemberJoined(this);
        } else {
            folder.fireMemberLeft(this);
        }
    }

    private boolean maySync(FolderInfo folder) {
        SecurityManager securityManager = getController().getSecurityManager();
        return securityManager == null
            || securityManager.hasPermission(info, FolderPermission.read(folder));
    }

    /**
     * Handles a message from the node.
     *
     * @param from
     *            the connection it came over; null for a message this node hands in itself
     */
    public void handleMessage(Message message, ConnectionHandler from) {
        if (message == null) {
            return;
        }
        if (message instanceof Ping) {
            sendMessagesAsynchron(new Pong());
            return;
        }
        if (message instanceof Pong) {
            return;
        }
        if (message instanceof FolderList) {
            lastFolderList = (FolderList) message;
            synchronizeFolderMemberships();
        } else if (message instanceof FileList) {
            FolderInfo folder = ((FileList) message).getFolder();
            if (maySync(folder)) {
                join(folder);
            } else {
                logWarning(this + " sent the file list of " + folder + " without read permission");
            }
        }
        nodeManager.deliverMessage(this, message);
        if (message instanceof Problem) {
            Problem problem = (Problem) message;
            logWarning("Problem from " + this + ": " + problem.message);
            if (problem.fatal) {
                shutdown();
            }
        }
    }

    /**
     * Queues the messages to be sent to the node. Messages to a node that is not connected are
     * dropped.
     */
    public void sendMessagesAsynchron(Message... messages) {
        ConnectionHandler p = peer;
        if (p == null || !p.isConnected()) {
            if (isFine()) {
                logFine("Not connected to " + this + ", dropped " + Arrays.toString(messages));
            }
            return;
        }
        p.sendMessagesAsynchron(messages);
    }

    /**
     * Makes the connection the node's connection, ending an older one, and completes the
     * handshake on it.
     *
     * @return true when both sides accepted each other; false when the connection failed
     */
    public boolean acceptPeer(ConnectionHandler handler) {
        Reject.ifNull(handler, "Connection is null");
        if (peer != null && peer != handler) {
            logFine(this + " connected again, closing the older connection " + peer);
            shutdown();
        }
        synchronized (this) {
            peer = handler;
            lastIdentity = handler.getIdentity();
            completelyConnected = false;
        }
        if (!handler.acceptIdentity(this)) {
            synchronized (this) {
                if (peer == handler) {
                    peer = null;
                }
            }
            return false;
        }
        completelyConnected = true;
        info.setLastConnectTime(new Date());
        return true;
    }

    /**
     * Disconnects the node: closes its connection and leaves its folders.
     */
    public void shutdown() {
        ConnectionHandler p;
        boolean wasConnected;
        synchronized (this) {
            p = peer;
            peer = null;
            wasConnected = completelyConnected;
            completelyConnected = false;
        }
        if (p != null) {
            p.shutdown();
        }
        Set<FolderInfo> left = new HashSet<>(joinedFolders);
        joinedFolders.clear();
        for (FolderInfo folder : left) {
            fireMembership(folder, false);
        }
        if (wasConnected) {
            nodeManager.nodeDisconnected(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Member && info.equals(((Member) obj).info);
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    @Override
    public int compareTo(Member other) {
        return getId().compareTo(other.getId());
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
