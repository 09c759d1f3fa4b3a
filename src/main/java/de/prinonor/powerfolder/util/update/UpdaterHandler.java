/*
 * Receives the outcome of the update check: whether to check at all, and whether the version
 * found at the update URL is newer than the running program.
 */
package de.prinonor.powerfolder.util.update;

public interface UpdaterHandler {

    /** @return true if the check should run now. */
    boolean shouldCheckForNewVersion();

    /** The update URL names a version newer than the running program. */
    void newReleaseAvailable(UpdaterEvent event);

    /** The update URL names no version newer than the running program. */
    void noNewReleaseAvailable(UpdaterEvent event);
}
