/*
 * The static resources the pages load (scripts, styles, images under web-resources/), as
 * templates get them through $assets: url() gives the server-relative URL with a version mark
 * that changes with every start of the web interface, so browsers fetch changed files again while
 * caching them for long otherwise.
 */
package de.prinonor.powerfolder.server.web.core;

public class WebAssets {

    private final ClassLoader classLoader;
    private final String version;

    WebAssets(ClassLoader classLoader) {
        this.classLoader = classLoader;
        this.version = Long.toString(System.currentTimeMillis(), 36);
    }

    /** @return the version mark of this start. */
    public String getVersion() {
        return version;
    }

    /** @return the URL of the resource, e.g. "css/login.css" gives "/css/login.css?v=...". */
    public String url(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p + (p.indexOf('?') < 0 ? "?v=" : "&v=") + version;
    }

    /** @return true if the resource, e.g. "css/login.css", ships. */
    public boolean exists(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return classLoader.getResource(LinkBuilder.WEB_RESOURCES + '/' + p) != null;
    }
}
