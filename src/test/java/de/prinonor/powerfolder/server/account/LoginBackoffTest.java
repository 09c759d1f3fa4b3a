/*
 * Drives LoginBackoff with a fake clock and with a password check that always fails and counts its
 * calls, so a test can move time by single milliseconds and see whether the check ran at all.
 * authenticate returns what the supplier gives, which is null for a wrong password, and throws
 * AuthenticationFailedException while the account or address is blocked.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Login throttling: blocks after the threshold, growing 1 s, 2 s, 4 s; a success forgives. */
class LoginBackoffTest {

    /**
     * An arbitrary starting time, since only the steps added to it matter.
     */
    private final AtomicLong now = new AtomicLong(1_000_000);
    /**
     * Counts real password checks, to prove that a blocked attempt skips them.
     */
    private final AtomicInteger checks = new AtomicInteger();
    /**
     * Stands in for a wrong password: it records the check and returns no account.
     */
    private final Supplier<Account> wrongPassword = () -> {
        checks.incrementAndGet();
        return null;
    };

    @Test
    void failuresBlockForAGrowingTimeWithoutCheckingThePassword() {
        // The first supplier is the per-account failure threshold of 3, and time comes from the
        // fake clock.
        LoginBackoff backoff = new LoginBackoff(() -> 3, () -> 0, now::get);
        for (int i = 0; i < 3; i++) {
            assertNull(backoff.authenticate("Alice", "10.0.0.1", false, wrongPassword));
        }
        // 3rd failure: blocked for 1 s, the password is not even checked
        assertThrows(AuthenticationFailedException.class,
            () -> backoff.authenticate("alice ", "10.0.0.1", false, wrongPassword));
        assertEquals(3, checks.get());
        // After exactly 1000 ms the first block is over, and this fourth failure sets a block of
        // 2000 ms.
        now.addAndGet(1000);
        assertNull(backoff.authenticate("alice", "10.0.0.1", false, wrongPassword));
        // 4th failure: 2 s
        now.addAndGet(1999);
        assertThrows(AuthenticationFailedException.class,
            () -> backoff.authenticate("alice", "10.0.0.1", false, wrongPassword));
        now.addAndGet(1);
        Account alice = new Account("oid-a", "alice");
        assertEquals(alice, backoff.authenticate("alice", "10.0.0.1", false, () -> alice));
        // The success forgave the failures
        assertNull(backoff.authenticate("alice", "10.0.0.1", false, wrongPassword));
    }

    @Test
    void oneAddressTryingManyAccountsIsBlockedWhenTracked() {
        // Only the per-address threshold of 2 is set, and the third argument true asks for the
        // address to be tracked.
        LoginBackoff backoff = new LoginBackoff(() -> 0, () -> 2, now::get);
        // Each failure is on a different account, so only the address collects them.
        backoff.authenticate("a", "10.0.0.2", true, wrongPassword);
        backoff.authenticate("b", "10.0.0.2", true, wrongPassword);
        assertThrows(AuthenticationFailedException.class,
            () -> backoff.authenticate("c", "10.0.0.2", true, wrongPassword));
        // Another address, or the address not tracked, goes on
        assertNull(backoff.authenticate("c", "10.0.0.3", true, wrongPassword));
        // With address tracking off, the same address is not blocked.
        assertNull(backoff.authenticate("c", "10.0.0.2", false, wrongPassword));
    }
}
