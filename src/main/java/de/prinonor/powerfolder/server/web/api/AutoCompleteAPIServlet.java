/*
 * Answers GET autocomplete searches for accounts, groups, organizations or folders, selected by
 * the action parameter, and always replies in JSON. A query shorter than the configured minimum
 * gets an empty result before login is required. Otherwise the logged-in account and the query go
 * to the shared AutoCompleteService, which writes the response. The folder and account searches
 * first read server configuration flags that are passed on to shape what the service returns.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.services.AutoCompleteService;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AutoComplete for accounts, groups, organizations and folders. Queries
 * shorter than the configured minimum input length get an empty answer.
 */
public class AutoCompleteAPIServlet extends AbstractAPIServlet {

    /**
     * Message key for an unknown action. The other keys come from AbstractAPIServlet.
     */
    private static final String API_ACTION_NOT_FOUND = "api.action_not_found";
    private static final String QUERY = "query";
    /**
     * Request parameter whose value is parsed and passed to the service as foldersOnly in folder
     * searches.
     */
    private static final String DIRECTORIES = "directories";
    private final AutoCompleteService service;

    public AutoCompleteAPIServlet(Controller controller) {
        super(controller);

        // One service per servlet instance, built from the same controller and DAO provider and
        // shared by all requests.
        service = new AutoCompleteService(controller, getDAOProvider());
    }

    @Override
    protected void doGet(HttpServletRequest request,
                   HttpServletResponse response) throws ServletException, IOException
    {
        ServletUtils.prepareRequest(request);

        // Always return data in JSON format.
        ServletUtils.prepareJSONResponse(response);

        String action = request.getParameter("action");
        // The length check runs before requiresLogin, so a too-short query gets an empty JSON
        // result without going through the login step.
        if (!queryOk(request.getParameter(QUERY))) {
            // Return empty.
            service.writeEmptyResult(response);
            return;
        }
        // The account returned here is what every search receives to scope its results.
        Account account = requiresLogin();
        try {
            // Action names must match exactly in lower case. Accounts, for example, falls to the
            // default branch and answers 400.
            // A missing action goes to the default branch as well.
            switch (action != null ? action : "") {
                case "accounts": {
                    searchAccounts(request, response, account);
                    break;
                }
                case "groups": {
                    searchGroups(request, response, account);
                    break;
                }
                case "organizations": {
                    searchOrganizations(request, response, account);
                    break;
                }
                case "folders": {
                    searchFolders(request, response, account);
                    break;
                }
                default: {
                    sendMessageWithStatus(request, response, t(request, API_ACTION_NOT_FOUND), StatusCode.BAD_REQUEST);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from a search is answered 500 with the generic server-error text and
            // is not logged here. An IOException thrown while writing this answer still
            // propagates.
            sendMessageWithStatus(request, response, t(request, API_SERVER_ERROR), StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    private boolean queryOk(String query) {
        // A minimum of 0 or less turns the check off. With a minimum of 3, ab gives false and abc
        // gives true, and blank input fails whenever the minimum is positive.
        int minLnEngh = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
        if (minLnEngh > 0) {
            return StringUtils.isNotBlank(query) && query.length() >= minLnEngh;
        }
        return true;
    }

    private void searchFolders(HttpServletRequest request, HttpServletResponse response, Account account) throws IOException {
        String queryString = request.getParameter(QUERY);
        logAPI("AutoCompleteAPI#searchFolders - called by [Account : %s @ %s ]", getAccount().getDisplayName(), request.getRemoteAddr());

        // Both admin flags are read as boxed Booleans and passed through unchanged. A missing
        // directories parameter parses as false.
        Boolean serverAdminCanAlwaysAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        Boolean orgAdminCanAlwaysAccess =  ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
        boolean isSecure = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(getController());
        boolean foldersOnly = Boolean.parseBoolean(request.getParameter(DIRECTORIES));
        service.autoCompleteFolders(response, account, queryString, serverAdminCanAlwaysAccess, orgAdminCanAlwaysAccess, isSecure, foldersOnly);
    }

    private void searchOrganizations(HttpServletRequest request, HttpServletResponse response, Account account) throws IOException {
        String queryString = request.getParameter(QUERY);
        logAPI("AutoCompleteAPI#searchOrganizations - called by [Account : %s @ %s ]", getAccount().getDisplayName(), request.getRemoteAddr());
        service.autoCompleteOrganizations(response, account, queryString);
    }

    private void searchGroups(HttpServletRequest request, HttpServletResponse response, Account account) throws IOException {
        String queryString = request.getParameter(QUERY);
        logAPI("AutoCompleteAPI#searchGroups - called by [Account : %s @ %s ]", getAccount().getDisplayName(), request.getRemoteAddr());
        service.autoCompleteGroups(response, account, queryString);
    }

    private void searchAccounts(HttpServletRequest request, HttpServletResponse response, Account account) throws IOException {
        // Neither flag is checked here. Both go to the service, which decides what a disabled or
        // organization-only setting returns.
        boolean orgRestricted = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController());
        boolean enabled = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController());
        String queryString = request.getParameter(QUERY);
        // Unlike the other searches, this log line also records the query text.
        logAPI("AutoCompleteAPI#searchAccounts - called by [Account: %s @ %s], Query : %s", account.getDisplayName(), request.getRemoteAddr(), queryString);
        service.autoCompleteAccounts(response, account, orgRestricted, enabled, queryString);

    }
}
