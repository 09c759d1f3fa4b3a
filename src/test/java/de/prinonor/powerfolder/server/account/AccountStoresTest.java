/*
 * Opens one H2 database the way the server plugin does, once for all tests, and checks the lookups
 * of the account, group, organization, session, token and OAuth stores against it. The database
 * and controller are shared and only closed after the last test, so data stored by one test is
 * still there in the next. That is why the tests use their own oids and names, and why the account
 * count is checked against the total before the delete rather than as a fixed number.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;
import de.prinonor.powerfolder.server.db.OrganizationDAO;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account-side stores on H2, opened as the server plugin opens the database. */
class AccountStoresTest {

    /**
     * The directory is static because the database is opened in the static BeforeAll method.
     */
    @TempDir
    static Path dir;

    private static Controller controller;
    private static DAOProvider db;

    @BeforeAll
    static void open() throws Exception {
        controller = new Controller();
        // The controller must exist before the database is opened on it, and both are closed in
        // reverse order after all tests.
        db = TestServer.openDatabase(controller, dir);
    }

    @AfterAll
    static void close() {
        // The database is shut before the controller it was opened with.
        db.shutdown();
        controller.shutdown();
    }

    /**
     * Names are sorted, so the assertions do not depend on the order rows come back from a query.
     */
    private static List<String> names(java.util.Collection<Account> accounts) {
        return accounts.stream().map(Account::getUsername).sorted().collect(Collectors.toList());
    }

    @Test
    void accountsAreFoundByLoginFolderGroupAndOrganization() {
        AccountDAO accounts = db.getAccountDAO();
        FolderInfo docs = FolderInfoFactory.newTopFolder("Docs");
        Group staff = new Group("grp-staff", "Staff");
        db.getGroupDAO().store(staff);
        db.getOrganizationDAO().store(new Organization("org-a"));
        Account alice = new Account("oid-alice", "alice");
        alice.addEmail("alice@example.org");
        alice.grant(FolderPermission.owner(docs));
        alice.setOrganizationOID("org-a");
        Account bob = new Account("oid-bob", "bob");
        bob.grant(FolderPermission.read(docs));
        bob.addGroup(staff);
        // Both accounts are stored in one call, after the group and the organization they refer
        // to.
        accounts.store(alice, bob);

        // The login has a leading space and different case, yet finds Alice by her email address.
        assertEquals("oid-alice", accounts.findByLogin(" Alice@Example.org").getOID());
        // Bob has no email address, so he is found by his username.
        assertEquals("oid-bob", accounts.findByLogin("bob").getOID());
        assertNull(accounts.findByLogin("carol"));
        assertTrue(accounts.existsByUsername("alice"));
        // The folder finds accounts with any mode on it, here owner for Alice and read for Bob.
        assertEquals(List.of("alice", "bob"), names(accounts.findAllWithFolder(docs)));
        assertEquals(2, accounts.countWithFolder(docs));
        // Only Alice holds owner on the folder, so she is the owner found.
        assertEquals("oid-alice", accounts.findOwnerOfFolder(docs).getOID());
        for (int i = 0; i < 2; i++) {
            // Read from the database, then from the query cache.
            assertEquals("alice", accounts.getFolderOwnerName(docs));
            assertEquals("org-a", accounts.getFolderOwnerOrganizationOID(docs));
        }
        // Only Bob was added to the staff group.
        assertEquals(List.of("bob"), names(accounts.findAllMembersOf(staff)));
        // Only Alice has org-a set, so Bob is not in the organization's list.
        assertEquals(List.of("alice"), names(accounts.findAllInOrganization("org-a")));
        assertTrue(accounts.findByOid("oid-bob").hasPermission(FolderPermission.read(docs)));

        // The total includes accounts stored by other tests, so the delete is checked as one less
        // than this number.
        int total = accounts.countTotal();
        accounts.delete(accounts.findByOid("oid-bob"));
        assertNull(accounts.findByOid("oid-bob"));
        assertEquals(total - 1, accounts.countTotal());
    }

