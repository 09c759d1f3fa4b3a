/*
 * Serves the admin logs page and its actions: downloading the current log file as a zip, building
 * a support package and redirecting to a time-limited download link, and writing plain-text thread
 * dumps. Without an action, the page model gets the list of cluster servers, the current server,
 * the requested target server ID, and whether a log file exists. The constructor also turns on
 * buffered INFO logging and listens on all nodes for support-package requests from other cluster
 * servers. Each valid request makes this server build a local package five seconds later, under
 * the system account.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.message.ClusterCreateSupportPackage;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.pro.mime.MimeTypeResolver;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.invitation.ClusterManager;
import de.prinonor.powerfolder.server.util.SupportPackageBuilder;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cryptomator.cryptofs.CryptoFileSystem;

public class LogsPage extends PageServlet {
    private static final String BACKUP_DATE_FORMAT = "yyyy-MM-dd HH-mm";
    private static final long DOWNLOAD_VALIDITY_DAYS = 60L;

    public LogsPage(Controller controller) {
        super(controller);
        // Buffered logging and the message listener are set up once, per page instance, when the
        // page is built, not on each request.
        LoggingManager.setBufferedLogging(Level.INFO);
        getController().getNodeManager().addMessageListenerToAllNodes(
            ClusterCreateSupportPackage.class,
            new SupportPackageListener());
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // All actions, including downloads and thread dumps, require full admin permission.
        requiredAdminPermission();

        String action = req.getParameter("action");
        // Action names are matched case-insensitively, and "download" works as another name for
        // "downloadFile". A missing or unknown action just renders the page.
        if ("downloadFile".equalsIgnoreCase(action) || "download".equalsIgnoreCase(action)) {
            downloadLogFile(resp);
            return;
        } else if ("getSupportPackage".equalsIgnoreCase(action)) {
            createSupportPackage(req, resp);
            return;
        } else if ("threadDumpActive".equalsIgnoreCase(action)) {
            writeThreadDump(resp, true);
            return;
        } else if ("threadDumpAll".equalsIgnoreCase(action)) {
            writeThreadDump(resp, false);
            return;
        }

        getContext().put("servers", getDAOProvider().getServerInfoDAO().findAllServers());
        getContext().put("currentServer", getService(ClusterService.class).getServerInfo());
        getContext().put("targetServerID", req.getParameter("targetServerID"));
        // True only when a log file name is configured and that file exists on disk.
        getContext().put("logFileAvailable", getLogFilePath() != null);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/logs.vm";
    }

    private void createSupportPackage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SupportPackageBuilder spb = new SupportPackageBuilder(getController());
        String filename = spb.createPackageName();
        Path zipFile = spb.buildPackage(filename);

        // The zip is registered in the download folder by scanning it as a changed file, so that
        // FolderService can hand out a link for it and the file-link DAO can find it.
        Folder dlFolder = getDAOProvider().getMaintenanceFolderManager().getMaintenanceFolder();
        // Add this to dl-folder
        FileInfo fInfoDest = FileInfoFactory.lookupInstance(dlFolder, zipFile);
        dlFolder.scanChangedFile(fInfoDest);

        String link = getService(FolderService.class).getFileLink(fInfoDest);
        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByFileInfo(fInfoDest);
        // If no stored FileLink exists for the file, an error is shown and no redirect happens.
        if (fileLink == null) {
            sendError(req, resp, t(req, "admin.support_package_error"));
            return;
        }

        // Adjust expire-date
        Date expires = new Date(System.currentTimeMillis() + DOWNLOAD_VALIDITY_DAYS * 24 * 60 * 60 * 1000);
        fileLink.setExpirationDate(expires);
        getDAOProvider().getFileLinkDAO().store(fileLink);

        logInfo(filename + " is now available for " + DOWNLOAD_VALIDITY_DAYS + " days at " + link);

        resp.sendRedirect(link);
    }

    private Path resolveFolderPath(FolderSettings settings) {
        Path path = null;
        if (StringUtils.isNotBlank(settings.getStoragePathAsString())) {
            path = Paths.get(settings.getStoragePathAsString());
            if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                Folder folder = settings.getFolder().getFolder(getController());
                if (folder != null) {
                    path = folder.getLocalBase();
                }
            }
        }
        return path;
    }

    private boolean isDirectoryEmpty(Path dir) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                if (Files.isRegularFile(file)) {
                    return false;
                } else if (Files.isDirectory(file) && !Files.isHidden(file)) {
                    if (file.getFileSystem() instanceof CryptoFileSystem
                            && Files.isHidden(Paths.get(file.toString()))) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    private void writeThreadDump(HttpServletResponse resp, boolean active) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        // The active flag goes straight to Debug.dumpCurrentStacktraces: true for
        // "threadDumpActive" and false for "threadDumpAll".
        resp.getWriter().write(Debug.dumpCurrentStacktraces(active));
        resp.flushBuffer();
    }

    private Path getLogFilePath() {
        String loggingFileName = LoggingManager.getLoggingFileName();
        if (loggingFileName == null) {
            return null;
        }

        Path logFile = Paths.get(loggingFileName);
        // Returns null both when no logging file name is set and when the file is missing, so
        // callers only check for null.
        return Files.exists(logFile) ? logFile: null;
    }

    private void downloadLogFile(HttpServletResponse resp) throws IOException {
        Path logFile = getLogFilePath();
        if (logFile == null) {
            // Without a log file, the response is a 404 and no zip headers are set.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        resp.setContentType(MimeTypeResolver.getMimeType(".zip"));
        // Example: a log file "server.log" downloads as "server.log.zip", which holds one entry
        // "server.log" stamped with the file's last-modified time.
        resp.setHeader("Content-Disposition", "attachment" + ";" + "filename=\"" + logFile.getFileName() + ".zip\"");
        try (ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream())) {
            ZipEntry e = new ZipEntry(logFile.getFileName().toString());
            e.setTime(Files.getLastModifiedTime(logFile).toMillis());
            zos.putNextEntry(e);
            StreamUtils.copyToStream(logFile, zos);
            zos.closeEntry();
        } catch (IOException e) {
            logFine("Unable to complete download of file " + logFile.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }

    /**
     * Handles ClusterCreateSupportPackage messages from any node. Requests from non-cluster
     * servers, or with names rejected by SupportPackageBuilder.isValidPackageName, are logged as
     * warnings and ignored.
     */
    private class SupportPackageListener implements MessageListener {
        @Override
        public void handleMessage(Member source, Message message) {
            if (message instanceof ClusterCreateSupportPackage) {
                ClusterCreateSupportPackage ccspMsg = (ClusterCreateSupportPackage) message;
                final String pkgName = ccspMsg.getName();
                if (!ClusterManager.isClusterServer(getController(), source)) {
                    logWarning(source + ": Ignoring support package request. Not a server of this cluster");
                    return;
                }
                if (!SupportPackageBuilder.isValidPackageName(pkgName)) {
                    logWarning(source + ": Ignoring support package request. Invalid name");
                    return;
                }
                // The build runs on the controller scheduler 5000 ms later, not on the thread that
                // delivered the message.
                getController().schedule(() -> {
                    try {
                        // The system account is set as the current WebAuth user only for this
                        // build, and the finally block clears it even if the build fails.
                        WebAuth.setSessionAccount(ServerSecurityManager.instance(getController()).systemAccountOf());
                        final SupportPackageBuilder spb = new SupportPackageBuilder(getController());
                        spb.buildLocalPackage(pkgName);
                    } catch (IOException e) {
                        logWarning("Unable to create support package " + pkgName + ": " + e.getMessage(), e);
                    } finally {
                        WebAuth.clearSessionAccount();
                    }
                }, 5000L);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
