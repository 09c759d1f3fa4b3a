/*
 * Wraps the security delegate as a plugin and offers static helpers that find that delegate for a
 * controller and go through its node key store. Both helpers look up the delegate on each call, so
 * they work only after a delegate exists for that controller.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;

import java.security.PublicKey;

/**
 * Plugin wrapper with static access to the node key store.
 */
public class KeyStorePlugin extends PluginWrapper {
    public KeyStorePlugin(Controller controller) {
        super(new ProSecurityDelegate(controller));
    }

    /**
     * Returns false when no delegate is registered for the controller; otherwise the key store
     * decides whether the node was added.
     */
    public static boolean addNodeToKeyStore(Controller controller, MemberInfo nodeInfo, PublicKey publicKey) {
        ProSecurityDelegate delegate = ProSecurityDelegate.getInstance(controller);
        return delegate != null && delegate.getKeyStore().addPublicKey(nodeInfo, publicKey);
    }

    public static PublicKey getPublicKey(Controller controller, MemberInfo nodeInfo) {
        ProSecurityDelegate delegate = ProSecurityDelegate.getInstance(controller);
        // Reads the key straight from the delegate's key store for this node.
        return delegate != null ? delegate.getKeyStore().getPublicKey(nodeInfo) : null;
    }
}
