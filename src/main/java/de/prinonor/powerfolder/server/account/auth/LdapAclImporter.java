/*
 * Takes over the file system permissions (ACLs) of the folders' directories for directory users:
 * each allow entry of a user principal whose login name belongs to a local account of this LDAP
 * configuration becomes a folder permission of that account - write ACL or owner rights: admin,
 * write data: read/write, read data: read. The file system must keep ACLs (e.g. NTFS); others
 * are skipped.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.util.Set;

public class LdapAclImporter extends PFComponent {

    private final LDAPConfiguration config;

    public LdapAclImporter(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration is null");
        this.config = config;
    }

    /**
     * Grants the directory accounts the folder permissions the ACL entries of all folders give
     * them.
     */
    public void importAcls() {
        AccountDAO accountDAO = DAOProvider.getInstance(getController()).getAccountDAO();
        int granted = 0;
        for (Folder folder : getController().getFolderRepository().getFolders(false)) {
            granted += importAcls(folder, accountDAO);
        }
        logInfo(config + ": Granted " + granted + " folder permissions from ACLs");
    }

    /**
     * Grants the directory accounts the folder permissions the ACL entries of the folder's
     * directory give them.
     *
     * @return the number of permissions granted.
     */
    int importAcls(Folder folder, AccountDAO accountDAO) {
        AclFileAttributeView view = folder.getLocalBase() != null
            ? Files.getFileAttributeView(folder.getLocalBase(), AclFileAttributeView.class)
            : null;
        if (view == null) {
            logFine(folder + ": File system keeps no ACLs, none imported");
            return 0;
        }
        int granted = 0;
        try {
            for (AclEntry entry : view.getAcl()) {
                if (entry.type() != AclEntryType.ALLOW
                    || entry.principal() instanceof GroupPrincipal)
                {
                    continue;
                }
                FolderPermission permission = permissionOf(folder.getInfo(), entry.permissions());
                Account account = permission != null
                    ? findDirectoryAccount(accountDAO, entry.principal().getName())
                    : null;
                if (account != null && !account.hasPermission(permission)) {
                    account.grant(permission);
                    accountDAO.store(account);
                    granted++;
                }
            }
        } catch (IOException e) {
            logWarning(folder + ": Unable to read the ACL. " + e);
        }
        return granted;
    }

    /**
     * @return the folder permission of the ACL rights, null if they do not allow reading.
     */
    static FolderPermission permissionOf(FolderInfo folder, Set<AclEntryPermission> rights) {
        if (rights.contains(AclEntryPermission.WRITE_ACL)
            || rights.contains(AclEntryPermission.WRITE_OWNER))
        {
            return FolderPermission.admin(folder);
        }
        if (rights.contains(AclEntryPermission.WRITE_DATA)) {
            return FolderPermission.readWrite(folder);
        }
        if (rights.contains(AclEntryPermission.READ_DATA)) {
            return FolderPermission.read(folder);
        }
        return null;
    }

    /**
     * @param principal
     *            DOMAIN\name, name@domain or name
     * @return the directory account of this configuration with that login name, null if none.
     */
    private Account findDirectoryAccount(AccountDAO accountDAO, String principal) {
        String name = principal;
        if (name.contains("\\")) {
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        if (name.contains("@")) {
            name = name.substring(0, name.indexOf('@'));
        }
        if (StringUtils.isBlank(name)) {
            return null;
        }
        Account account = accountDAO.findByUsername(name.trim());
        if (account == null || !account.authByLDAP()) {
            return null;
        }
        String base = config.getSearchBase();
        return StringUtils.isBlank(base)
            || account.getLdapDN().toLowerCase().endsWith(base.trim().toLowerCase())
            ? account : null;
    }
}
