/*
 * The account-to-folder lookup of the SMB server. SmbServerManager creates it together with the
 * disk driver and the authenticator and hands it out through getSessionHandler; the lookups of an
 * account's folders by share name run in SmbDiskDriver, so this part carries only the controller.
 */
package de.prinonor.powerfolder.server.smb;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

public class AccountFolderLookup extends PFComponent {

    public AccountFolderLookup(Controller controller) {
        super(controller);
    }
}
