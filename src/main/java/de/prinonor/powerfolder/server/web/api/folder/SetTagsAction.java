/*
 * Sets the tags of a file or of a folder. tags is the new tag list (separated by commas, blank to
 * remove all tags). With fileName (relative to the folder, or to subDirPath when given) the file's
 * tags change (write permission at the file; the record gets a new version and the search index
 * follows). Without it the folder's own tags change (admin permission; the folder's description is
 * stored). Needs the tags feature. Answers the tags as stored.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTagsAction extends AbstractAPIAction {

    private static final String PARAM_TAGS = "tags";
    private static final String PARAM_FILE_NAME = "fileName";

    public SetTagsAction(Controller controller) {
        super(controller);
    }

    /** @return the normalized folder-relative name of the file, null for the folder itself. */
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
        if (account == null || folder == null) {
            return false;
        }
        String name = relativeName(request);
        return name != null ? account.hasWritePermissions(folder.getInfo(), name)
            : account.hasPermission(FolderPermission.admin(folder.getInfo()));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, JSONException
    {
        if (!ConfigurationServerEntry.TAGS_ENABLED.getValueBoolean(getController())) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_FORBIDDEN,
                "Tags are disabled");
            return;
        }
        if (!checkPermissions(request, response)) {
            return;
        }
        String tags = tagText(request.getParameter(PARAM_TAGS));
        Folder folder = ra(request).getFolder2();
        String name = relativeName(request);
        JSONObject obj = new JSONObject();
        if (name != null) {
            FileInfo file = FolderPaths.fileAt(getController(), folder, name);
            Folder serving = FolderPaths.servingFolder(getController(), folder, name);
            FileInfo changed = serving.changeTags(file, tags, getAccount().createInfo());
            if (changed == null) {
                notFound(request, response, "api.file_not_found");
                return;
            }
            obj.put("fileName", name);
            obj.put("tags", new JSONArray(changed.getTagsList()));
        } else {
            FolderInfo changed = getController().getFolderRepository()
                .changeFolderTags(folder.getInfo(), tags);
            getDAOProvider().getFolderInfoDAO().store(changed);
            obj.put("id", changed.getId());
            obj.put("tags", new JSONArray(TagUtil.tagsOf(changed,
                getController().getFolderRepository())));
        }
        logAPI("FolderAPI#setTags - by [%s @ %s], folder: %s, file: %s, tags: %s",
            getAccount().getDisplayName(), request.getRemoteAddr(), folder, name, tags);
        obj.put("statusCode", 200);
        obj.write(response.getWriter());
    }

    /**
     * @return the tags of the parameter, trimmed, without empty ones and repeats (case ignored),
     *         joined by the tag separator; null for none.
     */
    private static String tagText(String param) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        Map<String, String> unique = new LinkedHashMap<>();
        for (String tag : param.split(FileInfo.TAG_SEPARATOR)) {
            String t = tag.trim();
            if (!t.isEmpty()) {
                unique.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
            }
        }
        return unique.isEmpty() ? null : String.join(FileInfo.TAG_SEPARATOR, unique.values());
    }
}
