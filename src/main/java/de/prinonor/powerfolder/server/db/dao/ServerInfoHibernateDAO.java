/*
 * Persists server entries (ServerInfo) through Hibernate and keeps their dependent rows
 * consistent. Storing first writes the server's node MemberInfo through the member DAO, then the
 * entry itself. Deleting a federated server first removes its server data, account links, folder
 * permissions and folder settings through the other DAOs from dProvider, then its references, and
 * finally the entry. The finder queries split entries by whether a node is attached: with a node
 * an entry is active, without one it is a federated service, and without one but with both validation
 * timestamps set it is inactive.
 */
package de.prinonor.powerfolder.server.db.dao;

import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MemberInfoDAO;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

public class ServerInfoHibernateDAO extends HibernateDAO<ServerInfo> implements ServerInfoDAO {

    private static final String NICK_PATH = "node.nick";
    private static final String ID_PATH = "node.id";

    public ServerInfoHibernateDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    /**
     * An entry loaded without an id gets one from migrateId before the id is returned, so callers
     * always receive the id the entry now carries.
     */
    @Override
    protected String getIdOfClass(ServerInfo entity) {
        if (entity.getId() == null) {
            entity.migrateId();
        }
        return entity.getId();
    }

    /**
     * Writes the node first so the entry's node reference has a matching MemberInfo row. A node
     * without a connect address is inserted only if no row with its id exists, so it never
     * overwrites stored data. A node with a connect address always replaces the stored one. A null
     * node skips straight to storing the entry.
     */
    @Override
    public void store(ServerInfo serverInfo) {
        MemberInfoDAO memberInfoDAO = dProvider.getMemberInfoDAO();
        MemberInfo memberInfo = serverInfo.getNode();
        if (memberInfo != null) {
            if (memberInfo.getConnectAddress() == null) {
                // Store only if not yet created
                MemberInfo dbNodeInfo = memberInfoDAO.getById(memberInfo.id);
                if (dbNodeInfo == null) {
                    memberInfoDAO.store(memberInfo);
                }
            } else {
                // Store always if a connect address is known
                memberInfoDAO.store(memberInfo);
            }
        }
        super.store(serverInfo);
    }

