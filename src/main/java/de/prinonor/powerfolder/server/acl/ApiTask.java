/*
 * Named unit of work run per folder through an open ApiSession; execute may throw any exception,
 * and onComplete does nothing unless overridden.
 */
package de.prinonor.powerfolder.server.acl;

import de.prinonor.powerfolder.server.migration.RequestContext;

/**
 * One named piece of work that runs against a single folder through an open
 * API {@link ApiSession}.
 */
public interface ApiTask {

    String getName();

    /**
     * Performs the task for a single folder.
     */
    void execute(RequestContext context, ApiSession session) throws Exception;

    /**
     * Completion hook. Default: no-op.
     */
    default void onComplete() {
    }

}
