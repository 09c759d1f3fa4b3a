/*
 * Restores one file from the archive: fileName (relative to the folder, or to subDirPath when
 * given) names the file, version the archived version to restore (the newest one if not given).
 * Without restoreName the version replaces the current file (the current one goes to the archive),
 * with it the version is restored as a copy under that name. Needs write permission at the file.
 * Answers 200 with the restored file's name and version, 404 if the file or version is not in the
 * archive, 500 if restoring failed.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreAction extends AbstractAPIAction {

    private static final String PARAM_FILE_NAME = "fileName";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_RESTORE_NAME = "restoreName";

    public RestoreAction(Controller controller) {
        super(controller);
    }

    /** @return the normalized folder-relative name of the file, null if none or invalid. */
    private static String relativeName(HttpServletRequest request) {
        String fileName = request.getParameter(PARAM_FILE_NAME);
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        String name = PathUtils.normalizePath(
            FolderPaths.join(request.getParameter("subDirPath"), fileName));
        return StringUtils.isBlank(name) ? null : name;
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        String name = relativeName(request);
        return account != null && folder != null
            && account.hasWritePermissions(folder.getInfo(), name != null ? name : "");
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        String name = relativeName(request);
        if (name == null) {
            missingParameters(request, response, PARAM_FILE_NAME);
            return;
        }
        Folder folder = ra(request).getFolder2();
        FileInfo file = FolderPaths.fileAt(getController(), folder, name);
        String restoreName = request.getParameter(PARAM_RESTORE_NAME);
        if (StringUtils.isNotBlank(restoreName)) {
            restoreName = PathUtils.normalizePath(
                FolderPaths.join(FileInfo.parentOfRelativeName(file.getRelativeName()),
                    restoreName));
            if (StringUtils.isBlank(restoreName)) {
                missingParameters(request, response, PARAM_RESTORE_NAME);
                return;
            }
        }

        FolderService folderService = getFolderService(file.getFolderInfo());
        if (folderService == null) {
            sendMessageWithStatus(request, response,
                StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
            return;
        }
        List<FileInfo> versions = folderService.getArchivedFilesInfos(file);
        FileInfo archived = null;
        Integer version = parseVersion(request.getParameter(PARAM_VERSION));
        for (FileInfo candidate : versions) {
            if (version == null || candidate.getVersion() == version) {
                // Versions come oldest first, so without a version the newest one is taken.
                archived = candidate;
            }
        }
        if (archived == null) {
            notFound(request, response, "api.file_not_found");
            return;
        }

        logAPI("FolderAPI#restore - by [%s @ %s], folder: %s, file: %s, version: %d, as: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, name,
            archived.getVersion(), restoreName);
        FileInfo restored;
        try {
            restored = folderService.restore(archived,
                StringUtils.isBlank(restoreName) ? null : restoreName);
        } catch (IOException e) {
            logWarning("Unable to restore " + archived.toDetailString() + ": " + e);
            restored = null;
        }
        if (restored == null) {
            sendMessageWithStatus(request, response,
                StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("message", "File restored");
        obj.put("fileName", restored.getRelativeName());
        obj.put("restoredVersion", archived.getVersion());
        obj.put("version", restored.getVersion());
        obj.put("statusCode", 200);
        obj.write(response.getWriter());
    }

    private static Integer parseVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return null;
        }
        try {
            return Integer.valueOf(version.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
