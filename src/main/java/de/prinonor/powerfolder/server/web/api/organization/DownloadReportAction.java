/*
 * Exposes an API action that answers an organization report as a CSV download. With the id
 * parameter (organization OID) it lists the members of that organization: username, display name,
 * e-mail, organization admin flag, storage size, valid till, last login and active. Without it,
 * server admins get one line per organization: name, OID, members, maximum users, storage
 * assigned and used, and valid till. Server admins may read every report; organization admins the
 * member report of their organizations.
 */
package de.prinonor.powerfolder.server.web.api.organization;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * checkPermissions lets server admins through for any request. Anyone else needs organization
 * admin permission for the OID given in id, so only server admins pass without id. execute
 * resolves the organization, sets the download headers, and writes either the member report or the
 * organization report to the response writer.
 */
public class DownloadReportAction extends AbstractAPIAction {

    /**
     * Holds an organization OID.
     */
    private static final String PARAM_ID = "id";

    public DownloadReportAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        if (hasServerAdminPermission()) {
            return true;
        }
        Account account = getAccount();
        String organizationID = request.getParameter(PARAM_ID);
        // The permission is checked on the trimmed id before any lookup, so for a non-admin an
        // unknown id fails here rather than reaching the not-found answer in execute.
        return account != null && StringUtils.isNotBlank(organizationID)
            && account.hasPermission(OrganizationAdminPermission.of(organizationID.trim()));
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        if (!checkPermissions(request, response)) {
            return;
        }
        OrganizationDAO organizationDAO = getDAOProvider().getOrganizationDAO();
        String organizationID = request.getParameter(PARAM_ID);
        // Null selects the all-organizations report.
        Organization organization = null;
        if (StringUtils.isNotBlank(organizationID)) {
            organization = organizationDAO.getById(organizationID.trim());
            if (organization == null) {
                notFound(request, response, "Organization");
                return;
            }
        }

        logAPI("OrganizationAPI#downloadReport - called by [Account : %s @ %s ] Organization : %s",
            getAccount().getDisplayName(), request.getRemoteAddr(),
            organization != null ? organization : "all");

        // For example, OID abc gives organization_report_abc.csv.
        String fileName = organization != null
            ? "organization_report_" + organization.getOID() + ".csv"
            : "organizations_report.csv";
        ServletUtils.disableCaching(response);
        response.setContentType("text/csv");
        // The encoding is set before getWriter is called, as the servlet API needs for the writer
        // to use UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        CSVWriter csv = new CSVWriter(response.getWriter());
        if (organization != null) {
            writeMembers(csv, organization);
        } else {
            writeOrganizations(csv, organizationDAO);
        }
        // Flushed, not closed, so the response writer is left to the container.
        csv.flush();
    }

    private void writeMembers(CSVWriter csv, Organization organization) {
        csv.writeNext(new String[]{"username", "displayName", "email", "organizationAdmin",
            "storageSize", "validTill", "lastLogin", "active"});
        // One permission object is built and tested against every member.
        OrganizationAdminPermission admin = new OrganizationAdminPermission(organization);
        for (Account account : getDAOProvider().getAccountDAO()
            .findAllInOrganization(organization.getOID()))
        {
            OnlineStorageSubscription subscription = account.getOSSubscription();
            // Missing email, subscription or dates become empty cells, so every row keeps the
            // header's eight columns. An account without a subscription counts as active.
            csv.writeNext(new String[]{account.getUsername(), account.getDisplayName(),
                StringUtils.isNotBlank(account.getEmail()) ? account.getEmail() : "",
                String.valueOf(account.hasPermission(admin)),
                subscription != null ? String.valueOf(subscription.getStorageSize()) : "",
                subscription != null ? date(subscription.getValidTill()) : "",
                date(account.getLastLoginDate()),
                String.valueOf(subscription == null || subscription.isValid())});
        }
    }

    /**
     * Each organization costs three further DAO calls for member count, assigned storage and used
     * storage.
     */
    private static void writeOrganizations(CSVWriter csv, OrganizationDAO organizationDAO) {
        csv.writeNext(new String[]{"name", "organizationOID", "members", "maxUsers",
            "storageAssigned", "storageUsed", "validTill"});
        for (Organization organization : organizationDAO.findAll()) {
            OnlineStorageSubscription subscription = organization.getOSSubscription();
            // maxUsers holds the text unlimited instead of a number when the organization has no
            // user limit.
            csv.writeNext(new String[]{organization.getName(), organization.getOID(),
                String.valueOf(organizationDAO.countAccounts(organization.getOID())),
                organization.isUnlimitedUsers() ? "unlimited"
                    : String.valueOf(organization.getMaxUsers()),
                String.valueOf(organizationDAO.getAssignedStorage(organization.getOID())),
                String.valueOf(organizationDAO.getUsedStorage(organization.getOID())),
                subscription != null ? date(subscription.getValidTill()) : ""});
        }
    }

    /**
     * Null dates become empty cells; other dates use Format.formatDateShort.
     */
    private static String date(Date date) {
        return date != null ? Format.formatDateShort(date) : "";
    }
}
