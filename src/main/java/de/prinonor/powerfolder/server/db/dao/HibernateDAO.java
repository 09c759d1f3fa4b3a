/*
 * Generic Hibernate base for entity DAOs, giving id lookup, persist-or-merge storage with retry on
 * MySQL deadlocks, and delete. Subclasses supply the primary key through getIdOfClass, and the
 * entity class is read from their generic supertype. Each operation opens a session from the
 * HibernateDatabaseManager, commits it on success and rolls it back on a RuntimeException, with
 * profiling around the call. It also holds helpers for building LIKE patterns, which use '!' as
 * the escape character, plus a relevance ranking expression for name searches and a chunked
 * per-folder permission count.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.util.db.GenericDAO;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

import org.hibernate.Hibernate;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public abstract class HibernateDAO<T> extends Loggable implements GenericDAO<T> {
    protected HibernateDatabaseManager sProvider;

    protected DAOProvider dProvider;

    private Class<T> persistentClass;

    /**
     * Word separators, escaped for use in LIKE patterns.
     */
    private static final String[] wordSeparators = " .@-_".chars()
        .mapToObj(i -> escapeLike(String.valueOf((char) i)))
        .toArray(String[]::new);

    public HibernateDAO(DAOProvider dProvider) {
        sProvider = dProvider.getDatabaseManager();
        this.dProvider = dProvider;
        // Reads the type argument from the direct superclass, so a subclass must extend
        // HibernateDAO with a concrete entity type, as in HibernateDAO<FileLink>. Otherwise the
        // cast fails at construction.
        this.persistentClass = (Class<T>) ((ParameterizedType) getClass()
            .getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Returns the OID/name (PK) of the class. The class implementing the
     * DAOInterface should know what to return.
     */
    protected abstract String getIdOfClass(T entry);

    protected Class<T> getPersistentClass() {
        return persistentClass;
    }

    @Override
    public synchronized void delete(T entry) {
        ProfilingEntry per = Profiling.start();
        Session session = sProvider.beginSession();
        try {
            session.delete(entry);
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            // A stale-state failure, where the row was already changed or removed by someone else,
            // is rolled back and ignored. Any other exception is rethrown.
            if (Util.isStaleStateException(e)) {
                // OK
                return;
            } else {
                throw e;
            }
        }finally {
            Profiling.end(per);
        }
    }

    @Override
    public T getById(String id) {
        ProfilingEntry per = Profiling.start();
        Session session = sProvider.beginSession();
        try {
            T instance = getWithSession(id, session);
            sProvider.commit(session);
            return instance;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } finally {
            Profiling.end(per);
        }
    }

    @Override
    public void store(T entry) {
        // Holds the most recent deadlock exception, which is rethrown once the retry window runs
        // out.
        RuntimeException firstException = null;
        // Retries for up to 5000 ms, but only when Util.isMySQLDeadlock recognises the failure.
        // Any other exception ends the loop at once.
        Waiter w = new Waiter(5000L);
        while (!w.isTimeout()) {
            try {
                save(entry);
                return;
            } catch (RuntimeException e) {
                firstException = e;
                if (Util.isMySQLDeadlock(e)) {
                    w.waitABit();
                } else {
                    throw e;
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }
    }

    private synchronized void save(T entry) {
        ProfilingEntry per = Profiling.start();
        Session session = sProvider.beginSession();
        try {
            // The id lookup decides between persist for a new row and merge for an existing one,
            // so store works both as insert and as update.
            T dbEntry = getWithSession(getIdOfClass(entry), session);
            if (dbEntry == null) {
                // Auditable entries are stamped with the current web session account as creator on
                // insert, or as modifier on update.
                if (entry instanceof Auditable) {
                    ((Auditable)entry).setCreatedNowBy(WebAuth.getSessionAccount());
                }
                session.persist(entry);
            } else {
                if (entry instanceof Auditable) {
                    ((Auditable)entry).setModifiedNowBy(WebAuth.getSessionAccount());
                }
                session.merge(entry);
            }
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } finally {
            Profiling.end(per);
        }
    }

    protected static String folderPermissionLikePattern(String memberId) {
        // Both parts are escaped so '_' is literal. For example memberId "a_b" gives
        // "a!_b!_FP!_%", which matches every element beginning with "a_b_FP_".
        return escapeLike(memberId) + escapeLike("_FP_") + "%";
    }

    protected static String groupAdminPermissionId(String groupId) {
        // For example groupId "g1" gives "g1_GP_GroupAdminPermission".
        return groupId + "_GP_" + GroupAdminPermission.class.getSimpleName();
    }

    protected static String escapeLike(String raw) {
        // '!' is doubled first so the '!' characters added for '_' and '%' are not doubled again.
        // For example "50%_x!" becomes "50!%!_x!!". Queries using these patterns must declare '!'
        // as the escape character.
        return raw.replace("!", "!!").replace("_", "!_").replace("%", "!%");
    }

    protected String searchPattern(String s) {
        return encodeParameter(normalizeSearch(s));
    }

    static String normalizeSearch(String s) {
        // Escaping happens before '*' is turned into '%', so the wildcard survives while literal
        // '%' and '_' stay escaped. For example " Foo_* " becomes "foo!_%".
        return escapeLike(s.trim().toLowerCase()).replace("*", "%");
    }

    protected static List<String> queryWords(String query) {
        // Splits the trimmed, lower-cased query on runs of whitespace and keeps at most the first
        // 5 words, so "a b c d e f" gives [a, b, c, d, e].
        String[] split = query.trim().toLowerCase().split("\\s+");
        return new ArrayList<>(Arrays.asList(split).subList(0,
            Math.min(split.length, 5)));
    }

    protected String containsPattern(String s) {
        return "%" + searchPattern(s) + "%";
    }

    /**
     * Builds a CASE expression that ranks a term against the query; lower is better, so it can be
     * used as an ascending sort key. The rank is 0 for an exact match, 1 for a prefix match, 2
     * when the query, or every query word, starts a word in the term, 3 when the query, or every
     * word, occurs anywhere in it, and 4 otherwise. The patterns are lower-case, so the term
     * should be lower-cased to match without regard to case.
     */
    protected Expression<Integer> matchRank(CriteriaBuilder criteriaBuilder,
        Expression<String> term, String query) {
        String encodedQuery = searchPattern(NameMatcher.normalizeWord(query));

        Predicate prefixMatch = wordStartsWith(criteriaBuilder, term,
            encodedQuery);
        Predicate containsMatch = criteriaBuilder.like(term,
            "%" + encodedQuery + "%", '!');

        List<String> queryWords = NameMatcher.splitWords(query);
        // A single-word query keeps only the whole-query checks. With several words, a term also
        // ranks 2 or 3 when all words match individually in any order.
        if (queryWords.size() > 1) {
            Predicate[] prefixMatches = new Predicate[queryWords.size()];
            Predicate[] containsMatches = new Predicate[queryWords.size()];
            for (int i = 0; i < queryWords.size(); i++) {
                String encodedWord = searchPattern(queryWords.get(i));

                prefixMatches[i] = wordStartsWith(criteriaBuilder, term,
                    encodedWord);
                containsMatches[i] = criteriaBuilder.like(term,
                    "%" + encodedWord + "%", '!');
            }
            prefixMatch = criteriaBuilder.or(prefixMatch,
                criteriaBuilder.and(prefixMatches));
            containsMatch = criteriaBuilder.or(containsMatch,
                criteriaBuilder.and(containsMatches));
        }

        // Without wildcards the first LIKE acts as an equality test that still honours the '!'
        // escapes.
        return criteriaBuilder.<Integer>selectCase()
            .when(criteriaBuilder.like(term, encodedQuery, '!'), 0)
            .when(criteriaBuilder.like(term, encodedQuery + "%", '!'), 1)
            .when(prefixMatch, 2).when(containsMatch, 3).otherwise(4);
    }

    protected Predicate wordStartsWith(CriteriaBuilder criteriaBuilder,
        Expression<String> term, String encodedWord) {
        // One predicate for a match at the very start, plus one for each separator. For example
        // "report" matches "q1-report.pdf" through the "-" fragment.
        Predicate[] wordStartsWith = new Predicate[wordSeparators.length + 1];
        wordStartsWith[0] = criteriaBuilder.like(term, encodedWord + "%", '!');
        for (int i = 0; i < wordSeparators.length; i++) {
            wordStartsWith[i + 1] = criteriaBuilder.like(term,
                "%" + wordSeparators[i] + encodedWord + "%", '!');
        }
        return criteriaBuilder.or(wordStartsWith);
    }

    protected String encodeParameter(String s) {
        if (sProvider.isMsSql()) {
            // In SQL Server LIKE, '[' opens a character class. "[[]" is a class holding only '[',
            // so the bracket is matched literally.
            return s.replace("[", "[[]");
        }
        return s;
    }

    /**
     * Counts rows per folder with a caller-supplied SQL prefix, which must end where the OR-ed
     * "p.element LIKE ?" conditions can follow and must select columns named element and count.
     * Folders with no matching rows are left out of the map rather than given 0.
     */
    protected Map<FolderInfo, Integer> countPermissionsPerFolder(
        Collection<FolderInfo> folders, String sqlQuery)
    {
        Map<FolderInfo, Integer> count = new HashMap<>();
        if (folders == null || folders.isEmpty()) {
            return count;
        }
        // Indexing by id removes duplicate folders and skips null entries, and it lets result rows
        // be mapped back to their FolderInfo.
        Map<String, FolderInfo> foInfoByIds = new HashMap<>();
        for (FolderInfo f : folders) {
            if (f != null) {
                foInfoByIds.put(f.getId(), f);
            }
        }

        ProfilingEntry p = Profiling.start();
        Session session = sProvider.beginSession();
        try {
            // Ids are sent in chunks of 2000 so each statement stays within a bounded number of
            // bind parameters.
            for (List<String> chunk : chunk(new ArrayList<>(
                foInfoByIds.keySet())))
            {
                // count perms
                StringBuilder sql = new StringBuilder(sqlQuery);
                for (int i = 0; i < chunk.size(); i++) {
                    sql.append(i > 0 ? " OR " : "").append(
                        "p.element LIKE ?");
                }
                sql.append(" GROUP BY p.element");

                // execute
                SQLQuery q = session.createSQLQuery(sql.toString())
                    .addScalar("element", StringType.INSTANCE)
                    .addScalar("count", LongType.INSTANCE);
                q.setCacheable(true);
                for (int i = 0; i < chunk.size(); i++) {
                    // Each id becomes a prefix pattern "id%". Only encodeParameter is applied
                    // here, not escapeLike.
                    q.setParameter(i + 1, encodeParameter(chunk.get(i) + "%"));
                }

                // resolve
                List<Object[]> resultList = q.list();
                for (Object[] objects : resultList) {
                    String element = (String) objects[0];
                    int c = ((Number) objects[1]).intValue();

                    // The folder id is the text before the last "_FP_", so "abc_FP_x" maps to
                    // "abc". An element without that marker, or with it at index 0, is used whole
                    // as the id.
                    int l = element.lastIndexOf("_FP_");
                    String id = l > 0 ? element.substring(0, l) : element;
                    FolderInfo foInfo = foInfoByIds.get(id);
                    if (foInfo != null) {
                        // Several elements can belong to one folder, so their counts are summed:
                        // "abc_FP_x" with 3 and "abc_FP_y" with 2 give abc a total of 5.
                        count.merge(foInfo, c, Integer::sum);
                    }
                }
            }
            sProvider.commit(session);
            return count;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } finally {
            Profiling.end(p);
        }
    }

    /**
     * Splits into consecutive sublists of at most 2000 that are views of the given list, so 4500
     * ids give 2000, 2000 and 500, and an empty list gives no chunks.
     */
    protected List<List<String>> chunk(List<String> l) {
        List<List<String>> chunks = new ArrayList<>();
        for (int i = 0; i < l.size(); i += 2000) {
            List<String> chunk = l.subList(i, Math.min(l.size(), i + 2000));
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Gets the entry out of the session.
     *
     * @param id
     *            the OID of the object
     * @param session
     *            the session to query
     * @return null if not found
     */
    private T getWithSession(String id, Session session) {
        return session.get(persistentClass, id);
    }

    /**
     * Loads the object through a proxy and returns the initialized, unproxied
     * instance.
     *
     * @return null if not found
     */
    private T loadWithSession(String id, Session session) {
        try {
            // load returns a proxy without reading the row. unproxy forces the read, which raises
            // ObjectNotFoundException for a missing id, mapped here to null.
            return unproxy(session.load(persistentClass, id));
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the first result of the query, logging a warning if more than
     * one was found.
     */
    protected T uniqueResult(Query<?> query) {
        Collection<?> list = query.list();
        if (list.isEmpty())
            return null;
        if (list.size() > 1) {
            logWarning("Found multiple entries of " + getPersistentClass()
                + " where only one should have been found: " + list);
        }
        return (T) list.iterator().next();
    }

    /**
     * Returns null, not an empty list, when nothing matches. Otherwise it returns the whole list
     * and logs a warning when it holds more than one entry.
     */
    protected List<T> findResults(Query<?> query) {

        List<T> list = (List<T>) query.list();

        if (list.isEmpty())
            return null;
        if (list.size() > 1) {
            logWarning("Found multiple entries of " + getPersistentClass()
                + " where only one should have been found: " + list);
        }
        return list;
    }

    /**
     * "Unproxies" an entity possibly narrowing its type.
     *
     * @param entity
     *            The entity reference to be unproxied
     * @param <T>
     *            The type to narrow to. Make sure you have it right, or get
     *            ClassCastException
     * @return The real, unproxied entity instance.
     */
    @SuppressWarnings("unchecked")
    private static <T> T unproxy(T entity) {
        if (entity == null) {
            throw new NullPointerException(
                "Entity passed for initialization is null");
        }

        // Initializing first makes sure the proxy's target is loaded before getImplementation is
        // read.
        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity)
                .getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }

}
