/*
 * Serves the organization management API. GET and POST both go to callAction, and each operation
 * is a pair: a boolean ...Allowed predicate and a handler of the same base name. The handler reads
 * request parameters, loads the organization named by the id parameter, changes or reads it, and
 * answers with a translated status message or a JSON result. Changes are saved through the shared
 * OrganizationDAO, the account and group DAOs, or the ServerOrganizationService; max users,
 * storage and subscription changes go to that service with a parsed change reason. Lowering limits
 * and cancelling subscriptions first pass refusesChangeReason. Access rests on AdminPermission,
 * OrganizationCreatePermission and the per-organization OrganizationAdminPermission, combined with
 * the ORGANIZATION_ADMIN_RESTRICT setting.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.invitation.limit.LimitExceededException;
import de.prinonor.powerfolder.server.invitation.limit.DomainMembershipException;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.Migrator;
import de.prinonor.powerfolder.server.account.CancellationReason;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.util.Paginator;
import de.prinonor.powerfolder.server.util.AvatarCache;
import de.prinonor.powerfolder.server.web.api.organization.CopyAllAction;
import de.prinonor.powerfolder.server.web.api.organization.DownloadReportAction;
import de.prinonor.powerfolder.server.web.api.organization.MigrationCopyAction;
import de.prinonor.powerfolder.server.web.api.organization.MigrationSetActiveAction;
import de.prinonor.powerfolder.server.web.services.ServerOrganizationService;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.FolderInfoJSONConverter;
import de.prinonor.powerfolder.util.json.GroupJSONConverter;
import de.prinonor.powerfolder.util.json.JSONConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one OrganizationDAO, one ServerOrganizationService and one Migrator, all set in the
 * constructor and read by the handlers. Everything else about a request lives in local variables,
 * so handlers keep no state between calls. Actions registered in the constructor sit beside the
 * reflective-style handler pairs below.
 */
public class OrganizationsAPIServlet extends AbstractAPIServlet {

    /**
     * Request parameter with the page number that getAll hands, together with SIZE, to
     * Paginator.applyParams after filtering.
     */
    public static final String PAGE = "page";

    private static final long serialVersionUID = 100L;

    /**
     * Request parameter naming the organization. findOrganization looks it up by this value. store
     * uses it as the OID of a new organization when nothing with that OID exists.
     * cancelSubscription and renewSubscription pass it to the service unchanged.
     */
    private static final String ORGANIZATION_ID = "id";
    /**
     * Request parameter carrying the OID of the account that addAdmin grants, or removeAdmin
     * revokes, this organization's admin permission.
     */
    private static final String ACCOUNT_TARGET_ID = "accountId";
    private static final String API_PERMISSION_DENIED = "api.permission_denied";
    private static final String API_ORGANIZATIONS_FEDERATED_ACCOUNT_ADD_FORBIDDEN = "api.organizations.federated_account.add.forbidden";
    /**
     * Used both as the translation key and as the message ID of the BAD_REQUEST that
     * refusesChangeReason sends, so clients can recognise a refused reason without parsing text.
     */
    private static final String API_ORGANIZATIONS_CHANGE_REASON_INVALID = "api.organizations.change_reason_invalid";
    private static final String API_QUOTA_EXCEEDED = "api.storage_exceeded";

    /**
     * Fetched once from the DAO provider in the constructor and reused by every handler that reads
     * or stores organizations.
     */
    private final OrganizationDAO organizationDAO;
    /**
     * Cast from the OrganizationService looked up in the constructor; a service of another type
     * fails the cast with ClassCastException when the servlet is built. Handlers call
     * changeMaxUsers, changeSpaceAllowed, simplifiedCreate, cancelSubscription and
     * renewSubscription on it.
     */
    private final ServerOrganizationService organizationService;
    /**
     * Shared with three of the registered actions and read by getAll for migration status and
     * percentage.
     */
    private final Migrator migrator;

