/*
 * One folder of the list the accounts API's saveFoldersToAccount receives as JSON (read with
 * Gson): the id of an existing folder, or the name of a new top folder to create, and the
 * permission (an AccessMode name) the account is to hold on it.
 */
package de.prinonor.powerfolder.server.web.dtos;

public class FolderDto {

    private String folderID;
    private String folderName;
    private String permission;

    public String getFolderID() {
        return folderID;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getPermission() {
        return permission;
    }
}
