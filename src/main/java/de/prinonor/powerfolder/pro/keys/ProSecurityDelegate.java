/*
 * The node security as a plugin (KeyStorePlugin wraps it). It owns the key store: this node's key
 * pair and the known public keys of other nodes (KeyManager), loaded when the plugin starts and
 * saved when it stops. The node connections take their keys from it; its node registry forgets
 * nodes.
 */
package de.prinonor.powerfolder.pro.keys;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public class ProSecurityDelegate extends AbstractPFPlugin {

    private final KeyManager keyStore;
    private final NodeRegistry nodeRegistry;

    public ProSecurityDelegate(Controller controller) {
        super(controller);
        keyStore = new KeyManager(controller);
        nodeRegistry = new NodeRegistry(controller, keyStore);
    }

    /** @return the delegate of the controller's plugin manager, or null if it holds none. */
    public static ProSecurityDelegate getInstance(Controller controller) {
        return (ProSecurityDelegate) findPluginByClass(controller, ProSecurityDelegate.class);
    }

    @Override
    public String getName() {
        return "Node keys";
    }

    @Override
    public String getDescription() {
        return "Keeps this node's key pair and the public keys of known nodes";
    }

    /** Loads or creates the own key pair and reads the known public keys. */
    @Override
    public void start() {
        keyStore.start();
    }

    /** Saves the known public keys. */
    @Override
    public void stop() {
        keyStore.shutdown();
    }

    public KeyManager getKeyStore() {
        return keyStore;
    }

    public NodeRegistry getNodeRegistry() {
        return nodeRegistry;
    }
}
