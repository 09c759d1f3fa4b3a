/*
 * The repository migration as a plugin of the server: it runs the migration and holds the folder
 * the running migration writes into. The server neither removes nor unmounts that folder while it
 * is set (deconfigured-folder cleanup, FolderMounter). getInstance finds the plugin through the
 * controller's plugin manager; without the plugin there is no migration and no exempt folder.
 * A run (startMigration, reached through the CMIS migration API of the admin dashboard) copies
 * sites of the repository, one after the other on a thread of its own: the document library of
 * each site not in cmis.migration.excluded.sites goes into a folder named after the site that the
 * migration owner (cmis.migration.owner.oid) owns; the accounts the site's folder permissions
 * allow (FolderAclService) get that folder, read only for cmis.migration.readonly.sites. The
 * counters of each site and the events go into a report in the maintenance folder
 * (cmis-migration/reports), which the dashboard lists.
 */
package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.acl.ApiSession;
import de.prinonor.powerfolder.server.acl.ApiTask;
import de.prinonor.powerfolder.server.acl.CancelFlag;
import de.prinonor.powerfolder.server.acl.FolderAclService;
import de.prinonor.powerfolder.server.acl.Job;
import de.prinonor.powerfolder.server.acl.JobEvent;
import de.prinonor.powerfolder.server.acl.JobItem;
import de.prinonor.powerfolder.server.acl.JobStatus;
import de.prinonor.powerfolder.server.cmis.CmisConnector;
import de.prinonor.powerfolder.server.cmis.CmisMigrationClient;
import de.prinonor.powerfolder.server.cmis.CmisMigrationClient.DownloadCancelledException;
import de.prinonor.powerfolder.server.cmis.CmisMigrationClient.RequestCancelledException;
import de.prinonor.powerfolder.server.cmis.FolderFilter;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.metrics.CacheStats;
import de.prinonor.powerfolder.server.metrics.StatsRegistry;
import de.prinonor.powerfolder.server.migration.dto.DataEnvelope;
import de.prinonor.powerfolder.server.migration.dto.NodeDetails;
import de.prinonor.powerfolder.server.migration.dto.ValueHolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MigrationState extends AbstractPFPlugin {

    /** The counters of a site, in the order the report names them. */
    public static final List<String> COUNTERS = List.of(StatsRegistry.DIRECTORIES,
        StatsRegistry.DOWNLOADED, StatsRegistry.BYTES, StatsRegistry.SKIPPED,
        StatsRegistry.UNRESOLVED);

    /** The folder of the running migration; null while none runs. */
    private volatile Folder migrationFolder;

    /** The running or the last run; null before the first. */
    private volatile Job job;

    public MigrationState(Controller controller) {
        super(controller);
    }

    /** @return the migration state of the controller's plugin manager, or null if it holds none. */
    public static MigrationState getInstance(Controller controller) {
        return (MigrationState) findPluginByClass(controller, MigrationState.class);
    }

    /** @return the folder the running migration writes into, or null while none runs. */
    public Folder getMigrationFolder() {
        return migrationFolder;
    }

    /** @return the running or the last run, null before the first. */
    public Job getJob() {
        return job;
    }

    /**
     * Starts a run over the sites, all sites of the repository if none are given.
     *
     * @return the new run, or null while another one runs
     * @throws IllegalStateException if the repository or the migration owner is not set
     */
    public synchronized Job startMigration(List<String> sites) {
        if (job != null && job.getStatus() == JobStatus.RUNNING) {
            return null;
        }
        CmisConnector cmis = new CmisConnector(getController());
        if (!cmis.isConfigured()) {
            throw new IllegalStateException(
                "CMIS not configured. Set cmis.url, cmis.username, cmis.password.");
        }
        String ownerOid = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID
            .getValue(getController());
        if (ownerOid == null || accounts().findByOid(ownerOid) == null) {
            throw new IllegalStateException(ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID
                .getConfigKey() + " names no account");
        }
        ApiSession session = new ApiSession(new CmisMigrationClient(cmis), new CancelFlag());
        List<String> names = new ArrayList<>(sites);
        if (names.isEmpty()) {
            for (NodeDetails site : session.getClient().iterate("/sites",
                new TypeReference<DataEnvelope<NodeDetails>>() {}))
            {
                names.add(site.getId());
            }
        }
        Job run = new Job("sites", names, new StatsRegistry(), session.getCancelFlag());
        job = run;
        getController().getIOProvider().startIO(
            () -> run(run, session, new FolderAclService(getController(), cmis), ownerOid));
        return run;
    }

    private void run(Job run, ApiSession session, FolderAclService acl, String ownerOid) {
        ApiTask task = new SiteCopy(acl, ownerOid);
        boolean failed = false;
        for (String site : run.getFolderIds()) {
            if (run.getCancelFlag().isCancelled()) {
                break;
            }
            run.putItem(site, new JobItem(site, task.getName(), new Date()));
            try {
                task.execute(new RequestContext(run, site), session);
                run.addEvent(new JobEvent(new Date(), site,
                    run.getCancelFlag().isCancelled() ? "cancelled" : "copied"));
            } catch (DownloadCancelledException | RequestCancelledException e) {
                run.addEvent(new JobEvent(new Date(), site, "cancelled"));
                logInfo(site + ": Migration cancelled");
            } catch (Exception e) {
                failed = true;
                run.addEvent(new JobEvent(new Date(), site, "failed: " + e.getMessage()));
                logWarning(site + ": Migration failed: " + e, e);
            } finally {
                run.removeItem(site);
                migrationFolder = null;
            }
        }
        run.setStatus(run.getCancelFlag().isCancelled() ? JobStatus.CANCELLED
            : failed ? JobStatus.FAILED : JobStatus.FINISHED);
        run.setFinishedAt(new Date());
        writeReport(run);
    }

    /** Copies one site into the owner's folder of the site and shares it as the site allows. */
    private final class SiteCopy implements ApiTask {

        private final FolderAclService acl;
        private final String ownerOid;

        SiteCopy(FolderAclService acl, String ownerOid) {
            this.acl = acl;
            this.ownerOid = ownerOid;
        }

        @Override
        public String getName() {
            return "copy site";
        }

        @Override
        public void execute(RequestContext context, ApiSession session) throws Exception {
            String site = context.getFolderId();
            StatsRegistry stats = context.getJob().getStats();
            if (listed(ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_SITES, site)) {
                stats.addCount(site, StatsRegistry.SKIPPED, 1);
                return;
            }
            ValueHolder<NodeDetails> library = session.getClient().getObject(
                "/sites/" + site + "/containers/documentLibrary", new TypeReference<>() {});
            Folder folder = folderOf(site);
            migrationFolder = folder;
            copy(session, library.getValue().getId(), folder.getLocalBase(), site, stats);
            if (session.getCancelFlag().isCancelled()) {
                return;
            }
            folder.scanLocalFiles();

            FolderPermission permission =
                listed(ConfigurationServerEntry.CMIS_MIGRATION_READONLY_SITES, site)
                    ? FolderPermission.read(folder.getInfo())
                    : FolderPermission.readWrite(folder.getInfo());
            acl.evict(site);
            for (String id : acl.resolveSite(site, session).getAccountIds()) {
                Account account = accounts().findByUsername(id);
                if (account == null) {
                    stats.addCount(site, StatsRegistry.UNRESOLVED, 1);
                    continue;
                }
                account.grant(permission);
                accounts().store(account);
            }
        }

        /** @return the owner's folder of the site, created if the owner has none. */
        private Folder folderOf(String site) {
            Account owner = accounts().findByOid(ownerOid);
            for (FolderInfo info : owner.getFolders()) {
                Folder folder = getController().getFolderRepository().getFolder(info);
                if (info.getName().equals(site) && folder != null) {
                    return folder;
                }
            }
            FolderInfo info = FolderInfoFactory.newTopFolder(site);
            AccountContextRunnable.runAsAccount(owner, () -> {
                ServiceRegistry.getService(getController(), FolderService.class)
                    .createFolder(info, null, (String) null, false);
                return null;
            });
            return getController().getFolderRepository().getFolder(info);
        }

        private void copy(ApiSession session, String nodeId, Path dir, String site,
            StatsRegistry stats) throws IOException
        {
            Files.createDirectories(dir);
            for (NodeDetails child : session.getClient().iterate("/nodes/" + nodeId + "/children",
                new TypeReference<DataEnvelope<NodeDetails>>() {}))
            {
                if (session.getCancelFlag().isCancelled()) {
                    return;
                }
                Path target = dir.resolve(child.getName()).normalize();
                if (FolderFilter.isExcluded(child) || !dir.normalize().equals(target.getParent())) {
                    stats.addCount(site, StatsRegistry.SKIPPED, 1);
                } else if (child.isFolder()) {
                    stats.addCount(site, StatsRegistry.DIRECTORIES, 1);
                    copy(session, child.getId(), target, site, stats);
                } else {
                    long size = session.getClient().download("/nodes/" + child.getId()
                        + "/content", target,
                        session.getCancelFlag()::isCancelled);
                    stats.addCount(site, StatsRegistry.DOWNLOADED, 1);
                    stats.addCount(site, StatsRegistry.BYTES, size);
                }
            }
        }
    }

    /** The report of the run in the maintenance folder: status, counters per site, events. */
    private void writeReport(Job run) {
        Folder maintenance = DAOProvider.getInstance(getController())
            .getMaintenanceFolderManager().getMaintenanceFolder();
        if (maintenance == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Migration of " + run.getFolderIds().size()
            + " site(s) " + run.getStartedAt() + " - " + run.getFinishedAt() + ": "
            + run.getStatus() + "\n");
        for (Map.Entry<String, CacheStats> site : run.getStats().getStatsByKey().entrySet()) {
            text.append(site.getKey());
            for (String counter : COUNTERS) {
                text.append(' ').append(counter).append('=')
                    .append(site.getValue().getCount(counter));
            }
            text.append('\n');
        }
        for (JobEvent event : run.getEvents()) {
            text.append(event.time()).append(' ').append(event.folderId()).append(": ")
                .append(event.message()).append('\n');
        }
        Path dir = maintenance.getLocalBase()
            .resolve(MaintenanceFolderManager.CMIS_MIGRATION_REPORTS_DIR);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("migration-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(run.getStartedAt()) + ".txt"),
                text);
        } catch (IOException e) {
            logWarning("Unable to write the migration report to " + dir + ": " + e);
        }
    }

    private boolean listed(ConfigurationServerEntry entry, String site) {
        String value = entry.getValue(getController());
        return value != null && Arrays.stream(value.split(","))
            .anyMatch(name -> name.trim().equalsIgnoreCase(site));
    }

    private AccountDAO accounts() {
        return DAOProvider.getInstance(getController()).getAccountDAO();
    }

    @Override
    public String getName() {
        return "Repository migration";
    }

    @Override
    public String getDescription() {
        return "Copies sites of the outside document repository into folders";
    }

    @Override
    public void start() {
        logFine("Repository migration state ready");
    }

    /** A stopped migration cancels its run and holds no folder any more. */
    @Override
    public void stop() {
        Job running = job;
        if (running != null) {
            running.getCancelFlag().cancel();
        }
        migrationFolder = null;
    }
}
