/*
 * Listener for changes of the login state of nodes, registered with the security manager.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.event.CoreListener;

public interface SecurityManagerListener extends CoreListener {

    void nodeAccountStateChanged(SecurityManagerEvent event);
}
