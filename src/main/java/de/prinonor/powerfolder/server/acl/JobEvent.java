/*
 * One entry of a Job's log of recent events: when, for which folder (or null) and what happened.
 */
package de.prinonor.powerfolder.server.acl;

import java.util.Date;

public record JobEvent(Date time, String folderId, String message) {
}
