/*
 * A plugin that adds servlets or pages to the web interface. The web server (LinkBuilder) hands
 * itself to registerWebComponents once both are running, and to unregisterWebComponents when the
 * plugin or the web server stops.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.server.web.core.LinkBuilder;

public interface WebPlugin {

    /** Adds the plugin's servlets and pages to the web server. */
    void registerWebComponents(LinkBuilder linkBuilder);

    /** Takes back what registerWebComponents added, as far as the plugin needs to. */
    void unregisterWebComponents(LinkBuilder linkBuilder);
}
