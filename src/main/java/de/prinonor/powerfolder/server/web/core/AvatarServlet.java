/*
 * Serves the avatar images of the AvatarCache, /avatars/<account OID>, in the size of the size
 * parameter (32, else the large one), from the maintenance folder as the file downloads do.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.util.AvatarCache;

import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

public class AvatarServlet extends FileDownloadServlet {

    public AvatarServlet(Controller controller, Folder maintenanceFolder) {
        super(controller, maintenanceFolder, null);
    }

    /** @return the avatar of the name after /avatars/, null for a name outside the avatars. */
    @Override
    protected Path resolvePath(HttpServletRequest req) {
        String name = req.getRequestURI().substring(req.getRequestURI().lastIndexOf('/') + 1);
        int size = AvatarCache.DEFAULT_AVATAR_SIZE;
        try {
            size = Integer.parseInt(req.getParameter("size"));
        } catch (NumberFormatException e) {
            // The default size
        }
        try {
            return AvatarCache.getInstance(getController()).getAvatarPath(name, size);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
