/*
 * The server settings page (/admin/preferences) for server admins: every setting as the admin
 * settings render it, grouped by section; changes are saved through the preferences API, each
 * under the section the admin settings render it in.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.handler.AdminSettings;
import de.prinonor.powerfolder.server.web.core.PageServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PreferencesPage extends PageServlet {

    private static final String[] CATEGORIES = { AdminSettings.GENERAL,
        AdminSettings.AUTHENTICATION, AdminSettings.STORAGE, AdminSettings.CUSTOMIZATION,
        AdminSettings.NETWORK, AdminSettings.SECURITY, AdminSettings.MAIL, AdminSettings.WEB,
        AdminSettings.MIGRATION, AdminSettings.CMP };

    public PreferencesPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/preferences.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();
        AdminSettings settings = new AdminSettings(getController());
        JSONObject all = settings.renderAllSettings();
        // Plain values on top, sections (objects) by their name.
        Map<String, Object> values = new TreeMap<>();
        Map<String, String> sections = new TreeMap<>();
        if (all != null) {
            for (String key : all.keySet()) {
                Object value = all.get(key);
                if (value instanceof JSONObject) {
                    sections.put(key, ((JSONObject) value).toString(2));
                } else {
                    values.put(key, value);
                }
            }
        }
        // The section each value is shown in, so the page saves it through that section's handler.
        Map<String, String> sectionOf = new HashMap<>();
        for (String category : CATEGORIES) {
            JSONObject rendered = settings.renderCategory(category);
            for (String section : rendered.keySet()) {
                if (rendered.get(section) instanceof JSONObject) {
                    rendered.getJSONObject(section).keySet().forEach(
                        key -> sectionOf.putIfAbsent(key, section));
                }
            }
        }
        getContext().put("sectionOf", sectionOf);
        getContext().put("settings", values);
        getContext().put("sections", sections);
        getContext().put("category", request.getParameter("category"));
    }
}
