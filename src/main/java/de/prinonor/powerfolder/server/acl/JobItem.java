/*
 * The folder a Job is working on, with the task running on it and when it started.
 */
package de.prinonor.powerfolder.server.acl;

import java.util.Date;

public record JobItem(String folderId, String taskName, Date startedAt) {
}