    @Test
    void anOrganizationAdminFindsTheAccountsOfItsOrganization() {
        db.getOrganizationDAO().store(new Organization("org-admined"));
        Account frank = new Account("oid-frank", "frank");
        frank.setOrganizationOID("org-admined");
        db.getAccountDAO().store(frank, new Account("oid-gina", "gina"));
        AccountFilterModel filter = new AccountFilterModel();
        // The filter is set to the organizations the viewing admin runs, here org-admined.
        filter.addAdminOfOrganizationOIDs("org-admined");

        // Gina has no organization, so only Frank is found.
        assertEquals(List.of("frank"), names(db.getAccountDAO().findByFilter(filter)));
    }

    @Test
    void groupsAreFoundByFolderPermissionOrganizationAndName() {
        GroupDAO groups = db.getGroupDAO();
        FolderInfo plans = FolderInfoFactory.newTopFolder("Plans");
        Group sales = new Group("grp-sales", "Sales");
        sales.grant(FolderPermission.readWrite(plans));
        sales.setOrganizationOID("org-s");
        // Both groups are stored in one call; only Sales has a grant on the plans folder and an
        // organization.
        groups.store(sales, new Group("grp-support", "Support"));

        assertEquals(List.of("grp-sales"), groups.findWithFolderPermission(plans).stream()
            .map(Group::getOID).toList());
        assertEquals(1, groups.countWithFolderPermission(plans));
        assertEquals(1, groups.findByOrgID("org-s").size());
        // findByName returns a collection, and Support is the one group stored with that name.
        assertEquals("grp-support", groups.findByName("Support").iterator().next().getOID());
        // The folder of a group permission is stored with the group.
        assertEquals("Plans", db.getFolderInfoDAO().getById(plans.getId()).getName());

        groups.delete(groups.getById("grp-sales"));
        assertNull(groups.getById("grp-sales"));
        // For a name no longer stored, findByName returns null rather than an empty collection.
        assertNull(groups.findByName("Sales"));
    }

    @Test
    void organizationsCountTheirAccountsAndOwnTheirDomains() {
        OrganizationDAO organizations = db.getOrganizationDAO();
        Organization acme = new Organization("org-acme");
        acme.setName("ACME");
        // The domain list is what the email checks below match against.
        acme.setDomains(List.of("acme.example"));
        organizations.store(acme);
        Account dave = new Account("oid-dave", "dave");
        dave.setOrganizationOID("org-acme");
        db.getAccountDAO().store(dave);

        assertEquals("org-acme", organizations.findByName("ACME").getOID());
        // Dave is the only account stored with org-acme.
        assertEquals(1, organizations.countAccounts("org-acme"));
        // The domain is taken from the email address and matched against the stored organization
        // domains.
        assertTrue(organizations.isEmailDomainInUse("eve@acme.example"));
        assertFalse(organizations.isEmailDomainInUse("eve@other.example"));
        // Its own domains are no conflict for the organization itself.
        assertFalse(organizations.isDomainInUseByOther(acme, "acme.example"));
        // An organization that does not own acme.example sees the domain as in use.
        assertTrue(organizations.isDomainInUseByOther(new Organization("org-x"),
            "acme.example"));
    }

