/*
 * Session cache for web sessions kept in the database: besides Jetty's own expiry handling it can
 * drop the sessions left in memory that are invalid or have passed their inactivity limit (for
 * example after their rows were purged from the database), so the cache does not keep them.
 */
package de.prinonor.powerfolder.server.web.core;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

public class CleaningSessionCache extends DefaultSessionCache {

    private static final Logger LOG = Logger.getLogger(CleaningSessionCache.class.getName());

    public CleaningSessionCache(SessionHandler handler) {
        super(handler);
    }

    /**
     * Removes invalid and expired sessions from the memory cache (the database rows are purged by
     * the session data store).
     *
     * @return the number of sessions removed.
     */
    public int purgeOrphanedSessions() {
        long now = System.currentTimeMillis();
        int removed = 0;
        for (Session session : new ArrayList<>(_sessions.values())) {
            if (isOrphaned(session, now)) {
                _sessions.remove(session.getId(), session);
                removed++;
            }
        }
        if (removed > 0 && LOG.isLoggable(Level.FINE)) {
            LOG.fine("Removed " + removed + " orphaned web sessions from cache");
        }
        return removed;
    }

    private static boolean isOrphaned(Session session, long now) {
        if (!session.isValid()) {
            return true;
        }
        try {
            int maxInactive = session.getMaxInactiveInterval();
            return maxInactive > 0
                && session.getLastAccessedTime() + maxInactive * 1000L < now;
        } catch (IllegalStateException e) {
            // Invalidated concurrently.
            return true;
        }
    }
}
