/*
 * Handles the API call that stops sharing a directory of a folder as a subfolder. It requires
 * folder admin permission, the subfolder-sharing configuration flag and a non-blank subDirPath. It
 * then resolves the existing subfolder and has the top folder unshare that subfolder's location.
 * Outcomes are HTTP statuses: 412 when the feature is off, 404 when the path is not shared as a
 * subfolder, 200 on success, and 500 for any exception during lookup or unsharing.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class UnshareAction extends AbstractAPIAction {

	public UnshareAction(Controller controller) {
		super(controller);
	}

	@Override
	public boolean checkPermissions(HttpServletRequest req,
			HttpServletResponse res) {
		// No account or no resolvable folder means no permission; only admins of the addressed
		// folder pass.
		Account account = getAccount();
		if (account == null) {
			return false;
		}
		Folder folder = ra(req).getFolder2();
		if (folder == null) {
			return false;
		}
		return account.hasPermission(
				FolderAdminPermission.admin(folder.getInfo()));
	}

	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws IOException, JSONException {

		// Check permissions
		if (!checkPermissions(req, res)) {
			return;
		}

		Account account = getAccount();

		// Feature Flag ist false? Fehler senden.
		if (!ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
				.getValueBoolean(getController())) {
			// Checked after the permission test, so only folder admins are told the feature is
			// off, along with the config key to set.
			sendMessageWithStatus(req, res, 412,
					"Subfolder sharing not activated in config. Set "
							+ ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
									.getConfigKey()
							+ "=true to enable.");
			return;
		}

		Folder folder = ra(req).getFolder2();
		if (folder == null) {
			missingParameters(req, res, "folder");
			return;
		}
		String subDirPath = req.getParameter("subDirPath");
		if (StringUtils.isBlank(subDirPath)) {
			missingParameters(req, res, "subDirPath");
			return;
		}

		logAPI("FolderAPI#unshare - called by [Account : %s @ %s], "
				+ "Folder : %s, subDirPath : %s", account.getDisplayName(),
				req.getRemoteAddr(), folder, subDirPath);
		try {
			// Resolved from the same request; a null result means the directory is not currently
			// shared as a subfolder.
			Folder subFolder = ra(req).getSubFolder(false);

			if (subFolder == null) {
				// Nicht als Unterordner geteilt.
				sendMessageWithStatus(req, res, 404,
						"Subdirectory is not shared as a subfolder");
				return;
			}
			// Unshare der Location über den Top-Ordner.
			FolderInfo foInfo = subFolder.getInfo();
			// Unsharing is performed on the top folder, addressed by the subfolder's location.
			folder.getTopFolder().unshare(foInfo.getLocation());

			sendMessageWithStatus(req, res, 200,
					"Subdirectory successfully unshared");
		} catch (Exception e) {
			logSevere("Error during unshare: " + e.getMessage(), e);
			sendMessageWithStatus(req, res, 500,
					"Server error during unshare");
		}
	}
}