    @Test
    void nodeSessionsBindNodesToAccounts() {
        MemberSessionDAO sessions = db.getSessionDAO();
        db.getOrganizationDAO().store(new Organization("org-admined"));
        Account frank = new Account("oid-frank", "frank");
        db.getAccountDAO().store(frank);
        MemberInfo laptop = new MemberInfo("laptop", "node-laptop", "net");
        // Binding stores the link between the laptop node and Frank's account.
        sessions.bindMemberToAccount(laptop, frank.createInfo());

        // The account oid is found both through the stored binding and through the active session.
        assertEquals("oid-frank", sessions.findAccountOID(laptop));
        assertEquals("oid-frank", sessions.findActiveAccountOID(laptop));
        assertEquals(List.of("node-laptop"), sessions.findMembersByAccount(frank.createInfo())
            .stream().map(MemberInfo::getId).toList());
        // The search text is upper case and only the start of frank, yet it finds the laptop; 5 is
        // the most results asked for.
        assertEquals(1, sessions.findMembersByUsername("FRA", 5).size());

        // Removing the session ends the active binding, but the stored link to the account stays,
        // as the next two checks show.
        sessions.removeSession(laptop);
        assertNull(sessions.findActiveAccountOID(laptop));
        assertEquals("oid-frank", sessions.findAccountOID(laptop));
        assertTrue(sessions.findMembersByAccount(frank.createInfo()).isEmpty());
        // Removing by account deletes the stored link too, so a lookup with the laptop's node id
        // finds no account.
        sessions.removeByAccount("oid-frank");
        assertNull(sessions.findAccountOID(new MemberInfo("x", "node-laptop", "net")));
    }

    @Test
    void tokensAreFoundByAccountAndNodeAndExpire() {
        TokenDAO tokens = db.getTokenDAO();
        Account gina = new Account("oid-gina", "gina");
        db.getAccountDAO().store(gina);
        MemberInfo phone = new MemberInfo("phone", "node-phone", "net");
        // The phone node is stored before a token refers to it.
        db.getMemberInfoDAO().store(phone);
        Token login = Token.newAccessToken(60_000, gina.createInfo(), phone);
        // A validity of 0 makes the token expire at once; it has no node.
        Token expired = Token.newAccessToken(0, gina.createInfo(), null);
        tokens.store(login);
        tokens.store(expired);

        assertEquals(2, tokens.findByUser("oid-gina").size());
        // Only the login token names the phone node, so only its id comes back.
        assertEquals(List.of(login.getId()), tokens.findByAccountAndNode("oid-gina",
            "node-phone").stream().map(Token::getId).toList());
        // No token may live longer than ten seconds from now.
        assertEquals(1, tokens.limitValidity("oid-gina", 10_000));
        assertTrue(tokens.getById(login.getId()).getValidTo().getTime()
            <= System.currentTimeMillis() + 10_000);

        // deleteExpired removes the zero-validity token and keeps the cut login token, which still
        // has up to ten seconds left.
        tokens.deleteExpired();
        assertNull(tokens.getById(expired.getId()));
        // Deleting by account removes the remaining login token, leaving none for the account.
        tokens.deleteByAccount("oid-gina");
        assertTrue(tokens.findByUser("oid-gina").isEmpty());
    }

    @Test
    void oauthCredentialsAreFoundByClient() {
        HibernateDatabaseManager manager = db.getDatabaseManager();
        Session session = manager.beginSession();
        // The credential row is written with plain SQL and committed before the store is asked
        // about it.
        session.createNativeQuery("INSERT INTO OAuth (id, clientId, clientSecret) "
            + "VALUES ('cred-1', 'client-1', 'secret-1')").executeUpdate();
        manager.commit(session);

        OAuthCredentialsDAO credentials = db.getOAuthCredentialsDAO();
        // findByAccountOID matches the clientId column: client-1 finds the row with id cred-1.
        assertEquals(List.of("cred-1"), credentials.findByAccountOID("client-1").stream()
            .map(c -> c.getId()).toList());
        // existsByNodeID matches the id column, so cred-1 is found and client-1 is not.
        assertTrue(credentials.existsByNodeID("cred-1"));
        assertFalse(credentials.existsByNodeID("client-1"));
        // existsByAccountOID matches clientId too; the secret value finds nothing.
        assertTrue(credentials.existsByAccountOID("client-1"));
        assertFalse(credentials.existsByAccountOID("secret-1"));
    }
}
