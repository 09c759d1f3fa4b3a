/*
 * Tests the static cache of authenticated accounts, whose entries are found by session cookie or
 * by token. Each entry is put with a generation number taken when validation started, and
 * invalidations drop entries by account or all at once. The cache is static state shared by all
 * tests, so it is cleared after each one.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.prinonor.powerfolder.security.Account;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The authenticated-account cache: lookups, invalidation by account, racing invalidations. */
class AccountAuthCacheTest {

    @AfterEach
    void clear() {
        // Clearing after each test keeps entries and invalidations of one test from reaching the
        // next.
        AccountAuthCache.clearCaches();
    }

    @Test
    void cachedAccountIsDroppedWhenItsAccountChanges() {
        Account alice = new Account("oid-alice", "alice");
        // The current generation is passed, so no invalidation has happened since and the entry is
        // kept.
        AccountAuthCache.putSessionEntry("cookie-1", AccountAuthCache.createEntry(alice),
            AccountAuthCache.getGeneration());
        // The second argument maps an oid to an account; here it always returns null.
        assertSame(alice, AccountAuthCache.getSessionEntry("cookie-1", oid -> null).getAccount());

        // Invalidating another account's oid leaves Alice's entry in place.
        AccountAuthCache.invalidateAccount("oid-bob");
        assertNotNull(AccountAuthCache.getSessionEntry("cookie-1", oid -> null));
        AccountAuthCache.invalidateAccount("oid-alice");
        // Invalidating Alice's oid removes the entry that belongs to her account.
        assertNull(AccountAuthCache.getSessionEntry("cookie-1", oid -> null));
    }

    @Test
    void entryValidatedBeforeAnInvalidationIsNotStored() {
        Account alice = new Account("oid-alice", "alice");
        // The generation is read before validation, as a request would at its start.
        long generation = AccountAuthCache.getGeneration();
        // Another request invalidates all tokens while this one validates
        AccountAuthCache.invalidateEverything();
        // The put carries the generation from before invalidateEverything, so the entry is not
        // stored.
        AccountAuthCache.putTokenEntry("token-1", AccountAuthCache.createEntry(alice), generation);
        // Nothing comes back even though the function given would return Alice.
        assertNull(AccountAuthCache.getTokenEntry("token-1", oid -> alice));
    }
}
