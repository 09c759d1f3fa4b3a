/*
 * Keeps one account login name per thread through static set, get and clear; get returns null
 * until set is called on that thread, and clear removes the entry.
 */
package de.prinonor.powerfolder.server.smb;

/**
 * Thread-local holder for the account login name of the current thread.
 *
 */
public class ContextHolder {

    private static final ThreadLocal<String> threadValue = new ThreadLocal<>();

    private ContextHolder() {}

    public static String get() {
        return threadValue.get();
    }

    public static void set(String accountLoginName) {
        threadValue.set(accountLoginName);
    }

    public static void clear() {
        threadValue.remove();
    }
}
