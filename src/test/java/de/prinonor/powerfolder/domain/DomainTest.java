/*
 * Runs domain logic on a database opened once for the whole class. TestServer.openDatabase is
 * called on a single controller in a static temporary directory. Because the controller and the
 * database are shared, whatever one test stores stays there for the others, such as profiles, an
 * organization and folders. The tests cover the news feed built from a scanned folder, issuing,
 * resolving, revoking and expiring WOPI tokens, choosing a client profile by organization with a
 * default as fallback, and applying a shop product to an account's storage and licences.
 */
package de.prinonor.powerfolder.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.ConfigurationProvider;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.LicenseKeyGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** News feed, WOPI tokens, client profiles and shop products on the opened database. */
class DomainTest {

    /**
     * The long literal keeps every product in long arithmetic: 5 * GB is 5368709120 and 50 * GB is
     * 53687091200, and both would overflow an int.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @TempDir
    static Path dir;

    private static Controller controller;
    private static DAOProvider db;

    @BeforeAll
    static void open() throws Exception {
        controller = new Controller();
        db = TestServer.openDatabase(controller, dir);
    }

    /**
     * The database is shut down before the controller it was opened with.
     */
    @AfterAll
    static void close() {
        db.shutdown();
        controller.shutdown();
    }

    @Test
    void newsFeedGroupsRecentChangesPerFolderAndLeavesOldOnesOut() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder("News");
        Path base = dir.resolve("base").resolve("News");
        Folder folder = controller.getFolderRepository().createFolder(info,
            new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
        Files.writeString(base.resolve("a.txt"), "a");
        Files.writeString(base.resolve("b.txt"), "b");
        Files.writeString(base.resolve("old.txt"), "old");
        // Setting the modification time of old.txt 100 days back is what is expected to keep that
        // file out of the news.
        Files.setLastModifiedTime(base.resolve("old.txt"), FileTime.from(
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100), TimeUnit.MILLISECONDS));
        assertTrue(folder.scanLocalFiles());

        NewsItemFactory factory = new NewsItemFactory(controller);
        assertTrue(factory.spansAllFolders());
        // The maintenance folder is no news.
        assertEquals(List.of(info), List.copyOf(factory.getFolders()));
        // The two recent files of the one folder are expected to be grouped into a single post,
        // not to give one post each.
        Collection<NewsItem> posts = factory.getPosts();
        assertEquals(1, posts.size());
        NewsItem post = posts.iterator().next();
        assertEquals(info, post.getFolderInfo());
        assertEquals(List.of("a.txt", "b.txt"), post.getFiles().stream()
            .map(f -> f.getRelativeName()).sorted().toList());

