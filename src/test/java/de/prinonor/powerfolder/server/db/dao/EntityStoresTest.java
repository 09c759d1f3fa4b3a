/*
 * Stores rows through each DAO of one H2 database and checks its finders, counts and deletes
 * against what was stored. TestServer.openDatabase opens the database once for all tests, with a
 * bare Controller. The tests share that database, so each uses its own folder names and OIDs. The
 * exact counts, such as three storage paths or one confirmed referral left, rely on no other test
 * storing rows of the same kind. Shutdown closes the database first, then the controller.
 */
package de.prinonor.powerfolder.server.db.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.db.LoginHistoryDAO;
import de.prinonor.powerfolder.server.db.ReferralDAO;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.server.db.StoragePathDAO;
import de.prinonor.powerfolder.server.util.ClientPlatform;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entity stores of server/db on H2, opened as the server plugin opens the database. */
class EntityStoresTest {

    @TempDir
    static Path dir;

    /**
     * These are static so that they are shared by all tests and can be set up by the static open
     * method.
     */
    private static Controller controller;
    private static DAOProvider db;

    @BeforeAll
    static void open() throws Exception {
        controller = new Controller();
        db = TestServer.openDatabase(controller, dir);
    }

    @AfterAll
    static void close() {
        // The database is shut down before the controller it was opened with.
        db.shutdown();
        controller.shutdown();
    }

    @Test
    void fileLinksAreFoundByFileFolderAndCreator() {
        de.prinonor.powerfolder.server.db.FileLinkDAO links = db.getFileLinkDAO();
        FolderInfo docs = FolderInfoFactory.newTopFolder("LinkDocs");
        Account owner = new Account("oid-linker", "linker");
        // The link with an empty path is the folder's root link, which findRootByFolder returns.
        FileLink root = new FileLink(FileInfoFactory.lookupInstance(docs, ""), false);
        FileLink report = new FileLink(FileInfoFactory.lookupInstance(docs, "Report.pdf"), true);
        // Only the report link gets a creator, so only it is found by the owner's account.
        report.setCreator(owner.createInfo());
        FileLink old = new FileLink(FileInfoFactory.lookupInstance(docs, "old.txt"), true);
        // The old link expired a second ago. The other two have no expiration set, so
        // removeExpired removes exactly one link.
        old.setExpirationDate(new Date(System.currentTimeMillis() - 1000));
        links.storeAll(List.of(root, report, old));

        // A new FileInfo for the same folder and name finds the stored link, so the lookup goes by
        // value, not by instance.
        assertEquals(report.getId(), links.findByFileInfo(
            FileInfoFactory.lookupInstance(docs, "Report.pdf")).getId());
        assertEquals(root.getId(), links.findRootByFolder(docs).getId());
        // The query rep matches Report.pdf despite the capital R, and matches neither old.txt nor
        // the root link.
        assertEquals(List.of(report.getId()), links.findByFolderAndQuery(docs, "rep")
            .stream().map(FileLink::getId).toList());
        assertEquals(List.of(report.getId()), links.findByAccount(owner).stream()
            .map(FileLink::getId).toList());
        assertEquals(1, links.removeExpired());
        assertNull(links.findByID(old.getId()));
        // This clears the two links that removeExpired left behind.
        links.deleteByFolder(docs);
        assertTrue(links.findByFolder(docs).isEmpty());
    }

    @Test
    void folderSettingsAreClaimedReleasedAndFoundByServerAndPath() {
        FolderSettingsDAO settings = db.getFolderSettingsDAO();
        // The server record is stored before the claim, because the claim ties the row to it.
        ServerInfo me = ServerInfo.newClusterServer(new MemberInfo("me", "node-me", "net"),
            "http://me.example", null);
        db.getServerInfoDAO().store(me);
        FolderInfo plans = FolderInfoFactory.newTopFolder("Plans");
        FolderSettings plansSettings = new FolderSettings(plans);
        plansSettings.setBasePath("/srv/folders/Plans");
        settings.store(plansSettings);

        assertEquals(plans.getId(), settings.findByBasePath("/srv/folders/Plans").getId());
        // Checks a prefix of the stored base path, not the whole path.
        assertTrue(settings.hasBasePathStartingWith("/srv/folders"));
        assertFalse(settings.isBlocked(plans.getId()));
        assertTrue(settings.claimFolder(plans.getId(), me, null));
        assertEquals(me, settings.findHostServer(plans));
        assertEquals(List.of(plans.getId()), settings.findByServer(me).stream()
            .map(FolderSettings::getId).toList());
        // Releasing succeeds only while the server holds the folder, so a second release returns
        // false and the row has no host server.
        assertTrue(settings.releaseFolder(plans.getId(), me));
        assertFalse(settings.releaseFolder(plans.getId(), me));
        assertNull(settings.findHostServer(plans));

        // The folder is claimed again so that deleteByServer has one row to remove. The row is
        // deleted with it, not just released.
        assertTrue(settings.claimFolder(plans.getId(), me, null));
        assertEquals(1, settings.deleteByServer(me));
        assertNull(settings.getById(plans.getId()));
    }

