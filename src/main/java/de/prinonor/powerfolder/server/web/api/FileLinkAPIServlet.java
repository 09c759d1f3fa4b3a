/*
 * The file link API's shared piece: the metadata of a folder's public upload form, which the
 * folders API writes to lp<folder id>.json in the folder's system directory (createUploadForm,
 * updateUploadForm). The folder service reads its expiry, and the file link JSON shows it with
 * each link.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileLinkAPIServlet {

    private FileLinkAPIServlet() {
    }

    /**
     * @return the upload form metadata of the folder (e.g. its expiration_date); an empty object
     *         if the folder has no upload form.
     * @throws IOException
     *             if the form cannot be read
     * @throws JSONException
     *             if the form is no JSON object
     */
    public static JSONObject getUploadFormMetaData(Folder folder) throws IOException, JSONException {
        Reject.ifNull(folder, "Folder");
        Path form = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        if (!Files.exists(form)) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(form), StandardCharsets.UTF_8));
    }
}
