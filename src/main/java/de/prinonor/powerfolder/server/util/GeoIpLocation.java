/*
 * The location of an IP address for the session and login-history views (shown when WEB_GEO_IP is
 * on). A GeoIP lookup needs an outside service or database, and none is set up for this server:
 * every address is "not found", its values are null, and callers leave the location out.
 */
package de.prinonor.powerfolder.server.util;

public class GeoIpLocation {

    /** @param ipAddress the address to locate; without a lookup service it is not looked up. */
    public GeoIpLocation(String ipAddress) {
    }

    /** @return false: no lookup service is set up, so no address has a known location. */
    public boolean isFound() {
        return false;
    }

    /** @return the ISO country code, or null when not found. */
    public String getCountryCode() {
        return null;
    }

    /** @return the country name, or null when not found. */
    public String getCountryName() {
        return null;
    }

    /** @return the city, or null when not found. */
    public String getCity() {
        return null;
    }

    /** @return the latitude as text, or null when not found. */
    public String getLatitude() {
        return null;
    }

    /** @return the longitude as text, or null when not found. */
    public String getLongitude() {
        return null;
    }
}