    @Test
    void invitationsAreFoundBySenderRecipientAndFolder() {
        InvitationDAO invitations = db.getInvitationDAO();
        FolderInfo trip = FolderInfoFactory.newTopFolder("Trip");
        // The accounts are never stored. The sender matches by the username string anna, and ben
        // matches the recipient through his email address.
        Account anna = new Account("oid-anna", "anna");
        Account ben = new Account("oid-ben", "ben");
        ben.addEmail("ben@example.org");
        Invitation invitation = new Invitation(FolderPermission.readWrite(trip));
        invitation.setSender("anna");
        invitation.setRecipient("ben@example.org");
        invitations.store(invitation);
        // Carl's join request for the same folder counts in findByFolder (2) and countJoinRequests
        // (1). Ben's recipient count stays 1.
        invitations.store(Invitation.joinRequest(trip, "carl"));

        assertEquals(1, invitations.findBySender(anna).size());
        assertEquals(1, invitations.countByRecipient(ben));
        assertEquals(trip, invitations.findByRecipient(ben).iterator().next().folder);
        assertTrue(invitations.hasInvitation(trip, "ben@example.org"));
        assertEquals(2, invitations.findByFolder(trip).size());
        assertEquals(1, invitations.countJoinRequests(trip));
        invitations.deleteByFolder(trip);
        assertTrue(invitations.findByFolder(trip).isEmpty());
    }

    @Test
    void referralsAreConfirmedAndConsumed() {
        ReferralDAO referrals = db.getReferralDAO();
        // Three referrals by the same referrer are confirmed, with node IDs node-oid-r1 to
        // node-oid-r3.
        for (String target : List.of("oid-r1", "oid-r2", "oid-r3")) {
            Referral referral = new Referral(target);
            referral.setByOID("oid-referrer");
            referral.setStatus(Referral.Status.CONFIRMED);
            referral.setConfirmedBy("node-" + target);
            referrals.store(referral);
        }
        assertTrue(referrals.hasConfirmed("node-oid-r2"));
        assertFalse(referrals.hasConfirmed("node-other"));
        // Consuming 2 of the 3 confirmed referrals leaves 2 USED and 1 CONFIRMED.
        referrals.consumeConfirmed("oid-referrer", 2);
        assertEquals(2L, referrals.countByOwner("oid-referrer").get(Referral.Status.USED));
        assertEquals(1L, referrals.countByOwner("oid-referrer").get(Referral.Status.CONFIRMED));
    }

    @Test
    void storagePathsAreListedByStateAndPath() throws Exception {
        StoragePathDAO paths = db.getStoragePathDAO();
        // The temporary directory exists, the not-there path does not, and /srv/off is never
        // enabled. So 2 paths are enabled and only the existing one is listed as connected.
        StoragePath here = new StoragePath(dir.toString());
        here.setEnabled(true);
        StoragePath gone = new StoragePath(dir.resolve("not-there").toString());
        gone.setEnabled(true);
        StoragePath off = new StoragePath("/srv/off");
        paths.store(here);
        paths.store(gone);
        paths.store(off);

        assertEquals(off.getID(), paths.findByPath("/srv/off").getID());
        assertEquals(3, paths.listAll().size());
        assertEquals(2, paths.listEnabled().size());
        assertEquals(List.of(here.getID()), paths.listConnected().stream()
            .map(StoragePath::getID).toList());
    }

    @Test
    void transferLogEntriesAreFoundByFileName() {
        // An upload with start and stop times of 1000 and 2000 ms after the epoch.
        TransferLogEntry entry = new TransferLogEntry(TransferLogEntry.TransferType.UPLOAD);
        entry.setFileName("big.iso");
        entry.setStartDate(new Date(1000));
        entry.setStopDate(new Date(2000));
        db.getTransferLogEntryDAO().store(entry);

        TransferLogEntry found = db.getTransferLogEntryDAO().findByFilename("big.iso");
        assertEquals(entry.getOID(), found.getOID());
        // The start time comes back with the same millisecond value it was stored with.
        assertEquals(1000, found.getStartDate().getTime());
        assertNull(db.getTransferLogEntryDAO().findByFilename("small.iso"));
    }

