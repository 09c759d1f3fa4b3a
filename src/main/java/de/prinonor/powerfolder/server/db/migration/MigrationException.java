/*
 * Checked exception of the schema migration: a migration script is missing, cannot be read or
 * fails, or the schema version cannot be stored.
 */
package de.prinonor.powerfolder.server.db.migration;

public class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
