/*
 * Export of the accounts as CSV (/admin/account.csv): one line per account the admin may
 * administer (all for a server admin, those of their organizations for an organization admin)
 * with login, name, emails, organization, registration, activation and last login.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.core.PageServlet;
import de.prinonor.powerfolder.util.Format;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each account becomes one CSV line built by toLine and printed straight to the response writer,
 * right after the HEADER line.
 */
public class AccountCsvPage extends PageServlet {

    /**
     * The column order here must match the order in which doRequest adds each account's fields,
     * because toLine places values by position only.
     */
    static final String[] HEADER = { "Username", "Display name", "Emails", "Organization",
        "Registered", "Activated", "Last login" };

    public AccountCsvPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/account.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        Account admin = requiredOrganizationAdminPermission();
        Collection<Account> accounts;
        // A server admin gets every account from one query. Anyone else gets the accounts of each
        // organization whose admin permission they hold, checked one organization at a time. An
        // admin of no organization therefore gets a file with only the header line.
        if (admin.hasPermission(AdminPermission.INSTANCE)) {
            accounts = getDAOProvider().getAccountDAO().findAllAccounts();
        } else {
            accounts = new ArrayList<>();
            for (Organization organization : getDAOProvider().getOrganizationDAO().findAll()) {
                if (admin.hasPermission(OrganizationAdminPermission.of(organization.getOID()))) {
                    accounts.addAll(getDAOProvider().getAccountDAO()
                        .findAllInOrganization(organization.getOID()));
                }
            }
        }
        // Content type and UTF-8 encoding are set before getWriter is called, because the servlet
        // writer takes its encoding at that moment. The disposition header makes browsers save the
        // answer as accounts.csv.
        ServletUtils.disableCaching(response);
        response.setContentType("text/csv");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment;filename=\"accounts.csv\"");
        PrintWriter writer = response.getWriter();
        writer.print(toLine(HEADER));
        for (Account account : accounts) {
            List<String> fields = new ArrayList<>();
            fields.add(account.getUsername());
            fields.add(account.getDisplayName());
            // All of an account's emails share one field, separated by spaces.
            fields.add(String.join(" ", account.getEmails()));
            fields.add(account.getOrganizationOID());
            // Missing dates become empty fields through format.
            fields.add(format(account.getRegisterDate()));
            fields.add(format(account.getActivationDate()));
            fields.add(format(account.getLastLoginDate()));
            writer.print(toLine(fields.toArray(new String[0])));
        }
        writer.flush();
        response.flushBuffer();
    }

    private static String format(Date date) {
        return date != null ? Format.formatDateCanonical(date) : "";
    }

    /** @return the fields as one CSV line: quoted when needed, quotes doubled, CRLF ended. */
    static String toLine(String... fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String field = fields[i] != null ? fields[i] : "";
            // A leading formula character is neutralized for spreadsheet programs.
            if (!field.isEmpty() && "=+-@".indexOf(field.charAt(0)) >= 0) {
                // The apostrophe is added before the quoting check below. So "-5" becomes '-5, and
                // "=a,b" becomes '=a,b, which is then quoted as a whole.
                field = "'" + field;
            }
            // Null fields were turned into empty ones above. For example, toLine("a,b", "x\"y",
            // null) gives "a,b","x""y", followed by CRLF: the comma and the quote force quoting,
            // the inner quote is doubled, and the null ends as an empty last field.
            if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0
                || field.indexOf('\r') >= 0)
            {
                field = '"' + field.replace("\"", "\"\"") + '"';
            }
            line.append(field);
        }
        // Every line, the header included, ends with CRLF, so the caller prints the lines one
        // after another without adding separators.
        return line.append("\r\n").toString();
    }
}
