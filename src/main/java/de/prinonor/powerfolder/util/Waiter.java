/*
 * Polling helper: a Waiter is made with a time limit, then a loop calls waitABit until its
 * condition holds or isTimeout says the limit has passed. An interrupt while waiting ends the wait
 * at once: the interrupt flag is set again and isTimeout answers true from then on.
 * waitRandom sleeps a random time, to spread out retries after a rate limit or a deadlock.
 */
package de.prinonor.powerfolder.util;

import java.util.concurrent.ThreadLocalRandom;

public class Waiter {

    /** How long waitABit sleeps. */
    private static final long WAIT_A_BIT_MILLIS = 50L;

    private final long deadline;
    private boolean interrupted;

    /** @param timeoutMillis the time limit from now, in milliseconds. */
    public Waiter(long timeoutMillis) {
        this.deadline = System.currentTimeMillis() + timeoutMillis;
    }

    /** @return true when the time limit has passed or a wait was interrupted. */
    public boolean isTimeout() {
        return interrupted || System.currentTimeMillis() >= deadline;
    }

    /** Sleeps a short time (50 ms, less when the limit is nearer). */
    public void waitABit() {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0 || interrupted) {
            return;
        }
        try {
            Thread.sleep(Math.min(WAIT_A_BIT_MILLIS, left));
        } catch (InterruptedException e) {
            interrupted = true;
            Thread.currentThread().interrupt();
        }
    }

    /** Sleeps between 0 and maxMillis milliseconds, chosen at random. */
    public static void waitRandom(long maxMillis) {
        if (maxMillis <= 0) {
            return;
        }
        try {
            Thread.sleep(ThreadLocalRandom.current().nextLong(maxMillis + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
