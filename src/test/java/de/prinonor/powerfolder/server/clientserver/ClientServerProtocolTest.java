/*
 * Tests the client-server protocol between a client Controller and a whole server over a real
 * loopback connection. start() makes the accounts ann and bob, writes a client configuration
 * sharing the server's network id, and checks that the unlicensed server refuses connections on
 * its node port. It then accepts the client on a socket of the test and passes the socket to the
 * server's SocketConnectionHandler and member code. Replies arrive through one message listener
 * into REPLIES, and send() waits for the future of its request's code. The tests share that single
 * connection and the server, logging in again as needed since each login switches the account for
 * the whole connection.
 */
package de.prinonor.powerfolder.server.clientserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DObject;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.*;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.SocketConnectionHandler;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client-server protocol over a real localhost connection: a client program (licence plugin
 * only, as stubs/node-client starts it) connects to the whole server, logs in, sends the client
 * requests and calls the remote services. The unlicensed server keeps its node port closed (that
 * is checked); the tests begin below that licence gate: the connection is accepted on a socket
 * of the test and handed to the server's own connection and member code, as its listener would.
 */
class ClientServerProtocolTest {

    @TempDir
    static Path dir;
    static TestServer server;
    static Controller client;
    /**
     * The server as a member seen from the client; requests and remote service stubs all travel
     * through it.
     */
    static Member node;
    /**
     * Request codes map to reply futures; the listener and send() both use computeIfAbsent so
     * either may create an entry first, and entries are never removed, so every request needs a
     * fresh code.
     */
    static final Map<String, CompletableFuture<D2DReplyMessage>> REPLIES =
        new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // Registration must be on for CreateAccountRequest, and moderated folders for the join
        // request test.
        server = TestServer.start(dir.resolve("server"), Map.of("server.register.enabled", "true",
            "web.moderated.folders.enabled", "true"));
        for (String name : List.of("ann", "bob")) {
            // Each password is "secret-" plus the name, which login() relies on.
            Account account = server.createAccount(name, "secret-" + name, false);
            account.getOSSubscription().setStorageSizeGB(1);
            server.db().getAccountDAO().store(account);
        }
        Path config = dir.resolve("client.config");
        // net.port=0 gives the client a free port, and backslashes in the path are turned into '/'
        // because a properties file reads '\' as an escape character.
        Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin\n"
            + "network.id="
            + ConfigurationEntry.NETWORK_ID.getValue(server.controller()) + "\nfolders.base.dir="
            + dir.resolve("client").toString().replace("\\", "/") + "\n");
        client = new Controller();
        client.startConfig(config.toString());
        client.getNodeManager().addMessageListenerToAllNodes(D2DReplyMessage.class,
            new MessageListener() {
                public void handleMessage(Member source, Message message) {
                    D2DReplyMessage reply = (D2DReplyMessage) message;
                    REPLIES.computeIfAbsent(reply.getRequestCode(), c -> new CompletableFuture<>())
                        .complete(reply);
                }

                // False keeps handling on the thread that received the message, so completing a
                // future never waits for the UI event thread.
                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
        Controller c = server.controller();
        int nodePort = ConfigurationEntry.NET_PORT.getValueInt(c);
        // Unlicensed: node networking is off, the node port takes no connection.
        assertFalse(c.getNodeManager().isStarted());
        assertThrows(ConnectionException.class, () -> client.getNodeManager()
            .connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), nodePort)));
        // Backlog 1 is enough because exactly one client connects; only the listener is closed at
        // the end of the block, while the accepted socket stays open for the tests.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept side runs in another thread because the client's connect below does not
            // return until the handshake on both sides is done.
            CompletableFuture<Member> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    SocketConnectionHandler handler =
                        new SocketConnectionHandler(c, listener.accept(), false);
                    handler.init();
                    Member m = c.getNodeManager()
                        .getOrCreateNode(handler.getIdentity().getMemberInfo());
                    // When acceptPeer refuses the handler, null is returned and the assertNotNull
                    // below fails start().
                    return m.acceptPeer(handler) ? m : null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The client connects to the test's socket instead of the closed node port.
            node = client.getNodeManager().connect(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), listener.getLocalPort()));
            assertNotNull(accepted.get(30, TimeUnit.SECONDS));
        }
    }

    @AfterAll
    static void stop() {
        // Each field is checked for null because start() may have failed before setting it.
        if (client != null) {
            client.shutdown();
        }
        if (server != null) {
            server.close();
        }
    }

    @SuppressWarnings("unchecked")
    static <R extends D2DReplyMessage> R send(D2DRequestMessage request) throws Exception {
        // The future is registered before sending so a fast reply cannot be lost.
        CompletableFuture<D2DReplyMessage> reply = REPLIES.computeIfAbsent(request.getRequestCode(),
            c -> new CompletableFuture<>());
        node.sendMessagesAsynchron(request);
        // The cast to the caller's reply type is unchecked, so a wrong type only shows as a
        // ClassCastException at the call site.
        return (R) reply.get(30, TimeUnit.SECONDS);
    }

    static StatusCode status(D2DRequestMessage request) throws Exception {
        return send(request).getStatusCode();
    }

    static <T> T service(Class<T> type) {
        // The stub runs calls on the server through the node connection as the account logged in
        // there.
        return RemoteServiceStubFactory.createRemoteStub(client, type, node);
    }

    static void login(String username) {
        assertTrue(service(SecurityService.class).login(username,
            ("secret-" + username).toCharArray()));
    }

    static Account account(String username) {
        return server.db().getAccountDAO().findByUsername(username);
    }

    /**
     * FolderCreateRequest must answer CREATED, and the FolderInfo built here is returned for later
     * requests.
     */
    static FolderInfo createFolder(String name) throws Exception {
        FolderInfo folder = FolderInfoFactory.newTopFolder(name);
        assertEquals(StatusCode.CREATED, status(new FolderCreateRequest(folder)));
        return folder;
    }

    /** A PKCS#10 request of a new device key, PEM. */
    static String csr() throws Exception {
        // The key size is the provider's default for RSA.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The request info has subject CN=device, the new public key and an empty attribute set.
        CertificationRequestInfo info = new CertificationRequestInfo(new X500Name("CN=device"),
            SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), new DERSet());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // The signature covers the DER encoding of the request info, as PKCS#10 requires.
        signature.update(info.getEncoded());
        CertificationRequest request = new CertificationRequest(info, new AlgorithmIdentifier(
            PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
            new DERBitString(signature.sign()));
        // The MIME encoder splits the Base64 text into lines of 76 characters, wrapped in the PEM
        // header and footer.
        return "-----BEGIN CERTIFICATE REQUEST-----\n"
            + Base64.getMimeEncoder().encodeToString(request.getEncoded())
            + "\n-----END CERTIFICATE REQUEST-----\n";
    }

    @Test
    void appWebSocketServedButClosedWhileNodeNetworkingOff() throws Exception {
        WebSocketClient ws = new WebSocketClient();
        ws.start();
        try {
            // The apps' and the node clients' WebSocket
            for (String path : List.of("/websocket", "/websocket_client")) {
                CompletableFuture<Integer> closed = new CompletableFuture<>();
                // The server's http URL becomes a ws URL by changing only its scheme.
                Session session = ws.connect(new WebSocketAdapter() {
                    @Override
                    public void onWebSocketClose(int statusCode, String reason) {
                        closed.complete(statusCode);
                    }
                }, URI.create(server.url(path).replace("http:", "ws:")))
                    .get(30, TimeUnit.SECONDS);
                assertNotNull(session);
                // The test expects an opened session that the server then closes; any close status
                // passes.
                assertNotNull(closed.get(30, TimeUnit.SECONDS));
            }
        } finally {
            // The WebSocket client is stopped in finally so its threads end even when an assertion
            // fails.
            ws.stop();
        }
    }

    @Test
    void loginAndLogout() throws Exception {
        SecurityService security = service(SecurityService.class);
        // The connection is shared and test order is not fixed, so an earlier test may have left
        // someone logged in.
        security.logout();
        assertFalse(security.isLoggedIn());
        // Without a login, account requests are answered UNAUTHORIZED and service calls throw
        // NotLoggedInException.
        assertEquals(StatusCode.UNAUTHORIZED, status(new AccountInfoRequest(null, null)));
        assertThrows(NotLoggedInException.class, security::getInvitations);
        assertFalse(security.login("ann", "wrong".toCharArray()));
        assertTrue(security.login("ann", "secret-ann".toCharArray()));
        assertTrue(security.isLoggedIn());
        // The token allows a login without a password, as the next login call shows.
        String token = security.requestToken();
        assertNotNull(token);
        security.logout();
        assertTrue(security.login(token));
        assertTrue(security.isLoggedIn());
        security.logout();

        assertEquals(StatusCode.UNAUTHORIZED, status(new LoginRequest("ann", "wrong".toCharArray())));
        LoginReply reply = send(new LoginRequest("ann", "secret-ann".toCharArray()));
        assertEquals(StatusCode.OK, reply.getStatusCode());
        assertEquals("ann", reply.getAccount().getUsername());
        security.logout();
        // A LoginRequest sent as a message also logs the service in, so the login belongs to the
        // connection rather than to the stub or the request.
        assertEquals(StatusCode.OK, status(new LoginRequest(token)));
        assertTrue(security.isLoggedIn());
    }

    @Test
    void accountRequests() throws Exception {
        login("ann");
        AccountInfoReply info = send(new AccountInfoRequest(null, null));
        assertEquals(StatusCode.OK, info.getStatusCode());
        assertEquals("ann", info.getAccount().getUsername());
        // One id alone: answered, not left hanging.
        assertEquals(StatusCode.BAD_REQUEST, status(new AccountInfoRequest("x", null)));
        // Both ids together, the account's OID and the client's node id, are answered OK.
        assertEquals(StatusCode.OK, status(new AccountInfoRequest(account("ann").getOID(),
            client.getMySelf().getId())));

        // Of the values sent, only the surname "Lee" is checked in the stored account.
        assertEquals(StatusCode.OK, status(new AccountChangeRequest("Ann", "Lee", "123", null)));
        assertEquals("Lee", account("ann").getSurname());

        AccountSearchReply search = send(new AccountSearchRequest("bob"));
        assertEquals(StatusCode.OK, search.getStatusCode());
        assertEquals("bob", search.getAccounts().iterator().next().getUsername());
        assertEquals(StatusCode.OK, status(new GroupSearchRequest("staff")));

        // new Date(0) is the epoch, so the list covers all activities; a null date is BAD_REQUEST.
        assertEquals(StatusCode.OK, status(new ActivityListRequest(new Date(0))));
        assertEquals(StatusCode.BAD_REQUEST, status(new ActivityListRequest(null)));
        // ann has no avatar, so a 64 pixel avatar request is NOT_FOUND.
        assertEquals(StatusCode.NOT_FOUND, status(new AvatarRequest(account("ann").getOID(), 64)));
        CertificateSigningReply signed = send(new CertificateSigningRequest(csr()));
        assertEquals(StatusCode.OK, signed.getStatusCode());
        assertTrue(signed.getCertificate().contains("BEGIN CERTIFICATE"));
        // A request whose body is not a valid CSR gets NOT_FOUND, not a certificate.
        assertEquals(StatusCode.NOT_FOUND, status(new CertificateSigningRequest(
            "-----BEGIN CERTIFICATE REQUEST-----\nAAAA\n-----END CERTIFICATE REQUEST-----")));
        // Possible because start() enabled registration; the account can be found right after.
        assertEquals(StatusCode.CREATED, status(new CreateAccountRequest("carl@example.org",
            "secret-carl".toCharArray())));
        assertNotNull(account("carl@example.org"));
    }

    @Test
    void folderRequests() throws Exception {
        login("ann");
        FolderInfo folder = createFolder("Docs");
        assertTrue(account("ann").hasOwnerPermission(folder));
        // FolderRenameRequest changes the folder's name while its FolderInfo still finds it in the
        // repository.
        assertEquals(StatusCode.OK, status(new FolderRenameRequest(folder, "Papers")));
        assertEquals("Papers", server.controller().getFolderRepository().getFolder(folder).getName());
        FolderServerNodesReply nodes = send(new FolderServerNodesRequest(List.of(folder)));
        assertEquals(StatusCode.OK, nodes.getStatusCode());
        // The nodes serving the folder include the server itself.
        assertTrue(nodes.getNodes().contains(server.controller().getMySelf().getInfo()));
        Folder local = server.controller().getFolderRepository().getFolder(folder);
        Files.writeString(local.getLocalBase().resolve("notes.txt"), "minutes");
        // The scan registers notes.txt so the file search below can find it.
        local.scanLocalFiles();
        FileSearchReply found = send(new FileSearchRequest("notes", folder.getId(), 10));
        assertEquals("notes.txt", found.getFiles().get(0).getRelativeName());
        // A 200x100 PNG is written so the server has an image from which to make a 64 pixel
        // thumbnail.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png",
            local.getLocalBase().resolve("photo.png").toFile());
        local.scanLocalFiles();
        ThumbnailReply thumbnail = send(new ThumbnailRequest(folder.getId(), "photo.png", 64));
        assertEquals(StatusCode.OK, thumbnail.getStatusCode());
        // The thumbnail bytes must decode as an image.
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(thumbnail.getImage())));
        // With the true flag, removing the folder also takes away ann's read permission.
        assertEquals(StatusCode.OK, status(new FolderRemoveRequest(folder, true)));
        assertFalse(account("ann").hasReadPermissions(folder));
    }

    @Test
    void aFolderNamedDotDotIsNotCreated() throws Exception {
        login("ann");
        FolderInfo folder = FolderInfoFactory.newTopFolder("..");
        // The request for ".." fails with INTERNAL_SERVER_ERROR and the repository gets no such
        // folder.
        assertEquals(StatusCode.INTERNAL_SERVER_ERROR, status(new FolderCreateRequest(folder)));
        assertNull(server.controller().getFolderRepository().getFolder(folder));
    }

    @Test
    void invitationAndPermissionRequests() throws Exception {
        login("ann");
        FolderInfo folder = createFolder("Team");
        AccountInfo bob = account("bob").createInfo();
        // An account info is passed as the subject of invitations and permission changes.
        List<D2DObject> subjects = List.of(bob);
        assertEquals(StatusCode.OK, status(new InvitationCreateRequest(subjects,
            List.of(FolderPermission.readWrite(folder)))));
        PermissionListReply list = send(new PermissionListRequest(folder.getId()));
        assertEquals(StatusCode.OK, list.getStatusCode());
        // Before bob accepts, the permission list shows him among the pending invitations.
        assertTrue(list.getInvitations().containsKey(bob));

        login("bob");
        // Acceptance is requested on bob's login, and afterwards he may write at the folder root,
        // the "" path.
        assertEquals(StatusCode.OK, status(new InvitationAcceptRequest(subjects,
            List.of(FolderPermission.readWrite(folder)), true)));
        assertTrue(account("bob").hasWritePermissions(folder, ""));

        login("ann");
        assertEquals(StatusCode.OK, status(new PermissionChangeRequest(subjects,
            List.of(FolderPermission.admin(folder)))));
        assertEquals(StatusCode.OK, status(new PermissionInfoRequest(subjects,
            List.of(FolderPermission.admin(folder)))));
        list = send(new PermissionListRequest(folder.getId()));
        assertEquals(FolderPermission.admin(folder), list.getPermissions().get(bob));
        // A change without a pending invitation refreshes the account's connected devices too.
        login("bob");
        CompletableFuture<Message> refreshed = new CompletableFuture<>();
        MessageListener listener = new MessageListener() {
            public void handleMessage(Member source, Message message) {
                refreshed.complete(message);
            }

            public boolean fireInEventDispatchThread() {
                return false;
            }
        };
        // The listener is added only for this step and removed after it, so it sees only the
        // refresh caused by this change.
        client.getNodeManager().addMessageListenerToAllNodes(AccountStateChanged.class, listener);
        assertEquals(StatusCode.OK, status(new PermissionChangeRequest(subjects,
            List.of(FolderPermission.admin(folder)))));
        assertNotNull(refreshed.get(30, TimeUnit.SECONDS));
        client.getNodeManager().removeMessageListener(listener);
        login("ann");
        assertEquals(StatusCode.OK, status(new PermissionRemoveRequest(subjects,
            List.of(FolderPermission.admin(folder)))));
        // After the admin permission is removed, PermissionInfoRequest asking for read is
        // NOT_FOUND.
        assertEquals(StatusCode.NOT_FOUND, status(new PermissionInfoRequest(subjects,
            List.of(FolderPermission.read(folder)))));
    }

    @Test
    void shareLinkRequests() throws Exception {
        login("ann");
        FolderInfo folder = createFolder("Public");
        // A null id lets the server assign one, returned in the reply with CREATED.
        ShareLinkCreateReply created = send(new ShareLinkCreateRequest(new ShareLinkInfo(null,
            folder.getId(), "", null, null, 0, null, false)));
        assertEquals(StatusCode.CREATED, created.getStatusCode());
        String id = created.getShareLinkInfo().getId();
        assertEquals(StatusCode.OK, status(new ShareLinkChangeRequest(new ShareLinkInfo(id,
            folder.getId(), "", null, null, 5, null, false))));
        ShareLinkInfoReply info = send(new ShareLinkInfoRequest(id, null, null));
        assertEquals(StatusCode.OK, info.getStatusCode());
        // The change set the download limit, the sixth constructor value, to 5, and the info
        // request reads it back.
        assertEquals(5, info.getShareLinkInfo().getMaxDownloads());
        ShareLinkListReply list = send(new ShareLinkListRequest(folder.getId()));
        assertEquals(1, list.getShareLinkInfos().size());
        assertEquals(StatusCode.OK, status(new ShareLinkRemoveRequest(id)));
        // After removal the folder lists no share link.
        assertEquals(0, ((ShareLinkListReply) send(new ShareLinkListRequest(folder.getId())))
            .getShareLinkInfos().size());
    }

    @Test
    void folderServiceCalls() throws Exception {
        login("ann");
        FolderService folders = service(FolderService.class);
        FolderInfo folder = FolderInfoFactory.newTopFolder("Archive");
        folders.createFolder(folder);
        assertTrue(account("ann").hasOwnerPermission(folder));
        assertTrue(folders.renameFolder(folder, "Old"));
        assertEquals("Old", server.controller().getFolderRepository().getFolder(folder).getName());

        Folder local = server.controller().getFolderRepository().getFolder(folder);
        // Archive mode 3 is read back as 3 versions per file.
        folders.setArchiveMode(folder, 3);
        assertEquals(3, folders.getVersionsPerFile(folder));
        Path file = local.getLocalBase().resolve("notes");
        Files.writeString(file, "v1");
        FileInfo first = local.scanChangedFile(FileInfoFactory.lookupInstance(folder, "notes"));
        // The first content is archived directly, so after the rewrite exactly one earlier version
        // exists.
        local.getFileArchiver().archive(first, file, false);
        Files.writeString(file, "v2 longer");
        FileInfo notes = local.scanChangedFile(FileInfoFactory.lookupInstance(folder, "notes"));
        List<FileInfo> versions = folders.getArchivedFilesInfos(notes);
        assertEquals(1, versions.size());
        // A name without extension gets the version at its end.
        FileInfo restored = folders.restore(versions.get(0), false);
        // With a first version of 1 the restored file is "notes_K_1", holding the old "v1" text
        // beside the current file.
        assertEquals("notes_K_" + first.getVersion(), restored.getRelativeName());
        assertEquals("v1", Files.readString(local.getLocalBase().resolve(restored.getRelativeName())));

        assertNotNull(folders.getFileLink(notes));
        assertEquals(1, folders.getLocalStatisticInfo(List.of(folder)).size());
        assertNotNull(folders.calculateSizes(List.of(folder)));

        // The directory must exist before the sub folder for it is created.
        Files.createDirectories(local.getLocalBase().resolve("inner"));
        FolderInfo sub = FolderInfoFactory.newSubFolder(folder, "inner", true);
        folders.createFolder(sub);
        // Moving the sub folder renames its directory on disk, from inner to moved.
        assertTrue(folders.moveSubFolder(sub, "moved"));
        assertTrue(Files.isDirectory(local.getLocalBase().resolve("moved")));

        folders.removeFolder(folder, true, true);
        assertFalse(account("ann").hasReadPermissions(folder));
    }

    @Test
    void securityActivityAndClusterServiceCalls() throws Exception {
        login("ann");
        SecurityService security = service(SecurityService.class);
        FolderService folders = service(FolderService.class);
        FolderInfo folder = createFolder("Club");
        AccountInfo ann = account("ann").createInfo();
        AccountInfo bob = account("bob").createInfo();
        assertTrue(security.hasPermission(ann, FolderPermission.owner(folder)));
        assertTrue(security.getFolderPermissions(folder).containsKey(ann));
        assertNotNull(security.getAccountDetails());

        // Invitations
        Invitation invitation = folders.createInvitation(FolderPermission.read(folder));
        // The invitation is addressed by username and sent, after which ann sees it pending for
        // bob.
        invitation.setRecipient("bob");
        folders.sendInvitation(invitation, true);
        assertTrue(security.getInvitations(folder).containsKey(bob));
        login("bob");
        // bob sees exactly this one invitation, and declining it leaves him with none.
        assertEquals(1, security.getInvitations().size());
        security.declineInvitation(invitation);
        assertTrue(security.getInvitations().isEmpty());

        // Join request to a moderated folder, approved with a direct permission
        var settings = server.db().getFolderSettingsDAO().getById(folder.getId());
        settings.setModerated(true);
        server.db().getFolderSettingsDAO().store(settings);
        Invitation join = Invitation.joinRequest(folder, "bob");
        security.requestJoin(join);
        login("ann");
        // ann approves the join request, and afterwards bob can read the folder.
        assertTrue(security.approveJoinRequest(join, null, "welcome", true));
        assertTrue(security.hasPermission(bob, FolderPermission.read(folder)));

        // Permissions and their inheritance by a sub folder
        security.setFolderPermission(bob, folder, FolderPermission.readWrite(folder));
        assertTrue(security.hasPermission(bob, FolderPermission.readWrite(folder)));
        Folder local = server.controller().getFolderRepository().getFolder(folder);
        Files.createDirectories(local.getLocalBase().resolve("inner"));
        FolderInfo sub = FolderInfoFactory.newSubFolder(folder, "inner", true);
        folders.createFolder(sub);
        // The new sub folder gives bob read access through inheritance from its parent.
        assertTrue(security.hasPermission(bob, FolderPermission.read(sub)));
        // DISCARD drops the inherited permissions of the sub folder, and restoreInheritance gives
        // them back.
        security.interruptInheritance(sub, SecurityService.InheritanceInterruptMode.DISCARD);
        assertFalse(security.hasPermission(bob, FolderPermission.read(sub)));
        security.restoreInheritance(sub);
        assertTrue(security.hasPermission(bob, FolderPermission.read(sub)));

        assertNotNull(service(ActivityService.class).getNewsFromLocalServer(ann, 10));
        ClusterService cluster = service(ClusterService.class);
        // The cluster service reports the server's own node, and a single server is not a cluster.
        assertEquals(server.controller().getMySelf().getId(), cluster.getServerInfo().getNode().getId());
        assertFalse(cluster.isCluster());
    }
}
