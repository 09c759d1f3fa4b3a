/*
 * An open session against the outside repository's REST API for one job: the client the tasks
 * read through and the job's cancel flag, which the client also polls between retries.
 */
package de.prinonor.powerfolder.server.acl;

import de.prinonor.powerfolder.server.cmis.CmisMigrationClient;

public final class ApiSession {

    private final CmisMigrationClient client;
    private final CancelFlag cancelFlag;

    public ApiSession(CmisMigrationClient client, CancelFlag cancelFlag) {
        this.client = client;
        this.cancelFlag = cancelFlag;
        client.setCancellationCheck(cancelFlag::isCancelled);
    }

    public CmisMigrationClient getClient() {
        return client;
    }

    public CancelFlag getCancelFlag() {
        return cancelFlag;
    }
}
