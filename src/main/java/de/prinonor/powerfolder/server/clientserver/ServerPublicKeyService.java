/*
 * Server implementation of the PublicKeyService: answers from the node key store (the
 * ProSecurityDelegate's KeyManager) to logged in accounts and to the servers of the cluster.
 * Without a running key store no key is known.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.PublicKeyService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.pro.keys.KeyManager;
import de.prinonor.powerfolder.pro.keys.ProSecurityDelegate;
import de.prinonor.powerfolder.security.NotAuthorizedException;

import java.security.PublicKey;

public class ServerPublicKeyService extends AbstractServerService implements PublicKeyService {

    public ServerPublicKeyService(Controller controller) {
        super(controller);
    }

    public boolean getPublicKeyAllowed(MemberInfo node) {
        return node != null && (callFromServerNode() || getAccount() != null);
    }

    @Override
    public byte[] getPublicKey(MemberInfo node) {
        if (!getPublicKeyAllowed(node)) {
            throw new NotAuthorizedException();
        }
        ProSecurityDelegate delegate = ProSecurityDelegate.getInstance(getController());
        KeyManager keyStore = delegate != null ? delegate.getKeyStore() : null;
        if (keyStore == null) {
            logFine("No node key store running, no public key of " + node);
            return null;
        }
        Member mySelf = getController().getMySelf();
        PublicKey key = mySelf != null && node.equals(mySelf.getInfo())
            ? keyStore.getPublicKey() : keyStore.getPublicKey(node);
        return key != null ? key.getEncoded() : null;
    }
}
