/*
 * The short form of a folder in autocomplete suggestions: its id, name and display path (the path
 * of a sub folder below its top folder), like the directory suggestions listed with it.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.light.FolderInfo;

import org.json.JSONObject;

public class AutoCompleteFolderJSONConverter implements JSONConverter<FolderInfo> {

    @Override
    public JSONObject convert(FolderInfo folderInfo) {
        JSONObject json = new JSONObject();
        json.put("ID", folderInfo.getId());
        json.put("name", folderInfo.getName());
        json.put("displayPath", folderInfo.getDisplayPath());
        json.put("isTopFolder", folderInfo.isTopFolder());
        return json;
    }
}
