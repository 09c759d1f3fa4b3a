/*
 * Asks another server of the cluster to build its part of a support package (logs, config,
 * diagnostics) under the given package name.
 */
package de.prinonor.powerfolder.message;

public class ClusterCreateSupportPackage extends Message {

    private static final long serialVersionUID = 100L;

    private final String name;

    public ClusterCreateSupportPackage(String name) {
        this.name = name;
    }

    /** @return the name of the support package */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClusterCreateSupportPackage " + name;
    }
}
