/*
 * Result of one update check: the version the update URL names.
 */
package de.prinonor.powerfolder.util.update;

import java.util.EventObject;

public class UpdaterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String newReleaseVersion;

    public UpdaterEvent(Updater source, String newReleaseVersion) {
        super(source);
        this.newReleaseVersion = newReleaseVersion;
    }

    /** @return the latest release version as the update URL names it. */
    public String getNewReleaseVersion() {
        return newReleaseVersion;
    }
}
