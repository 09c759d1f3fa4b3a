/*
 * What an ApiTask works on: the job it runs for and the id of the one folder it handles.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.acl.Job;

public final class RequestContext {

    private final Job job;
    private final String folderId;

    public RequestContext(Job job, String folderId) {
        this.job = job;
        this.folderId = folderId;
    }

    public Job getJob() {
        return job;
    }

    public String getFolderId() {
        return folderId;
    }
}
