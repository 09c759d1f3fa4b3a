/*
 * Support for the web pages and the mails built from templates. AccountContextBuilder fills a
 * Velocity context with the values every page or mail shows (web title, base and login URL, the
 * skin and its settings, the recipient's account and language) and picks the skin of a request:
 * the account's own skin, else the one remembered in the skin cookie, else the default skin.
 * Skins are directories web-resources/skins/<id>/ with a Default.config (properties, "title" is
 * the title unless web.title is set); branded copies in the server's resources folder take
 * precedence.
 */
package de.prinonor.powerfolder.server.web;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

public final class WebSupport {

    private WebSupport() {
    }

    public static class AccountContextBuilder {

        private static final Logger LOG = Logger.getLogger(AccountContextBuilder.class.getName());

        /** Cookie that remembers the skin of the browser. */
        public static final String SKIN_COOKIE = "skin";
        /** Skin used when neither account nor cookie name one. */
        public static final String DEFAULT_SKIN = "default";
        /** Key of a skin in the account's JSON data. */
        private static final String ACCOUNT_SKIN_KEY = "skin";
        private static final String SKINS_DIR = LinkBuilder.WEB_RESOURCES + "/skins/";
        private static final String SKIN_CONFIG = "Default.config";
        /** Skin ids are directory names: letters, digits, dot, dash, underscore. */
        private static final Pattern SKIN_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
        private static final int SKIN_COOKIE_MAX_AGE = 365 * 24 * 60 * 60;

        private final Controller controller;

        public AccountContextBuilder(Controller controller) {
            Reject.ifNull(controller, "Controller");
            this.controller = controller;
        }

        // Skins ///////////////////////////////////////////////////////////

        public String getDefaultSkin() {
            return DEFAULT_SKIN;
        }

        /** @return the skin set for the account, null if it has none (or it does not exist). */
        public String getAccountSkin(Account account) {
            if (account == null) {
                return null;
            }
            JSONObject json = account.getJSONObject();
            String skin = json != null ? json.optString(ACCOUNT_SKIN_KEY, null) : null;
            return isSkin(skin) ? skin : null;
        }

        /** @return the skin of the request: the account's, else the cookie's, else the default. */
        public String resolveSkin(HttpServletRequest request, Account account) {
            String skin = getAccountSkin(account);
            if (skin != null) {
                return skin;
            }
            String cookie = request != null
                ? ServletUtils.getCookieValue(request, SKIN_COOKIE) : null;
            return isSkin(cookie) ? cookie : getDefaultSkin();
        }

        /** Remembers the skin in the browser. */
        public void setSkinCookie(HttpServletResponse response, String skin) {
            if (!isValidId(skin)) {
                return;
            }
            Cookie cookie = new Cookie(SKIN_COOKIE, skin);
            cookie.setPath("/");
            cookie.setMaxAge(SKIN_COOKIE_MAX_AGE);
            cookie.setHttpOnly(true);
            String base = LinkBuilder.getBaseUrl(controller);
            cookie.setSecure(base.startsWith("https"));
            response.addCookie(cookie);
        }

        /** @return the configured web title, else the title of the skin, else the skin id. */
        public String getSkinTitle(String skin) {
            String title = ConfigurationServerEntry.WEB_TITLE.getValue(controller);
            if (StringUtils.isBlank(title)) {
                title = getSkinSettings(skin).get("title");
            }
            return StringUtils.isNotBlank(title) ? title : skin;
        }

        /**
         * Puts the skin into the context: "skin" (id), "skinTitle", "skinPath" (URL path of its
         * files) and "skinSettings" (its Default.config).
         */
        public void applySkinContext(VelocityContext context, String skin) {
            String id = isValidId(skin) ? skin : getDefaultSkin();
            context.put("skin", id);
            context.put("skinTitle", getSkinTitle(id));
            context.put("skinPath", "/skins/" + id);
            context.put("skinSettings", getSkinSettings(id));
        }

        /** @return the settings of the skin's Default.config, empty if there is none. */
        public Map<String, String> getSkinSettings(String skin) {
            if (!isValidId(skin)) {
                return Collections.emptyMap();
            }
            Map<String, String> settings = new HashMap<>();
            try (InputStream in = getResourcesClassLoader()
                .getResourceAsStream(SKINS_DIR + skin + '/' + SKIN_CONFIG))
            {
                if (in != null) {
                    Properties props = new Properties();
                    props.load(in);
                    for (String key : props.stringPropertyNames()) {
                        settings.put(key, props.getProperty(key));
                    }
                }
            } catch (IOException e) {
                LOG.warning("Unable to read settings of skin " + skin + ": " + e);
            }
            return settings;
        }

        private boolean isSkin(String skin) {
            return isValidId(skin) && getResourcesClassLoader()
                .getResource(SKINS_DIR + skin + '/' + SKIN_CONFIG) != null;
        }

        private static boolean isValidId(String skin) {
            return skin != null && SKIN_ID.matcher(skin).matches() && !skin.contains("..");
        }

        private ClassLoader getResourcesClassLoader() {
            DAOProvider provider = DAOProvider.getInstance(controller);
            return provider != null && provider.getMaintenanceFolderManager() != null
                ? provider.getMaintenanceFolderManager().getResourcesClassLoader()
                : AccountContextBuilder.class.getClassLoader();
        }

        // Context /////////////////////////////////////////////////////////

        /**
         * Puts the values every page and mail shows: "webTitle", "baseURL", "portalUrl",
         * "loginURL" and the default skin.
         */
        public void populate(VelocityContext context) {
            Reject.ifNull(context, "Context");
            String title = ConfigurationServerEntry.WEB_TITLE.getValue(controller);
            context.put("webTitle", title);
            String base = LinkBuilder.getBaseUrl(controller);
            context.put("baseURL", base);
            context.put("portalUrl", LinkBuilder.buildUrl(controller, "/"));
            context.put("loginURL", LinkBuilder.loginPageUrl(controller));
            applySkinContext(context, getDefaultSkin());
        }

        /**
         * Like populate(context), with the account's skin, the account ("account",
         * "displayName") and its language.
         */
        public void populate(VelocityContext context, Account account) {
            populate(context);
            if (account == null) {
                return;
            }
            String skin = getAccountSkin(account);
            if (skin != null) {
                applySkinContext(context, skin);
            }
            context.put("account", account);
            context.put("displayName", account.getDisplayName());
            String language = account.getLanguage();
            if (StringUtils.isBlank(language)) {
                language = ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(controller);
            }
            context.put("language", language);
        }
    }
}
