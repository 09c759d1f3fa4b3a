/*
 * Brings the database schema up to LATEST_VERSION by running SQL scripts from the classpath in a
 * fixed order, and records progress in a single SchemaVersion row. migrate() does one of three
 * things: it builds a fresh schema, marks an existing database that has no version row as latest,
 * or walks a chain of step methods from oldest to newest. Each step reads the stored version,
 * probes JDBC metadata for the table, column or index it would add, and then either runs a script
 * for the current database or only advances the version through applyMigration. executeSqlScript
 * splits a script into statements and runs them in one JDBC transaction. The metadata probes try
 * several letter cases of each name. Every call opens its own session from the shared
 * HibernateDatabaseManager, so the version is reread from the database after every step, and the
 * order of the steps matters.
 */
package de.prinonor.powerfolder.server.db.migration;

import de.prinonor.powerfolder.domain.SchemaVersion;
import de.prinonor.powerfolder.server.db.DatabaseFeatures;
import de.prinonor.powerfolder.server.db.HibernateDatabaseManager;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.criteria.CriteriaQuery;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class SchemaMigrator extends Loggable {

    /**
     * Upper bound for every stored version: setSchemaVersion throws for anything larger. migrate
     * compares the stored version against it both before and after the step chain. A new step must
     * reach this value, or migrate ends by logging a severe error and exporting the schema.
     */
    public final static int LATEST_VERSION = 192;

    /**
     * Supplies every session and also reports the database dialect, which picks the script variant
     * in each step.
     */
    private final HibernateDatabaseManager sessionProvider;

    public SchemaMigrator(HibernateDatabaseManager sessionProvider) {
        Reject.ifNull(sessionProvider, "Session provider");
        this.sessionProvider = sessionProvider;
    }

    /**
     * Each step commits its own script and version before the next step starts. When a later step
     * throws MigrationException, the earlier steps stay applied and the stored version shows how
     * far the migration got.
     */
    public void migrate() throws MigrationException {
        // A fresh database gets the full current layout from createSchema, so it is stamped
        // LATEST_VERSION directly and none of the step methods run.
        if (isFreshDatabase()) {
            createSchema();
            setSchemaVersion(LATEST_VERSION);
            logInfo("Created empty database layout");
            return;
        }

        // getSchemaVersion also returns null when the query itself fails, so a failed read here
        // also stamps the database as latest.
        if (getSchemaVersion() == null) {
            // Set to latest version, no migration if version info is not there
            // but db is there (not fresh db).
            setSchemaVersion(LATEST_VERSION);
        }

        // Each getSchemaVersion call opens a new session and reads the row again; there is no
        // cached copy.
        if (getSchemaVersion().getVersion() == LATEST_VERSION) {
            logFine("Database layout is up to date (" + LATEST_VERSION + ')');
            return;
        }

        // Do full migration steps, one step at a time

        logInfo(
            "Starting database migration from "
                + getSchemaVersion().getVersion() + " to " + LATEST_VERSION);
        // Each step checks its own version bound, either explicitly or through the first test in
        // applyMigration, so only the steps above the stored version do anything. For example, a
        // database at 170: every step before addAccountEmailsIndex finds the version past its
        // bound and returns, that step moves it to 171, and the later steps see 171.
        createAccountTokensTable();
        addTokenServiceInfo();
        addAccountPermissionsIndex();
        createInvitationTable();
        migrateAccountPermissionKeys();
        addOrganizationJsonData();
        addOrganizationRestrictedToDomain();
        addSpecialIndexes();
        addFileLinkPublicPermission();
        addPrimaryKeys();
        createOAuthTable();
        addServerInfoValidationFields();
        addAccountActivated();
        addServerInfoFederationVersion();
        createActivityItemTable();
        reapplyForeignKeys();
        addServerInfoLastUpTime();
        dropJettySessionTables();
        changeAccountActivatedToDatetime();
        modifyAccountActivatedColumn();
        addFolderSettingsUsedStorage();
        initializeFolderSettingsUsedStorage();
        addAccountMaxFolders();
        addAccountEmailsIndex();
        addOrganizationCustomFields172();
        addOrganizationColorFields173();
        addOrganizationColorFields174();
        addFolderSettingsBlocks();
        addAuditColumns();
        addAccountTitle();
        addAccountToken2fa();
        addAccountEncodedRecoveryPhrase();
        addAccountTwoFactorToken();
        addFolderInfoVersion();
        addFolderInfoParentPath();
        createLoginHistoryTable();
        addLoginHistoryNodeInfoId();
        createNestedGroupsTable();
        addFolderInfoTopPath();
        addFolderInfoInheritsPermissions();
        addFolderInfoTags();
        addInvitationJoinRequest();
        migrateFolderSettingsBasePath();
        // A version still below latest after the whole chain means no step wrote the last number.
        // Instead of throwing, the method logs the problem and asks the manager to export the
        // schema.
        if (getSchemaVersion().getVersion() < LATEST_VERSION) {
            logSevere("Database migration failed. Layout version not latest version. Expected: "
                + LATEST_VERSION + ". Actual: "
                + getSchemaVersion().getVersion()
                + ". Trying to create/dump initial SQL schema: ");
            sessionProvider.exportSchema(true);
        } else if (getSchemaVersion().getVersion() > LATEST_VERSION){
            logWarning("Database layout version is newer than expected. Expected: "
                + LATEST_VERSION + ". Actual: "
                + getSchemaVersion().getVersion());
        }
    }

    /**
     * The newest steps have no explicit version guard. applyMigration skips them on its first
     * check when the stored version already equals or exceeds the target.
     */
    private void addFolderInfoParentPath() throws MigrationException {
        boolean toWork = isColumnMissing("FolderInfo", "parentPath");
        applyMigration(toWork, "183_to_184_PFS-4512_FolderInfo_parent", 184);
    }

    /**
     * A missing LoginHistory table makes the script run. If the table exists, the version just
     * moves to 185.
     */
    private void createLoginHistoryTable() throws MigrationException {
        boolean toWork = isTableMissing("LoginHistory");
        applyMigration(toWork, "184_to_185_LoginHistory", 185);
    }

    private void addLoginHistoryNodeInfoId() throws MigrationException {
        boolean toWork = isColumnMissing("LoginHistory", "nodeInfo_id");
        applyMigration(toWork, "185_to_186_LoginHistory_nodeInfo", 186);
    }

    private void createNestedGroupsTable() throws MigrationException {
        // The probe looks for the link table AGroup_Parents. Its presence alone lets the step
        // stamp 187 without running the script.
        boolean toWork = isTableMissing("AGroup_Parents");
        applyMigration(toWork, "186_to_187_NestedGroups", 187);
    }

    private void addFolderInfoTopPath() throws MigrationException {
        boolean toWork = isColumnMissing("FolderInfo", "topPath");
        applyMigration(toWork, "187_to_188_PFS-4790_FolderInfo_topFolder", 188);
    }

    private void addFolderInfoInheritsPermissions() throws MigrationException
    {
        boolean toWork = isColumnMissing("FolderInfo", "inheritsPermissions");
        applyMigration(toWork, "188_to_189_PFC-3543_FolderInfo_inheritsPermissions", 189);
    }

    private void addFolderInfoTags() throws MigrationException {
        // The base name has no .sql ending, so applyMigration appends the dialect suffix, as with
        // every step from here to the end of the chain.
        boolean toWork = isColumnMissing("FolderInfo", "tags");
        applyMigration(toWork, "189_to_190_PFS-5306_FolderInfo_tags", 190);
    }

    private void addInvitationJoinRequest() throws MigrationException {
        // Only the joinRequest column is probed, even though the script base names more than one
        // change.
        boolean toWork = isColumnMissing("Invitation", "joinRequest");
        applyMigration(
            toWork, "190_to_191_PFS-5630_moderated_and_joinRequest", 191);
    }

    private void migrateFolderSettingsBasePath() throws MigrationException {
        // There is no structure probe here, so the script runs whenever the stored version is
        // below 192.
        boolean toWork = true;
        applyMigration(toWork, "191_to_192_PFS-5752_FolderSettings_basePath", 192);
    }

    /**
     * Migrate FolderInfo adding field version.
     *
     * @throws MigrationException
     */
    private void addFolderInfoVersion() throws MigrationException {
        // The step is placed between 182 and 184 in migrate, so it runs after
        // addAccountTwoFactorToken has written 182.
        boolean toWork = isColumnMissing("FolderInfo", "version");
        applyMigration(toWork, "182_to_183_PFS-4512_FolderInfo_version", 183);
    }

    private void addAccountTwoFactorToken() throws MigrationException {
        boolean toWork = isColumnMissing("Account", "twoFactorAuthenticationToken");
        // Only the twoFactorAuthenticationToken column decides whether the script runs for 182.
        applyMigration(toWork, "181_to_182_PFS-4386_Account_short_table", 182);
    }

    private void addAccountEncodedRecoveryPhrase() throws MigrationException {
        boolean toWork = isColumnMissing("Account", "encodedRecoveryPhrase");
        applyMigration(toWork, "180_to_181_PFS-4131_Account_recovery", 181);
    }

    private void addAccountToken2fa() throws MigrationException {
        // The target is 178, and no step writes 179 or 180. The next step's target of 181 is still
        // above 178, so applyMigration's version check does not skip it.
        boolean toWork = isColumnMissing("Account", "token_2fa");
        applyMigration(toWork, "177_to_178_PFS-4074_Account_2fa", 178);
    }

    private void addAccountTitle() throws MigrationException {
        boolean toWork = isColumnMissing("Account", "title");
        applyMigration(toWork, "176_to_177_PFS-3915_Account_title", 177);
    }

    private void addAuditColumns() throws MigrationException {
        // The single & makes all eight metadata probes run. toWork is true only when every one of
        // the columns is missing; if any of them exists, the version is stamped 176 and no script
        // runs.
        boolean toWork = isColumnMissing("Account", "creationDate")
            & isColumnMissing("Account", "creationAccount")
            & isColumnMissing("Account", "modifiedDate")
            & isColumnMissing("Account", "modifiedAccount")
            & isColumnMissing("Organization", "creationDate")
            & isColumnMissing("Organization", "creationAccount")
            & isColumnMissing("Organization", "modifiedDate")
            & isColumnMissing("Organization", "modifiedAccount");
        applyMigration(toWork, "175_to_176_PFS-3787_Audit", 176);
    }

    private void addFolderSettingsBlocks() throws MigrationException {
        // Steps in this range pass names that already end in .sql. applyMigration uses those names
        // as given, so the dialect is chosen by these branches rather than by its suffix logic.
        if (getSchemaVersion().getVersion() <= 174) {
            if (sessionProvider.isMySql()) {
                boolean toWork = isColumnMissing("FolderSettings", "blocks");
                applyMigration(
                    toWork, "174_to_175_PFS-3655_FolderSettings_blocks_MySQL.sql", 175);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = isColumnMissing("FolderSettings", "blocks");
                applyMigration(
                    toWork, "174_to_175_PFS-3655_FolderSettings_blocks_MSSQL.sql",
                    175);
            } else if (sessionProvider.isPostgres()) {
                boolean toWork = isColumnMissing("FolderSettings", "blocks");
                applyMigration(
                    toWork, "174_to_175_PFS-3655_FolderSettings_blocks_PGSQL.sql",
                    175);
            } else {
                // The final branch covers every dialect that is not MySQL, MSSQL or PostgreSQL,
                // and it uses the H2 script.
                boolean toWork = isColumnMissing("FolderSettings", "blocks");
                applyMigration(
                    toWork, "174_to_175_PFS-3655_FolderSettings_blocks_H2.sql", 175);
            }
        }
    }

    private void addOrganizationColorFields174() throws MigrationException {
        // Both color-field steps decide by probing the same color1 column.
        if (getSchemaVersion().getVersion() <= 173) {
            if (sessionProvider.isMySql()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "173_to_174_PFS-3519_Organization_color_fields_MySQL.sql", 174);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "173_to_174_PFS-3519_Organization_color_fields_MSSQL.sql", 174);
            } else if (sessionProvider.isPostgres()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "173_to_174_PFS-3519_Organization_color_fields_PGSQL.sql", 174);

            } else {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "173_to_174_PFS-3519_Organization_color_fields_H2.sql", 174);
            }
        }
    }

    private void addOrganizationColorFields173() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 172) {
            if (sessionProvider.isMySql()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "172_to_173_PFS-3519_Organization_color_fields_MySQL.sql", 173);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "172_to_173_PFS-3519_Organization_color_fields_MSSQL.sql", 173);
            } else if (sessionProvider.isPostgres()) {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "172_to_173_PFS-3519_Organization_color_fields_PGSQL.sql", 173);

            } else {
                boolean toWork = isColumnMissing("Organization", "color1");
                applyMigration(
                    toWork,
                    "172_to_173_PFS-3519_Organization_color_fields_H2.sql", 173);
            }
        }
    }

    private void addOrganizationCustomFields172() throws MigrationException {
        // The custom1 column stands for the whole set of custom fields: when it exists, the
        // version becomes 172 without running a script.
        if (getSchemaVersion().getVersion() <= 171) {
            if (sessionProvider.isMySql()) {
                boolean toWork = isColumnMissing("Organization", "custom1");
                applyMigration(
                    toWork,
                    "171_to_172_PFS-3500_Organization_custom_fields_MySQL.sql", 172);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = isColumnMissing("Organization", "custom1");
                applyMigration(
                    toWork,
                    "171_to_172_PFS-3500_Organization_custom_fields_MSSQL.sql", 172);
            } else if (sessionProvider.isPostgres()) {
                boolean toWork = isColumnMissing("Organization", "custom1");
                applyMigration(
                    toWork,
                    "171_to_172_PFS-3500_Organization_custom_fields_PGSQL.sql", 172);

            } else {
                boolean toWork = isColumnMissing("Organization", "custom1");
                applyMigration(
                    toWork,
                    "171_to_172_PFS-3500_Organization_custom_fields_H2.sql", 172);
            }
        }
    }

    private void addAccountEmailsIndex() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 170) {
            if (sessionProvider.isMySql()) {
                // The check uses hasIndex negated, which is the same as isIndexMissing. The index
                // name is matched case-insensitively on the Account_emails table.
                boolean toWork = !hasIndex("Account_emails", "IDX_AE_ELM");
                applyMigration(
                    toWork,
                    "170_to_171_PFS-3284_Account_emails_index_MySQL.sql", 171);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = !hasIndex("Account_emails", "IDX_AE_ELM");
                applyMigration(
                    toWork,
                    "170_to_171_PFS-3284_Account_emails_index_MSSQL.sql", 171);
            } else if (sessionProvider.isPostgres()) {
                boolean toWork = !hasIndex("Account_emails", "IDX_AE_ELM");
                applyMigration(
                    toWork,
                    "170_to_171_PFS-3284_Account_emails_index_PGSQL.sql", 171);
            } else {
                boolean toWork = !hasIndex("Account_emails", "IDX_AE_ELM");
                applyMigration(
                    toWork,
                    "170_to_171_PFS-3284_Account_emails_index_H2.sql", 171);
            }
        }
    }

    private void addAccountMaxFolders() throws MigrationException {
        // There is no H2 branch: every dialect other than MySQL and MSSQL uses the PGSQL script.
        if (getSchemaVersion().getVersion() <= 169) {
            if (sessionProvider.isMySql()) {
                boolean toWork = !hasColumn("Account", "maxFolders");
                applyMigration(toWork,
                    "169_to_170_PFS-3171_Account_maxFolders_MySQL.sql", 170);
            } else if (sessionProvider.isMsSql()) {
                boolean toWork = !hasColumn("Account", "maxFolders");
                applyMigration(toWork,
                    "169_to_170_PFS-3171_Account_maxFolders_MSSQL.sql", 170);
            } else {
                boolean toWork = !hasColumn("Account", "maxFolders");
                applyMigration(toWork,
                    "169_to_170_PFS-3171_Account_maxFolders_PGSQL.sql", 170);
            }
        }
    }

    private void initializeFolderSettingsUsedStorage() throws MigrationException
    {
        // Here toWork is true when the column exists, so the initialization script runs only after
        // step 168 has added usedStorage. Without the column, the version just moves to 169.
        if (getSchemaVersion().getVersion() <= 168) {
            if (!sessionProvider.isMySql() && !sessionProvider.isMsSql()) {
                applyMigration(hasColumn("FolderSettings", "usedStorage"),
                    "168_to_169_PFS-3100_initialize"
                    + "_statistics_on_FolderSettings_PGSQL.sql", 169);
            } else {
                applyMigration(hasColumn("FolderSettings", "usedStorage"),
                    "168_to_169_PFS-3100_initialize"
                    + "_statistics_on_FolderSettings_MySQL.sql", 169);
            }
        }
    }

    private void addFolderSettingsUsedStorage() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 167) {
            // MSSQL shares the MySQL script; every other dialect uses the PGSQL one.
            if (!sessionProvider.isMySql() && !sessionProvider.isMsSql()) {
                applyMigration(isColumnMissing("FolderSettings", "usedStorage"),
                    "167_to_168_PFS-3100_add_statistics_to_FolderSettings"
                    + "_PGSQL.sql", 168);
            } else {
                applyMigration(isColumnMissing("FolderSettings", "usedStorage"),
                    "167_to_168_PFS-3100_add_statistics_to_FolderSettings"
                    + "_MySQL.sql", 168);
            }
        }
    }

    private void modifyAccountActivatedColumn() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 166) {
            if (sessionProvider.isMySql()) {
                // Runs only when the activated column is present, since the script changes an
                // existing column.
                applyMigration(hasColumn("Account", "activated"),
                    "166_to_167_PFS-3029_modify_activated_column_MySQL.sql", 167);
            } else {
                // Other dialects move to 167 with no script and no probe.
                setSchemaVersion(167); // No migration needed for other DBs
            }
        }

    }

    private void changeAccountActivatedToDatetime() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 165) {
            if (sessionProvider.isMsSql()) {
                // The column-type change needs an existing activated column. When it is absent,
                // the version advances without any change.
                applyMigration(hasColumn("Account", "activated"),
                    "165_to_166_PFS-2881_Datetime_type_for"
                    + "_account_activated_column_MSSQL.sql", 166);
            } else if (sessionProvider.isMySql()) {
                applyMigration(hasColumn("Account", "activated"),
                    "165_to_166_PFS-2881_Datetime_type_for"
                    + "_account_activated_column_MySQL.sql", 166);
            } else {
                applyMigration(hasColumn("Account", "activated"),
                    "165_to_166_PFS-2881_Datetime_type_for"
                    + "_account_activated_column_PGSQL.sql", 166);
            }
        }
    }

    private void dropJettySessionTables() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 164) {
            // Both old tables must exist for the script to run. If either is missing, only the
            // version moves to 165.
            applyMigration(hasTable("JettySessionIds") && hasTable("JettySessions"),
                "164_to_165_PFS-2787_Drop_old_Jetty_Session_Table.sql", 165);
        }
    }

    private void addServerInfoLastUpTime() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 163) {
            if (sessionProvider.isMsSql()) {
                // The same probe is used in both branches; only the script differs, with MSSQL
                // getting its own variant.
                boolean toWork = isColumnMissing("ServerInfo", "lastUpTime");
                applyMigration(
                    toWork, "163_to_164_PFS-2794_LastUpTime_ServerInfo_MSSQL.sql",
                    164);
            } else {
                boolean toWork = isColumnMissing("ServerInfo", "lastUpTime");
                applyMigration(
                    toWork,
                    "163_to_164_PFS-2794_LastUpTime_ServerInfo_MySQL_PGSQL.sql", 164);
            }
        }
    }

    private void reapplyForeignKeys() throws MigrationException {
        // The same foreign-key scripts are reused by createSchema, so a fresh database ends up
        // with the same constraints.
        if (getSchemaVersion().getVersion() <= 162) {
            if (sessionProvider.isMsSql()) {
                DatabaseFeatures features = sessionProvider.getDatabaseType();
                // On MSSQL the reported database features pick between the 2012 script and the
                // older one.
                if (features.matches(DatabaseFeatures.MSSQL_2012)
                    || features.matches(DatabaseFeatures.MSSQL_2012_COMPATIBLE)) {
                    applyMigration(
                        hasTable("ActivityItem"),
                        "162_to_163_PF-1232_Reapply_foreign_key"
                        + "_constaints_MSSQL_2012.sql", 163);
                } else {
                    applyMigration(
                        hasTable("ActivityItem"),
                        "162_to_163_PF-1232_Reapply_foreign_key"
                        + "_constaints_MSSQL.sql", 163);
                }
            } else if (sessionProvider.isMySql()) {
                applyMigration(hasTable("ActivityItem"),
                    "162_to_163_PF-1232_Reapply_foreign_key"
                    + "_constaints_MySQL.sql", 163);
            } else {
                applyMigration(hasTable("ActivityItem"),
                    "162_to_163_PF-1232_Reapply_foreign_key"
                    + "_constaints.sql", 163);
            }
        }
    }

    private void createActivityItemTable() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 161) {
            if (sessionProvider.isMsSql()) {
                // The table is created only when no letter-case variant of ActivityItem exists, as
                // checked by hasTable.
                applyMigration(
                    isTableMissing("ActivityItem"),
                    "161_to_162_PF-1232_ActivityItem_MSSQL.sql", 162);
            } else if (sessionProvider.isMySql()) {
                applyMigration(
                    isTableMissing("ActivityItem"),
                    "161_to_162_PF-1232_ActivityItem_MySQL.sql", 162);
            } else {
                applyMigration(
                    isTableMissing("ActivityItem"),
                    "161_to_162_PF-1232_ActivityItem.sql", 162);
            }
        }
    }

    private void addServerInfoFederationVersion() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 160) {
            if (sessionProvider.isMsSql()) {
                // A single column check decides for both dialect variants.
                boolean toWork = isColumnMissing("ServerInfo", "federationVersion");
                applyMigration(
                    toWork, "160_to_161_PF-1289_Federation_Version_MSSQL.sql", 161);
            } else {
                boolean toWork = isColumnMissing("ServerInfo", "federationVersion");
                applyMigration(toWork,
                    "160_to_161_PF-1289_Federation_Version_PGSQL.sql", 161);
            }
        }
    }

    private void addAccountActivated() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 159) {
            if (sessionProvider.isMsSql()) {
                // The activated column added here is what steps 166 and 167 later test with
                // hasColumn.
                boolean toWork = isColumnMissing("Account", "activated");
                applyMigration(
                    toWork,
                    "159_to_160_PF-526_Account_Registration_Activation_MSSQL.sql",
                    160);
            } else {
                boolean toWork = isColumnMissing("Account", "activated");
                applyMigration(
                    toWork,
                    "159_to_160_PF-526_Account_Registration_Activation_MySQL_PGSQL"
                    + ".sql", 160);
            }
        }
    }

    private void addServerInfoValidationFields() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 158) {
            if (sessionProvider.isMsSql()) {
                // With &&, the later probes are skipped once one column is found. The script runs
                // only when all three columns are missing.
                boolean toWork = isColumnMissing("ServerInfo", "validationCode")
                    && isColumnMissing("ServerInfo", "validationReceived")
                    && isColumnMissing("ServerInfo", "validationSend");
                applyMigration(
                    toWork,
                    "158_to_159_PF-768_Federated_Service_Validation_MSSQL.sql", 159);
            } else {
                boolean toWork = isColumnMissing("ServerInfo", "validationCode")
                    && isColumnMissing("ServerInfo", "validationReceived")
                    && isColumnMissing("ServerInfo", "validationSend");
                applyMigration(toWork,
                    "158_to_159_PF-768_Federated_Service_Validation_MySQL_PGSQL"
                    + ".sql", 159);
            }
        }
    }

    private void createOAuthTable() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 157) {
            // For MySQL and PostgreSQL the first call already writes 158. The applyMigration call
            // in the following if/else then sees 158 as current and returns without running its
            // script.
            if (sessionProvider.isMySql() || sessionProvider.isPostgres()) {
                applyMigration(
                    isTableMissing("OAuth"),
                    "157_to_158_PFS-1645_OAuth_MySQL_PGSQL.sql", 158);
            }

            if (sessionProvider.isMsSql()) {
                applyMigration(
                    isTableMissing("OAuth"), "157_to_158_PFS-1645_OAuth_MSSQL.sql",
                    158);
            } else {
                applyMigration(
                    isTableMissing("OAuth"), "157_to_158_PFS-1645_OAuth.sql", 158);
            }

        }
    }

    private void addPrimaryKeys() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 156) {
            // executeScriptAndSetVersion has no structure probe and no already-at-version check of
            // its own. The bound on the line above is the only guard.
            if (sessionProvider.isMySql() || sessionProvider.isPostgres()) {
                executeScriptAndSetVersion(
                    "156_to_157_PFS-2392_Add_primary_keys_MySQL_PGSQL.sql", 157);
            } else if (sessionProvider.isMsSql()) {
                executeScriptAndSetVersion(
                    "156_to_157_PFS-2392_Add_primary_keys_MSSQL.sql", 157);
            } else {
                executeScriptAndSetVersion(
                    "156_to_157_PFS-2392_Add_primary_keys.sql", 157);
            }
        }
    }

    private void addFileLinkPublicPermission() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 155) {
            if (sessionProvider.isMsSql()) {
                boolean toWork = isColumnMissing("FileLink", "publicPermission");
                applyMigration(
                    toWork,
                    "155_to_156_PFS-869_Add_public_permission_to_FileLink_MSSQL.sql",
                    156);
            } else {
                boolean toWork = isColumnMissing("FileLink", "publicPermission");
                applyMigration(
                    toWork,
                    "155_to_156_PFS-869_Add_public_permission_to_FileLink.sql", 156);
            }
        }
    }

    private void addSpecialIndexes() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 154) {
            // Only PostgreSQL gets the special indexes; every other dialect is stamped 155 with no
            // script.
            if (sessionProvider.isPostgres()) {
                executeScriptAndSetVersion(
                    "154_to_155_PFS-2338_Add_Special_Indexes_PGSQL.sql", 155);
            } else {
                setSchemaVersion(155);
            }
        }
    }

    private void addOrganizationRestrictedToDomain() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 153) {
            if (sessionProvider.isMsSql()) {
                // The column name includes the is prefix. hasColumn also tries the upper- and
                // lower-case forms.
                boolean toWork = isColumnMissing("Organization",
                    "isRestrictedToDomain");
                applyMigration(
                    toWork,
                    "153_to_154_PFS-2176"
                    + "_Add_Restrict_to_domain_Organization_MSSQL.sql", 154);
            } else {
                boolean toWork = isColumnMissing("Organization",
                    "isRestrictedToDomain");
                applyMigration(
                    toWork,
                    "153_to_154_PFS-2176"
                    + "_Add_Restrict_to_domain_Organization.sql", 154);
            }
        }
    }

    private void addOrganizationJsonData() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 152) {
            if (sessionProvider.isMsSql()) {
                // Missing jsonData makes the dialect script run. An existing column just advances
                // to 153.
                boolean toWork = isColumnMissing("Organization", "jsonData");
                applyMigration(
                    toWork,
                    "152_to_153_PFS-2188_Add_JSON_Data_Organization_MSSQL.sql", 153);
            } else {
                boolean toWork = isColumnMissing("Organization", "jsonData");
                applyMigration(toWork,
                    "152_to_153_PFS-2188_Add_JSON_Data_Organization.sql", 153);
            }
        }
    }

    private void migrateAccountPermissionKeys() throws MigrationException {
        // Instead of applyMigration, this step calls executeSqlScript directly and then always
        // stamps 152. PostgreSQL and MSSQL always run their script, while MySQL and the fallback
        // dialect run theirs only when the named index is missing.
        if (getSchemaVersion().getVersion() <= 151) {
            if (sessionProvider.isMySql()) {
                if (isIndexMissing("Account", "IDX_LDAPDN")) {
                    executeSqlScript(
                        "151_to_152_PFS-2199_migrate-initial_MySQL.sql");
                }
            } else if (sessionProvider.isPostgres()) {
                executeSqlScript(
                    "151_to_152_PFS-2199_migrate-initial_PGSQL.sql");
            } else if (sessionProvider.isMsSql()) {
                executeSqlScript(
                    "151_to_152_PFS-2199_migrate-initial_MSSQL.sql");
            } else {
                if (isIndexMissing(
                    "Account_permissions", "FK8D0FC952CB263F2E"))
                {
                    executeSqlScript(
                        "151_to_152_PFS-2199_migrate-initial.sql");
                }
            }
            // Reached after any branch, including when no script ran, so the version can jump from
            // 150 or 151 straight to 152.
            setSchemaVersion(152);
        }
    }

    private void createInvitationTable() throws MigrationException {
        // The bound is 149, because the previous step writes 148 and no step writes 149.
        if (getSchemaVersion().getVersion() <= 149) {
            if (sessionProvider.isMsSql()) {
                boolean toWork = isTableMissing("Invitation");
                applyMigration(
                    toWork, "149_to_150_PFS-2008_Add_Invitation_MSSQL.sql", 150);
            } else if (sessionProvider.isMySql()) {
                applyMigration(isTableMissing("Invitation"),
                    "149_to_150_PFS-2008_Add_Invitation_MySQL.sql", 150);
            } else {
                boolean toWork = isTableMissing("Invitation");
                applyMigration(toWork, "149_to_150_PFS-2008_Add_Invitation.sql",
                    150);
            }
        }
    }

    private void addAccountPermissionsIndex() throws MigrationException {
        // The index probe is repeated in both branches, so both dialect variants skip the script
        // once IDX_AP_ELM exists.
        if (getSchemaVersion().getVersion() <= 147) {
            if (sessionProvider.isMsSql()) {
                boolean toWork = isIndexMissing("Account_permissions", "IDX_AP_ELM");
                applyMigration(toWork, "147_to_148_PFS-1979_Add_index"
                        + "_on_permissions_MSSQL.sql", 148);
            } else {
                boolean toWork = isIndexMissing("Account_permissions", "IDX_AP_ELM");
                applyMigration(toWork, "147_to_148_PFS-1979_Add_index"
                        + "_on_permissions.sql", 148);
            }
        }
    }

    private void addTokenServiceInfo() throws MigrationException {
        if (getSchemaVersion().getVersion() <= 146) {
            // The probe runs once, before the dialect branch, and its result is shared by all
            // three variants.
            boolean toWork = isColumnMissing("Token", "serviceInfo_id");
            if (sessionProvider.isMsSql()) {
                applyMigration(toWork, "146_to_147"
                    + "_PFC-2455_Token_service_MSSQL.sql", 147);

            } else if (sessionProvider.isMySql()) {
                applyMigration(toWork,
                    "146_to_147_PFC-2455_Token_service_MySQL.sql", 147);
            } else {
                applyMigration(toWork, "146_to_147"
                    + "_PFC-2455_Token_service.sql", 147);
            }
        }
    }

    private void createAccountTokensTable() throws MigrationException {
        // This is the oldest step in the chain. A database older than 145 enters here and goes
        // straight to 146, because no earlier step exists.
        if (getSchemaVersion().getVersion() <= 145) {
            if (sessionProvider.isMsSql()) {
                boolean toWork = isTableMissing("Account_tokens");
                applyMigration(toWork, "145_to_146_PFC-2455_Account_tokens_MSSQL"
                    + ".sql", 146);
            } else if (sessionProvider.isMySql()) {
                boolean toWork = isTableMissing("Account_tokens");
                applyMigration(
                    toWork, "145_to_146_PFC-2455_Account_tokens_MySQL.sql", 146);
            } else {
                boolean toWork = isTableMissing("Account_tokens");
                applyMigration(
                    toWork, "145_to_146_PFC-2455_Account_tokens_PGSQL.sql", 146);
            }
        }
    }

    /**
     * If the script throws, the version is not written, so the next run retries the same script.
     */
    private void executeScriptAndSetVersion(String sqlSript, int newSchemaVersion)
        throws MigrationException
    {
        executeSqlScript(sqlSript);
        setSchemaVersion(newSchemaVersion);
    }

    /**
     * There are three outcomes. If the stored version is already at the target, nothing happens.
     * If toWork is false, the version is set without running a script. Otherwise the script runs
     * and then the version is set. For example, with a stored version of 190, a target of 191 and
     * toWork false, the result is 191 with no SQL executed.
     */
    private int applyMigration(boolean toWork, String scriptBase,
                               int newSchemaVersion) throws MigrationException {
        int oldSchemaVersion = getSchemaVersion().getVersion();
        if (oldSchemaVersion >= newSchemaVersion) {
            logFine("Skipping migration to " + newSchemaVersion
                + ". Current schema version already " + oldSchemaVersion + '.');
            return oldSchemaVersion;
        }

        if (!toWork) {
            logInfo("Skipping migration to " + newSchemaVersion
                + ". Database structure (Tables/Columns) already existing.");
            setSchemaVersion(newSchemaVersion);
            return newSchemaVersion;
        }

        // This is only a consistency check between the name and the target number. A mismatch is
        // logged and the script still runs.
        if (!scriptBase.contains(String.valueOf(newSchemaVersion))) {
            logSevere("Database script does not contain new schema version "
                + newSchemaVersion + ". Scrip base: " + scriptBase);
        }

        String scriptName = scriptBase;
        // The .sql test ignores case. Names without that ending get a dialect suffix: for example,
        // "184_to_185_LoginHistory" on PostgreSQL becomes "184_to_185_LoginHistory_PGSQL.sql".
        if (!scriptBase.toLowerCase().endsWith(".sql")) {
            // The underscore is added only when the base does not already end with one, so the
            // separator never appears twice.
            if (!scriptName.endsWith("_")) {
                scriptName += "_";
            }
            if (sessionProvider.isMySql()) {
                scriptName += "MySQL";
            } else if (sessionProvider.isMsSql()) {
                scriptName += "MSSQL";
            } else if (sessionProvider.isPostgres()) {
                scriptName += "PGSQL";
            } else {
                scriptName += "H2";
            }
            scriptName += ".sql";
        }

        // The version is written only after the script commits. A failing script throws before
        // this point and leaves the old version stored.
        executeSqlScript(scriptName);
        setSchemaVersion(newSchemaVersion);
        return newSchemaVersion;
    }

    void executeSqlScript(String name) throws MigrationException {
        final String scriptName;
        // Resources are always read from the migration/ folder of the classpath. Names that
        // already carry the prefix are left unchanged.
        if (!name.startsWith("migration/")) {
            scriptName = "migration/" + name;
        } else {
            scriptName = name;
        }

        final byte[] scriptBytes;
        // The script is loaded through the context class loader of the current thread. A missing
        // resource gives a null stream, which is reported as a MigrationException rather than an
        // IOException.
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(scriptName))
        {
            if (in == null) {
                throw new MigrationException(
                    "SQL Script '" + scriptName + "' not found");
            }
            scriptBytes = StreamUtils.readIntoByteArray(in);
        } catch (IOException e) {
            throw new MigrationException("Unable to read SQL script '"
                + scriptName + "'. " + e);
        }

        // The session is ended by sessionProvider.commit on success or by rollback on any
        // exception, and the statements run on its JDBC connection.
        Session session = sessionProvider.beginSession();
        try {
            final String fullName = scriptName;
            final String script = new String(scriptBytes, Convert.UTF8);
            final AtomicBoolean completed = new AtomicBoolean(false);
            // Auto-commit is turned off inside the work block, so all statements of one script
            // commit or roll back together.
            session.doWork(connection -> {
                String sqlToExec = null;
                try {
                    connection.setAutoCommit(false);
                    // Any text from #, // or -- up to the end of a line is removed together with
                    // the line break, for both CRLF and LF endings. The remainder is split at
                    // every semicolon, so each semicolon ends a statement.
                    String[] sqls = script
                        .replaceAll("#.*\\r\\n", "").trim()
                        .replaceAll("#.*\\n", "").trim()
                        .replaceAll("//.*\\r\\n", "").trim()
                        .replaceAll("//.*\\n", "").trim()
                        .replaceAll("--.*\\n", "").trim()
                        .replaceAll("--.*\\r\\n", "").trim()
                        .split(";");
                    for (String sql : sqls) {
                        // Remaining line breaks become spaces, so each statement is sent as one
                        // line. Empty pieces, such as the text after the last semicolon, are
                        // skipped.
                        sqlToExec = sql.replaceAll("\\n", " ")
                            .replaceAll("\\r", " ").trim();
                        if (StringUtils.isBlank(sqlToExec)
                            || sqlToExec.startsWith("#")) {
                            continue;
                        }
                        // Each statement is prepared, executed and closed in turn. The first
                        // failure stops the loop and is handled by the catch below.
                        try (PreparedStatement statement = connection
                            .prepareStatement(sqlToExec)) {
                            statement.execute();
                        }
                    }
                    connection.commit();
                } catch (SQLException | RuntimeException e) {
                    logWarning("Error while executing SQL Script '" + fullName
                        + "':\nSQL: " + sqlToExec + "\nScript: " + script + "\n"
                        + e);
                    // The rollback undoes every statement already run from this script, and the
                    // exception is then rethrown out of doWork.
                    connection.rollback();
                    throw e;
                }
                logFine("Successfully executed SQL Script '" + fullName + '\'');
                logFiner(script);
                // The flag is set only after a successful commit. The check below turns a work
                // block that never completed into an error, even if no exception reached this
                // method.
                completed.set(true);
            });
            sessionProvider.commit(session);
            if (!completed.get()) {
                throw new MigrationException(
                    "Unable to complete SQL script '" + scriptName + '\'');
            }
        } catch (Exception e) {
            // Any failure while reading, executing or committing ends the session with rollback
            // and is wrapped as a MigrationException.
            sessionProvider.rollback(session);
            throw new MigrationException("Exception while executing SQL script '"
                + scriptName + "': " + e.getMessage(), e);
        }
    }

    /**
     * The database counts as fresh when no SchemaVersion table exists in any of three spellings.
     * If the metadata lookup fails, the answer falls back to whether a version row can be read.
     */
    private boolean isFreshDatabase() {
        Session session = sessionProvider.beginSession();
        try {
            return !tableExists(session, "SCHEMAVERSION")
                && !tableExists(session, "SchemaVersion")
                && !tableExists(session, "schemaversion");
        } catch (Exception e) {
            logWarning(
                "Unable to get meta data from database to detect table layout: "
                    + e);
            return getSchemaVersion() == null;
        } finally {
            // The session is committed in finally even though it only read metadata, which ends
            // the session on every path.
            sessionProvider.commit(session);
        }
    }

    /**
     * Returns the first row of the SchemaVersion entity; the query has no ordering or filter. An
     * empty table or any query error yields null, and callers treat both cases the same way.
     */
    SchemaVersion getSchemaVersion() {
        Session s = sessionProvider.beginSession();
        try {
            CriteriaQuery<SchemaVersion> cq = s.getCriteriaBuilder()
                .createQuery(SchemaVersion.class);
            cq.from(SchemaVersion.class);
            List<SchemaVersion> versions = s.createQuery(cq).list();
            if (versions.isEmpty()) {
                return null;
            }
            return versions.get(0);
        } catch (Exception e) {
            logWarning("Unable to get schema version of database: " + e);
            return null;
        } finally {
            sessionProvider.commit(s);
        }
    }

    /**
     * Reads the current row first. A missing row leads to a new entity that is persisted, while an
     * existing row is merged with the new number.
     */
    void setSchemaVersion(int toVersion) throws MigrationException {
        SchemaVersion sv = getSchemaVersion();
        boolean isInitialInit = sv == null;
        if (isInitialInit) {
            sv = new SchemaVersion(0);
        } else {
            if (sv.getVersion() != toVersion) {
                // The log line is written before the limit check below, so a rejected step still
                // logs its intended version.
                logInfo("Migrated database version layout from "
                    + sv.getVersion() + " to " + toVersion);
            }
        }

        // Refuses any version above LATEST_VERSION. This stops a step or caller from recording a
        // schema the code does not know.
        if (toVersion > LATEST_VERSION) {
            throw new MigrationException(
                "Illegal migration step. Latest supported schema version: "
                    + LATEST_VERSION + ". Wanted to migrated to version "
                    + toVersion);
        }

        sv.setVersion(toVersion);
        Session session = sessionProvider.beginSession();
        try {
            if (isInitialInit) {
                session.persist(sv);
            } else {
                session.merge(sv);
            }
            // The session is committed only after persist or merge succeeds. Otherwise it is
            // rolled back and the error is wrapped.
            sessionProvider.commit(session);
        } catch (Exception e) {
            sessionProvider.rollback(session);
            throw new MigrationException(
                "Exception while setting database schema version to "
                    + toVersion + ": " + e.getMessage(), e);
        }
    }

    /**
     * First asks the manager to export the schema, then runs the dialect's initial script and the
     * same foreign-key script that step 163 uses, so a fresh layout matches a migrated one.
     */
    private void createSchema() throws MigrationException {
        logInfo("Checking/Creating database schema");
        sessionProvider.exportSchema(true);
        if (sessionProvider.isMsSql()) {
            executeSqlScript("initial_MSSQL.sql");
            // Newer MSSQL versions use their own foreign key script
            if (sessionProvider.getDatabaseType().matches(DatabaseFeatures.MSSQL_2012)
                || sessionProvider.getDatabaseType().matches(DatabaseFeatures.MSSQL_2012_COMPATIBLE)) {
                executeSqlScript(
                    "162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL_2012"
                    + ".sql");
            } else {
                executeSqlScript(
                    "162_to_163_PF-1232_Reapply_foreign_key_constaints_MSSQL.sql");
            }
        } else if (sessionProvider.isMySql()){
            executeSqlScript("initial_MySQL.sql");
            // The long-index script runs only when the initial MySQL script has not already
            // created IDX_LDAPDN on Account.
            if (!hasIndex("Account", "IDX_LDAPDN")) {
                executeSqlScript("initial_MySQL_long_indexes.sql");
            }
            executeSqlScript(
                "162_to_163_PF-1232_Reapply_foreign_key_constaints_MySQL.sql");
        } else if (sessionProvider.isPostgres()){
            executeSqlScript("initial_PGSQL.sql");
            executeSqlScript(
                "162_to_163_PF-1232_Reapply_foreign_key_constaints.sql");
        } else {
            executeSqlScript("initial.sql");
            executeSqlScript(
                "162_to_163_PF-1232_Reapply_foreign_key_constaints.sql");
        }
    }

    /**
     * A metadata error inside hasColumn yields false, so this reports the column as missing and
     * the calling step runs its script.
     */
    private boolean isColumnMissing(String tableName, String columnName) {
        return !hasColumn(tableName, columnName);
    }

    /**
     * Tries the names as given, in upper case and in lower case, nine combinations in all. This
     * covers databases that store identifiers in a folded case. For example, "Account"/"title"
     * also finds ACCOUNT/TITLE or account/title.
     */
    private boolean hasColumn(String tableName, String columnName) {
        Session session = sessionProvider.beginSession();
        try {
            return columnExists(session, tableName, columnName)
                    || columnExists(session, tableName, columnName.toUpperCase())
                    || columnExists(session, tableName, columnName.toLowerCase())

                    || columnExists(session, tableName.toUpperCase(), columnName)
                    || columnExists(session, tableName.toUpperCase(),
                            columnName.toUpperCase())
                    || columnExists(session, tableName.toUpperCase(),
                            columnName.toLowerCase())

                    || columnExists(session, tableName.toLowerCase(), columnName)
                    || columnExists(session, tableName.toLowerCase(),
                            columnName.toUpperCase())
                    || columnExists(session, tableName.toLowerCase(),
                            columnName.toLowerCase());
        } catch (Exception e) {
            logWarning("Unable to get meta data from database to detect column: "
                + e);
            // Any exception while probing is logged and read as "column absent"; it is not
            // propagated.
            return false;
        } finally {
            sessionProvider.commit(session);
        }
    }

    /**
     * JDBC getColumns treats both names as patterns, and any returned row counts as a match.
     * Unlike tableExists, there is no exact-name check on the result.
     */
    private boolean columnExists(Session session, String tableName,
                                 String columnName) throws HibernateException {
        final AtomicBoolean found = new AtomicBoolean(false);
        session.doWork(connection -> {
            ResultSet columns = connection.getMetaData().getColumns(
                    null, null, tableName, columnName);
            found.set(columns.next());
            columns.close();
        });
        return found.get();
    }

    private boolean isTableMissing(String name) {
        return !hasTable(name);
    }

    /**
     * Tries the exact name, then the upper-case and lower-case forms. A metadata error is logged
     * and counted as a missing table.
     */
    private boolean hasTable(String name) {
        Session session = sessionProvider.beginSession();
        try {
            return tableExists(session, name)
                || tableExists(session, name.toUpperCase())
                || tableExists(session, name.toLowerCase());
        } catch (Exception e) {
            logWarning(
                "Unable to get meta data from database to detect table layout: "
                    + e);
            return false;
        } finally {
            sessionProvider.commit(session);
        }
    }

    /**
     * getTables treats the name as a pattern. The equalsIgnoreCase loop keeps only rows whose
     * TABLE_NAME really equals the requested name, ignoring case.
     */
    private boolean tableExists(Session session, String tableName)
        throws HibernateException
    {
        final AtomicBoolean found = new AtomicBoolean(false);
        session.doWork(connection -> {
            // query tables matching the name
            ResultSet tables = connection.getMetaData().getTables(null, null,
                tableName, null);
            // and iterate over resultset (check its existence)
            while (tables.next()) {
                String tn = tables.getString("TABLE_NAME");
                if (tn.equalsIgnoreCase(tableName)) {
                    found.set(true);
                    break;
                }
            }
            tables.close();
        });
        return found.get();
    }

    private boolean isIndexMissing(String tableName, String indexName) {
        return !hasIndex(tableName, indexName);
    }

    /**
     * Tries the table name as given, in lower case and in upper case, while the index name is
     * compared case-insensitively. A metadata error is logged and counted as a missing index.
     */
    boolean hasIndex(String tableName, String indexName) {
        Session session = sessionProvider.beginSession();
        boolean rolledBack = false;
        try {
            return indexExists(session, tableName, indexName)
                    || indexExists(session, tableName.toLowerCase(), indexName)
                    || indexExists(session, tableName.toUpperCase(), indexName);

        } catch (Exception e) {
            logWarning(
                "Unable to get meta data from database to detect index layout: "
                    + e, e);
            sessionProvider.rollback(session);
            rolledBack = true;
            return false;
        } finally {
            if (!rolledBack) {
                sessionProvider.commit(session);
            }
        }
    }

    /**
     * Requests all indexes, not only unique ones (unique=false), with accurate rather than
     * approximate data (approximate=false), then compares INDEX_NAME case-insensitively. A null
     * result set or a null index name never counts as a match.
     */
    private boolean indexExists(Session session, String tableName,
                                String indexName) throws HibernateException
    {
        final AtomicBoolean found = new AtomicBoolean(false);
        session.doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                ResultSet indices = connection.getMetaData().getIndexInfo(null,
                    null, tableName, false, false);
                if (indices == null) {
                    found.set(false);
                    return;
                }
                while (indices.next()) {
                    String in = indices.getString("INDEX_NAME");
                    if (in != null && in.equalsIgnoreCase(indexName)) {
                        found.set(true);
                        break;
                    }
                }
                indices.close();
            }
        });
        return found.get();
    }

}
