/*
 * Thrown when a recipient is found at a federation partner but cannot be looked up or invited
 * from here, e.g. because the inviting account has no e-mail address the partner could show.
 */
package de.prinonor.powerfolder.server.federation;

public class FederationLookupException extends Exception {

    private static final long serialVersionUID = 100L;

    public FederationLookupException() {
        super("Recipient found in the federation, but not available for this account");
    }
}
