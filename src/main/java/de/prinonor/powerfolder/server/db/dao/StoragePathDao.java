/*
 * Persists StoragePath entities through Hibernate criteria queries. It looks up a path exactly,
 * lists all paths or only the enabled ones sorted by path, and stores a path only after checking
 * that no other entity already uses it. The enabled list is kept in a five-second cache under a
 * single key. store and delete invalidate that key, so a change is visible to the next listEnabled
 * call instead of only after expiry. listConnected builds on listEnabled, so it reads from the
 * same cache.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.StoragePathDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class StoragePathDao extends HibernateDAO<StoragePath>
        implements StoragePathDAO
{

    /**
     * Sole cache key; the cache only ever holds the enabled-path list.
     */
    private static final String ENABLED_KEY = "enabled";
    // Short-lived cache of the enabled storage paths
    private final SimpleCache<String, List<StoragePath>> cache = new SimpleCache<>(
            5, TimeUnit.SECONDS);

    public StoragePathDao(DAOProvider sProvider) {
        super(sProvider);
    }

    @Override
    protected String getIdOfClass(StoragePath storagesPath) {
        return storagesPath.getID();
    }

    /**
     * Returns null when no row matches, and uniqueResult throws if more than one row has the path.
     * The session is closed on success; on any runtime failure it is rolled back and the exception
     * rethrown.
     */
    @Override
    public StoragePath findByPath(String path) {
        Reject.ifBlank(path, "path is blank");
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<StoragePath> cq = cb
                    .createQuery(StoragePath.class);
            Root<StoragePath> pathCol = cq
                    .from(StoragePath.class);
            cq.where(cb.equal(pathCol.get("path"), path));
            Query<StoragePath> c = s
                    .createQuery(cq);
            c.setCacheable(true);
            StoragePath storagePath = c.uniqueResult();
            sProvider.commit(s);
            return storagePath;
        } catch (RuntimeException pe) {
            sProvider.rollback(s);
            throw pe;
        }
    }

    @Override
    public List<StoragePath> listAll() {
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<StoragePath> cq = cb
                    .createQuery(StoragePath.class);
            Root<StoragePath> paths = cq
                    .from(StoragePath.class);
            Order order = cb.asc(paths.get("path"));
            cq.orderBy(order);

            Query<StoragePath> c = s
                    .createQuery(cq);
            c.setCacheable(true);
            return c.getResultList();
        } finally {
            sProvider.commit(s);
        }
    }

    @Override
    public synchronized void store(StoragePath path) {
        Reject.ifNull(path, "StoragePath");
        Reject.ifTrue(StringUtils.isBlank(path.getPath()),
                "StoragePath.path");

        Session s = sProvider.beginSession();
        boolean rolledBack = false;
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<Long> cq = cb.createQuery(Long.class);
            Root<StoragePath> path2 = cq
                    .from(StoragePath.class);
            cq.select(cb.count(path2));
            // Counts other rows with the same path; leaving out the entity's own ID lets an
            // existing entity be stored again unchanged. Example: storing ID 7 with path /data
            // passes if only ID 7 has /data, but storing ID 8 with /data throws
            // IllegalArgumentException.
            cq.where(
                    cb.and(cb.equal(path2.get("path"),
                                    path.getPath()),
                            cb.notEqual(path2.get("id"),
                                    path.getID())));

            Query<Long> c = s.createQuery(cq);
            c.setCacheable(true);
            long exists = c.getSingleResult();
            if (exists > 0) {
                throw new IllegalArgumentException(
                        "Unable to store. StoragePath " + path.getPath()
                                + " already existing.");
            }
            super.store(path);
            // Invalidated only after a successful store, so the next listEnabled call reloads from
            // the database.
            cache.invalidate(ENABLED_KEY);
        } catch (RuntimeException pe) {
            sProvider.rollback(s);
            rolledBack = true;
            throw pe;
        } finally {
            if (!rolledBack) {
                sProvider.commit(s);
            }
        }
    }

    @Override
    public void delete(StoragePath storagesPath) {
        super.delete(storagesPath);
        cache.invalidate(ENABLED_KEY);
    }

    @Override
    public List<StoragePath> listEnabled() {
        // Within the five-second window every caller receives the same cached list object.
        List<StoragePath> cached = cache.getValidEntry(ENABLED_KEY);
        if (cached != null) {
            return cached;
        }
        Session s = sProvider.beginSession();
        try {
            CriteriaBuilder cb = s.getCriteriaBuilder();
            CriteriaQuery<StoragePath> cq = cb
                    .createQuery(StoragePath.class);
            Root<StoragePath> path = cq
                    .from(StoragePath.class);
            cq.where(cb.equal(path.get("enabled"), true));
            Order order = cb.asc(path.get("path"));
            cq.orderBy(order);

            Query<StoragePath> c = s
                    .createQuery(cq);
            c.setCacheable(true);
            List<StoragePath> enabled = c.getResultList();
            cache.put(ENABLED_KEY, enabled);
            return enabled;
        } finally {
            sProvider.commit(s);
        }
    }

    @Override
    public List<StoragePath> listConnected() {
        // Filtering happens in memory on the cached enabled list, so a change made outside store
        // or delete shows up here only after the cache entry expires.
        List<StoragePath> enabled = listEnabled();
        if (enabled.isEmpty()) {
            return Collections.emptyList();
        }
        List<StoragePath> connected = new ArrayList<>(enabled
                .size());
        for (StoragePath path : enabled) {
            if (path.isConnected()) {
                connected.add(path);
            }
        }
        return connected;
    }
}
