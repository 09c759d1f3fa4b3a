/*
 * Plugin with no start or stop work whose only action is opening the HTTP proxy settings dialog
 * from the preferences; its name and description come from translations.
 */
package de.prinonor.powerfolder.pro.websocket;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.ui.preferences.HTTPProxySettingsDialog;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Translation;

/**
 * Plugin that opens the HTTP proxy settings dialog as its options dialog.
 */
public class HttpProxyPlugin extends AbstractPFPlugin {

    public HttpProxyPlugin(Controller controller) {
        super(controller);
    }

    /**
     * Finds the registered instance by its class through the plugin base and casts it.
     */
    public static HttpProxyPlugin getInstance(Controller controller) {
        return (HttpProxyPlugin) findPluginByClass(controller, HttpProxyPlugin.class);
    }

    @Override
    public String getDescription() {
        return Translation.get("http.description");
    }

    @Override
    public String getName() {
        return Translation.get("http.name");
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog preferencesDialog) {
        // Opens a new dialog on each call; the preferences dialog passed in is not used.
        new HTTPProxySettingsDialog(getController()).open();
    }
}
