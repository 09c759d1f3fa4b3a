/*
 * A licence key factory backed by the vendor's licence service: it logs in with the service
 * credentials and fetches the current key instead of reading one locally. Keys it hands out are
 * still decoded and checked by LicenseKeyParser; it encodes none itself. The service address is
 * the LICENSE_SERVICE_URL setting, taken over by configure(Controller); until then its default.
 */
package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;

public abstract class LicenseService extends LicenseKeyFactory {

    private static volatile String serviceURL =
        ConfigurationProEntry.LICENSE_SERVICE_URL.getDefaultValue();

    /** Takes the service address from the controller's config. */
    public static void configure(Controller controller) {
        serviceURL = ConfigurationProEntry.LICENSE_SERVICE_URL.getValue(controller);
    }

    /** @return the service's base address, or null if none is set. */
    public static String getServiceURL() {
        return serviceURL;
    }

    /** Replaces the login of the service; the password is copied. */
    public abstract void setCredentials(String username, char[] password);

    /** @return true if the service accepts the current login. */
    public abstract boolean canConnect();

    /**
     * Fetches the current licence from the service.
     *
     * @return the key when the service answered one that checks out, otherwise null (no licence).
     */
    public abstract LicenseKey refresh();

    /** Keys come from the service; none are encoded here. */
    @Override
    public boolean isSupported() {
        return false;
    }

    /** @return always null: keys come from the service. */
    @Override
    public String encodeKey(LicenseKey details) {
        return null;
    }
}