    @Override
    public List<ServerInfo> findAllServers() {
        Session session = sProvider.beginSession();
        try {
            // Returns all entries ordered by node nick, including those without a node.
            Query q = session.createQuery("FROM ServerInfo " + "ORDER BY node.nick ASC");
            q.setCacheable(true);
            // The session is closed in finally even when the query fails, with no rollback.
            return q.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public List<ServerInfo> findActiveServers() {
        Session session = sProvider.beginSession();
        try {
            Query q = session.createQuery("FROM ServerInfo "
                + "WHERE node IS NOT NULL "
                + "ORDER BY node.nick ASC");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public List<ServerInfo> findFederatedServices() {
        Session session = sProvider.beginSession();
        try {
            Query q = session.createQuery("FROM ServerInfo WHERE node IS NULL");
            q.setCacheable(true);
            return q.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public List<ServerInfo> findInactiveServers() {
        Session session = sProvider.beginSession();
        try {
            // A subset of findFederatedServices: only node-less entries that have both
            // validationReceived and validationSend set.
            Query query = session.createQuery("FROM ServerInfo WHERE "
                + "node IS NULL AND "
                + "validationReceived IS NOT NULL AND "
                + "validationSend IS NOT NULL");
            query.setCacheable(true);
            return query.list();
        } finally {
            sProvider.commit(session);
        }
    }

    @Override
    public ServerInfo findByID(String id) {
        return super.getById(id);
    }

    /**
     * Looks up a node-less entry by web URL. The argument is trimmed and lowercased while the
     * column is compared as stored, so only entries saved in lowercase match. A null address is
     * rejected, and more than one match makes uniqueResult throw.
     */
    @Override
    public ServerInfo findByAddress(String address) {
        Reject.ifNull(address, "String is null");
        Session session = sProvider.beginSession();
        boolean rolledBack = false;
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<ServerInfo> c = cb.createQuery(ServerInfo.class);
            Root<ServerInfo> root = c.from(ServerInfo.class);
            c.where(cb.and(
                cb.isNull(root.get("node")),
                cb.equal(root.get("webUrl"), address.trim().toLowerCase())));
            Query<ServerInfo> q = session.createQuery(c);
            q.setCacheable(true);
            return q.uniqueResult();
        } catch (RuntimeException e) {
            // On failure the session is rolled back here, and finally leaves it alone.
            sProvider.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            if (!rolledBack) {
                sProvider.commit(session);
            }
        }
    }

    /**
     * Reads only the lastUpTime column of the entry with this id. A missing entry or an empty
     * column yields Date(0), the epoch, so callers can compare the result without a null check.
     */
    @Override
    public Date findLastSeenDate(@NotNull String serverInfoId) {
        Session session = sProvider.beginSession();
        boolean rolledBack = false;
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<java.util.Date> query = cb.createQuery(Date.class);
            Root<ServerInfo> r = query.from(ServerInfo.class);
            query.select(r.get("lastUpTime"));
            query.where(cb.equal(r.get("id"), serverInfoId));
            Query<Date> q = session.createQuery(query);
            q.setCacheable(true);
            Date result = q.uniqueResult();
            if (result != null) {
                return result;
            }
            return new Date(0);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            if (!rolledBack) {
                sProvider.commit(session);
            }
        }
    }

    /**
     * Deletes the server and its dependent objects manually.
     */
    @Override
    public synchronized void delete(ServerInfo serverInfo) {
        // Because the method is synchronized, two deletions through the same DAO instance never
        // interleave their cleanup steps.
        Session session = sProvider.beginSession();
        boolean rolledBack = false;
        try {
            // For federated services the dependents go first: the server data, the account links
            // to the server, and then the folders whose settings name this server. A folder
            // flagged as stored in federation loses all its permissions in every account and group
            // that holds one, and each holder is stored again. Other folders only log a warning
            // and keep their permissions. The folder settings are deleted either way.
            if (serverInfo.isFederatedService()) {
                dProvider.getTokenDAO().deleteByService(serverInfo.getId());
                dProvider.getAccountDAO().detachServer(serverInfo);
                dProvider.getAccountDAO().removeServerReferences(serverInfo);
                Collection<FolderSettings> storedServers = dProvider.getFolderSettingsDAO().findByServer(serverInfo);
                for (FolderSettings folder : storedServers) {
                    if (folder.isStoredInFederation()) {
                        Collection<Account> list = dProvider.getAccountDAO().findAllWithFolder(folder.getFolder());
                        for (Account element : list) {
                            element.revokeAllFolderPermission(folder.getFolder());
                            // The loaded account may still hold its token for the server.
                            element.setToken(serverInfo, null);
                            dProvider.getAccountDAO().store(element);
                        }
                        Collection<Group> groups = dProvider.getGroupDAO().findWithFolderPermission(folder.getFolder());
                        for (Group group : groups) {
                            group.revokeAllFolderPermissions(folder.getFolder());
                            dProvider.getGroupDAO().store(group);
                        }
                    } else {
                        logWarning(folder.getFolder() + ": should be in federation. not removing permissions to it.");
                    }
                }
                dProvider.getFolderSettingsDAO().deleteByServer(serverInfo);
            }
            // References are removed for every server, federated or not.
            dProvider.getInvitationDAO().deleteByServer(serverInfo);
            // The entry is reloaded by id, and that loaded instance is deleted rather than the
            // argument.
            ServerInfo inDB = super.getById(serverInfo.getId());
            super.delete(inDB);
        } catch (RuntimeException e) {
            sProvider.rollback(session);
            rolledBack = true;
            throw e;
        } finally {
            if (!rolledBack) {
                sProvider.commit(session);
            }
        }
    }

}
