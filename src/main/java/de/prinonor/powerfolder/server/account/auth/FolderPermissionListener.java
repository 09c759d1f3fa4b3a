/*
 * Takes over the file system permissions (ACLs) of each folder the server mounts, while the ACL
 * import is on (acl.import.enabled): the directory accounts of every LDAP configuration get the
 * folder permissions the folder directory's ACL gives them. Runs in the background.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

public class FolderPermissionListener extends FolderRepositoryAdapter {

    private final Controller controller;

    public FolderPermissionListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
        Folder folder = e.getFolder();
        if (folder == null
            || !ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(controller)
            || !FederationSupport.isLdapEnabled(controller))
        {
            return;
        }
        controller.getIOProvider().startIO(() -> {
            PowerFolderServerPlugin plugin = PowerFolderServerPlugin.getInstance(controller);
            DAOProvider database = DAOProvider.getInstance(controller);
            if (plugin == null || database == null) {
                return;
            }
            for (LDAPConfiguration config : plugin.getLdapConfigurations()) {
                new LdapAclImporter(controller, config).importAcls(folder,
                    database.getAccountDAO());
            }
        });
    }
}
