/*
 * Hibernate-backed storage and queries for Organization records: lookups by name or LDAP DN,
 * filtered and ranked searches, license and quota checks before storing, and aggregate counts over
 * accounts, storage and email domains. Every method opens a session from sProvider, closes it on
 * success, and on a RuntimeException aborts it and rethrows, so no session outlives a call. store
 * runs the user-limit check, then the storage check, then rewrites member accounts' validTill, and
 * only after closing that session hands the organization to the inherited store. Domain checks all
 * funnel into isDomainListInUseByOther, and both storage-quota methods funnel into sumStorageSize.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.jetbrains.annotations.NotNull;

/**
 * Implements OrganizationDAO on top of HibernateDAO, which supplies getById and the final store;
 * getIdOfClass makes the OID the key the base class works with.
 */
public class OrganizationDao extends HibernateDAO<Organization> implements
                                                               OrganizationDAO
{
    public OrganizationDao(DAOProvider provider) {
        super(provider);
    }

    /**
     * A null or blank name is rejected before any session is opened. uniqueResult gives null when
     * no organization has the name and throws if several rows match; the query may be answered
     * from Hibernate's query cache.
     */
    @Override
    public Organization findByName(String name) {
        Reject.ifBlank(name, "name is blank");

        final Session session = sProvider.beginSession();
        try {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            final CriteriaQuery<Organization> query = builder.createQuery(Organization.class);
            final Root<Organization> from = query.from(Organization.class);
            query.where(builder.equal(from.get("name"), name));
            final Organization org = session.createQuery(query)
                    .setCacheable(true).uniqueResult();
            sProvider.commit(session);
            return org;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Same flow as findByName but matches the ldapDN column, so a blank DN is rejected rather than
     * matching organizations without one.
     */
    @Override
    public Organization findByLdapDN(String ldapDN) {
        Reject.ifBlank(ldapDN, "ldapDN is blank");

        final Session session = sProvider.beginSession();
        try {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            final CriteriaQuery<Organization> query = builder.createQuery(Organization.class);
            final Root<Organization> from = query.from(Organization.class);
            query.where(builder.equal(from.get("ldapDN"), ldapDN));
            final Organization org = session.createQuery(query)
                    .setCacheable(true).uniqueResult();
            sProvider.commit(session);
            return org;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Synchronized on this DAO instance, so two stores cannot both pass the user-limit sum before
     * either has written its new value. Any exception from the checks or the account update skips
     * super.store entirely.
     */
    @Override
    public synchronized void store(Organization org) {
        final Session session = sProvider.beginSession();
        WebAuth.getSessionAccount();
        try {
            // Runs only when the license sets a positive limit and the organization has its own
            // maximum. Example: license 100, other organizations summing to 70, this one asking
            // for 40 gives 110 > 100 and throws; asking for 30 reaches exactly 100 and passes.
            if (LicenseLimits.maxUsers > 0 && org.hasMaxUsers()) {
                long maxUsers = sumMaxUsersExcept(org);
                if (org.getMaxUsers() + maxUsers > LicenseLimits.maxUsers) {
                    throw new OrganizationMaxUsersException(LicenseLimits.maxUsers, org);
                }
            }
            // Compares the storage already allotted to member accounts with the subscription size:
            // lowering the quota to 500 while accounts hold 600 throws and nothing is stored.
            if (!org.getOSSubscription().isUnlimited()) {
                // only limited subscriptions are checked against the quota
                long storageUsage = getAssignedStorage(org.getOID());
                if (storageUsage > org.getOSSubscription().getStorageSize()) {
                    throw StorageLimitException.forBelowQuotas(org);
                }
            }
            // Align validTill of the organization's accounts
            updateAccountValidTill(org, session);
            sProvider.commit(session);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }

        super.store(org);
    }

    /**
     * Builds an HQL bulk update that sets member accounts' validTill to the organization's new
     * date, but only for accounts whose date is later, null, or equal to the stored organization's
     * old date. Example: old day 200, new day 150: accounts at 200 and 300 move to 150, one at 120
     * keeps its date; with new day 250, the account at 200 follows to 250 because it matched the
     * old date, while one at 120 stays.
     */
    private void updateAccountValidTill(Organization org, Session session) {
        // Read before the update; null for an organization not yet stored. The oldValidTill clause
        // and its parameter are added under the same condition, because a clause without its
        // parameter, or a parameter without its clause, makes the query fail.
        Organization oldOrg = getById(org.getOID());
        String sql = "UPDATE Account";
        sql += " ";
        sql += "SET ";
        sql += "validTill";
        sql += " = :validTill";
        sql += " ";
        sql += "WHERE ";
        sql += "organizationOID";
        sql += " = :orgId";
        sql += " AND ";
        sql += "(";
        sql += "validTill";
        sql += " > :validTill";
        sql += " OR ";
        sql += "validTill";
        sql += " is NULL";
        if (oldOrg != null) {
            sql += " OR ";
            sql += "validTill";
            sql += " = :oldValidTill";
        }
        sql += ")";
        final Query q = session.createQuery(sql);
        q.setParameter("orgId", org.getOID());
        q.setTimestamp("validTill", org.getOSSubscription().getValidTill());
        if (oldOrg != null) {
            q.setTimestamp("oldValidTill", oldOrg.getOSSubscription().getValidTill());
        }
        q.executeUpdate();
    }

    /**
     * Loads every organization with no ordering or paging; it shares the instance monitor with
     * store, so it waits for a running store.
     */
    @Override
    public synchronized List<Organization> findAll() {
        final Session session = sProvider.beginSession();
        try {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            final CriteriaQuery<Organization> query = builder.createQuery(Organization.class);
            query.from(Organization.class);
            final List<Organization> orgs = session.createQuery(query).getResultList();
            sProvider.commit(session);
            return orgs;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * All criteria are combined with AND: admin account, name text, explicit OID list and expiry
     * state. An unresolvable admin or an admin without organization permissions returns an empty
     * list before the main query runs. Results are ordered by match rank and then name, and paged
     * when maxResults is positive.
     */
    @Override
    public List<Organization> search(OrganizationFilterModel filter) {
        final Session session = sProvider.beginSession();
        List<Organization> list = new ArrayList<>(0);
        try {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            final CriteriaQuery<Organization> query = builder.createQuery(Organization.class);
            final Root<Organization> from = query.from(Organization.class);
            List<Predicate> restriction = new ArrayList<>();
            // A username without an OID is resolved first as a username, then as an email; the
            // resolved OID is written back into the caller's filter, so reusing the filter skips
            // this lookup.
            if (StringUtils.isNotBlank(filter.getAdminAccountUsername())
                    && StringUtils.isBlank(filter.getAdminAccountOID())) {
                // Find OID by username or email
                Account acc = dProvider.getAccountDAO().findByUsername(filter.getAdminAccountUsername());
                if (acc == null) {
                    acc = dProvider.getAccountDAO().findByLogin(filter.getAdminAccountUsername());
                }
                if (acc == null) {
                    // Abort query
                    sProvider.commit(session);
                    return Collections.emptyList();
                }
                filter.setAdminAccountOID(acc.getOID());
            }
            // Permission elements ending in "_OP_" plus the simple class name carry the
            // organization OID before that suffix: "abc_OP_OrganizationAdminPermission" yields
            // "abc". Elements of other permission types are skipped.
            if (StringUtils.isNotBlank(filter.getAdminAccountOID())) {
                // Grab all OIDs the account has OrgAdminPermission on
                SQLQuery permQuery = session.
                        createSQLQuery("SELECT DISTINCT p.element FROM Account_permissions AS p WHERE p.Account_oid = :accountoid");
                permQuery.setParameter("accountoid", filter.getAdminAccountOID());
                List<String> result = permQuery.list();
                List<String> orgoids = new ArrayList<>();
                String query_prefix = "_OP_" + OrganizationAdminPermission.class.getSimpleName();
                for (String r : result) {
                    if (r.endsWith(query_prefix)) {
                        orgoids.add(r.substring(0, r.length() - query_prefix.length()));
                    }
                }
                // Without any admin permission no organization can match, so the query is not
                // built at all.
                if (orgoids.isEmpty()) {
                    // Abort query
                    sProvider.commit(session);
                    return Collections.emptyList();
                }
                restriction.add(from.get("oid").in(orgoids));
            }
            // The name matches either as a pattern built by containsPattern against the
            // lower-cased name, with '!' as escape character, or as an exact OID, so pasting an
            // OID into the search text also finds that organization.
            String name = StringUtils.isNotBlank(filter.getName()) ? filter.getName() : null;
            if (name != null) {
                final String pattern = containsPattern(name);
                Predicate p = builder.or(builder.like(builder.lower(from.<String>get("name")), pattern, '!'),
                        builder.equal(from.get("oid"), filter.getName()));
                restriction.add(p);
            }
            // Each OID becomes an equality and they are ORed; an empty list adds no restriction,
            // unlike the admin case, which returns nothing.
            if (filter.getOrgOIDs() != null) {
                List<Predicate> orgOIDs = new ArrayList<>();
                for (String compareOrgOID : filter.getOrgOIDs()) {
                    orgOIDs.add(builder.equal(from.get("oid"), compareOrgOID));
                }
                if (!orgOIDs.isEmpty()) {
                    restriction.add(builder.or(orgOIDs.toArray(new Predicate[0])));
                }
            }
            // Null means no restriction. TRUE keeps organizations whose validTill is set and
            // before now; FALSE keeps those with no date or one at or after now, so the two
            // choices split all organizations between them.
            if (filter.getExpiredOnly() != null) {
                Path<Date> validTill = from.get("osSubscription").get("validTill");
                if (Boolean.TRUE.equals(filter.getExpiredOnly())) {
                    restriction.add(builder.isNotNull(validTill));
                    restriction.add(builder.lessThan(validTill, new Date()));
                } else {
                    restriction.add(builder.or(
                            builder.isNull(validTill),
                            builder.greaterThanOrEqualTo(validTill, new Date())
                    ));
                }
            }
            // An empty predicate array leaves the query unrestricted.
            query.where(restriction.toArray(new Predicate[0]));

            Order orderName = builder.asc(from.get("name"));

            // With a name, the rank from matchRank over the lower-cased name sorts first and the
            // name breaks ties; otherwise only the name orders.
            if (name != null) {
                final Expression<String> lowerName = builder.lower(from.get("name"));
                query.orderBy(builder.asc(matchRank(builder, lowerName, name)), orderName);
            } else {
                query.orderBy(orderName);
            }

            final Query<Organization> q = session.createQuery(query);
            // Offset is applied only together with a positive maxResults; zero or less returns
            // every match.
            if (filter.getMaxResults() > 0) {
                q.setFirstResult(filter.getOffset());
                q.setMaxResults(filter.getMaxResults());
            }
            list = q.getResultList();
            sProvider.commit(session);
            return list;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        } finally {
            // Runs on whatever list holds: the results on success, the initial empty list after an
            // early return or exception, so it does nothing then.
            for (Organization org : list) {
                org.convertCollections();
            }
        }
    }

    /**
     * Sums maxUsers over other organizations with a positive limit, leaving out rows equal to
     * 999999999 and this organization's own row, so an update is not counted with both its old and
     * new value. SUM over no rows is null, which becomes 0; parameters 1 and 2 bind the two '?' in
     * order.
     */
    private long sumMaxUsersExcept(Organization org) {
        Session session = sProvider.beginSession();
        try {
            final SQLQuery query = session.createSQLQuery("SELECT SUM(maxUsers) FROM Organization WHERE maxUsers > 0 AND maxUsers != ? AND oid != ?");
            query.setParameter(1, Integer.valueOf(999999999));
            query.setParameter(2, org.getOID());
            final Number number = (Number) query.uniqueResult();
            final long sum = number != null ? number.longValue() : 0L;
            sProvider.commit(session);
            return sum;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    @Override
    protected String getIdOfClass(Organization org) {
        return org.getOID();
    }

    /**
     * A null or blank OID counts accounts without an organization instead of all accounts. COUNT
     * always yields one row; the null check only guards the conversion.
     */
    @Override
    public long countAccounts(String orgOID) {
        final Session session = sProvider.beginSession();
        try {
            SQLQuery query;
            if (StringUtils.isNotBlank(orgOID)) {
                query = session.createSQLQuery("SELECT COUNT(*) AS count FROM Account WHERE organizationOID = :orgoid").
                        addScalar("count", LongType.INSTANCE);
                query.setParameter("orgoid", orgOID);
            }
            else {
                query = session.createSQLQuery("SELECT COUNT(*) AS count FROM Account WHERE organizationOID is NULL").
                        addScalar("count", LongType.INSTANCE);
            }
            final Number number = (Number) query.uniqueResult();
            final long sum = number != null ? number.longValue() : 0L;
            sProvider.commit(session);            
            return sum;
        }
        catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * Sums the storage sizes of member accounts' subscriptions, the allotted space; getUsedStorage
     * instead adds up storage recorded on folder settings.
     */
    @Override
    public long getAssignedStorage(String orgOID) {
        return sumStorageSize(orgOID, null);
    }

    /**
     * Same total, minus the given account's stored allotment, so the account is not counted
     * against itself.
     */
    @Override
    public long getAssignedStorageExcept(Organization org, Account acc) {
        return sumStorageSize(org.getOID(), acc);
    }

    /**
     * First sums storageSize over accounts with this organizationOID, with null for no accounts
     * becoming 0. With exceptAcc, its stored size is subtracted only if the account exists, the
     * size is positive and it does not exceed the total, so the result never goes negative.
     * Example: total 1000, account 300 gives 700; an account size of 1200 leaves 1000.
     */
    private long sumStorageSize(String orgOID, Account exceptAcc) {
        final Session session = sProvider.beginSession();
        try {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Long> query = builder.createQuery(Long.class);
            final Root<Account> from = query.from(Account.class);
            Expression<Long> sumExpression = from
                    .get("osSubscription").<Long>get("storageSize");
            query.select(builder.sum(sumExpression));
            query.where(builder.equal(from.get("organizationOID"), orgOID));

            final Long sum = session.createQuery(query).setCacheable(true).uniqueResult();
            long orgStorageUsage = sum != null ? sum : 0L;

            if (exceptAcc != null) {
                CriteriaQuery<Long> countQuery = builder.createQuery(Long.class);
                final Root<Account> accountRoot = countQuery.from(Account.class);
                countQuery.select(builder.count(accountRoot));
                countQuery.where(builder.equal(accountRoot.get("oid"), exceptAcc.getOID()),
                        builder.equal(accountRoot.get("organizationOID"), orgOID));
                final Long count = session.createQuery(countQuery).uniqueResult();
                boolean exists = count != null && count > 0;
                if (exists) {
                        CriteriaQuery<Long> dataQuery = builder.createQuery(Long.class);
                        final Root<Account> innerFrom = dataQuery.from(Account.class);
                        dataQuery.select(builder.sum(innerFrom
                                .get("osSubscription").<Long>get("storageSize")));
                        dataQuery.where(builder.equal(innerFrom.get("oid"), exceptAcc.getOID()));
                        final Long accSum = session.createQuery(dataQuery).uniqueResult();
                        long accStorageSize = accSum != null ? accSum : 0L;
                        if (orgStorageUsage > 0  && accStorageSize > 0
                                && accStorageSize <= orgStorageUsage) {
                            orgStorageUsage -= accStorageSize;
                        }
                }
            }
            sProvider.commit(session);
            return orgStorageUsage;
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }

    /**
     * A blank OID returns 0 without opening a session. Adds used and archived storage of all
     * folder settings of the organization; COALESCE turns each empty sum into 0, so an
     * organization without folders gives 0. The finally block closes the session on both paths.
     */
    @Override
    public long getUsedStorage(String organizationOID) {
        if (StringUtils.isBlank(organizationOID)) {
            return 0;
        }
        final Session session = sProvider.beginSession();
        boolean rolledBack = false;
        try {
            final Query<Long> query = session.createQuery(
                    "SELECT COALESCE(SUM(fs.usedStorage), 0) + COALESCE(SUM(fs.archivedStorage), 0) FROM FolderSettings fs WHERE fs.organizationOID = :orgOID");
            query.setParameter("orgOID", organizationOID);
            query.setCacheable(true);
            final Long sum = query.uniqueResult();
            return sum != null ? sum : 0L;
        }
        catch (RuntimeException e) {
            sProvider.rollback(session);
            rolledBack = true;
            throw e;
        }
        finally {
            if (!rolledBack) {
                sProvider.commit(session);
            }
        }
    }

    @Override
    public boolean isEmailDomainInUse(@NotNull String email) {
        if (!Util.isValidEmail(email)) {
            return false;
        }
        String domain = email.substring(email.lastIndexOf("@") + 1).toLowerCase();
        return isDomainListInUse(Organization.prepareDomains(domain));
    }

    /**
     * No organization is excluded, so a domain owned by any organization counts as in use.
     */
    @Override
    public boolean isDomainListInUse(List<String> domains) {
        return isDomainListInUseByOther(null, domains);
    }

    /**
     * Parses the domain list text with prepareDomains before checking it against all other
     * organizations.
     */
    @Override
    public boolean isDomainInUseByOther(Organization organization, String domainList) {
        return isDomainListInUseByOther(organization, Organization.prepareDomains(domainList));
    }

    /**
     * A null or empty list returns false without a query. With an organization, its own domain
     * rows are excluded, so re-saving its existing domains is not reported as a conflict; any
     * matching row gives true.
     */
    public boolean isDomainListInUseByOther(Organization organization, List<String> domains) {
        if (domains == null || domains.isEmpty()) {
            return false;
        }

        final Session session = sProvider.beginSession();
        try {
            SQLQuery query;
            if (null != organization) {
                query = session.createSQLQuery(
                        "SELECT COUNT(domain) AS count FROM Organization_domains WHERE Organization_oid != :oid AND domain IN :domains")
                        .addScalar("count", LongType.INSTANCE);
                query.setParameter("oid", organization.getOID());
            } else {
                query = session.createSQLQuery(
                        "SELECT COUNT(domain) AS count FROM Organization_domains WHERE domain IN :domains")
                        .addScalar("count", LongType.INSTANCE);
            }
            query.setParameterList("domains", domains);
            final Number number = (Number) query.uniqueResult();

            final long matches = number.longValue();
            sProvider.commit(session);
            return matches > 0;
        }
        catch (RuntimeException e) {
            sProvider.rollback(session);
            throw e;
        }
    }
}
