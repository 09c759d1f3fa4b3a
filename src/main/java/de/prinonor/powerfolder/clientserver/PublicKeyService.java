/*
 * The public keys of nodes as a server knows them, so a node can check a peer it has no key of.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.MemberInfo;

public interface PublicKeyService {

    /**
     * @return the public key of the node (X.509 encoded) as this server knows it, its own for
     *         itself; null if unknown
     */
    byte[] getPublicKey(MemberInfo node);
}
