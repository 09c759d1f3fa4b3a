/*
 * Runs DAOProvider.init three times against one file-based H2 database, each time after
 * DatabaseFeatures.init and with the same controller. The first open creates the schema and
 * rewrites the config file. Before the second open, the version is set back to 190 and two columns
 * are dropped, so that open has to migrate. Before the third, the version row is deleted. Two
 * helpers run raw JDBC inside a Hibernate session and commit it, one to change tables and one to
 * look up a column in the metadata.
 */
package de.prinonor.powerfolder.server.db.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.DatabaseFeatures;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The schema as DAOProvider.init brings it: a fresh database (opened with the database.* settings
 * the README gives), then one of an older version.
 */
class SchemaMigratorTest {

    /**
     * A new directory for each test, since the field is not static.
     */
    @TempDir
    Path dir;

    /**
     * DatabaseFeatures.init runs before every new DAOProvider, so each reopen starts the same way
     * the first open did.
     */
    private DAOProvider open(Controller controller) throws Exception {
        DatabaseFeatures.init();
        DAOProvider database = new DAOProvider();
        database.init(controller);
        return database;
    }

    @Test
    void freshDatabaseIsMarkedLatestAndAnOlderOneIsMigrated() throws Exception {
        Path config = dir.resolve("db.config");
        // Backslashes become forward slashes because java.util.Properties treats a backslash as an
        // escape, which would spoil Windows paths. Port 0 is written so the server takes a free
        // port.
        Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin"
            + "\nfolders.base.dir=" + dir.resolve("base").toString().replace('\\', '/')
            + "\ndatabase.url=jdbc:h2:" + dir.resolve("accounts").toString().replace('\\', '/')
            + "\ndatabase.username=vmisc\ndatabase.password=vmisc-pw\n");
        Controller controller = new Controller();
        // The controller reads its settings from this file, which init later rewrites.
        controller.startConfig(config.toString());
        try {
            DAOProvider database = open(controller);
            SchemaMigrator migrator = database.getSchemaMigrator();
            // A freshly created database is marked with the latest version, so no migration runs
            // on it.
            assertEquals(SchemaMigrator.LATEST_VERSION, migrator.getSchemaVersion().getVersion());
            // The database.* settings (as the README gives them) became the hibernate.* settings
            // of the saved config, which the later opens below use.
            Properties saved = new Properties();
            try (Reader in = Files.newBufferedReader(config)) {
                saved.load(in);
            }
            assertEquals("vmisc", saved.getProperty("hibernate.connection.username"));
            assertEquals("thread", saved.getProperty("hibernate.current_session_context_class"));
            assertNull(saved.getProperty("database.url"));
            // The tables come from the mapping, the index from the initial script.
            assertTrue(migrator.hasIndex("FolderSettings", "IDX_FOSET_BASEPATH"));
            // The names are upper case because H2 stores unquoted identifiers in upper case, and
            // the metadata lookup matches them exactly.
            assertTrue(hasColumn(database.getDatabaseManager(), "INVITATION", "JOINREQUEST"));

            // A database of version 190: without the join request and moderation flags.
            migrator.setSchemaVersion(190);
            execute(database.getDatabaseManager(),
                "ALTER TABLE Invitation DROP COLUMN joinRequest",
                "ALTER TABLE FolderSettings DROP COLUMN moderated");
            assertFalse(hasColumn(database.getDatabaseManager(), "INVITATION", "JOINREQUEST"));
            // Shut down before reopening, so the next DAOProvider opens the database files afresh.
            database.shutdown();

            database = open(controller);
            try {
                assertEquals(SchemaMigrator.LATEST_VERSION,
                    database.getSchemaMigrator().getSchemaVersion().getVersion());
                HibernateDatabaseManager manager = database.getDatabaseManager();
                assertTrue(hasColumn(manager, "INVITATION", "JOINREQUEST"));
                assertTrue(hasColumn(manager, "FOLDERSETTINGS", "MODERATED"));
                // BASEPATH is a column the test never dropped. It is still present after the
                // migration.
                assertTrue(hasColumn(manager, "FOLDERSETTINGS", "BASEPATH"));
                // A database with tables but no version row counts as latest.
                execute(manager, "DELETE FROM SchemaVersion");
            } finally {
                database.shutdown();
            }
            // The third open finds tables but no version row.
            database = open(controller);
            assertEquals(SchemaMigrator.LATEST_VERSION,
                database.getSchemaMigrator().getSchemaVersion().getVersion());
            database.shutdown();
        } finally {
            // The controller is shut down even if an assertion fails.
            controller.shutdown();
        }
    }

    /**
     * Runs all the statements on one JDBC Statement within the session and then commits. A failing
     * statement throws out of doWork before the commit is reached.
     */
    private static void execute(HibernateDatabaseManager manager, String... sqls) {
        Session session = manager.beginSession();
        session.doWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : sqls) {
                    statement.execute(sql);
                }
            }
        });
        manager.commit(session);
    }

    /**
     * Passes null as catalog and schema, so a table of that name in any schema counts. next() is
     * true if the metadata lists at least one matching column.
     */
    private static boolean hasColumn(HibernateDatabaseManager manager, String table,
        String column)
    {
        // An AtomicBoolean carries the result out of the lambda, which cannot assign a local
        // variable.
        AtomicBoolean found = new AtomicBoolean();
        Session session = manager.beginSession();
        session.doWork(connection -> {
            try (ResultSet columns = connection.getMetaData().getColumns(null, null, table,
                column))
            {
                found.set(columns.next());
            }
        });
        manager.commit(session);
        return found.get();
    }
}
