/*
 * A licence key factory backed by the vendor's licence service: it logs in with the service
 * credentials and fetches the current key instead of reading one locally. Keys it hands out are
 * still decoded and checked by LicenseKeyParser; it encodes none itself. The service address is
 * the LICENSE_SERVICE_URL setting, taken over by configure(Controller); until then its default.
 * It also takes the reports of the installation: the ONLYOFFICE sessions in use, the usage
 * (folders, organizations, servers) and statistics.
 */
package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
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

    /**
     * Reports the ONLYOFFICE editing sessions open on this server.
     *
     * @return true if the service took the report
     */
    public abstract boolean sendOnlyOfficeReport(LicenseReportSource database, MemberInfo node);

    /** @return true if the usage report is sent: the service is the source of the licence. */
    public abstract boolean isUsageReportEnabled();

    /**
     * Reports the use of this installation: folders, organizations and their accounts, servers.
     *
     * @return true if the service took the report
     */
    public abstract boolean sendUsageReport(LicenseReportSource database, MemberInfo node,
        ServerInfo server);

    /** @return true if the statistics report is sent: the service licenses this installation. */
    public abstract boolean isStatisticsReportEnabled();

    /**
     * Reports statistics of this installation: the usage figures and the runtime.
     *
     * @return true if the service took the report
     */
    public abstract boolean sendStatisticsReport(LicenseReportSource database, MemberInfo node,
        ServerInfo server);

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
