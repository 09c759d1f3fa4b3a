/*
 * Tests DatabaseLoginSource and NoPasswordLoginSource against an AccountDAO proxy whose only
 * answered call is findByLogin, which looks accounts up in a map. The helper registers each
 * account under its username and its e-mail, so both login forms resolve to the same object. The
 * assertions compare the returned account by equality.
 */
package de.prinonor.powerfolder.server.account.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.account.AccountDAO;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Password login against the accounts' stored hashes, and the login without password check,
 * with the accounts in a map behind the account DAO's login lookup (login name or e-mail).
 */
class DatabaseLoginSourceTest {

    /**
     * Keys must be lower case, because the proxy lowercases each lookup but the helper stores
     * names as given.
     */
    private final Map<String, Account> byLogin = new HashMap<>();
    private final AccountDAO accounts = (AccountDAO) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[]{AccountDAO.class}, (proxy, method, args) -> {
            if (method.getName().equals("findByLogin")) {
                return byLogin.get(((String) args[0]).toLowerCase());
            }
            // Any other DAO method throws, so a source that needs more than findByLogin breaks the
            // test.
            throw new UnsupportedOperationException(method.getName());
        });

    private Account account(String username, String email, String password) {
        Account account = new Account("oid-" + username, username);
        account.addEmail(email);
        account.setPasswordSalted(password);
        byLogin.put(username, account);
        byLogin.put(email, account);
        return account;
    }

    @Test
    void passwordIsCheckedAgainstTheStoredHash() {
        Account alice = account("alice", "alice@example.org", "Alice-Pw1");
        DatabaseLoginSource source = new DatabaseLoginSource(accounts);

        assertEquals(alice, source.authenticate("alice", "Alice-Pw1".toCharArray()));
        // The proxy only lowercases, so the trailing blank must be trimmed by the source before
        // the lookup.
        assertEquals(alice, source.authenticate("Alice@Example.org ", "Alice-Pw1".toCharArray()));
        // The byte-array overload, UTF-8 encoded, is accepted the same way.
        assertEquals(alice, source.authenticate("alice",
            "Alice-Pw1".getBytes(StandardCharsets.UTF_8)));
        // The password is case sensitive, and an empty one fails instead of passing.
        assertThrows(AuthenticationFailedException.class,
            () -> source.authenticate("alice", "alice-pw1".toCharArray()));
        assertThrows(AuthenticationFailedException.class,
            () -> source.authenticate("alice", new char[0]));
        // An unknown login gives null rather than an exception.
        assertNull(source.authenticate("bob", "Alice-Pw1".toCharArray()));

        // An account that logs in by LDAP is none of the database's
        alice.setLdapDN("uid=alice,dc=example,dc=org");
        // Once the account has an LDAP DN, the database source returns null even for the right
        // password.
        assertNull(source.authenticate("alice", "Alice-Pw1".toCharArray()));
    }

    @Test
    void withoutPasswordCheckOnlyAdminsNeedTheirPassword() {
        Account user = account("carol", "carol@example.org", "Carol-Pw1");
        Account admin = account("admin", "admin@example.org", "Admin-Pw1");
        admin.grant(AdminPermission.INSTANCE);
        NoPasswordLoginSource source = new NoPasswordLoginSource(new Controller(), accounts);

        // A plain user gets in with any password; an admin must still give the stored one.
        assertEquals(user, source.authenticate("carol", "anything".toCharArray()));
        assertEquals(admin, source.authenticate("admin", "Admin-Pw1".toCharArray()));
        assertThrows(AuthenticationFailedException.class,
            () -> source.authenticate("admin", "anything".toCharArray()));
    }
}