    @Test
    void loginHistoryIsPagedCheckedPerPlatformAndPurged() {
        LoginHistoryDAO history = db.getLoginHistoryDAO();
        Account hugo = new Account("oid-hugo", "hugo");
        // Two logins by hugo: a successful one over WebDAV and a failed one over the web.
        history.store(new LoginHistory(hugo.createInfo()).withPlatform(ClientPlatform.WEBDAV)
            .withSuccess(true));
        history.store(new LoginHistory(hugo.createInfo()).withPlatform(ClientPlatform.WEB)
            .withSuccess(false));
        Date hourAgo = new Date(System.currentTimeMillis() - 3_600_000);

        // Both logins are newer than an hour ago. With null as the third argument the range has no
        // upper end, and the count is 2.
        assertEquals(2, history.countLoginHistories("oid-hugo", hourAgo, null));
        // With 1 and 5 as the last two arguments, only one of hugo's two rows comes back.
        assertEquals(1, history.findLoginHistories("oid-hugo", null, null, 1, 5).size());
        // Stored under the platform's name and found under it again.
        assertTrue(history.hasSuccessfulLoginSince(hugo, ClientPlatform.WEBDAV, hourAgo));
        // The web login failed, so only the WebDAV platform has a successful login.
        assertFalse(history.hasSuccessfulLoginSince(hugo, ClientPlatform.WEB, hourAgo));
        // Purging with a cut-off an hour back removes nothing, since both rows are newer. A
        // cut-off a second in the future removes both.
        history.purgeExpired(hourAgo);
        assertEquals(2, history.countLoginHistories("oid-hugo", null, null));
        history.purgeExpired(new Date(System.currentTimeMillis() + 1000));
        assertEquals(0, history.countLoginHistories("oid-hugo", null, null));
    }

    @Test
    void notificationsAreFoundByAccountAndType() {
        HibernateDatabaseManager manager = db.getDatabaseManager();
        // The notifications are written with native SQL in one session and committed before the
        // DAO reads them.
        Session session = manager.beginSession();
        session.createNativeQuery("INSERT INTO Notification (oid, accountOID, typeId) "
            + "VALUES ('n-1', 'oid-ida', 'quota'), ('n-2', 'oid-ida', 'share')").executeUpdate();
        manager.commit(session);

        // The DAO matches both account and type, so n-2, of type share, is left out.
        assertEquals(List.of("n-1"), db.getNotificationDAO().findByKeys("oid-ida", "quota")
            .stream().map(n -> n.getOID()).toList());
        db.getNotificationDAO().delete(db.getNotificationDAO().getById("n-1"));
        assertTrue(db.getNotificationDAO().findByKeys("oid-ida", "quota").isEmpty());
    }

    @Test
    void serverMemberAndFolderInfosAreStoredAndFound() {
        ServerInfoDAO servers = db.getServerInfoDAO();
        // A cluster node and a federated partner are stored side by side. Only the partner is
        // returned by findFederatedServices.
        ServerInfo node = ServerInfo.newClusterServer(new MemberInfo("Node Two", "node-2",
            "net"), "http://two.example", null);
        ServerInfo partner = ServerInfo.newFederatedService("http://partner.example", null);
        servers.store(node);
        servers.store(partner);
        assertTrue(servers.findActiveServers().contains(node));
        assertEquals(List.of(partner), servers.findFederatedServices());
        // The address with a leading space and capital letters still finds the partner.
        assertEquals(partner, servers.findByAddress(" HTTP://Partner.example"));
        servers.delete(partner);
        assertNull(servers.findByID(partner.getId()));

        // The member of node 2 is found by the partial name node t, despite the lower case, with
        // at most 5 results.
        assertEquals(List.of("node-2"), db.getMemberInfoDAO().findFirstMatches("node t", 5)
            .stream().map(MemberInfo::getId).toList());

        FolderInfo top = FolderInfoFactory.newTopFolder("Projects");
        // The top folder is new here, so storeIfMissing stores it.
        db.getFolderInfoDAO().storeIfMissing(top);
        assertEquals("Projects", db.getFolderInfoDAO().findByID(top.getId()).getName());
        assertTrue(db.getFolderInfoDAO().exists(top));
        assertTrue(db.getFolderInfoDAO().getSubFolders(top).isEmpty());
    }
}
