/*
 * The CMIS migration dashboard (/admin/cmis-migration-dashboard) for server admins: the
 * repository the migration reads from, the scheduled jobs that are switched on, and the reports
 * of past runs kept in the maintenance folder (cmis-migration/reports). Runs are started and
 * followed through the CMIS migration API.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only reads configuration and the reports directory; nothing here changes the migration or its
 * schedule.
 */
public class CmisMigrationDashboardPage extends PageServlet {

    public CmisMigrationDashboardPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/cmis_migration_dashboard.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Stops anyone who is not a server admin before any config value or report goes into the
        // context.
        requiredAdminPermission();
        Controller c = getController();
        getContext().put("cmisUrl", ConfigurationServerEntry.CMIS_URL.getValue(c));
        getContext().put("cmisUsername", ConfigurationServerEntry.CMIS_USERNAME.getValue(c));
        // configured is true only when the CMIS URL holds a non-blank value; the URL and username
        // are passed on as stored, even when empty.
        getContext().put("configured", ConfigurationServerEntry.CMIS_URL.hasNonBlankValue(c));
        // A LinkedHashMap keeps the job order analysis, accounts, sites, purge for the template,
        // each mapped to whether its scheduled job is switched on.
        Map<String, Boolean> jobs = new LinkedHashMap<>();
        jobs.put("analysis", ConfigurationServerEntry.CMIS_SCHEDULED_ANALYSIS_ENABLED
            .getValueBoolean(c));
        jobs.put("accounts", ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED
            .getValueBoolean(c));
        jobs.put("sites", ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_SITES_ENABLED
            .getValueBoolean(c));
        jobs.put("purge", ConfigurationServerEntry.CMIS_SCHEDULED_PURGE_ENABLED.getValueBoolean(c));
        getContext().put("scheduledJobs", jobs);
        // The hour of the scheduled jobs goes to the template as the configured value,
        // unconverted.
        getContext().put("scheduledHour", ConfigurationServerEntry.CMIS_SCHEDULED_JOBS_HOUR
            .getValue(c));
        getContext().put("reports", listReports());
    }

    /** @return name, size and date of each report, newest first. */
    private List<Map<String, Object>> listReports() throws IOException {
        // Both early returns give an empty list, so the template shows no reports instead of
        // failing when the maintenance folder or its report directory does not exist.
        List<Map<String, Object>> reports = new ArrayList<>();
        Folder folder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        if (folder == null) {
            return reports;
        }
        Path dir = folder.getLocalBase()
            .resolve(MaintenanceFolderManager.CMIS_MIGRATION_REPORTS_DIR);
        if (!Files.isDirectory(dir)) {
            return reports;
        }
        // try-with-resources closes the directory stream even when reading a file's size or time
        // throws; such an IOException leaves the whole page request.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                // Subdirectories and other entries that are not regular files are left out of the
                // list.
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                Map<String, Object> report = new LinkedHashMap<>();
                report.put("name", file.getFileName().toString());
                report.put("size", Files.size(file));
                report.put("modified", new Date(Files.getLastModifiedTime(file).toMillis()));
                reports.add(report);
            }
        }
        // The directory stream gives no particular order, so the list is sorted afterwards.
        // Comparing b to a puts the newest first: a report from 12:00 comes before one from 10:00.
        reports.sort((a, b) -> ((Date) b.get("modified")).compareTo((Date) a.get("modified")));
        return reports;
    }
}
