/*
 * Restores every deleted file in and below a directory (subDirPath, the whole folder without it)
 * from the archive: each one gets its newest archived version back in place. Needs write
 * permission at the directory. Answers {restored, failed} with the numbers of files; 404 if
 * nothing below the directory is archived.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.FileArchiver;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores in place every deleted file record at or below the requested directory. The directory
 * is first mapped to the folder whose records hold it, which is either an interrupted subfolder
 * mounted there or the folder itself, and to its path inside that folder. The archive check, the
 * record search and the restores then all work on that folder. Each request recomputes the
 * directory and repeats the permission check.
 */
public class RestoreAllAction extends AbstractAPIAction {

    public RestoreAllAction(Controller controller) {
        super(controller);
    }

    /**
     * A missing subDirPath, or one that normalizes to null, becomes "" (the folder root), so the
     * whole folder is restored.
     */
    private static String directory(HttpServletRequest request) {
        String path = PathUtils.normalizePath(request.getParameter("subDirPath"));
        return path != null ? path : "";
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        Account account = getAccount();
        Folder folder = ra(request).getFolder2();
        return account != null && folder != null
            && account.hasWritePermissions(folder.getInfo(), directory(request));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        Folder folder = ra(request).getFolder2();
        String directory = directory(request);
        // For a path inside a mounted interrupted subfolder, dir carries the path relative to that
        // subfolder, so inServing is the path to use with the serving folder's records and
        // archive.
        FileInfo dir = FolderPaths.fileAt(getController(), folder, directory);
        Folder serving = FolderPaths.servingFolder(getController(), folder, directory);
        String inServing = dir.getRelativeName();
        FileArchiver archiver = serving.getFileArchiver();
        // Answering 404 here skips the record search when the archive holds nothing below the
        // directory.
        if (!archiver.hasArchivedFilesBelow(inServing)) {
            notFound(request, response, "api.file_not_found");
            return;
        }
        logAPI("FolderAPI#restoreAll - by [%s @ %s], folder: %s, directory: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, directory);

        // A recursive search with deleted records included and no query, so every record below the
        // directory is returned, live ones too.
        FileInfoCriteria criteria = FileInfoCriteriaFactory.forFolder(serving, inServing, null,
            true, true);
        criteria.setType(FileInfoCriteria.Type.FILES_ONLY);
        FolderService folderService = getFolderService(serving.getInfo());
        int restored = 0;
        int failed = 0;
        for (FileInfo file : serving.searchFiles(criteria)) {
            // The directory-level check does not cover every file, so write permission is checked
            // again per file in the serving folder. Live files need no restore.
            if (!file.isDeleted() || !getAccount().hasWritePermissions(serving.getInfo(),
                file.getRelativeName()))
            {
                continue;
            }
            List<FileInfo> versions = archiver.getArchivedFilesInfos(file);
            if (versions.isEmpty()) {
                continue;
            }
            try {
                // Takes the last listed version; a null name restores it in place of the deleted
                // file.
                if (folderService.restore(versions.get(versions.size() - 1), null) != null) {
                    restored++;
                } else {
                    failed++;
                }
            } catch (IOException | RuntimeException e) {
                logWarning(serving + ": Unable to restore " + file.getRelativeName() + ": " + e);
                failed++;
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("restored", restored);
        obj.put("failed", failed);
        // The status is 200 even when some or all restores failed; callers must read the failed
        // count.
        obj.put("statusCode", 200);
        obj.write(response.getWriter());
    }
}
