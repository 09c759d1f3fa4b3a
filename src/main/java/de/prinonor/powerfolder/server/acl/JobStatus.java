/*
 * State of a Job: RUNNING from its start until a caller sets how it ended.
 */
package de.prinonor.powerfolder.server.acl;

public enum JobStatus {
    RUNNING, FINISHED, CANCELLED, FAILED
}