        // An account with no folder permissions gets a factory that does not span all folders, and
        // that factory finds no posts at all.
        Account reader = new Account("oid-reader", "reader");
        assertFalse(new NewsItemFactory(controller, reader).spansAllFolders());
        assertTrue(new NewsItemFactory(controller, reader).getPosts().isEmpty());
    }

    @Test
    void wopiTokenResolvesToItsBindingUntilRevoked() throws Exception {
        // The arguments are the user id, no file link, the folder id, the relative file name,
        // write access and a lifetime of 60000. The call returns the secret that resolve later
        // takes.
        String secret = WOPIToken.issue(controller, "oid-editor", null, "folder-1",
            "docs/plan.docx", true, 60_000);
        WOPIToken token = WOPIToken.resolve(controller, secret);
        assertNotNull(token);
        assertEquals("oid-editor", token.getUserId());
        assertNull(token.getFileLinkId());
        assertEquals("folder-1", token.getFolderId());
        assertEquals("docs/plan.docx", token.getRelativeFileName());
        assertTrue(token.isUserCanWrite());
        // A secret with one extra character must not resolve to any token.
        assertNull(WOPIToken.resolve(controller, secret + "x"));

        WOPIToken.revoke(controller, token.getId());
        assertNull(WOPIToken.resolve(controller, secret));
        // With a lifetime of 0 and a 5 ms sleep before resolving, the token has already expired,
        // so resolve returns null.
        String expired = WOPIToken.issue(controller, null, null, "folder-1", "gone.docx", false, 0);
        Thread.sleep(5);
        assertNull(WOPIToken.resolve(controller, expired));
    }

    @Test
    void clientProfileIsChosenByOrganizationElseDefaultAndApplied() {
        ConfigurationProvider profiles = db.getConfigurationProvider();
        Config sales = new Config("Sales", new Properties(), new Date());
        sales.set(ConfigurationEntry.CONFIG_ORGANIZATION, "org-sales");
        sales.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB, "500");
        // A profile lists folders as numbered f.N.id and f.N.name properties; the seller is
        // expected to get read-write access to the folder with id team-folder and name Team.
        sales.getProperties().setProperty("f.1.id", "team-folder");
        sales.getProperties().setProperty("f.1.name", "Team");
        profiles.store(sales);
        Config fallback = new Config("Default", new Properties(), new Date());
        fallback.set(ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB, "100");
        fallback.set(ConfigurationServerEntry.SECURITY_DEFAULT_PERMISSIONS,
            "FolderCreatePermission");
        profiles.store(fallback);
        // The organization is stored so that the seller's organization id leads to the Sales
        // profile.
        db.getOrganizationDAO().store(new Organization("org-sales"));

        Account seller = new Account("oid-seller", "seller");
        seller.setOrganizationOID("org-sales");
        // With overwrite set, the profile's 500 MB is applied as 500 * 1024 * 1024 = 524288000
        // bytes of storage.
        assertTrue(Config.autoConfigure(controller, seller, null, true));
        assertEquals(500L * 1024 * 1024, seller.getOSSubscription().getStorageSize());
        assertTrue(seller.hasPermission(FolderPermission.readWrite(
            FolderInfoFactory.newTopFolder("team-folder", "Team"))));
        // Only the Default profile grants FolderCreatePermission, and the seller has none, so the
        // chosen profile is not merged with the default one.
        assertFalse(seller.hasPermission(FolderCreatePermission.INSTANCE));

        Account other = new Account("oid-other", "other");
        // This account has no organization, so the Default profile applies, with 100 MB and the
        // create permission.
        assertTrue(Config.autoConfigure(controller, other, null, true));
        assertEquals(100L * 1024 * 1024, other.getOSSubscription().getStorageSize());
        assertTrue(other.hasPermission(FolderCreatePermission.INSTANCE));
        // Without overwrite, only a new account takes the profile's values.
        other.getOSSubscription().setStorageSize(GB);
        // The call reports false, and the storage of 1 GB set by hand stays as it is.
        assertFalse(Config.autoConfigure(controller, other, null, false));
        assertEquals(GB, other.getOSSubscription().getStorageSize());
    }

    @Test
    void shopProductRaisesStorageAndLicenceButNeverLowersThem() {
        Product product = new Product("prod-5g");
        product.setOSSize(5 * GB);
        product.setProLicenses(3);
        Account buyer = new Account("oid-buyer", "buyer");
        buyer.getOSSubscription().setStorageSize(GB);
        LicenseKeyGenerator keys = new LicenseKeyGenerator(controller);

        long before = System.currentTimeMillis();
        // The arguments are the account, the key generator, a term of 30 days and an order id; the
        // subscription's end must lie more than 30 days after the moment taken just before the
        // call.
        product.apply(buyer, keys, 30, "order-1");
        assertEquals(5 * GB, buyer.getOSSubscription().getStorageSize());
        Date validTill = buyer.getOSSubscription().getValidTill();
        assertTrue(validTill.getTime() > before + TimeUnit.DAYS.toMillis(30));
        // The product's three Pro licences become the number of auto-renew devices, and the
        // auto-renewal runs until the same date as the storage subscription.
        assertEquals(3, buyer.getAutoRenewDevices());
        assertEquals(validTill, buyer.getAutoRenewTill());
        // The licence key factory makes no keys: none is listed.
        assertTrue(buyer.getLicenseKeyFiles().isEmpty());

        Account big = new Account("oid-big", "big");
        big.getOSSubscription().setStorageSize(50 * GB);
        // An account that already has 50 GB keeps it, because the product sets only a larger size
        // than the current one.
        product.apply(big, keys, 30, "order-2");
        assertEquals(50 * GB, big.getOSSubscription().getStorageSize());
    }
}
