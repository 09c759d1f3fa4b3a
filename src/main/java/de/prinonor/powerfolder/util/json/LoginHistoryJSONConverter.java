/*
 * Turns one login history record into JSON for the accounts API's getLoginHistory: when, from
 * where (IP address, country, city, coordinates), with what (device type, OS, browser, platform,
 * user agent) and how (authentication method, success). Coordinates and texts the record lacks are
 * left out.
 */
package de.prinonor.powerfolder.util.json;

import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.util.Format;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHistoryJSONConverter implements JSONConverter<LoginHistory> {

    @Override
    public JSONObject convert(LoginHistory history) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", history.getId());
            if (history.getAccount() != null) {
                json.put("accountID", history.getAccount().getOID());
                json.put("username", history.getAccount().getUsername());
            }
            if (history.getTimestamp() != null) {
                json.put("timestamp", history.getTimestamp().getTime());
                json.put("date", Format.formatDateShort(history.getTimestamp(), false));
            }
            json.putOpt("ipAddress", history.getIpAddress());
            json.putOpt("countryCode", history.getCountryCode());
            json.putOpt("countryName", history.getCountryName());
            json.putOpt("city", history.getCity());
            json.putOpt("latitude", history.getLatitude());
            json.putOpt("longitude", history.getLongitude());
            json.putOpt("deviceType", history.getDeviceType());
            json.putOpt("os", history.getOs());
            json.putOpt("browser", history.getBrowser());
            json.putOpt("platform", history.getPlatform());
            json.putOpt("userAgent", history.getUserAgent());
            json.putOpt("authMethod", history.getAuthMethod());
            json.put("success", history.isSuccess());
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to convert " + history, e);
        }
    }
}
