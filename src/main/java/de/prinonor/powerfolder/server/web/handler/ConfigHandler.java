/*
 * Handlers store settings from a JSON request body through apply and report settings through
 * render.
 */
package de.prinonor.powerfolder.server.web.handler;

import de.prinonor.powerfolder.StatusCode;

import org.json.JSONObject;

public interface ConfigHandler {

    StatusCode apply(JSONObject body);
    JSONObject render(JSONObject body);
}
