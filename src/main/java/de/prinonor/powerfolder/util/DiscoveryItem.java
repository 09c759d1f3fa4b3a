/*
 * One action of the WOPI discovery document of an Office host: which app offers it, its name
 * ("view", "edit", "mobileView", ...), the file extension it applies to and the URL template
 * (urlsrc) a browser opens for it, plus the app icon, whether it is the app's default action and
 * what it requires of the host.
 */
package de.prinonor.powerfolder.util;

public final class DiscoveryItem {

    private final String appName;
    private final String favIconUrl;
    private final String actionName;
    private final String actionExt;
    private final String actionUrlSrc;
    private final boolean isDefault;
    private final String requires;

    public DiscoveryItem(String appName, String favIconUrl, String actionName, String actionExt,
        String actionUrlSrc, boolean isDefault, String requires)
    {
        this.appName = appName;
        this.favIconUrl = favIconUrl;
        this.actionName = actionName;
        this.actionExt = actionExt;
        this.actionUrlSrc = actionUrlSrc;
        this.isDefault = isDefault;
        this.requires = requires;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionExt() {
        return actionExt;
    }

    public String getActionUrlSrc() {
        return actionUrlSrc;
    }

    @Override
    public String toString() {
        return appName + " " + actionName + " ." + actionExt + (isDefault ? " (default)" : "")
            + (StringUtils.isNotBlank(requires) ? " requires " + requires : "") + ": "
            + actionUrlSrc + (StringUtils.isNotBlank(favIconUrl) ? " icon " + favIconUrl : "");
    }
}
