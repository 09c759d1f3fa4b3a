/*
 * The server start's check that the database schema is at the version this code expects: update
 * runs the schema migration (which does nothing when the schema is current already) and stops the
 * server if the schema cannot be brought up to date.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.db.migration.MigrationException;
import de.prinonor.powerfolder.server.db.migration.SchemaMigrator;
import de.prinonor.powerfolder.util.Reject;

public class SchemaUpdater extends PFComponent {

    private final SchemaMigrator migrator;

    public SchemaUpdater(Controller controller, SchemaMigrator migrator) {
        super(controller);
        Reject.ifNull(migrator, "Schema migrator is null");
        this.migrator = migrator;
    }

    public void update() {
        try {
            migrator.migrate();
        } catch (MigrationException e) {
            logSevere("Database schema could not be brought up to date: " + e, e);
            getController().exit(1, e);
        }
    }
}
