/*
 * Caches authenticated Account objects in two expiring maps, one keyed by session credentials and
 * one by tokens, so repeated requests can skip full validation. A caller samples getGeneration,
 * validates, builds an entry with one of the create methods, then puts it with the sampled
 * generation; a put is dropped if an invalidation bumped the generation in between. Lookups drop
 * date-expired entries and, at most every REVALIDATE_INTERVAL_MILLIS, reload the account through a
 * caller-supplied function. Striped locks per key and per-thread HMAC and SHA-256 helpers are also
 * provided.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Non-blocking cache for the Account object.
 * <p>
 * The cache has two maps, one for sessions and one for tokens. Cached
 * accounts are revalidated every 5 seconds.
 *
 */
public final class AccountAuthCache {

    /**
     * The fixed interval for revalidation
     */
    public static final long REVALIDATE_INTERVAL_MILLIS = 5_000;

    /**
     * Both caches are built with 5 minutes and this entry bound; lookupEntry applies each entry's
     * own expiry and revalidation on top of that.
     */
    private static final int MAX_ENTRIES = 50_000;
    private static final SimpleCache<String, CacheEntry> sessionCache =
        new SimpleCache<>(5, TimeUnit.MINUTES, MAX_ENTRIES);
    private static final SimpleCache<String, CacheEntry> tokenCache =
        new SimpleCache<>(5, TimeUnit.MINUTES, MAX_ENTRIES);

    /**
     * Generation counter. Incremented by {@link #invalidateTokens} and
     * {@link #invalidateEverything}.
     * {@link #putTokenEntry} and {@link #putSessionEntry} check this counter
     * after writing into the cache and undo their own write if the counter was
     * incremented in the meantime.
     */
    private static final AtomicLong generation = new AtomicLong();

    /**
     * Lock stripes handed out per cache key by {@link #lockFor}.
     */
    private static final int LOCK_STRIPES = 32;
    /**
     * Keys whose stripe index collides share a monitor; the fixed count keeps the number of lock
     * objects independent of the number of keys.
     */
    private static final Object[] locks = new Object[LOCK_STRIPES];
    static {
        for (int i = 0; i < LOCK_STRIPES; i++) {
            locks[i] = new Object();
        }
    }

    /**
     * Random secret key for the HMAC, generated on class initialization.
     */
    final static byte[] secretKey = new byte[32];
    static {
        // A new key is drawn every time the class loads, so values from hmacSha256Base64 differ
        // after a restart and between server processes.
        new SecureRandom().nextBytes(secretKey);
    }

    /**
     * Mac instances are not shared between threads, so each thread gets its own, keyed once;
     * doFinal resets it for the next call. Key or algorithm failures surface as
     * IllegalStateException on a thread's first use.
     */
    private static final ThreadLocal<Mac> macHolder = ThreadLocal.withInitial(() -> {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    });