    public OrganizationsAPIServlet(Controller controller, Migrator migrator) {
        super(controller);

        // The migrator is checked before any action receives it, so a null value stops
        // construction instead of surfacing later inside an action.
        Reject.ifNull(migrator, "ServiceMigrator");
        this.organizationDAO = getDAOProvider().getOrganizationDAO();

        this.migrator = migrator;

        // Looked up after the DAO so both are ready before any action is added.
        organizationService = (ServerOrganizationService) getService(OrganizationService.class);

        // Registers the report action and the three migration actions with the base class; each
        // gets the same controller, and the migration ones the same migrator instance.
        addAction(new DownloadReportAction(getController()));
        addAction(new CopyAllAction(getController(), this.migrator));
        addAction(new MigrationCopyAction(getController(), this.migrator));
        addAction(new MigrationSetActiveAction(getController(), this.migrator));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET and POST share one dispatch path, so every operation in this class can be reached
        // with either method.
        callAction(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        callAction(req, resp);
    }

    // Storing organization and max users
    // ----------------------------------------------------------

    public static final String NOTES = "notes";

    /**
     * Color parameters. store accepts at most 10 characters per color and answers BAD_REQUEST with
     * api.illegal_characters for longer values. Example: a 7-character value is stored, an
     * 11-character one aborts the request.
     */
    public static final String COLOR_1 = "color1";
    public static final String COLOR_2 = "color2";
    public static final String COLOR_3 = "color3";

    /**
     * Parsed as a long by store and isDowngrade, where a negative result counts as absent, and as
     * an int by changeMaxUsers.
     */
    public static final String MAX_USERS = "maxUsers";
    public static final String BASE_PATH = "basePath";
    public static final String LDAP_DN = "ldapDN";
    public static final String CUSTOM_3 = "custom3";
    public static final String CUSTOM_2 = "custom2";
    public static final String CUSTOM_1 = "custom1";
    /**
     * Storage quota in bytes. store compares it directly with getStorageSize, unlike changeSize,
     * which reads storageSizeGB and converts gibibytes to bytes.
     */
    public static final String SPACE_ALLOWED = "spaceAllowed";
    /**
     * For store, only the presence of these keys in the parameter map matters; organizationToJSON
     * uses the same names as output keys, with VALID_TILL_MS holding the epoch milliseconds of
     * validTill.
     */
    public static final String VALID_FROM = "validFrom";
    public static final String VALID_TILL = "validTill";
    public static final String VALID_TILL_MS = "validTillMS";
    public static final String API_ILLEGAL_CHARACTERS = "api.illegal_characters";
    /**
     * Parameter read by changeValidTill through parseDateParameter.
     */
    public static final String OS_VALID_TILL = "OSValidTill";
    public static final String NAME = "name";

    public boolean storeAllowed(HttpServletRequest request, HttpServletResponse response) {
        // Passes for admins of the named organization; when the id finds nothing, only a caller
        // with OrganizationCreatePermission and action=store passes.
        return isOrganizationAdminOrHasCreatePermission(request);

    }

    public void store(HttpServletRequest request, HttpServletResponse response)
            throws IOException {


        // change decides whether anything is stored at all; create selects the CREATED response
        // and the grant of admin rights to the caller on the new organization.
        boolean change = false;
        boolean create = false;

        Account caller = getAccount();

        // Without action=store an unknown or blank id ends in 404; with action=store a null
        // organization means a new one will be created further down.
        Organization organization = findOrganization(request);
        if (!isStore(request) && Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        final boolean caller_isAdmin = caller.hasPermission(AdminPermission.INSTANCE);
        final boolean caller_isSomeCreator = caller.hasPermission(OrganizationCreatePermission.INSTANCE);
        // True for callers with neither AdminPermission nor OrganizationCreatePermission. These
        // callers take the restricted branch, where only notes and colors of an existing
        // organization can change.
        final boolean caller_is_admin_reseller = !caller_isAdmin && !caller_isSomeCreator;

        // admin and creator can set more parameters
        if (caller_is_admin_reseller) {
            // Restricted callers cannot create: a request that names an organization is FORBIDDEN,
            // one without a name is a BAD_REQUEST for missing parameters.
            if (null == organization) {
                if (StringUtils.isNotBlank(request.getParameter(NAME))) {
                    sendMessageWithStatus(request, response,
                            t(request, API_PERMISSION_DENIED),
                            StatusCode.FORBIDDEN);
                } else {
                    sendMessageWithStatus(request, response,
                            t(request, "api.missing_parameters"),
                            StatusCode.BAD_REQUEST);
                }
                return;
            }

            // null means the parameter is absent; an empty string is a real value and clears the
            // notes if they differ.
            final String notes_param = request.getParameter(NOTES);
            if (null != notes_param
                    && !notes_param.equals(organization.getNotes())) {
                organization.setNotes(notes_param);
                change = true;
            }

            // A color is applied only when present and different. An over-long value returns
            // BAD_REQUEST before anything is stored, even if notes were already changed on the
            // in-memory object.
            final String color1 = request.getParameter(COLOR_1);
            if (null != color1 && !color1.equals(organization.getColor1())) {
                if (color1 != null && color1.length() > 10) {
                    sendMessageWithStatus(request, response,
                            t(request, API_ILLEGAL_CHARACTERS),
                            StatusCode.BAD_REQUEST);
                    return;
                } else {
                    organization.setColor1(color1);
                    change = true;
                }
            }

            final String color2 = request.getParameter(COLOR_2);
            if (null != color2 && !color2.equals(organization.getColor2())) {
                if (color2 != null && color2.length() > 10) {
                    sendMessageWithStatus(request, response,
                            t(request, API_ILLEGAL_CHARACTERS),
                            StatusCode.BAD_REQUEST);
                    return;
                } else {
                    organization.setColor2(color2);
                    change = true;
                }
            }

            final String color3 = request.getParameter(COLOR_3);
            if (null != color3 && !color3.equals(organization.getColor3())) {
                if (color3 != null && color3.length() > 10) {
                    sendMessageWithStatus(request, response,
                            t(request, API_ILLEGAL_CHARACTERS),
                            StatusCode.BAD_REQUEST);
                    return;
                } else {
                    organization.setColor3(color3);
                    change = true;
                }
            }

            // Logs the state after the in-memory changes but before the DAO store, so a store that
            // fails afterwards still leaves this log entry.
            logAPI("OrganizationAPI#store - called by [ %s @ %s ] Organization : %s, Max Users : %d, Storage : %d, Notes : %s, LdapDN : %s, BasePath : %s",
                    caller.getDisplayName(),
                    request.getRemoteAddr(),
                    organization,
                    organization.getMaxUsers(),
                    organization.getOSSubscription().getStorageSize(),
                    organization.getNotes(),
                    organization.getLdapDN(),
                    organization.getBasePath());

            // Only notes and colors can differ in this branch, so there is no change-reason check
            // and no service notification, only the DAO store.
            if (change) {
                try {
                    organizationDAO.store(organization);
                } catch (StorageLimitException e) {
                    // Each limit exception maps to its own status: StorageLimitException to
                    // PRECONDITION_FAILED, OrganizationMaxUsersException to REQUEST_TOO_LONG; any
                    // other LimitExceededException is logged with its translated message and
                    // answered as a server error.
                    sendLimitExceeded(request, response, e, StatusCode.PRECONDITION_FAILED);
                    return;
                } catch (OrganizationMaxUsersException e) {
                    sendLimitExceeded(request, response, e, StatusCode.REQUEST_TOO_LONG);
                    return;
                } catch (LimitExceededException e) {
                    logInfo(e.translatedMessage(getTranslator(request)));
                    sendMessageWithStatus(request, response,
                            t(request, "api.server_error"),
                            StatusCode.INTERNAL_SERVER_ERROR);
                    return;
                }

                sendMessageWithStatus(request, response,
                        t(request, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response,
                        t(request, "api.data_unchanged"), StatusCode.OK);
            }
            // The restricted branch always ends here; none of the fields below are reachable for
            // these callers.
            return;
        }

        // Full-permission callers pass the change-reason check before any field changes. A reason
        // is mandatory only when an existing organization's max users or storage would drop, and
        // only for resellers in the web UI; a refusal has already sent its 400 response.
        if (refusesChangeReason(request, response, organization,
                null != organization && isDowngrade(request, organization))) {
            return;
        }

        // admin and creator can set more parameters
        final String organizationId = request.getParameter(ORGANIZATION_ID);
        final String name = request.getParameter(NAME);

        // Create
        if (null == organization) {
            // Creation needs a non-blank name. A given id that matched nothing becomes the new
            // OID, otherwise the Organization constructor supplies one. Example: id=acme-1 and
            // name=Acme with no stored acme-1 creates acme-1.
            if (StringUtils.isNotBlank(name)) {
                if (StringUtils.isNotBlank(organizationId)) {
                    organization = new Organization(organizationId);
                } else {
                    organization = new Organization();
                }
                create = true;
            } else {
                sendMessageWithStatus(request, response,
                        t(request, "api.missing_parameters"),
                        StatusCode.BAD_REQUEST);
                return;
            }
        }

        // Compared untrimmed but stored trimmed, so name=" Acme" against a stored "Acme" still
        // counts as a change and writes "Acme" again.
        if (null != name && !name.equals(organization.getName())) {
            organization.setName(name.trim());
            change = true;
        }

        final String notes_param = request.getParameter(NOTES);
        if (null != notes_param
                && !notes_param.equals(organization.getNotes())) {
            organization.setNotes(notes_param);
            change = true;
        }

        // Same 10-character rule for each color as in the restricted branch; the first over-long
        // color aborts the request.
        final String color1 = request.getParameter(COLOR_1);
        if (null != color1 && !color1.equals(organization.getColor1())) {
            if (color1 != null && color1.length() > 10) {
                sendMessageWithStatus(request, response,
                        t(request, API_ILLEGAL_CHARACTERS),
                        StatusCode.BAD_REQUEST);
                return;
            } else {
                organization.setColor1(color1);
                change = true;
            }
        }

        final String color2 = request.getParameter(COLOR_2);
        if (null != color2 && !color2.equals(organization.getColor2())) {
            if (color2 != null && color2.length() > 10) {
                sendMessageWithStatus(request, response,
                        t(request, API_ILLEGAL_CHARACTERS),
                        StatusCode.BAD_REQUEST);
                return;
            } else {
                organization.setColor2(color2);
                change = true;
            }
        }

        final String color3 = request.getParameter(COLOR_3);
        if (null != color3 && !color3.equals(organization.getColor3())) {
            if (color3 != null && color3.length() > 10) {
                sendMessageWithStatus(request, response,
                        t(request, API_ILLEGAL_CHARACTERS),
                        StatusCode.BAD_REQUEST);
                return;
            } else {
                organization.setColor3(color3);
                change = true;
            }
        }

        // The three custom fields follow the absent-or-equal rule: only a present parameter that
        // differs from the stored value changes the field.
        final String param_custom1 = request.getParameter(CUSTOM_1);
        if (null != param_custom1
                && !param_custom1.equals(organization.getCustomFields()
                .getCustom1())) {
            organization.getCustomFields().setCustom1(param_custom1);
            change = true;
        }

        final String param_custom2 = request.getParameter(CUSTOM_2);
        if (null != param_custom2
                && !param_custom2.equals(organization.getCustomFields()
                .getCustom2())) {
            organization.getCustomFields().setCustom2(param_custom2);
            change = true;
        }

        final String param_custom3 = request.getParameter(CUSTOM_3);
        if (null != param_custom3
                && !param_custom3.equals(organization.getCustomFields()
                .getCustom3())) {
            organization.getCustomFields().setCustom3(param_custom3);
            change = true;
        }

        // LDAP DN and base path are plain strings with the same rule; an empty value clears them
        // when they were set.
        final String param_ldapDN = request.getParameter(LDAP_DN);
        if (null != param_ldapDN
                && !param_ldapDN.equals(organization.getLdapDN())) {
            organization.setLdapDN(param_ldapDN);
            change = true;
        }

        final String param_basePath = request.getParameter(BASE_PATH);
        if (null != param_basePath
                && !param_basePath.equals(organization.getBasePath())) {
            organization.setBasePath(param_basePath);
            change = true;
        }

        // A negative result counts as absent. Any value of 0 or more marks a change even when
        // equal, so the organization is stored, but the service hears about max users only when
        // the value really differs. The long is cast to int.
        final long param_maxUsers = parseLongParameter(request, MAX_USERS);
        // Captured before the update so that the comparison after the store, and the
        // changeMaxUsers call, get the previous value.
        int oldMaxUsers = organization.getMaxUsers();
        if (0 <= param_maxUsers) {
            organization.setMaxUsers((int) param_maxUsers);
            change = true;
        }

        final long param_spaceAllowed = parseLongParameter(request,
                SPACE_ALLOWED);
        // The previous quota is kept for the same reason: changeSpaceAllowed receives old and new
        // sizes after the store.
        final long oldStorage = organization.getOSSubscription()
                .getStorageSize();
        // 0 is accepted and sets the quota to zero bytes; like max users, any non-negative value
        // marks a change.
        if (0 <= param_spaceAllowed) {
            organization.getOSSubscription().setStorageSize(param_spaceAllowed);
            change = true;
        }

        // Presence of the key is enough, even with an empty value; whatever parseJsonDateParameter
        // returns is set as the validity start.
        if (request.getParameterMap().containsKey(VALID_FROM)) {
            Date date = parseJsonDateParameter(request, VALID_FROM);
            organization.getOSSubscription().setValidFrom(date);
            change = true;
        }

        // Same presence rule for the end date; the result replaces validTill unconditionally.
        if (request.getParameterMap().containsKey(VALID_TILL)) {
            Date date = parseJsonDateParameter(request, VALID_TILL);
            organization.getOSSubscription().setValidTill(date);
            change = true;
        }

        logAPI("OrganizationAPI#store - called by [ %s @ %s ] Organization : %s, Max Users : %d, Storage : %d, Notes : %s, LdapDN : %s, BasePath : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                organization,
                organization.getMaxUsers(),
                organization.getOSSubscription().getStorageSize(),
                organization.getNotes(),
                organization.getLdapDN(),
                organization.getBasePath());

        // The DAO store runs first. Only when updating an existing organization are max-user and
        // quota changes then reported to organizationService with old value, new value and the
        // change reason; new organizations skip these calls.
        if (change) {
            try {
                organizationDAO.store(organization);
                if (!create) {
                    if (organization.getMaxUsers() != oldMaxUsers) {
                        // Example: oldMaxUsers 20 and maxUsers=25 stores 25, then calls
                        // changeMaxUsers(oid, 20, 25, reason) and writes an info log naming the
                        // caller.
                        organizationService.changeMaxUsers(
                                organization.getOID(), oldMaxUsers,
                                organization.getMaxUsers(),
                                changeReason(request));
                        logInfo("OrganizationsAPI#store - max users changed by [Account: %s @ %s] for Organization: %s, Old max users: %d, New max users: %d",
                                caller.getDisplayName(),
                                request.getRemoteAddr(),
                                organization.getName(),
                                oldMaxUsers,
                                organization.getMaxUsers());
                    }
                    // Read again after the store; if it differs from oldStorage, the service is
                    // told with both byte values.
                    final long newStorage = organization.getOSSubscription().getStorageSize();
                    if (newStorage != oldStorage) {
                        organizationService.changeSpaceAllowed(organization.getOID(),
                                oldStorage, newStorage,
                                changeReason(request));
                        logInfo("OrganizationsAPI#store - quota changed by [Account: %s @ %s] for Organization: %s, Old quota: %d bytes, New quota: %d bytes",
                                caller.getDisplayName(),
                                request.getRemoteAddr(),
                                organization.getName(),
                                oldStorage,
                                newStorage);

                    }
                }
            } catch (StorageLimitException e) {
                // Limit exceptions from the DAO store or from the service calls stop the request
                // with the statuses listed above. A failure in a service call comes after the DAO
                // store has already run.
                sendLimitExceeded(request, response, e,
                        StatusCode.PRECONDITION_FAILED);
                return;
            } catch (OrganizationMaxUsersException e) {
                sendLimitExceeded(request, response, e,
                        StatusCode.REQUEST_TOO_LONG);
                return;
            } catch (LimitExceededException e) {
                logInfo(e.translatedMessage(getTranslator(request)));
                sendMessageWithStatus(request, response,
                        t(request, "api.server_error"),
                        StatusCode.INTERNAL_SERVER_ERROR);
                return;
            }

            // The creator gets OrganizationAdminPermission on the new OID unless it already holds
            // it, and the account is stored, so the per-organization checks of the other handlers
            // let it manage the new organization.
            if (create) {
                if (!caller.hasPermission(OrganizationAdminPermission
                        .of(organization.getOID()))) {
                    caller.grant(OrganizationAdminPermission
                            .of(organization.getOID()));
                    getDAOProvider().getAccountDAO().store(caller);
                }
                // 201 CREATED for a new organization, 200 with data_updated for an update, 200
                // with data_unchanged when no parameter changed anything.
                sendMessageWithStatus(request, response,
                        t(request, "api.data_created"), StatusCode.CREATED);
            } else {
                sendMessageWithStatus(request, response,
                        t(request, "api.data_updated"), StatusCode.OK);
            }
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    // Deleting organization
    // ---------------------------------------------------------

    public boolean deleteAllowed(HttpServletRequest request,
                                 HttpServletResponse response) {

        // No logged-in caller or an unknown id fails; otherwise only admins of the named
        // organization may delete it.
        Account caller = getAccount();

        if (caller == null) {
            return false;
        }

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            return false;
        }

        return caller.hasPermission(new OrganizationAdminPermission(
                organization));
    }

    public void delete(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        // Deletion is handed to AccountService.deleteOrganization with the OID; this handler does
        // no DAO work of its own.
        getService(AccountService.class)
                .deleteOrganization(organization.getOID());

        sendMessageWithStatus(request, response,
                t(request, "api.data_deleted"), StatusCode.OK);
    }

    // Changing Max Users
    // -------------------------------------------------------------
    public boolean changeMaxUsersAllowed(HttpServletRequest request,
                                         HttpServletResponse response) {

        // Not tied to the named organization: server admins always pass, creators only while
        // ORGANIZATION_ADMIN_RESTRICT is off.
        return isAtLeastReseller();
    }

    public void changeMaxUsers(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {

        String maxUsers = request.getParameter(MAX_USERS);
        final Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        final int newMaximum;
        try {
            // Integer.valueOf throws NumberFormatException for a missing parameter as well as for
            // non-numeric or out-of-range text, so all of these answer BAD_REQUEST.
            newMaximum = Integer.valueOf(maxUsers);
        } catch (NumberFormatException e) {
            sendMessageWithStatus(request, response,
                    t(request, API_ILLEGAL_CHARACTERS),
                    StatusCode.BAD_REQUEST);
            return;
        }
        // A reason is needed only when the new maximum is lower, e.g. 20 to 10, and then only from
        // a reseller in the web UI.
        if (refusesChangeReason(request, response, organization,
                newMaximum < organization.getMaxUsers())) {
            return;
        }

        // The info log is written only for a real change, but the service call below runs in every
        // case.
        if (newMaximum != organization.getMaxUsers()) {
            logInfo(organization + ": Change of max accounts from "
                    + organization.getMaxUsers() + " to " + newMaximum);
        }

        // Old value, new value and reason go to the service; this handler stores nothing through
        // the DAO itself.
        organizationService.changeMaxUsers(organization.getOID(),
                organization.getMaxUsers(), newMaximum,
                changeReason(request));

        logAPI("OrganizationAPI#changeMaxUsers - called by [ %s @ %s ] Organization : %s, Max Users : %d",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization,
                organization.getMaxUsers());

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    // Changing Valid Till
    // --------------------------------------------------------------

    public boolean changeValidTillAllowed(HttpServletRequest request,
                                          HttpServletResponse response) {

        return isAtLeastReseller();
    }

    public void changeValidTill(HttpServletRequest request,
                                HttpServletResponse response) throws IOException {

        // Parsed before the organization lookup. No change reason is required for validity
        // changes, and the result is set unchecked before the organization is stored.
        Date validTill = parseDateParameter(request, OS_VALID_TILL);
        final Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        organization.getOSSubscription().setValidTill(validTill);

        logAPI("OrganizationAPI#changeValidTill - called by [ %s @ %s ] Organization : %s, ValidTill : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization,
                organization.getOSSubscription().getValidTill());

        organizationDAO.store(organization);

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    // Changing Valid From
    // --------------------------------------------------------------

    public boolean changeValidFromAllowed(HttpServletRequest request,
                                          HttpServletResponse response) {

        return isAtLeastReseller();
    }

    public void changeValidFrom(HttpServletRequest request,
                                HttpServletResponse response) throws IOException {

        final Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        final Date validFrom;
        try {
            final String parameterValue = request.getParameter("OSValidFrom");
            // A blank or missing OSValidFrom clears validFrom to null; otherwise
            // Format.parseDateCanonical must accept the text or the request ends in BAD_REQUEST
            // without storing anything.
            validFrom = StringUtils.isNotBlank(parameterValue)
                        ? Format.parseDateCanonical(parameterValue) : null;
        } catch (ParseException e) {
            sendMessageWithStatus(request, response,
                    t(request, API_ILLEGAL_CHARACTERS), StatusCode.BAD_REQUEST);
            return;
        }

        // The value is set and the organization stored directly through the DAO, without going
        // through the service.
        organization.getOSSubscription().setValidFrom(validFrom);

        logAPI("OrganizationAPI#changeValidFrom - called by [ %s @ %s ] Organization : %s, ValidFrom : %s",
               getAccount().getDisplayName(), request.getRemoteAddr(),
               organization, organization.getOSSubscription().getValidFrom());

        organizationDAO.store(organization);

        sendMessageWithStatus(request, response, t(request, "api.data_updated"),
                StatusCode.OK);
    }

    // Changing Size
    // -----------------------------------------------------------------
    public boolean changeSizeAllowed(HttpServletRequest request,
                                     HttpServletResponse response) {
        return isAtLeastReseller();
    }

    public void changeSize(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {

        // storageSizeGB is in gibibytes. The text is multiplied by 1073741824 (2^30) as a
        // BigDecimal and truncated to a long, so fractions work. Example: "1.5" gives 1610612736
        // bytes. A missing or blank parameter gives 0.
        String storageSize = request.getParameter("storageSizeGB");
        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        
        long newSyze = 0;
        if(StringUtils.isNotBlank(storageSize)) {
            try {
                newSyze = new BigDecimal(storageSize)
                        .multiply(new BigDecimal(1073741824L)).longValue(); 
            } catch (NumberFormatException e) {
                // BigDecimal rejects non-numeric text with NumberFormatException, which is
                // answered as illegal characters.
                sendMessageWithStatus(request, response,
                        t(request, API_ILLEGAL_CHARACTERS),
                        StatusCode.BAD_REQUEST);
                return;
            }
        }
        
        // Lowering the quota needs a reason from web UI resellers; the 0 from a blank parameter
        // counts as lowering unless the quota already is 0.
        if (refusesChangeReason(request, response, organization,
                newSyze < organization.getOSSubscription().getStorageSize())) {
            return;
        }
        
        // check if we fit into the new quota
        {
            // Sums the subscription storage sizes of every account in the organization; the new
            // quota may not fall below that sum. Example: members with 10 GiB and 5 GiB block any
            // request under 15 GiB with PRECONDITION_FAILED.
            AccountFilterModel afm = new AccountFilterModel();
            afm.setMemberOfOrganizationOID(organization.getOID());
            List<Account> organizationMembers = getDAOProvider().getAccountDAO().findByFilter(afm);
            long occ = 0;
            for (Account account : organizationMembers) {
                occ += account.getOSSubscription().getStorageSize();
            }
            
            if (newSyze < occ) {
                sendMessageWithStatus(request, response, t(request, API_QUOTA_EXCEEDED), StatusCode.PRECONDITION_FAILED);
                return;
            }
        }

        // Only a real difference reaches the service; an equal size answers data_unchanged, and
        // the change reason is never read.
        if (organization.getOSSubscription().getStorageSize() != newSyze) {
            logInfo(organization
                    + ": Change of storage size from "
                    + Format.formatBytesShort(organization.getOSSubscription()
                    .getStorageSize())
                    + " to "
                    + Format.formatBytesShort(newSyze));

            final long oldSize = organization.getOSSubscription().getStorageSize();

            // getStorageSizeGB is read before the service call, so the log shows the size before
            // the change.
            logAPI("OrganizationAPI#changeSize - called by [ %s @ %s ] Organization : %s, Storagesize GB : %d",
                    getAccount().getDisplayName(),
                    request.getRemoteAddr(),
                    organization,
                    organization.getOSSubscription().getStorageSizeGB());

            // The new size reaches the organization through changeSpaceAllowed together with the
            // old size and the change reason; this handler does not store through the DAO.
            organizationService.changeSpaceAllowed(organization.getOID(),
                    oldSize, newSyze,
                    changeReason(request));
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    // Changing notes
    // ------------------------------------------------------------------

    public boolean changeNotesAllowed(HttpServletRequest request,
                                      HttpServletResponse response) {

        // Same per-organization check as store: admins of the organization, or creators only for
        // store without a found organization.
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void changeNotes(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {

        String notes = request.getParameter(NOTES);
        final Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        // null means absent and an equal value counts as unchanged; the organization is stored
        // only on a real change.
        if (null != notes && !organization.getNotes().equals(notes)) {
            organization.setNotes(notes);

            logAPI("OrganizationAPI#changeSize - called by [ %s @ %s ] Organization : %s, Notes : %s",
                    getAccount().getDisplayName(),
                    request.getRemoteAddr(),
                    organization,
                    organization.getNotes());

            organizationDAO.store(organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }
    
    // Renaming organization
    // ---------------------------------------------------------
    
    public boolean renameAllowed(HttpServletRequest request,
            HttpServletResponse response) {
        
        // Unlike notes, renaming is limited to server admins and, while
        // ORGANIZATION_ADMIN_RESTRICT is off, creators.
        return isAtLeastReseller();
    }
    
    public void rename(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        
        String name = request.getParameter(NAME);
        final Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        
        // A blank name is refused; a non-blank one is stored exactly as given, without the
        // trimming store applies.
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.missing_parameters"),
                    StatusCode.BAD_REQUEST);
            return;
        }
        
        // An equal name answers data_unchanged and skips both the log and the store.
        if (!organization.getName().equals(name)) {
            organization.setName(name);
            
            logAPI("OrganizationAPI#rename - called by [ %s @ %s ] Organization : %s, Name : %s",
                    getAccount().getDisplayName(),
                    request.getRemoteAddr(),
                    organization,
                    organization.getName());
            
            organizationDAO.store(organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    // Getting All
    // ----------------------------------------------------------------------

    public static final String ADMIN_ACCOUNT_OID = "adminAccountOID";
    public static final String ADMIN_ACCOUNT_USERNAME = "adminAccountUsername";
    public static final String SIZE = "size";
    public static final String N_USERS = "nUsers";
    public static final String OWN_ORGANIZATION = "ownOrganization";
    public static final String STORAGE_ASSIGNED = "storageAssigned";
    public static final String STORAGE_SIZE = "storageSize";
    public static final String STORAGE_USED = "storageUsed";
    public static final String IS_MEMBER = "isMember";
    public static final String IS_ORG_ADMIN = "isOrgAdmin";

    public boolean getAllAllowed(HttpServletRequest request,
                                 HttpServletResponse response) {

        return hasOrganizationAdminPermissions();
    }

    /**
     * Lists organizations one page at a time. It builds a filter from the query and the caller's
     * permissions, searches, optionally keeps a single migration status, pages the result, and
     * adds per-item flags before sending the page.
     */
    public void getAll(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Account caller = getAccount();

        OrganizationFilterModel filter = new OrganizationFilterModel();

        String query = getQuery(request);

        // The token expired:true switches on expiredOnly and is cut out; what remains becomes the
        // name filter. Example: "expired:true acme" gives expiredOnly with name "acme", and
        // "expired:true" alone sets no name filter.
        if (StringUtils.isNotBlank(query)) {
            if (query.contains("expired:true")) {
                query = query.replace("expired:true", "").trim();
                filter.setExpiredOnly(true);
            }

            if (StringUtils.isNotBlank(query)) {
                filter.setName(query.trim());
            }
        }

        // Admins and creators may narrow the list by an admin account OID, or failing that by a
        // trimmed, lower-cased admin username. Any other non-admin caller is limited to
        // organizations administered by its own OID. An admin sending neither parameter gets no
        // admin filter.
        final boolean callerMayFilterByAdmin = caller.hasPermission(AdminPermission.INSTANCE)
                || caller.hasPermission(OrganizationCreatePermission.INSTANCE);
        if (callerMayFilterByAdmin
                && StringUtils.isNotBlank(request.getParameter(ADMIN_ACCOUNT_OID))) {
            filter.setAdminAccountOID(request.getParameter(ADMIN_ACCOUNT_OID));
        } else if (callerMayFilterByAdmin && StringUtils.isNotBlank(request
                .getParameter(ADMIN_ACCOUNT_USERNAME))) {
            filter.setAdminAccountUsername(request
                    .getParameter(ADMIN_ACCOUNT_USERNAME).trim().toLowerCase());

        } else if (!caller.hasPermission(AdminPermission.INSTANCE)) {
            filter.setAdminAccountOID(caller.getOID());
        }

        // Creators that are not server admins are further limited to the OIDs of the
        // OrganizationAdminPermissions they hold.
        if (caller.hasPermission(OrganizationCreatePermission.INSTANCE)
                && !caller.hasPermission(AdminPermission.INSTANCE)) {
            for (Permission permission : caller.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    OrganizationAdminPermission organizationAdminPermission = (OrganizationAdminPermission) permission;
                    filter.addOrgOID(organizationAdminPermission
                            .getOrganizationOID());
                }
            }
            // If no permission added an OID, a blank entry is added so the OID list is present
            // rather than null for the search.
            if (filter.getOrgOIDs() == null) {
                filter.addOrgOID("");
            }
        }

        logAPI("OrganizationAPI#getAll - called by [Account : %s @ %s ]",
                getAccount().getDisplayName(), request.getRemoteAddr());

        List<Organization> organizations = organizationDAO.search(filter);

        // Pages the full search result unless the migration filter below replaces it.
        Paginator<Organization> paginator = new Paginator<>(organizations);

        String migrationStatusString = request.getParameter("migrationStatus");

        // A leading '-' first selects PLACEHOLDER. Then the first status whose name starts with
        // the upper-cased text wins, replacing that choice on a match. Organizations are kept when
        // Migrator.getMigrationStatus returns the chosen status, compared with ==.
        if (StringUtils.isNotBlank(migrationStatusString)) {
            Migrator.MigrationStatus migrationStatusEnum = null;
            if (migrationStatusString.startsWith("-")) {
                // A leading '-' selects the placeholder status
                migrationStatusEnum = Migrator.MigrationStatus.PLACEHOLDER;
            }
            for (Migrator.MigrationStatus ms : Migrator.MigrationStatus.values()) {
                if (ms.name().startsWith(migrationStatusString.toUpperCase())) {
                    migrationStatusEnum = ms;
                    break;
                }
            }

            List<Organization> filteredOrganizations = new ArrayList<>(organizations.size());
            for (Organization o : organizations) {
                if (Migrator.getMigrationStatus(o) == migrationStatusEnum) {
                    filteredOrganizations.add(o);
                }
            }

            paginator = new Paginator<>(filteredOrganizations);
        }

        // Page and size come as raw strings; Paginator interprets them after all filtering, so
        // page boundaries refer to the filtered list.
        paginator.applyParams(request.getParameter(PAGE),
                request.getParameter(SIZE));

        try {
            JSONArray array = new JSONArray();
            for (Organization organization : paginator.getItems()) {
                JSONObject json = organizationToJSON(organization,
                        organizationDAO);

                // hasReseller checks for a member admin with create permission; ownOrganization is
                // true only when the caller belongs to this very organization.
                json.put("hasReseller", hasReseller(organization));
                json.put("ownOrganization", caller.isMemberOfOrganization()
                        && caller.getOrganizationOID().equals(
                        organization.getOID()));

                // Migration progress is shown only to server admins, and only when the status is
                // not UNKNOWN and migration is enabled.
                if (caller.hasPermission(AdminPermission.INSTANCE)) {
                    Migrator.MigrationStatus status = Migrator.getMigrationStatus(organization);
                    if (status != Migrator.MigrationStatus.UNKNOWN && migrator.isMigrationEnabled()) {
                        json.put("migrationPercentage", migrator.getMigrationPercentage(organization));
                        json.put("migrationStatus", status.name());
                    }
                }

                // The avatar flag is read from the AvatarCache obtained for the controller, keyed
                // by the organization OID.
                json.put("hasAvatar",
                        AvatarCache.getInstance(getController()).hasAvatar(
                                organization.getOID()));

                array.put(json);
            }

            // The page metadata comes from the same paginator whose items were converted.
            sendResultSetWithPageable(request, response, array, paginator);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations");
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // Getting Info
    // --------------------------------------------------------------------

    public boolean getInfoAllowed(HttpServletRequest request,
                                  HttpServletResponse response) {

        // Same per-organization check as store and changeNotes.
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void getInfo(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Account caller = getAccount();

        Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getInfo - called by [Account : %s @ %s ] Organization : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization);

        try {

            // Starts from the shared JSON shape and adds the assigned storage and whether the
            // caller is a member of this organization.
            JSONObject json = organizationToJSON(organization, organizationDAO);
            json.put("storageAssigned",
                    organizationDAO.getAssignedStorage(organization.getOID()));
            json.put("ownOrganization", caller != null
                    && caller.isMemberOfOrganization()
                    && caller.getOrganizationOID().equals(
                    organization.getOID()));

            sendResultSet(request, response, json);
        } catch (JSONException e) {
            logAPI("Couldn't get info for %s", organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // Getting Domains
    // ------------------------------------------------------------------
    public boolean getDomainsAllowed(HttpServletRequest request,
                                     HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void getDomains(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {

        Account caller = getAccount();

        final Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getdomains - called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(), request.getRemoteAddr(), organization);

        // Domains are sent as a plain string array in the order the organization returns them.
        JSONArray jsonArray = new JSONArray();
        for (String domain : organization.getDomains()) {
            jsonArray.put(domain);
        }
        sendResultSet(request, response, jsonArray);
    }

    // Getting Folders
    // --------------------------------------------------------------------

    public boolean getFoldersAllowed(HttpServletRequest request,
                                     HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void getFolders(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {

        Account caller = getAccount();

        Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getFolders - called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                organization);

        FolderSettingsFilterModel filter;
        String query = getQuery(request);

        // Either way at most 500 folder settings are fetched. A query is trimmed and used as
        // keyword; without one the filter matches all.
        if (null == query) {
            // Defaults to first 500
            filter = FolderSettingsFilterModel.all(500);
        } else {
            filter = FolderSettingsFilterModel.byKeyword(query.trim(), 500);
        }

        // Limits the search to folders tied to the organization's OID.
        filter.setMemberOfOrganizationOID(organization.getOID());

        final Collection<FolderSettings> allFolders = getDAOProvider()
                .getFolderSettingsDAO()
                .findByFilter(filter);

        final Collection<FolderInfo> foInfo = new ArrayList<>(
                allFolders.size());

        // Only the FolderInfo of each setting is kept, and FolderInfoJSONConverter turns each into
        // JSON.
        for (FolderSettings settings : allFolders) {
            foInfo.add(settings.getFolder());
        }

        JSONArray array = new JSONArray();

        JSONConverter converter = new FolderInfoJSONConverter(getController());
        for (FolderInfo folderInfo : foInfo) {
            array.put(converter.convert(folderInfo));
        }
        sendResultSet(request, response, array);
    }

    // Getting Accounts
    // ----------------------------------------------------------------------

    public boolean getAccountsAllowed(HttpServletRequest request,
                                      HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void getAccounts(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {

        Account caller = getAccount();

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getAccounts - called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                organization);

        // The same permission object is used to find the admins and to test each member, so
        // membership and adminship are judged for this organization only.
        OrganizationAdminPermission organizationAdmin = OrganizationAdminPermission.of(
                organization.getOID());

        // isCreator checks only OrganizationCreatePermission, so a server admin without it also
        // does not see accounts holding that permission in either list.
        boolean isCreator = caller
                .hasPermission(OrganizationCreatePermission.INSTANCE);
        // Members and admins come from two queries; an account can be in both, and the skip in the
        // first loop makes such an account appear once.
        Collection<Account> members = getDAOProvider().getAccountDAO()
                .findAllInOrganization(organization.getOID());
        Collection<Account> admins = getDAOProvider().getAccountDAO()
                .findAllWithPermission(organizationAdmin);

        try {
            JSONArray array = new JSONArray();
            for (Account member : members) {
                // Admins are listed below; resellers only for creators
                if (member.hasPermission(organizationAdmin)
                        || (!isCreator && member
                        .hasPermission(OrganizationCreatePermission.INSTANCE))) {
                    continue;
                }

                // Members are marked isMember true and isOrgAdmin false; storageSize is the
                // account's own subscription size, not the organization's.
                JSONObject json = AccountsAPIServlet.accountToJSON(member,
                        caller);
                json.put("storageSize", member.getOSSubscription()
                        .getStorageSize());
                json.put("isMember", true);
                json.put("isOrgAdmin", false);
                json.put("organizationID", member.getOrganizationOID());
                array.put(json);
            }

            // Each admin appears once here, marked isOrgAdmin, with isMember true only when the
            // admin's own organization is this one, so admins belonging to another organization
            // are listed too.
            for (Account admin : admins) {
                if (!isCreator
                        && admin.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                    continue;
                }
                JSONObject json = AccountsAPIServlet
                        .accountToJSON(admin, caller);
                json.put("storageSize", admin.getOSSubscription()
                        .getStorageSize());
                json.put("isMember", organization.getOID().equals(
                        admin.getOrganizationOID()));
                json.put("isOrgAdmin", true);
                json.put("organizationID", admin.getOrganizationOID());
                array.put(json);
            }
            sendResultSet(request, response, array);
        } catch (JSONException e) {
            logAPI("Couldn't get accounts for %s", organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // Getting Groups
    // ----------------------------------------------------------------------

    public boolean getGroupsAllowed(HttpServletRequest request,
                                    HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void getGroups(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#getGroups - called by [Account : %s @ %s ] Organization : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization);

        // Groups are looked up by organization OID; a new GroupJSONConverter is built for each
        // group.
        Collection<Group> groups = getDAOProvider().getGroupDAO().findByOrgID(
                organization.getOID());

        try {
            JSONArray array = new JSONArray();
            for (Group group : groups) {
                array.put(new GroupJSONConverter(getController())
                        .convert(group));
            }
            sendResultSet(request, response, array);
        } catch (JSONException e) {
            logAPI("Couldn't get groups for %s", organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    // Saving Domains
    // ------------------------------------------------------------------

    public boolean saveDomainsToOrganizationAllowed(HttpServletRequest request,
                                                    HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void saveDomainsToOrganization(HttpServletRequest request,
                                          HttpServletResponse response) throws IOException {

        Account caller = getAccount();
        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveDomainsToOrganization - called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                organization);
        String[] domainsIncoming = null;
        List<String> domains = new ArrayList<>();
        // domains[] is the array form of the parameter. If it is absent, an empty list replaces
        // the domains and clears them all. Any domain that isDomainInUseByOther reports aborts
        // with CONFLICT before anything is stored. Duplicates within the request are kept.
        domainsIncoming = request.getParameterValues("domains[]");
        if (null != domainsIncoming) {
            for (String domain : domainsIncoming) {
                if (organizationDAO.isDomainInUseByOther(organization, domain)) {
                    sendMessageWithStatus(request, response,
                            t(request, "api.already_exists"),
                            StatusCode.CONFLICT);
                    return;
                }
                domains.add(domain);
            }
        }
        // The whole domain list is replaced, not merged, and the organization is stored even if
        // the list did not change.
        organization.setDomains(domains);
        organizationDAO.store(organization);
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    // Saving Accounts
    // ----------------------------------------------------------------------

    public boolean saveAccountsToOrganizationAllowed(HttpServletRequest request,
                                                     HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    /**
     * Aligns the organization's members and admins with a submitted list. Entries name accounts by
     * OID in accountID[] or by username in accountName[]. isMember[] and isOrgAdmin[] hold the
     * flags for all entries, IDs first, then names. Current members and admins not confirmed by
     * the list are handled after both loops.
     */
    public void saveAccountsToOrganization(HttpServletRequest req,
                                           HttpServletResponse res) throws IOException {
        final Account caller = getAccount();
        Organization organization = findOrganization(req);

        if (Objects.isNull(organization)) {
            notFound(req, res, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveAccountsToOrganization - "
                        + "called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(), req.getRemoteAddr(), organization);

        // memberIDs and memberNames should match the order
        // pattern
        final String[] exisitingIDs = req.getParameterValues("accountID[]");
        // The flag arrays are indexed across both lists. Example: with accountID[] a,b and
        // accountName[] c, entry c uses isMember[2] and isOrgAdmin[2].
        final String[] newUsernames = req.getParameterValues("accountName[]");
        final String[] memberships = req.getParameterValues("isMember[]");
        final String[] adminships = req.getParameterValues("isOrgAdmin[]");

        final OrganizationAdminPermission oap
                = OrganizationAdminPermission.of(organization.getOID());

        final Collection<Account> members = getDAOProvider().getAccountDAO()
                .findAllInOrganization(organization.getOID());
        final Collection<Account> formerAdmins
                = getDAOProvider().getAccountDAO().findAllWithPermission(oap);

        // Starts with every current member and admin. An entry removes its account once it is kept
        // or made admin, demoted, or kept or made member; whatever remains is handled after the
        // loops.
        final HashSet<Account> clearingCandidates = new HashSet<>();
        clearingCandidates.addAll(members);
        clearingCandidates.addAll(formerAdmins);

        // Only these callers can change admin flags; membership changes depend on
        // hasPermissionToChangeOrganization for each account.
        final boolean callerCanManageAccounts
                = caller.hasPermission(AdminPermission.INSTANCE)
                || caller.hasPermission(OrganizationCreatePermission.INSTANCE)
                || caller.hasPermission(oap);

        // Save IDs
        // --------------------------------------------------------------------
        if (null != exisitingIDs) {
            for (int i = 0; i < exisitingIDs.length; i++) {
                // A blank ID is skipped, but its index is still consumed, so the flags of later
                // entries stay aligned.
                if (StringUtils.isNotBlank(exisitingIDs[i])) {
                    boolean save = false;

                    Account acc = getDAOProvider()
                            .getAccountDAO()
                            .findByOID(exisitingIDs[i]);

                    // An unknown OID aborts with NOT_FOUND; accounts stored for earlier entries
                    // stay stored.
                    if (null == acc) {
                        logAPI("Could not find account with ID %s",
                                exisitingIDs[i]);
                        sendMessageWithStatus(req,
                                res,
                                t(req, "api.account_not_found"),
                                StatusCode.NOT_FOUND);

                        return;
                    }

                    // Boolean.parseBoolean treats anything but "true" in any case, including null,
                    // as false.
                    final boolean admin = Boolean.parseBoolean(adminships[i]);
                    final boolean member = Boolean.parseBoolean(memberships[i]);
                    final boolean isAdmin = acc.hasPermission(oap);
                    final boolean isMember = organization.getOID()
                            .equals(acc.getOrganizationOID());
                    // Reseller here means an account with create permission and without admin
                    // permission while ORGANIZATION_ADMIN_RESTRICT is on.
                    final boolean isReseller = isReseller(acc, ConfigurationServerEntry
                            .ORGANIZATION_ADMIN_RESTRICT
                            .getValueBoolean(getController()));

                    // change permission
                    if (callerCanManageAccounts) {
                        if (admin) {
                            if (!isAdmin) {
                                acc.grant(oap);
                                save = true;
                            }
                            clearingCandidates.remove(acc);
                        } else {
                            // A reseller keeps the admin right unless the caller is a server
                            // admin, yet the account still leaves the clearing set and is saved.
                            if (isAdmin) {
                                if (!isReseller
                                        || caller.hasPermission(AdminPermission.INSTANCE)) {
                                    acc.revoke(oap);
                                }
                                clearingCandidates.remove(acc);
                                save = true;
                            }
                        }
                    }

                    // change membership
                    if (member) {
                        // Joining needs hasPermissionToChangeOrganization for this OID, leaving
                        // needs it for null; a denial aborts with FORBIDDEN, leaving earlier saves
                        // in place.
                        if (!isMember) {

                            if (!hasPermissionToChangeOrganization(acc, organization.getOID())) {
                                sendMessageWithStatus(req, res,
                                        t(req, API_PERMISSION_DENIED),
                                        StatusCode.FORBIDDEN);
                                return;
                            }
                            acc.setOrganizationOID(organization.getOID());
                            save = true;
                        }
                        clearingCandidates.remove(acc);
                    } else {
                        if (isMember) {

                            if (!hasPermissionToChangeOrganization(acc, null)) {
                                sendMessageWithStatus(req, res,
                                        t(req, API_PERMISSION_DENIED),
                                        StatusCode.FORBIDDEN);
                                return;
                            }
                            acc.setOrganizationOID(null);
                            save = true;
                        }
                    }
                    // Each account is stored as soon as its entry is done. Limit and domain
                    // failures end the request with their own statuses, and earlier entries remain
                    // saved.
                    if (save) {
                        try {
                            getDAOProvider().getAccountDAO().store(acc);
                        } catch (StorageLimitException e) {
                            sendLimitExceeded(req, res, e, StatusCode.PRECONDITION_FAILED);
                            return;
                        } catch (OrganizationMaxUsersException e) {
                            sendLimitExceeded(req, res, e, StatusCode.REQUEST_TOO_LONG);
                            return;
                        } catch (DomainMembershipException e) {
                            logInfo(e.translatedMessage(getTranslator(req)));
                            sendMessageWithStatus(req, res, t(req, API_ACCOUNT_NOT_IN_DOMAIN), StatusCode.CONFLICT);
                            return;
                        }
                    }
                }
            }
        }

        // Save Names
        // --------------------------------------------------------------------
        if (null != newUsernames) {

            // Name entries read their flags after all ID entries, so the index is shifted by the
            // number of IDs sent.
            int offset = 0;
            if (null != exisitingIDs) {
                offset = exisitingIDs.length;
            }

            for (int i = 0; i < newUsernames.length; i++) {

                if (StringUtils.isNotBlank(newUsernames[i])) {

                    boolean save = false;
                    Account acc = getDAOProvider()
                            .getAccountDAO()
                            .findByUsername(newUsernames[i]);

                    if (null == acc) {
                        logAPI("An account name was not recognized %s",
                                newUsernames[i]);
                        sendMessageWithStatus(req,
                                res,
                                t(req, "api.account_not_found"),
                                StatusCode.NOT_FOUND);
                        return;
                    }

                    // Same grant, demote and membership rules as for ID entries, applied to the
                    // account found by username.
                    final boolean admin = Boolean
                            .parseBoolean(adminships[i + offset]);
                    final boolean member = Boolean
                            .parseBoolean(memberships[i + offset]);
                    final boolean isAdmin = acc.hasPermission(oap);
                    final boolean isMember = organization.getOID().equals(
                            acc.getOrganizationOID());
                    boolean isReseller = isReseller(acc, ConfigurationServerEntry
                            .ORGANIZATION_ADMIN_RESTRICT
                            .getValueBoolean(getController()));

                    if (callerCanManageAccounts) {
                        if (admin) {
                            if (!isAdmin) {
                                acc.grant(oap);
                                save = true;
                            }
                            clearingCandidates.remove(acc);
                        } else {
                            if (isAdmin) {
                                if (!isReseller
                                        || caller.hasPermission(AdminPermission.INSTANCE)) {
                                    acc.revoke(oap);
                                }
                                clearingCandidates.remove(acc);
                                save = true;
                            }
                        }
                    }

                    // change membership
                    if (member) {
                        if (!isMember) {

                            if (!hasPermissionToChangeOrganization(acc, organization.getOID())) {
                                sendMessageWithStatus(req, res,
                                        t(req, API_PERMISSION_DENIED),
                                        StatusCode.FORBIDDEN);
                                return;
                            }

                            acc.setOrganizationOID(organization.getOID());
                            save = true;
                        }
                        clearingCandidates.remove(acc);
                    } else {
                        if (isMember) {

                            if (!hasPermissionToChangeOrganization(acc, null)) {
                                sendMessageWithStatus(req, res,
                                        t(req, API_PERMISSION_DENIED),
                                        StatusCode.FORBIDDEN);
                                return;
                            }

                            acc.setOrganizationOID(null);
                            save = true;
                        }
                    }
                    if (save) {
                        try {
                            getDAOProvider().getAccountDAO().store(acc);
                        } catch (StorageLimitException e) {
                            sendLimitExceeded(req, res, e, StatusCode.PRECONDITION_FAILED);
                            return;
                        } catch (OrganizationMaxUsersException e) {
                            sendLimitExceeded(req, res, e, StatusCode.REQUEST_TOO_LONG);
                            return;
                        } catch (DomainMembershipException e) {
                            logInfo(e.translatedMessage(getTranslator(req)));
                            sendMessageWithStatus(req, res, t(req, API_ACCOUNT_NOT_IN_DOMAIN), StatusCode.CONFLICT);
                            return;
                        }
                    }
                }
            }
        }

        // Accounts not listed in the request lose the admin permission,
        // unless they are still members or resellers the caller may not touch
        for (Account clear : clearingCandidates) {
            if (clear.hasPermission(OrganizationCreatePermission.INSTANCE)
                    && !caller.hasPermission(OrganizationCreatePermission.INSTANCE)) {
                continue;
            }
            if (StringUtils.isNotBlank(clear.getOrganizationOID()) &&
                    clear.getOrganizationOID().equals(organization.getOID())) {
                continue;
            }
            if (caller.hasPermission(AdminPermission.INSTANCE)
                    && organization.getOID().equals(clear.getOrganizationOID())) {
                clear.setOrganizationOID(null);
            }
            // Under ORGANIZATION_ADMIN_RESTRICT a reseller keeps its admin right unless the caller
            // is a server admin; every candidate reaching this point is stored either way.
            if (!isReseller(clear, ConfigurationServerEntry
                                    .ORGANIZATION_ADMIN_RESTRICT
                                    .getValueBoolean(getController()))
                    || caller.hasPermission(AdminPermission.INSTANCE)) {
                clear.revoke(oap);
            }
            getDAOProvider().getAccountDAO().store(clear);
        }
        sendMessageWithStatus(req, res,
                t(req, "api.data_updated"), StatusCode.OK);
    }

    // Saving Groups
    // ---------------------------------------------------------------------

    public boolean saveGroupsToOrganizationAllowed(HttpServletRequest request,
                                                   HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    /**
     * Aligns groups with the organization. groupID[] entries, paired by index with isOrgAdmin[],
     * are attached to it and get or lose its admin permission. groupName[] entries create new
     * groups in it. Any group of the organization not named by ID is detached.
     */
    public void saveGroupsToOrganization(HttpServletRequest request,
                                         HttpServletResponse response) throws IOException {

        Account caller = getAccount();

        Organization organization = findOrganization(request);

        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#saveGroupsToOrganization - called by [Account : %s @ %s ] Organization : %s",
                caller.getDisplayName(), request.getRemoteAddr(), organization);

        String[] groupIDs = request.getParameterValues("groupID[]");
        String[] groupNames = request.getParameterValues("groupName[]");
        String[] adminships = request.getParameterValues("isOrgAdmin[]");

        // Groups of the organization; those not listed in the request lose it
        final Collection<Group> allGroups = getDAOProvider().getGroupDAO().findByOrgID(
                organization.getOID());

        final OrganizationAdminPermission oap
                = OrganizationAdminPermission.of(organization.getOID());

        // As for accounts, only these callers may change a group's admin flag; attaching and
        // detaching groups happens for any caller that reached the handler.
        boolean callerCanManageAccounts = caller
                .hasPermission(AdminPermission.INSTANCE)
                || caller
                .hasPermission(OrganizationCreatePermission.INSTANCE)
                || caller.hasPermission(oap);

        // copy IDs
        if (null != groupIDs && null != adminships) {
            // IDs are processed only when isOrgAdmin[] is sent too; otherwise no group counts as
            // listed and every existing group is detached at the end.
            for (int i = 0; i < groupIDs.length; i++) {

                if (StringUtils.isNotBlank(groupIDs[i])) {
                    boolean save = false;
                    final Group group = getDAOProvider().getGroupDAO().findByOID(groupIDs[i]);

                    // An unknown group OID aborts with NOT_FOUND; groups stored for earlier
                    // entries stay stored.
                    if (null == group) {
                        logAPI("Could not find group with ID %s",
                                groupIDs[i]);
                        sendMessageWithStatus(request, response,
                                t(request, "api.group_not_found"),
                                StatusCode.NOT_FOUND);

                        return;
                    }

                    // A group listed by ID but belonging elsewhere, or to no organization, is
                    // moved into this one.
                    if (!allGroups.contains(group)) {
                        group.setOrganizationOID(organization.getOID());
                        save = true;
                    }

                    final boolean isAdmin = Boolean
                            .parseBoolean(adminships[i]);
                    if (callerCanManageAccounts) {
                        if (isAdmin) {
                            if (!group.hasPermission(oap)) {
                                group.grant(oap);
                                save = true;
                            }
                        } else {
                            if (group.hasPermission(oap)) {
                                group.revoke(oap);
                                save = true;
                            }
                        }
                    }
                    if (save) {
                        getDAOProvider().getGroupDAO().store(group);
                    }
                    // Removing it from the fetched collection marks the group as kept, so the
                    // detach loop below skips it.
                    allGroups.remove(group);
                }
            }
        }

        // create new names
        if (null != groupNames) {
            for (int i = 0; i < groupNames.length; i++) {
                if (StringUtils.isNotBlank(groupNames[i])) {
                    // Each non-blank name creates a new group; no existing group with that name is
                    // looked up, so repeats create duplicates.
                    Group group = new Group(groupNames[i]);
                    group.setOrganizationOID(organization.getOID());
                    getDAOProvider().getGroupDAO().store(group);
                }
            }
        }

        // Every group of the organization not listed by ID gets a null organization OID and is
        // stored.
        for (Group notInList : allGroups) {
            notInList.setOrganizationOID(null);
            getDAOProvider().getGroupDAO().store(notInList);
        }
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    // Adding Admin
    // -----------------------------------------------------------------------
    public boolean addAdminAllowed(HttpServletRequest request,
                                   HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void addAdmin(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        String accountId = request.getParameter(ACCOUNT_TARGET_ID);
        final Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        // The account parameter is checked after the organization, so an unknown organization wins
        // over a missing account id.
        if (StringUtils.isBlank(accountId)) {
            sendMessageWithStatus(
                    request,
                    response,
                    t(request, "api.parameter_missing", ACCOUNT_TARGET_ID),
                    StatusCode.BAD_REQUEST);
            return;
        }
        Account target = getDAOProvider().getAccountDAO().findByOID(accountId);

        if (null == target) {
            sendMessageWithStatus(request, response,
                    t(request, API_ACCOUNT_NOT_NOT_FOUND, accountId),
                    StatusCode.NOT_FOUND);
            return;
        }

        logAPI("OrganizationAPI#addAdmin - called by [Account : %s @ %s ] Organization : %s, Target Account : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization.getName(),
                target);

        // Granting works for accounts of any organization; the target's membership does not
        // change. The response uses data_created with status OK.
        target.grant(OrganizationAdminPermission.of(organization.getOID()));
        getDAOProvider().getAccountDAO().store(target);

        sendMessageWithStatus(request, response,
                t(request, "api.data_created"), StatusCode.OK);
    }

    // Remove Admin
    // ----------------------------------------------------------------------
    public boolean removeAdminAllowed(HttpServletRequest request,
                                      HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void removeAdmin(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {

        String accountId = request.getParameter(ACCOUNT_TARGET_ID);
        // The account is looked up before the organization, but an unknown organization is still
        // reported first.
        Account acc = getDAOProvider().getAccountDAO().findByOID(accountId);

        final Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        if (null == acc) {
            sendMessageWithStatus(request, response,
                    t(request, API_ACCOUNT_NOT_NOT_FOUND),
                    StatusCode.NOT_FOUND);
            return;
        }

        logAPI("OrganizationAPI#removeAdmin - called by [Account : %s @ %s ] Organization : %s, Target Account : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization,
                acc);

        // Only the admin permission is revoked; the account's membership stays as it is.
        acc.revoke(OrganizationAdminPermission.of(organization.getOID()));
        getDAOProvider().getAccountDAO().store(acc);
        sendMessageWithStatus(request, response,
                t(request, "api.data_deleted"), StatusCode.OK);
    }

    // JSON Storage Organization
    // -------------------------------------------------

    public boolean setJSONAllowed(HttpServletRequest request,
                                  HttpServletResponse response) {

        return isAtLeastReseller();
    }

    public void setJSON(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#setJSON - called by [Account : %s @ %s ] Organization : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization);

        // Every parameter except action and id, compared case-insensitively, with exactly one
        // value becomes a string entry in the organization's JSON data, overwriting any existing
        // key. Multi-valued parameters are ignored. Example: id=7&tier=gold sets tier to "gold".
        Map<String, String[]> oldParameters = request.getParameterMap();
        try {
            boolean changed = false;
            final JSONObject obj = organization.getJSONObject();
            // Update JSON content
            for (String key : oldParameters.keySet()) {
                if (!"action".equalsIgnoreCase(key)
                        && !"id".equalsIgnoreCase(key)) {
                    String[] value = oldParameters.get(key);
                    if (1 == value.length) {
                        obj.put(key, value[0]);
                        // Marked as changed on every put, even when the key already held the same
                        // value.
                        changed = true;
                    }
                }
            }
            // The updated object is written back before the decision to store, so the in-memory
            // organization reflects it either way.
            organization.setJSONObject(obj);
            if (changed) {
                organizationDAO.store(organization);
                sendMessageWithStatus(request, response,
                        t(request, "api.data_updated"), StatusCode.OK);
            } else {
                sendMessageWithStatus(request, response,
                        t(request, "api.data_unchanged"), StatusCode.OK);
            }
        } catch (JSONException e) {
            logAPI("Couldn't set JSON for %s", organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean removeJSONAllowed(HttpServletRequest request,
                                     HttpServletResponse response) {
        return isAtLeastReseller();
    }

    public void removeJSON(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }

        logAPI("OrganizationAPI#removeJSON - called by [Account : %s @ %s ] Organization : %s",
                getAccount().getDisplayName(),
                request.getRemoteAddr(),
                organization);

        boolean changed = false;
        Map<String, String[]> oldParameters = request.getParameterMap();
        final JSONObject obj = organization.getJSONObject();
        // Parameter names other than action and id are removed as keys, and their values are
        // ignored. Example: id=7&tier= removes tier. Only keys that existed count as a change.
        for (String key : oldParameters.keySet()) {
            if (!"action".equalsIgnoreCase(key)
                    && !"id".equalsIgnoreCase(key)) {
                Object oldObj = obj.remove(key);
                if (null != oldObj) {
                    changed = true;
                }
            }
        }
        organization.setJSONObject(obj);
        if (changed) {
            organizationDAO.store(organization);
            sendMessageWithStatus(request, response,
                    t(request, "api.data_updated"), StatusCode.OK);
        } else {
            sendMessageWithStatus(request, response,
                    t(request, "api.data_unchanged"), StatusCode.OK);
        }
    }

    // Status for domain restriction
    // -----------------------------------------------
    public static final String RESTRICT_TO_DOMAIN = "restrictToDomain";
    public static final String API_ACCOUNT_NOT_NOT_FOUND = "api.account_not_not_found";
    public static final String API_GROUP_NOT_FOUND = "api.group_not_found";
    public static final String API_ACCOUNT_NOT_IN_DOMAIN = "api.account_not_in_domain";
    public static final String API_ACCOUNT_NOT_FOUND = "api.account_not_found";
    public static final String RESTRICT_TO_DOMAINS = "restrictToDomains";
    /**
     * Change-reason parameters read by refusesChangeReason and changeReason; they must come in the
     * request body, not the query string.
     */
    public static final String REASON = "reason";
    public static final String REASON_TEXT = "reasonText";

    public boolean restrictOrgToDomainAllowed(HttpServletRequest request,
                                              HttpServletResponse response) {

        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void restrictOrgToDomain(HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {

        String param = request.getParameter(RESTRICT_TO_DOMAIN);

        Organization organization = findOrganization(request);
        if (Objects.isNull(organization)) {
            notFound(request, response, "Organization");
            return;
        }
        if (StringUtils.isBlank(param)) {
            sendMessageWithStatus(
                    request,
                    response,
                    t(request, "api.parameter_missing", RESTRICT_TO_DOMAIN),
                    StatusCode.BAD_REQUEST);
            return;
        }

        // Boolean.parseBoolean: "true" in any case enables the restriction, any other non-blank
        // text disables it.
        boolean status = Boolean.parseBoolean(param);
        organization.setRestrictedToDomain(status);

        logAPI("OrganizationAPI#restrictOrgToDomain - called by [Account : %s @ %s ] Organization : %s, restrictToDomain: %b",
                getAccount().getDisplayName(), request.getRemoteAddr(), organization, status);

        organizationDAO.store(organization);
        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    // Simplified creation
    // -----------------------------------------------

    public boolean simplifiedCreateAllowed(HttpServletRequest request,
                                           HttpServletResponse response) {
        Account caller = getAccount();

        // Admins and creators pass regardless of ORGANIZATION_ADMIN_RESTRICT, unlike
        // isAtLeastReseller.
        return Objects.nonNull(caller)
                && (caller.hasPermission(AdminPermission.INSTANCE) || caller
                .hasPermission(OrganizationCreatePermission.INSTANCE));
    }

    public void simplifiedCreate(HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {

        Account caller = getAccount();
        String orgName = request.getParameter(NAME);

        logAPI("OrganizationAPI#simplifiedCreate - called by [ %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                orgName);

        try {
            // The name is passed as given, with no blank check here; a LimitExceededException is
            // logged with its translated message and answered as a server error.
            organizationService.simplifiedCreate(orgName);
        } catch (LimitExceededException e) {
            logInfo(e.translatedMessage(getTranslator(request)));
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
            return;
        }
        sendMessageWithStatus(request, response,
                t(request, "api.data_created"), StatusCode.CREATED);
    }

    // Subscriptions
    // -----------------------------------------------

    public boolean cancelSubscriptionAllowed(HttpServletRequest request,
                                             HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void cancelSubscription(HttpServletRequest request,
                                   HttpServletResponse response) throws IOException {

        Account caller = getAccount();

        // The id is handed to the service as read. findOrganization is used only for the refusal
        // log, so an unknown id is not rejected here.
        String orgId = request.getParameter(ORGANIZATION_ID);

        logAPI("OrganizationAPI#cancelSubscription - called by [ %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                orgId);
        
        // reasonNeeded is always true, so resellers in the web UI must give a reason for every
        // cancellation.
        if (refusesChangeReason(request, response,
                findOrganization(request), true)) {
            return;
        }

        organizationService.cancelSubscription(orgId, changeReason(request));

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean renewSubscriptionAllowed(HttpServletRequest request,
                                            HttpServletResponse response) {
        return isOrganizationAdminOrHasCreatePermission(request);
    }

    public void renewSubscription(HttpServletRequest request,
                                  HttpServletResponse response) throws IOException {
        Account caller = getAccount();

        String orgId = request.getParameter(ORGANIZATION_ID);

        logAPI("OrganizationAPI#renewSubscription - called by [ %s @ %s ] Organization : %s",
                caller.getDisplayName(),
                request.getRemoteAddr(),
                orgId);

        // Renewal needs no change reason and, like cancellation, does not look up the organization
        // first.
        organizationService.renewSubscription(orgId);

        sendMessageWithStatus(request, response,
                t(request, "api.data_updated"), StatusCode.OK);
    }

    /**
     * Builds the JSON shape shared by getAll and getInfo: identity, notes, custom fields, colors,
     * limits and user count, storage figures, domain restriction, optional validity dates and any
     * stored JSON data under jsonData.
     */
    public static JSONObject organizationToJSON(Organization organization, OrganizationDAO organizationDAO)
            throws JSONException {

        JSONObject json = new JSONObject();
        json.put("ID", organization.getOID());
        json.put(NAME, organization.getName());
        json.put("skin", organization.getSkin());
        json.put(NOTES, organization.getNotes());
        json.put(CUSTOM_1, organization.getCustomFields().getCustom1());
        json.put(CUSTOM_2, organization.getCustomFields().getCustom2());
        json.put(CUSTOM_3, organization.getCustomFields().getCustom3());

        json.put(COLOR_1, organization.getColor1());
        json.put(COLOR_2, organization.getColor2());
        json.put(COLOR_3, organization.getColor3());

        json.put(MAX_USERS, organization.getMaxUsers());
        json.put("nUsers", organizationDAO.countAccounts(organization.getOID()));
        json.put(LDAP_DN, organization.getLdapDN());
        json.put(BASE_PATH, organization.getBasePath());
        json.put(STORAGE_SIZE, organization.getOSSubscription()
                .getStorageSize());

        // The assigned and used storage come from DAO queries by OID.
        if (null != organizationDAO) {
            json.put("storageAssigned",
                    organizationDAO.getAssignedStorage(organization.getOID()));
            json.put("storageUsed", organizationDAO.getUsedStorage(organization.getOID()));
        }

        json.put("restrictToDomains", organization.isRestrictedToDomain());

        // Dates are put only when set, so a missing key means unset; validTill is also sent as
        // epoch milliseconds under VALID_TILL_MS.
        if (null != organization.getOSSubscription().getValidFrom()) {
            json.put(VALID_FROM, organization.getOSSubscription().getValidFrom());
        }

        if (null != organization.getOSSubscription().getValidTill()) {
            json.put(VALID_TILL, organization.getOSSubscription().getValidTill());
            json.put(VALID_TILL_MS, organization.getOSSubscription().getValidTill().getTime());
        }

        // jsonData is added only when the raw JSON string is non-blank, and then as the parsed
        // object.
        if (StringUtils.isNotBlank(organization.getJSONData())) {
            json.put("jsonData", organization.getJSONObject());
        }

        return json;
    }

    private Organization findOrganization(HttpServletRequest request) {
        String id = request.getParameter(ORGANIZATION_ID);
        return getOrganization(id);
    }

    private Organization getOrganization(String id) {
        Organization organization = null;
        // A blank id gives null without a query; callers answer that with 404, or, for store,
        // create a new organization.
        if (StringUtils.isNotBlank(id)) {
            organization = organizationDAO.getById(id);
        }
        return organization;
    }

    private boolean isOrganizationAdminOrHasCreatePermission(HttpServletRequest request) {

        // The shared predicate for per-organization handlers: no caller fails at once.
        Account caller = getAccount();

        if (caller == null) {
            return false;
        }

        Organization organization = findOrganization(request);

        // An unknown id passes only for the store action by callers with
        // OrganizationCreatePermission; otherwise the caller needs OrganizationAdminPermission on
        // the found organization.
        if (organization == null) {
            return isStore(request)
                    && caller.hasPermission(
                            OrganizationCreatePermission.INSTANCE);
        }

        return caller.hasPermission(new OrganizationAdminPermission(
                organization));
    }

    /**
     * A change reason must not be carried in the URL.
     *
     * @return <code>true</code> iff the query string contains a reason or
     *     reason text parameter.
     */
    static boolean carriesReasonInURL(String query) {
        // Splits the raw query on '&' and compares each parameter name, URL-decoded as UTF-8, with
        // reason and reasonText. Example: "id=7&reasonText=x" gives true, while
        // "id=7&notes=reason" gives false because only names count.
        if (query == null) {
            return false;
        }
        for (String parameterEntry : query.split("&")) {
            String name = parameterEntry.split("=", 2)[0];
            try {
                // A malformed percent escape makes decode throw IllegalArgumentException; the
                // undecoded name is then compared.
                name = URLDecoder.decode(name, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // Keep the undecoded name.
            }
            if (REASON.equals(name) || REASON_TEXT.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an error response if the change reason is carried in the URL, is
     * invalid, or is missing although a Reseller in the web UI must give one.
     *
     * @param reasonNeeded
     *            Whether a Reseller in the web UI must give a reason.
     * @return <code>true</code> iff the change was refused. Then an erroneous
     *     response was sent.
     */
    private boolean refusesChangeReason(HttpServletRequest request,
        HttpServletResponse response, Organization organization,
        boolean reasonNeeded) throws IOException {
        // The URL check comes first, so a reason in the query string is refused even when it would
        // parse.
        String problem = null;
        if (carriesReasonInURL(request.getQueryString())) {
            problem = "Reason in the URL";
        }
        if (problem == null) {
            try {
                // CancellationReason.parse signals an invalid or missing reason with
                // IllegalArgumentException. Its message becomes the logged problem, while the
                // client always gets the same change_reason_invalid message and ID.
                CancellationReason.parse(request.getParameter(REASON),
                    request.getParameter(REASON_TEXT),
                    reasonNeeded && isResellerInWebUI(request));
            } catch (IllegalArgumentException e) {
                problem = e.getMessage();
            }
        }
        if (problem == null) {
            return false;
        }
        logFine((organization != null ? organization.getOID() : "Organization")
            + ": Change refused, " + problem + " by " + getAccount());
        sendMessageWithStatusAndID(request, response, t(request,
            API_ORGANIZATIONS_CHANGE_REASON_INVALID),
            API_ORGANIZATIONS_CHANGE_REASON_INVALID, StatusCode.BAD_REQUEST);
        return true;
    }

    /**
     * Parses again with the requirement off; refusesChangeReason has already checked the same
     * parameters, and a request without a reason yields whatever parse returns for absent values.
     */
    private static CancellationReason changeReason(HttpServletRequest request) {
        return CancellationReason.parse(request.getParameter(REASON),
            request.getParameter(REASON_TEXT), false);
    }

    private boolean isDowngrade(HttpServletRequest request,
            Organization organization) {
        // Example: an organization with 20 max users and maxUsers=10 is a downgrade; maxUsers=30
        // with spaceAllowed below the current quota is one too. Negative results count as not
        // given.
        long maxUsers = parseLongParameter(request, MAX_USERS);
        long storageSize = parseLongParameter(request, SPACE_ALLOWED);
        return (0 <= maxUsers && maxUsers < organization.getMaxUsers())
                || (0 <= storageSize
                && storageSize < organization.getOSSubscription()
                .getStorageSize());
    }

    private boolean isResellerInWebUI(HttpServletRequest request) {
        // Combines the current caller, the request URI and the ORGANIZATION_ADMIN_RESTRICT
        // setting.
        return isResellerInWebUI(getAccount(), request.getRequestURI(),
            ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                .getValueBoolean(getController()).booleanValue());
    }

    static boolean isResellerInWebUI(Account caller, String requestURI,
        boolean restrict) {
        // Needs a caller, a request URI that AbstractAPIAction.isWebUI accepts, and reseller
        // status; a request whose URI isWebUI rejects never counts.
        return caller != null && AbstractAPIAction.isWebUI(requestURI)
            && isReseller(caller, restrict);
    }

    static boolean isReseller(Account caller, boolean restrict) {
        // With the restriction off no account is a reseller. With it on, an account with create
        // permission and without admin permission is. Example: a creator who is also server admin
        // is not.
        return restrict && caller.hasPermission(OrganizationCreatePermission.INSTANCE)
            && !caller.hasPermission(AdminPermission.INSTANCE);
    }

    private boolean isStore(HttpServletRequest request) {
        // Objects.equals keeps this null-safe: a missing action parameter is simply not store.
        return Objects.equals(request.getParameter("action"), "store");
    }

    private boolean isAtLeastReseller() {
        // && binds tighter than ||, so this reads admin OR (creator AND restriction off); with the
        // restriction on only server admins pass.
        boolean restrictToOrgAdminOnly =
            ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(
            getController());
        Account caller = getAccount();
        return Objects.nonNull(caller)
                && (caller.hasPermission(AdminPermission.INSTANCE) || caller
                        .hasPermission(OrganizationCreatePermission.INSTANCE)
                        && !restrictToOrgAdminOnly);
    }

    private boolean hasReseller(Organization o) {
        // True when some admin of the organization who holds create permission also belongs to it
        // as a member.
        return getDAOProvider().getAccountDAO()
                .findAdminsOfOrganizationWithCreatePermission(o)
                .stream()
                .anyMatch(acc -> o.getOID().equals(acc.getOrganizationOID()));
    }

    // Expired Organization Management
    // ------------------------------------------------------------------------

    /**
     * Check if user is admin.
     *
     * @return true if user is admin
     */
    public boolean reportExpiredBeforeAllowed(HttpServletRequest request,
                                               HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Generates a report of expired organizations with JSON format.
     * Shows which accounts/organizations would be affected without making changes.
     *
     * Response JSON contains a JSONObject with organizations list:
     * { "organizationsFound": ..., "organizations": [...], "expiredBefore": ... }
     */
    public void reportExpiredBefore(HttpServletRequest request,
                                     HttpServletResponse response) throws IOException {
        // days is required; blank or missing answers BAD_REQUEST before any organization is read.
        final String daysParam = request.getParameter("days");
        if (StringUtils.isBlank(daysParam)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.parameter_missing", "days"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        int days;
        try {
            days = Integer.parseInt(daysParam);
        } catch (NumberFormatException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.invalid_parameter", "days"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        // Cutoff is today minus days; an organization is listed when its local expiry date is
        // strictly before it. Example: with days=30, an expiry 31 days ago is listed and one
        // exactly 30 days ago is not. Negative days move the cutoff into the future.
        LocalDate expiredBefore = LocalDate.now().minusDays(days);

        // All organizations are scanned; the list name stands as is, and the expiry test is done
        // per organization below.
        List<Organization> expiredOrgs = organizationDAO.findAll();
        JSONArray orgsArray = new JSONArray();

        for (Organization organization : expiredOrgs) {
            OnlineStorageSubscription subscription = organization.getOSSubscription();
            // A missing subscription or validTill means the organization is never listed.
            Date validTill = subscription != null ? subscription.getValidTill() : null;

            if (validTill != null) {
                LocalDate expirationDate = toLocalDate(validTill);

                if (expirationDate.isBefore(expiredBefore)) {
                    try {
                        JSONObject orgJson = new JSONObject();
                        orgJson.put("organizationOID", organization.getOID());
                        orgJson.put("organizationName", organization.getName());
                        orgJson.put("organizationExpiredDate", Format.formatDateShort(validTill));

                        // Get statistics: all accounts in this organization
                        Collection<Account> accounts = getDAOProvider().getAccountDAO()
                                .findAllInOrganization(organization.getOID());
                        // totalAccounts counts every member, expired or not.
                        int totalAccounts = accounts.size();

                        orgJson.put("totalAccounts", totalAccounts);

                        // Count expired and valid accounts
                        int expiredAccounts = 0;
                        JSONArray validAccountsArray = new JSONArray();

                        for (Account account : accounts) {
                            OnlineStorageSubscription accountSubscription = account.getOSSubscription();
                            Date accountValidTill = accountSubscription != null ?
                                    accountSubscription.getValidTill() : null;

                            // An account without validTill counts as valid and appears as "never
                            // expires"; only an expiry strictly before the cutoff counts as
                            // expired.
                            boolean accountExpired = false;
                            if (accountValidTill != null) {
                                LocalDate accExpirationDate = toLocalDate(accountValidTill);
                                if (accExpirationDate.isBefore(expiredBefore)) {
                                    accountExpired = true;
                                }
                            }

                            if (accountExpired) {
                                expiredAccounts++;
                            } else {
                                // Add valid accounts with their expiry date
                                JSONObject validAccount = new JSONObject();
                                validAccount.put("username", account.getUsername());
                                String validTillStr = accountValidTill != null ?
                                        Format.formatDateShort(accountValidTill) : "never expires";
                                validAccount.put("validTill", validTillStr);
                                validAccountsArray.put(validAccount);
                            }
                        }

                        orgJson.put("expiredAccounts", expiredAccounts);
                        orgJson.put("validAccounts", validAccountsArray);

                        orgsArray.put(orgJson);
                    } catch (JSONException e) {
                        // A JSON failure for one organization is logged and that organization is
                        // left out; the rest of the report continues.
                        logWarning("Failed to create JSON report for organization " +
                                organization.getOID() + ": " + e.getMessage());
                    }
                }
            }
        }

        try {
            JSONObject result = new JSONObject();
            // The cutoff is sent as LocalDate.toString, the ISO year-month-day form.
            result.put("expiredBefore", expiredBefore.toString());
            result.put("organizationsFound", orgsArray.length());
            result.put("organizations", orgsArray);
            sendJSONObject(request, response, result);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response,
                    t(request, "api.server_error"),
                    StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Check if user is admin.
     *
     * @return true if user is admin
     */
    public boolean deleteExpiredBeforeAllowed(HttpServletRequest request,
                                               HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * Deletes expired organizations with JSON format report.
     * Only deletes organizations where ALL accounts are also expired.
     * In strict mode, aborts deletion if any organization has unexpired accounts.
     *
     * Response JSON contains a JSONObject with deleted organizations:
     * { "deleted": ..., "organizations": [...], "expiredBefore": ... }
     *
     * Parameters:
     * - days: Required. Days after expiry date to consider for deletion
     * - limit: Optional. Maximum number of organizations to delete (default: unlimited)
     * - strict: Optional. If true (default), abort if any org has unexpired accounts
     */
    public void deleteExpiredBefore(HttpServletRequest request,
                                     HttpServletResponse response) throws IOException {
        // days is required; limit and strict are optional and default to no limit and strict mode.
        final String daysParam = request.getParameter("days");
        final String limitParam = request.getParameter("limit");
        final String strictParam = request.getParameter("strict");

        if (StringUtils.isBlank(daysParam)) {
            sendMessageWithStatus(request, response,
                    t(request, "api.parameter_missing", "days"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        int days;
        int limit = Integer.MAX_VALUE;
        boolean strict = true; // Default: strict mode enabled

        try {
            days = Integer.parseInt(daysParam);
            if (StringUtils.isNotBlank(limitParam)) {
                limit = Integer.parseInt(limitParam);
            }
            if (StringUtils.isNotBlank(strictParam)) {
                // Once given, only "true" in any case keeps strict mode; any other text, such as
                // "yes", turns it off.
                strict = Boolean.parseBoolean(strictParam);
            }
        } catch (NumberFormatException e) {
            // A bad days or limit number answers BAD_REQUEST; nothing has been scanned or deleted
            // yet.
            sendMessageWithStatus(request, response,
                    t(request, "api.invalid_parameter", "days or limit"),
                    StatusCode.BAD_REQUEST);
            return;
        }

        LocalDate expiredBefore = LocalDate.now().minusDays(days);

        // Same cutoff and organization expiry test as reportExpiredBefore.
        List<Organization> expiredOrgs = organizationDAO.findAll();
        List<Organization> expiredOrgsToDelete = new ArrayList<>();
        List<String> skippedOrgsWithActiveAccounts = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        for (Organization organization : expiredOrgs) {
            OnlineStorageSubscription subscription = organization.getOSSubscription();
            Date validTill = subscription != null ? subscription.getValidTill() : null;

            if (validTill != null) {
                LocalDate expirationDate = toLocalDate(validTill);

                if (expirationDate.isBefore(expiredBefore)) {
                    // Check if any account in this organization is still valid
                    Collection<Account> accounts = getDAOProvider().getAccountDAO()
                            .findAllInOrganization(organization.getOID());

                    // Same account rule as the report: a missing validTill counts as active.
                    boolean hasActiveAccounts = false;
                    int activeAccountCount = 0;

                    for (Account account : accounts) {
                        OnlineStorageSubscription accountSubscription = account.getOSSubscription();
                        Date accountValidTill = accountSubscription != null ?
                                accountSubscription.getValidTill() : null;

                        boolean accountIsActive = true;
                        if (accountValidTill != null) {
                            LocalDate accExpirationDate = toLocalDate(accountValidTill);
                            if (accExpirationDate.isBefore(expiredBefore)) {
                                accountIsActive = false;
                            }
                        }

                        if (accountIsActive) {
                            hasActiveAccounts = true;
                            activeAccountCount++;

                            // In strict mode each active account adds a warning; the organization
                            // is also recorded as skipped in both modes.
                            if (strict) {
                                warnings.add(String.format(
                                    "Organization '%s' (OID: %s) has unexpired account: %s (valid till: %s)",
                                    organization.getName(),
                                    organization.getOID(),
                                    account.getUsername(),
                                    accountValidTill != null ? Format.formatDateShort(accountValidTill) : "never expires"
                                ));
                            }
                        }
                    }

                    if (hasActiveAccounts) {
                        skippedOrgsWithActiveAccounts.add(String.format(
                            "%s (OID: %s) - has %d unexpired account%s",
                            organization.getName(),
                            organization.getOID(),
                            activeAccountCount,
                            activeAccountCount > 1 ? "s" : ""
                        ));
                        logWarning("Skipping deletion of organization " + organization.getName() +
                                " (" + organization.getOID() + ") - contains " + activeAccountCount + " unexpired accounts");
                    } else {
                        // limit counts only organizations picked for deletion. Once reached, the
                        // scan stops, so later organizations are neither picked nor checked for
                        // warnings. A limit of 0 or less still picks the first one. Example:
                        // limit=2 stops right after the second deletable organization.
                        expiredOrgsToDelete.add(organization);
                        if (expiredOrgsToDelete.size() >= limit) {
                            break;
                        }
                    }
                }
            }
        }

        // Abort if strict mode is enabled and there are warnings
        if (strict && !warnings.isEmpty()) {
            // In strict mode any warning aborts before a single deletion and answers 409 with the
            // warnings; if that JSON cannot be built, a plain CONFLICT message is sent instead.
            try {
                JSONObject errorResponse = new JSONObject();
                errorResponse.put("error", "Organizations with unexpired accounts found - deletion aborted");

                JSONArray warningsArray = new JSONArray();
                warnings.forEach(warningsArray::put);
                errorResponse.put("warnings", warningsArray);
                errorResponse.put("aborted", true);

                sendJSONObject(request, response, errorResponse, 409);
                return;
            } catch (JSONException e) {
                sendMessageWithStatus(request, response,
                        "Organizations with unexpired accounts found - deletion aborted",
                        StatusCode.CONFLICT);
                return;
            }
        }

        int deletedCount = 0;
        List<String> deletedOrganizations = new ArrayList<>();

        // Each deletion is tried separately through AccountService. A failure is logged and the
        // loop goes on, so deletedCount counts only successes.
        for (Organization organization : expiredOrgsToDelete) {
            try {
                getService(AccountService.class)
                        .deleteOrganization(organization.getOID());
                String orgInfo = organization.getName() + " (OID: " + organization.getOID() + ")";
                deletedOrganizations.add(orgInfo);
                deletedCount++;
                logInfo("Deleted expired organization: " + orgInfo);
            } catch (Exception e) {
                logWarning("Failed to delete organization " + organization.getName() +
                        " (OID: " + organization.getOID() + "): " + e.getMessage());
            }
        }

        try {
            JSONObject result = new JSONObject();
            result.put("deleted", deletedCount);
            result.put("skipped", skippedOrgsWithActiveAccounts.size());
            result.put("expiredBefore", expiredBefore.toString());

            JSONArray orgsArray = new JSONArray();
            deletedOrganizations.forEach(orgsArray::put);
            result.put("organizations", orgsArray);

            // The skipped count is always sent; the list of skipped organizations only when there
            // is one.
            if (!skippedOrgsWithActiveAccounts.isEmpty()) {
                JSONArray skippedArray = new JSONArray();
                skippedOrgsWithActiveAccounts.forEach(skippedArray::put);
                result.put("skippedOrganizations", skippedArray);
            }

            sendJSONObject(request, response, result);
        } catch (JSONException e) {
            // If the result JSON cannot be built, a translated message with the deleted count is
            // sent with OK, since the deletions have already happened.
            sendMessageWithStatus(request, response,
                    t(request, "api.deleted_count", String.valueOf(deletedCount)),
                    StatusCode.OK);
        }
    }

    /**
     * Helper method to convert java.util.Date to java.time.LocalDate
     *
     * @param date the date to convert
     * @return the LocalDate representation
     */
    private LocalDate toLocalDate(Date date) {
        // Uses the server's default time zone, so the calendar day an expiry falls on, and thus
        // whether it lies before the cutoff, depends on that setting.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
