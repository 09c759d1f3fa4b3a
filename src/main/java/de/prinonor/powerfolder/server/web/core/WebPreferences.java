/*
 * The options of the server plugin on the desktop: the server's settings page of the web
 * interface (/admin/preferences), opened in the desktop's web browser. Without a browser the
 * address is shown in a message over the preferences dialog, and without a display it is logged.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

public class WebPreferences extends PFComponent {

    /** Path of the server settings page. */
    public static final String PREFERENCES_PATH = "/admin/preferences";

    private final Plugin plugin;
    private final PreferencesDialog dialog;

    public WebPreferences(Plugin plugin, Controller controller, PreferencesDialog dialog) {
        super(controller);
        this.plugin = plugin;
        this.dialog = dialog;
    }

    /** @return the address of the settings page: on the base URL, else on this host's port. */
    public String getUrl() {
        if (!LinkBuilder.getBaseUrl(getController()).isEmpty()) {
            return LinkBuilder.buildUrl(getController(), PREFERENCES_PATH);
        }
        LinkBuilder linkBuilder = LinkBuilder.forController(getController());
        int port = linkBuilder != null ? linkBuilder.getHttpPort() : 0;
        return "http://localhost" + (port > 0 && port != 80 ? ":" + port : "")
            + PREFERENCES_PATH;
    }

    /** Opens the settings page in the desktop's browser, or shows or logs its address. */
    public void open() {
        String url = getUrl();
        if (Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            } catch (IOException | RuntimeException e) {
                logWarning("Unable to open " + url + " in the browser: " + e);
            }
        }
        if (GraphicsEnvironment.isHeadless()) {
            logInfo("Settings of " + plugin.getName() + ": " + url);
            return;
        }
        JOptionPane.showMessageDialog(dialog != null ? dialog.getDialog() : null,
            "Open the settings of " + plugin.getName() + " in a web browser:\n" + url,
            plugin.getName(), JOptionPane.INFORMATION_MESSAGE);
    }
}
