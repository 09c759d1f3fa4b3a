/*
 * Data access for file links: stores, finds and deletes FileLink rows through Hibernate and keeps
 * a small in-memory cache keyed by link id. Writes go through the inherited store/save logic,
 * which persists or merges, after first making sure the link's FolderInfo row exists. Lookups by
 * id read the cache first and fall back to the database, while every other query reads the
 * database directly. Single deletions drop one cache entry, but the bulk deletes cannot tell which
 * ids they removed, so they clear the whole cache whenever rows were affected. Each query method
 * opens a session and commits it in a finally block, even on early return.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

public class FileLinkDAO extends HibernateDAO<FileLink> implements
    de.prinonor.powerfolder.server.db.FileLinkDAO
{
    /**
     * Cache of links by FileLink.getId(). It is filled by store and findByID and emptied by the
     * delete methods.
     */
    private final SimpleCache<String, FileLink> linkCache;

    public FileLinkDAO(DAOProvider dProvider) {
        super(dProvider);
        // The cache is built with a 60 second lifetime, so an entry is only returned by
        // getValidEntry within that window.
        linkCache = new SimpleCache<>(60, TimeUnit.SECONDS);
    }

    public void store(FileLink fileLink) {
        // The FolderInfo is stored first so the link's reference to its folder resolves when the
        // link itself is persisted.
        dProvider.getFolderInfoDAO().storeIfMissing(fileLink.getFolderInfo());
        super.store(fileLink);
        // Caching after the store means a later findByID returns this exact instance without a
        // database round trip.
        linkCache.put(getIdOfClass(fileLink), fileLink);
    }

    @Override
    public void storeAll(Collection<FileLink> fileLinks) {
        // Each store call below opens and commits its own sessions, nested inside this outer
        // session, which is committed even if a store throws part way through.
        Session session = sProvider.beginSession();
        try {
            for (FileLink fileLink : fileLinks) {
                store(fileLink);
            }
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public FileLink findByFileInfo(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "FileInfo is blank");

        FolderInfo foInfo = fileInfo.getFolderInfo();
        boolean foInfoIsSubdir = foInfo.isSubFolder();
        // A link on a subfolder that inherits permissions is kept under its top folder. The lookup
        // is therefore made with the FileInfo returned by FileInfoFactory.mapToTopFolder, the same
        // mapping deleteByFileInfo uses, so both resolve to the same row.
        boolean useRoot = foInfoIsSubdir && foInfo.inheritsPermissions();
        FileInfo lookup = useRoot ? FileInfoFactory.mapToTopFolder(fileInfo)
            : fileInfo;

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<FileLink> query = builder.createQuery(FileLink.class);
            Root<FileLink> from = query.from(FileLink.class);
            query.where(
                builder.and(
                    builder
                        .equal(from.get("folderInfo"), lookup.getFolderInfo()),
                        builder.equal(
                            from.get("relativeName"), lookup.getRelativeName())));
            // Hibernate's uniqueResult returns null when nothing matches and throws when more than
            // one row matches. setCacheable lets the query cache answer repeated lookups.
            return session.createQuery(query).setCacheable(true).uniqueResult();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public List<FileLink> findByFilter(FileLinkFilterModel fileLinkFilterModel)
    {
        // A null folder list means no folder restriction, but a non-null empty list means match
        // nothing. It returns at once, which also keeps an empty IN clause out of the query.
        if (fileLinkFilterModel.getFolders() != null
            && fileLinkFilterModel.getFolders().isEmpty()) {
            return Collections.emptyList();
        }

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<FileLink> query = criteriaBuilder
                .createQuery(FileLink.class);
            Root<FileLink> fileLinkRoot = query.from(FileLink.class);

            List<Predicate> predicates = new ArrayList<>();

            if (fileLinkFilterModel.getFolders() != null && !fileLinkFilterModel.getFolders().isEmpty()) {
                predicates.add(fileLinkRoot.get("folderInfo").in(fileLinkFilterModel.getFolders()));
            }
            if (StringUtils.isNotBlank(fileLinkFilterModel.getQuery())) {
                // The user query is lower-cased, '*' becomes the SQL wildcard, and a trailing '%'
                // is added, so "Report*" becomes "report%" and "doc" becomes "doc%" (prefix
                // match).
                String queryString = fileLinkFilterModel.getQuery().toLowerCase().replace("*", "%");
                if (!queryString.endsWith("%")) {
                    queryString += "%";
                }
                // The pattern is matched against both the lower-cased relative name and the
                // lower-cased link id, so a link is found by its path or by its id.
                predicates.add(criteriaBuilder.or(
                    criteriaBuilder.like(criteriaBuilder.lower(fileLinkRoot.get("relativeName")), queryString),
                    criteriaBuilder.like(criteriaBuilder.lower(fileLinkRoot.get("id")), queryString)
                ));

            }
            // With no predicates the where clause is empty and every link is returned.
            query.where(predicates.toArray(new Predicate[0]));
            // Newest links come first.
            query.orderBy(criteriaBuilder.desc(fileLinkRoot.get("creationDate")));
            return session.createQuery(query).getResultList();
        } finally {
            sProvider.commit(session);
        }
    }


    @Override
    public Collection<FileLink> findByFolder(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<FileLink> query = criteriaBuilder
                .createQuery(FileLink.class);
            Root<FileLink> root = query.from(FileLink.class);
            query.where(criteriaBuilder.equal(root.get("folderInfo"), folderInfo));
            return session.createQuery(query).getResultList();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<FileLink> findByFolderAndQuery(FolderInfo folderInfo,
        String query) {
        Reject.ifNull(folderInfo, "FolderInfo is null");

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<FileLink> q = criteriaBuilder
                .createQuery(FileLink.class);
            Root<FileLink> root = q.from(FileLink.class);
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(criteriaBuilder.equal(root.get("folderInfo"), folderInfo));
            if (StringUtils.isNotBlank(query)) {
                // Same pattern building as findByFilter, but only the relative name is searched
                // and no ordering is applied.
                String queryString = query.toLowerCase().replace("*", "%");
                if (!queryString.endsWith("%")) {
                    queryString += "%";
                }
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("relativeName")), queryString));
            }
            q.where(predicates.toArray(new Predicate[0]));
            return session.createQuery(q).getResultList();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public FileLink findRootByFolder(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo is null");

        Session session = sProvider.beginSession();
        try {
            CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<FileLink> query = criteriaBuilder.createQuery(FileLink.class);
            Root<FileLink> root = query.from(FileLink.class);
            query.where(criteriaBuilder.and(
                criteriaBuilder.equal(root.get("folderInfo"), folderInfo),
                criteriaBuilder.equal(root.get("relativeName"), "")
            ));

            return session.createQuery(query).setCacheable(true).uniqueResult();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public void deleteByAccount(Account account) {
        Reject.ifNull(account, "Account is null");

        Session session = sProvider.beginSession();
        try {
            boolean changed;

            // An HQL bulk delete runs in the database without loading the entities, so the ids of
            // the removed links are unknown here.
            Query query = session
                .createQuery("delete from FileLink where oid= :accountOID");
            query.setParameter("accountOID", account.getOID());

            changed = query.executeUpdate() > 0;
            if (changed) {
                // The whole cache is cleared because the removed ids are unknown, and it is only
                // cleared when at least one row went away.
                linkCache.invalidateAll();
            }
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public void deleteByFolder(@NotNull FolderInfo folderInfo) {

        Session session = sProvider.beginSession();
        try {
            // Counting first skips the bulk delete, and the cache flush, when the folder has no
            // links. The finally block still commits the session.
            int count = countByFolder(session, folderInfo);
            if (count == 0) {
                return;
            }

            boolean changed;

            Query query = session.createQuery(
                "delete from FileLink where folderInfo_id=:folderInfoID");
            query.setParameter("folderInfoID", folderInfo.getId());

            changed = query.executeUpdate() > 0;
            if (changed) {
                linkCache.invalidateAll();
            }
        } finally {
            sProvider.commit(session);
        }
    }

    private int countByFolder(Session session, FolderInfo folderInfo) {
        CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaQuery<Long> countQuery = builder.createQuery(Long.class);
        Root<FileLink> root = countQuery.from(FileLink.class);
        countQuery.select(builder.count(root));
        countQuery.where(builder.equal(root.get("folderInfo"), folderInfo));
        return session.createQuery(countQuery).getSingleResult().intValue();
    }

    @Override
    public void deleteByFileInfo(@NotNull FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "fileInfo");

        FolderInfo foInfo = fileInfo.getFolderInfo();
        boolean foInfoIsSubdir = foInfo.isSubFolder();
        // Same subfolder-to-top-folder mapping as findByFileInfo, so this deletes exactly the link
        // that method would find.
        boolean useRoot = foInfoIsSubdir && foInfo.inheritsPermissions();

        FileInfo lookup = useRoot ? FileInfoFactory.mapToTopFolder(fileInfo)
            : fileInfo;

        Session session = sProvider.beginSession();
        try {
            boolean changed = false;

            Query query = session.createQuery(
                "from FileLink " + "where folderInfo_id=:folderInfoID AND "
                    + "relativeName = :dirname");

            query.setParameter("folderInfoID",
                lookup.getFolderInfo().getId());
            query.setParameter("dirname", lookup.getRelativeName());

            // The matching links are loaded and deleted one by one through the session, rather
            // than with a bulk statement.
            Collection<?> list = query.list();
            for (Object aList : list) {
                session.delete(aList);
                changed = true;
            }
            if (changed) {
                linkCache.invalidateAll();
            }
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public Collection<FileLink> findByAccount(Account account) {
        Reject.ifNull(account, "Account is null");

        Session session = sProvider.beginSession();
        try {
            Query query = session
                .createQuery("from FileLink where oid= :accountOID");
            query.setParameter("accountOID", account.getOID());
            // Results go to the query cache, so repeated lookups for the same account can skip the
            // database.
            query.setCacheable(true);
            return query.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public int removeExpired() {
        Session session = sProvider.beginSession();
        try {
            Query query = session
                .createQuery("delete from FileLink where expirationDate < :now");
            query.setParameter("now", new Date());
            int deleted = query.executeUpdate();
            if (deleted > 0) {
                linkCache.invalidateAll();
                logInfo("Removed " + deleted + " expired file links");
            }
            sProvider.commit(session);
            return deleted;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    public FileLink findByID(String id) {
        // Cache hit first. Only non-null results are cached below, so a missing id is looked up in
        // the database on every call.
        FileLink link = linkCache.getValidEntry(id);
        if (link != null) {
            return link;
        }
        link = super.getById(id);
        if (link != null) {
            linkCache.put(id, link);
        }
        return link;
    }

    public void delete(FileLink entry) {
        // The inherited delete swallows stale-state failures, so the cache entry is dropped even
        // when the row was already gone.
        super.delete(entry);
        linkCache.invalidate(getIdOfClass(entry));
    }

    @Override
    protected String getIdOfClass(FileLink fileLink) {
        // This id is both the primary key used by the inherited getById and save and the key of
        // linkCache.
        return fileLink.getId();
    }
}