    /**
     * One digest per thread for the same reason; digest() resets it after each call.
     */
    private static final ThreadLocal<MessageDigest> digestHolder = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    });

    private AccountAuthCache() {
    }

    /**
     * Calculates the HMAC-SHA256 of the given string with the server's secret
     * key and returns it Base64-encoded. Thread-safe.
     */
    public static String hmacSha256Base64(String s) {
        return Base64.encodeBytes(macHolder.get().doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Calculates the SHA-256 of the given string and returns it Base64-encoded.
     * Thread-safe.
     */
    public static String sha256Base64(String s) {
        return Base64.encodeBytes(
            digestHolder.get().digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * @return The lock object for the given key.
     */
    public static Object lockFor(String key) {
        // hashCode may be negative and Java's % keeps the sign, so the sign bit is masked first:
        // hashCode -1 becomes 2147483647, and 2147483647 % 32 selects stripe 31. A null key
        // throws.
        return locks[(key.hashCode() & 0x7fffffff) % LOCK_STRIPES];
    }

    /**
     * @return The current generation counter. Must be sampled BEFORE the
     * account data is fetched so that {@link #putTokenEntry} can detect a concurrent
     * invalidation.
     */
    public static long getGeneration() {
        return generation.get();
    }

    /**
     * Returns the session-cache entry for the given key. Expired or (according to
     * the provider) vanished entries are removed from the cache.
     *
     * @param accountLookup function that returns the account identified by an
     *                      OID, or null if the account must no longer be usable.
     * @return The current cache entry or null if there is none.
     */
    public static CacheEntry getSessionEntry(String key, Function<String, Account> accountLookup) {
        return lookupEntry(sessionCache, key, accountLookup);
    }

    /**
     * Returns the token-cache entry for the given key. See {@link #getSessionEntry}.
     */
    public static CacheEntry getTokenEntry(String key, Function<String, Account> accountLookup) {
        return lookupEntry(tokenCache, key, accountLookup);
    }

    /**
     * Stores the entry in the session cache, but only if the generation
     * counter was not stamped by an invalidation since reading it.
     */
    public static void putSessionEntry(String key, CacheEntry entry, long generation) {
        storeEntry(sessionCache, key, entry, generation);
    }

    /**
     * Stores the entry in the token cache, but only if the generation
     * counter was not stamped by an invalidation since reading it.
     */
    public static void putTokenEntry(String key, CacheEntry entry, long generation) {
        storeEntry(tokenCache, key, entry, generation);
    }

    /**
     * Removes the session-cache entry for the given key.
     */
    public static void invalidateSessionEntry(String key) {
        sessionCache.invalidate(key);
    }

    /**
     * Removes the token-cache entry for the given key.
     */
    public static void invalidateTokenEntry(String key) {
        tokenCache.invalidate(key);
    }

    /**
     * Drops all cached entries from both caches.
     */
    public static void clearCaches() {
        // Unlike invalidateEverything this leaves the generation unchanged, so a put with an
        // earlier sampled generation is still stored afterwards.
        sessionCache.invalidateAll();
        tokenCache.invalidateAll();
    }

    // --- generic cache operations ---

    static CacheEntry lookupEntry(
        SimpleCache<String, CacheEntry> cache, String key,
        Function<String, Account> accountLookup)
    {
        // Entries missing from the cache give null at once. An entry last checked 4999 ms ago is
        // returned unchanged; at 5000 ms accountLookup runs, and a null result drops the entry.
        // The lookup runs without a lock, so concurrent callers may both revalidate; the volatile
        // fields make the replaced account visible to other threads.
        CacheEntry entry = cache.getValidEntry(key);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (entry.isExpired(now)) {
            cache.invalidate(key);
            return null;
        }
        if (now - entry.lastCheckedMillis >= REVALIDATE_INTERVAL_MILLIS) {
            Account account = accountLookup.apply(entry.accountOID);
            if (account == null) {
                cache.invalidate(key);
                return null;
            }
            // update in place - keeps the validTillMillis of the entry
            entry.account = account;
            // validTillMillis is final, so revalidation never extends an entry's lifetime.
            entry.lastCheckedMillis = now;
        }
        return entry;
    }

    static void storeEntry(
        SimpleCache<String, CacheEntry> cache, String key, CacheEntry entry,
        long generation)
    {
        // A null entry removes any existing value for the key instead of storing one. The counter
        // is checked again after put because an invalidation bumps it before removing entries: if
        // its removal ran just before this put, the second check sees the new generation and
        // withdraws the stale write.
        if (entry == null || AccountAuthCache.generation.get() != generation) {
            // No entry or an invalidation has happened meanwhile
            cache.invalidate(key);
            return;
        }
        cache.put(key, entry);
        if (AccountAuthCache.generation.get() != generation) {
            // Race condition with an invalidation - withdraw our own write
            cache.invalidate(key);
        }
    }

    // --- entry creation ---

    /**
     * Creates a cache entry for a freshly validated session cookie. Sessions
     * have no fixed expiration date, therefore the entry never expires by date.
     *
     * @param account The validated account.
     * @return The cache entry.
     */
    public static CacheEntry createEntry(Account account) {
        // Long.MAX_VALUE makes isExpired always false, so only revalidation, the cache's own
        // limits or explicit invalidation remove it; without a token ID it is untouched by
        // invalidateTokens and invalidateEverything.
        return new CacheEntry(account, null, Long.MAX_VALUE,
            System.currentTimeMillis());
    }

    /**
     * Creates a cache entry for a freshly validated token. The validity ends
     * with the expiration of the token.
     *
     * @param account The validated account.
     * @param cookie  The token string.
     * @param token   The DB token object - required for validity check and ID.
     * @return The cache entry or null if the token has an ID but the token
     * object or its expiration is missing.
     */
    public static CacheEntry createTokenEntry(Account account, String cookie, Token token) {
        // Without an embedded ID, the expiry comes from the token string alone and the entry can
        // only be removed by key, by account or by clearing.
        String id = Token.extractId(cookie);
        if (id == null) {
            // Token without ID - validity is taken from the token string only
            long validTo = Token.getValidTo(cookie);
            return new CacheEntry(account, null, validTo, System.currentTimeMillis());
        }
        if (token == null || token.getValidTo() == null) {
            // Token record missing or without expiration
            return null;
        }
        // The earlier expiry wins: a string valid until 10000 and a record valid until 8000 give
        // 8000, so shortening the record shortens the cached entry.
        long validTo = Math.min(
            Token.getValidTo(cookie),
            token.getValidTo().getTime());
        return new CacheEntry(account, id, validTo, System.currentTimeMillis());
    }

    /**
     * Creates a cache entry according to the validation requirements of a
     * token-like credential.
     */
    public static CacheEntry createValidatedEntry(Account account, String cookie,
        Function<String, Token> tokenLookup, boolean requireValidation)
    {
        // Without required validation, the cookie is ignored and a session-style entry with no
        // date expiry is returned.
        if (!requireValidation) {
            return createEntry(account);
        }
        // A null cookie skips the lookup and yields null. An entry is built only when the token
        // belongs to the same account OID; storing a null result removes any existing entry for
        // the key.
        Token token = cookie != null ? tokenLookup.apply(cookie) : null;
        if (token == null || token.getAccountInfo() == null
            || !account.getOID().equals(token.getAccountInfo().getOID()))
        {
            // Token does not exist or account does not match
            return null;
        }
        return createTokenEntry(account, cookie, token);
    }

    // --- invalidation ---

    /**
     * Invalidates cache entries of the given session / token.
     */
    public static void invalidateToken(String id) {
        invalidateTokens(Collections.singleton(id));
    }

    /**
     * Invalidates the cached credentials for the given sessions / tokens. Bumps
     * the generation counter because a token-creating request in flight might
     * put its own cache entry after this call.
     */
    public static void invalidateTokens(Collection<String> ids) {
        // An empty collection returns without bumping the generation. The IDs are copied into a
        // HashSet because the predicate runs once per cached entry in both caches.
        if (ids.isEmpty()) {
            return;
        }
        generation.incrementAndGet();
        Set<String> idSet = new HashSet<>(ids);
        tokenCache.invalidateEntry(e -> idSet.contains(e.tokenId));
        sessionCache.invalidateEntry(e -> idSet.contains(e.tokenId));
    }

    /**
     * Drops all token-cache entries and all session-cache entries that carry
     * a token ID.
     */
    public static void invalidateEverything() {
        // The generation is bumped before removal so in-flight puts are withdrawn; session entries
        // without a token ID survive.
        generation.incrementAndGet();
        tokenCache.invalidateAll();
        sessionCache.invalidateEntry(CacheEntry::hasTokenId);
    }

    /**
     * Invalidates all cached credentials of the given account.
     */
    public static void invalidateAccount(String accountOID) {
        // Matches on accountOID, fixed at entry creation; the generation is not changed here.
        sessionCache.invalidateEntry(e -> e.accountOID.equals(accountOID));
        tokenCache.invalidateEntry(e -> e.accountOID.equals(accountOID));
    }

    /**
     * @return Number of token-cache hits.
     */
    public static int getTokenCacheHits() {
        return tokenCache.getCacheHits();
    }

    /**
     * Package-private access to the underlying caches for code in this package.
     */
    static SimpleCache<String, CacheEntry> getSessionCache() {
        return sessionCache;
    }

    static SimpleCache<String, CacheEntry> getTokenCache() {
        return tokenCache;
    }

    /**
     * Cache entry for an authenticated account.
     */
    public static final class CacheEntry {

        /**
         * The account's OID - used to detect deleted accounts and by the
         * invalidation methods.
         */
        private final String accountOID;

        /**
         * The ID of the server-side token record. Null for sessions and
         * tokens without ID.
         */
        private final String tokenId;

        /**
         * The entry is invalid after this date. Set to {@link Long#MAX_VALUE}
         * for session cookies.
         */
        private final long validTillMillis;

        /**
         * The last time validity - expiration and existence is checked.
         */
        private volatile long lastCheckedMillis;

        /**
         * The last known good state of the account
         */
        private volatile Account account;

        /**
         * Rejecting a null account guarantees a non-null accountOID, so the equals calls in
         * invalidateAccount cannot fail. accountOID is taken once here; later account replacements
         * by lookupEntry do not change it.
         */
        CacheEntry(Account account, String tokenId, long validTillMillis, long lastCheckedMillis) {
            Reject.ifNull(account, "Account");
            this.accountOID = account.getOID();
            this.tokenId = tokenId;
            this.validTillMillis = validTillMillis;
            this.account = account;
            this.lastCheckedMillis = lastCheckedMillis;
        }

        /**
         * The currently cached state of the account.
         */
        public Account getAccount() {
            return account;
        }

        /**
         * @return True if this entry carries a token ID.
         */
        public boolean hasTokenId() {
            return tokenId != null;
        }

        /**
         * Strictly greater: with validTillMillis 1000 the entry is still valid at 1000 and expired
         * at 1001.
         */
        boolean isExpired(long now) {
            return now > validTillMillis;
        }
    }
}
