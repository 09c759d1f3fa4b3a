/*
 * Produces folder names and status text for display, starting from a FolderInfo and the controller
 * inherited from PFComponent. The name variants share withOwner, which can append the owner in
 * parentheses and asks the owner DAO from DAOProvider when no owner name is passed in. inCloud,
 * problemsText and downloads first resolve the local Folder through the controller. problemsText
 * and downloads return null when it is missing, and inCloud then asks the folder settings DAO.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FolderSettingsDAO;

@Deprecated
public class FolderInfoRenderer extends PFComponent {

    public FolderInfoRenderer(Controller controller) {
        super(controller);
    }

    /**
     * @param withOwnerName
     *            if the owner NAME should be appended to the display name.
     * @return the folder name.
     */
    public String name(FolderInfo folderInfo, boolean withOwnerName) {
        return withOwner(folderInfo, folderInfo.getLocalizedName(),
            withOwnerName, null);
    }

    /**
     * @param withOwnerName
     *            if the owner NAME should be appended to the display name.
     * @param ownerName
     *            the owner name.
     * @return the folder name.
     */
    public String name(FolderInfo folderInfo, boolean withOwnerName,
        String ownerName)
    {
        return withOwner(folderInfo, folderInfo.getLocalizedName(),
            withOwnerName, ownerName);
    }

    public String pathName(FolderInfo folderInfo, boolean withOwnerName) {
        return withOwner(folderInfo, folderInfo.getDisplayPath(), withOwnerName,
            null);
    }

    private String withOwner(FolderInfo folderInfo, String name,
        boolean withOwnerName, String ownerName)
    {
        // With an owner the result reads like "Docs (admin)". If the owner lookup also returns
        // null, the name is returned unchanged.
        if (withOwnerName) {
            if (ownerName == null) {
                ownerName = DAOProvider.getInstance(getController())
                    .getAccountDAO().getFolderOwnerName(folderInfo);
            }
            if (ownerName != null) {
                name += " (";
                name += ownerName;
                name += ")";
            }
        }
        return name;
    }

    /**
     * @return true if the given folder is in the cloud
     */
    public boolean inCloud(FolderInfo folderInfo) {
        // A folder that resolves locally counts as in the cloud at once; only otherwise does the
        // folder settings DAO's auto-mount flag decide.
        if (folderInfo.getFolder(getController()) != null) {
            // Folder exists locally
            return true;
        }

        return getDAO().isAutoMounted(folderInfo);
    }

    public String problemsText(FolderInfo folderInfo) {
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            return null;
        }

        // Problem descriptions are joined with ", ", e.g. two problems give "A, B". A blank result
        // becomes null, so callers get null both for a missing folder and for a folder without
        // problems.
        String text = "";
        boolean first = true;
        for (Problem problem : folder.getProblems()) {
            if (!first) {
                text += ", ";
            }
            text += problem.getDescription();
            first = false;
        }
        return StringUtils.isNotBlank(text) ? text : null;
    }

    /**
     * Returns the number of completed downloads in this folder
     * 
     * @param folderInfo
     * @return the number of completed downloads in this folder or null if the
     *         folder is missing or download auto cleanup is disabled
     */
    public String downloads(FolderInfo folderInfo) {
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            return null;
        }
        int deletion = ConfigurationEntry.DOWNLOAD_AUTO_CLEANUP_FREQUENCY
            .getValueInt(getController());
        // A cleanup frequency of zero or less returns null so no count is shown; otherwise the
        // count of completed downloads is returned as text.
        if (deletion <= 0) {
            return null;
        }

        return String.valueOf(getController().getTransferManager()
            .countCompletedDownloads(folder));
    }

    private FolderSettingsDAO getDAO() {
        return DAOProvider.getInstance(getController()).getFolderSettingsDAO();
    }

}
