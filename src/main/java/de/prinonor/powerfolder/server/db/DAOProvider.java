/*
 * The database of one server (one per Controller): init opens it through the
 * HibernateDatabaseManager, brings the schema up to date and builds one DAO per entity, which the
 * getters hand out; shutdown closes it again. It also holds the maintenance folder manager, the
 * client profile store and, when a Stripe key is set, the shop services, and starts the
 * components that keep the database in step with the mounted folders (startServices) and the
 * nightly backup (scheduleTasks).
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.activity.ActivityItemDAOsqlImpl;
import de.prinonor.powerfolder.activity.db.ActivityItemDAO;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.GroupDAOImpl;
import de.prinonor.powerfolder.server.account.HibernateAccountDAO;
import de.prinonor.powerfolder.server.account.MemberSessionDAO;
import de.prinonor.powerfolder.server.account.OAuthCredentialsDao;
import de.prinonor.powerfolder.server.account.OrganizationDao;
import de.prinonor.powerfolder.server.account.SessionDAOImpl;
import de.prinonor.powerfolder.server.account.TokenDAOImpl;
import de.prinonor.powerfolder.server.account.TokenDAO;
import de.prinonor.powerfolder.server.db.dao.FolderInfoHibernateDAO;
import de.prinonor.powerfolder.server.db.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.db.dao.InvitationDao;
import de.prinonor.powerfolder.server.db.dao.LoginHistoryHibernateDAO;
import de.prinonor.powerfolder.server.db.dao.MemberInfoDao;
import de.prinonor.powerfolder.server.db.dao.NotificationDao;
import de.prinonor.powerfolder.server.db.dao.ReferralDao;
import de.prinonor.powerfolder.server.db.dao.ServerInfoHibernateDAO;
import de.prinonor.powerfolder.server.db.dao.StoragePathDao;
import de.prinonor.powerfolder.server.db.migration.MigrationException;
import de.prinonor.powerfolder.server.db.migration.SchemaMigrator;
import de.prinonor.powerfolder.server.license.LicenseReportSource;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDAO;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDAOImpl;
import de.prinonor.powerfolder.server.shop.CustomerDAO;
import de.prinonor.powerfolder.server.shop.InvoiceDao;
import de.prinonor.powerfolder.server.shop.ProductCatalog;
import de.prinonor.powerfolder.server.shop.SubscriptionService;
import de.prinonor.powerfolder.server.shop.stripe.ShopAvailability;
import de.prinonor.powerfolder.server.shop.stripe.StripeCustomerService;
import de.prinonor.powerfolder.server.shop.stripe.StripeInvoiceService;
import de.prinonor.powerfolder.server.shop.stripe.StripeProductService;
import de.prinonor.powerfolder.server.shop.stripe.StripeSubscriptionService;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DAOProvider extends Loggable implements LicenseReportSource {

    private static final Map<Controller, DAOProvider> INSTANCES = new ConcurrentHashMap<>();

    private Controller controller;
    private HibernateDatabaseManager databaseManager;
    private SchemaMigrator schemaMigrator;

    private AccountDAO accountDAO;
    private GroupDAO groupDAO;
    private OrganizationDAO organizationDAO;
    private TokenDAO tokenDAO;
    private OAuthCredentialsDao oAuthCredentialsDAO;
    private MemberSessionDAO sessionDAO;
    private MemberInfoDAO memberInfoDAO;
    private ServerInfoDAO serverInfoDAO;
    private FolderInfoDAO folderInfoDAO;
    private FolderSettingsDAO folderSettingsDAO;
    private FileLinkDAO fileLinkDAO;
    private InvitationDAO invitationDAO;
    private NotificationDAO notificationDAO;
    private ReferralDAO referralDAO;
    private StoragePathDAO storagePathDAO;
    private TransferLogEntryDAO transferLogEntryDAO;
    private LoginHistoryDAO loginHistoryDAO;
    private OnlyOfficeSessionDAO onlyOfficeSessionDAO;
    private ActivityItemDAO activityItemDAO;

    // The shop (Stripe), null while it is not available.
    private InvoiceDao invoiceDAO;
    private CustomerDAO customerDAO;
    private ProductCatalog productCatalog;
    private SubscriptionService subscriptionService;

    private MaintenanceFolderManager maintenanceFolderManager;
    private ConfigurationProvider configurationProvider;
    private ServerFolderSettingsManager folderSettingsManager;
    private AccountMetadataUpdater accountMetadataUpdater;

    /**
     * @return the database of the controller, null before init has run for it.
     */
    public static DAOProvider getInstance(Controller controller) {
        return controller != null ? INSTANCES.get(controller) : null;
    }

    /**
     * Opens the database, brings its schema up to the current version and builds the DAOs.
     */
    public void init(Controller controller) throws IOException, SQLException,
        MigrationException
    {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
        databaseManager = new HibernateDatabaseManager(controller);
        databaseManager.initDatabase();
        // Registered before the DAOs are built, so code they run finds this provider.
        INSTANCES.put(controller, this);

        schemaMigrator = new SchemaMigrator(databaseManager);
        schemaMigrator.migrate();

        accountDAO = new HibernateAccountDAO(this);
        groupDAO = new GroupDAOImpl(this);
        organizationDAO = new OrganizationDao(this);
        tokenDAO = new TokenDAOImpl(this);
        oAuthCredentialsDAO = new OAuthCredentialsDao(this);
        sessionDAO = new SessionDAOImpl(this);
        memberInfoDAO = new MemberInfoDao(this);
        serverInfoDAO = new ServerInfoHibernateDAO(this);
        folderInfoDAO = new FolderInfoHibernateDAO(this);
        folderSettingsDAO = new FolderSettingsDao(this);
        fileLinkDAO = new de.prinonor.powerfolder.server.db.dao.FileLinkDAO(this);
        invitationDAO = new InvitationDao(this);
        notificationDAO = new NotificationDao(this);
        referralDAO = new ReferralDao(this);
        storagePathDAO = new StoragePathDao(this);
        transferLogEntryDAO = new de.prinonor.powerfolder.server.db.dao.TransferLogEntryDAO(this);
        loginHistoryDAO = new LoginHistoryHibernateDAO(this);
        onlyOfficeSessionDAO = new OnlyOfficeSessionDAOImpl(this);
        activityItemDAO = new ActivityItemDAOsqlImpl(this);
        initShop();

        maintenanceFolderManager = new MaintenanceFolderManager(controller);
        configurationProvider = new ConfigurationProvider(maintenanceFolderManager);
        maintenanceFolderManager.setConfigStore(configurationProvider);
        // The web interface, mail templates and login messages read from the maintenance folder:
        // a new installation gets it here, an existing one joins it again.
        if (maintenanceFolderManager.getMaintenanceFolder() == null) {
            maintenanceFolderManager.createMaintenanceFolder();
        }
        logFine("Database ready: " + databaseManager.getDatabaseType());
    }

    /**
     * Builds the shop services when the server has a Stripe secret key. The invoice service comes
     * first: it points the Stripe library at the configured API base and sets its global key.
     */
    private void initShop() {
        if (!ShopAvailability.isAvailable(controller)) {
            return;
        }
        invoiceDAO = new StripeInvoiceService(controller);
        String apiKey = ConfigurationServerEntry.STRIPE_API_SECRET_KEY.getValue(controller);
        customerDAO = new StripeCustomerService(apiKey, organizationDAO);
        productCatalog = new StripeProductService(apiKey);
        subscriptionService = new StripeSubscriptionService(apiKey);
        logFine("Shop ready");
    }

    /**
     * Starts keeping the folder settings rows and the file metadata in step with the mounted
     * folders and the accounts, and brings the client profiles up to date with the server
     * settings. Runs once the folders are mounted.
     */
    public void startServices() {
        folderSettingsManager = new ServerFolderSettingsManager(controller);
        folderSettingsManager.start();
        accountMetadataUpdater = new AccountMetadataUpdater(controller);
        accountMetadataUpdater.start();
        if (maintenanceFolderManager.getMaintenanceFolder() != null) {
            maintenanceFolderManager.updateClientConfigs();
            maintenanceFolderManager.updateClusterConfig();
        }
    }

    /**
     * Schedules the nightly backup of an embedded H2 database.
     */
    public void scheduleTasks() {
        new DatabaseBackup(controller, databaseManager).scheduleNightlyBackup();
    }

    /**
     * Stops the components started here and closes the database.
     */
    public void shutdown() {
        if (accountMetadataUpdater != null) {
            accountMetadataUpdater.stop();
        }
        if (folderSettingsManager != null) {
            folderSettingsManager.stop();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (controller != null) {
            INSTANCES.remove(controller, this);
        }
    }

    public HibernateDatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public SchemaMigrator getSchemaMigrator() {
        return schemaMigrator;
    }

    public AccountDAO getAccountDAO() {
        return accountDAO;
    }

    public GroupDAO getGroupDAO() {
        return groupDAO;
    }

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public TokenDAO getTokenDAO() {
        return tokenDAO;
    }

    public OAuthCredentialsDao getOAuthCredentialsDAO() {
        return oAuthCredentialsDAO;
    }

    public MemberSessionDAO getSessionDAO() {
        return sessionDAO;
    }

    public MemberInfoDAO getMemberInfoDAO() {
        return memberInfoDAO;
    }

    public ServerInfoDAO getServerInfoDAO() {
        return serverInfoDAO;
    }

    public FolderInfoDAO getFolderInfoDAO() {
        return folderInfoDAO;
    }

    public FolderSettingsDAO getFolderSettingsDAO() {
        return folderSettingsDAO;
    }

    public FileLinkDAO getFileLinkDAO() {
        return fileLinkDAO;
    }

    public InvitationDAO getInvitationDAO() {
        return invitationDAO;
    }

    public NotificationDAO getNotificationDAO() {
        return notificationDAO;
    }

    public ReferralDAO getReferralDAO() {
        return referralDAO;
    }

    public StoragePathDAO getStoragePathDAO() {
        return storagePathDAO;
    }

    public TransferLogEntryDAO getTransferLogEntryDAO() {
        return transferLogEntryDAO;
    }

    public LoginHistoryDAO getLoginHistoryDAO() {
        return loginHistoryDAO;
    }

    public OnlyOfficeSessionDAO getOnlyOfficeSessionDAO() {
        return onlyOfficeSessionDAO;
    }

    public ActivityItemDAO getActivityItemDAO() {
        return activityItemDAO;
    }

    /** @return the shop's invoices, null if the shop is not available. */
    public InvoiceDao getInvoiceDAO() {
        return invoiceDAO;
    }

    /** @return the shop's billing customers, null if the shop is not available. */
    public CustomerDAO getCustomerDAO() {
        return customerDAO;
    }

    /** @return the shop's products and prices, null if the shop is not available. */
    public ProductCatalog getProductCatalog() {
        return productCatalog;
    }

    /** @return the shop's subscriptions, null if the shop is not available. */
    public SubscriptionService getSubscriptionService() {
        return subscriptionService;
    }

    /**
     * @return the component keeping the folder settings and statistics rows in step with the
     *         mounted folders, null before startServices.
     */
    public ServerFolderSettingsManager getFolderSettingsManager() {
        return folderSettingsManager;
    }

    public MaintenanceFolderManager getMaintenanceFolderManager() {
        return maintenanceFolderManager;
    }

    /**
     * @return the store of the client deployment profiles.
     */
    public ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }
}
