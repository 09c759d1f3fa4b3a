/*
 * Server implementation of the AccountService. Registration: an owner registers with address and
 * password (when SERVER_REGISTER_ENABLED) and activates the account through the link of the
 * registration mail; invitees get an account for the invited address, active at once when the
 * invitation proves the address. Addresses: a user's new addresses are added only after the
 * verification link mailed to each of them is followed (the web API's "verify" action, token type
 * "addEmail" in the account's "token_info"); an address of another account is refused. Merging
 * folds one account into another (admins, or the owner of both after a verification). Closing the
 * own account asks the admins by mail. Deleting an account removes its links, tokens, sessions and
 * the account itself; deleting an organization detaches its accounts first. The periodic check
 * keeps the "disabled for expiry" mark of the accounts in step with their subscription.
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.account.PasswordChangePages;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAccountService extends AbstractServerService implements AccountService {

    /** A link to verify an address or activate an account is valid for 7 days. */
    static final long VERIFICATION_VALIDITY_MS = TimeUnit.DAYS.toMillis(7);
    /** Type of the "token_info" entry of an address waiting for its verification. */
    static final String TOKEN_TYPE_ADD_EMAIL = "addEmail";
    /** Notes of the tokens of activation links. */
    public static final String ACTIVATION_TOKEN_NOTES = "activation";

    public ServerAccountService(Controller controller) {
        super(controller);
    }

    // Registration ***********************************************************

    public boolean registerAllowed(String username, char[] password) {
        return ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController());
    }

    @Override
    public Account register(String username, char[] password) {
        if (!registerAllowed(username, password)) {
            throw new SecurityException("Registration is disabled");
        }
        if (StringUtils.isBlank(username) || !Util.isValidEmail(username.trim())
            || !LoginUtil.isValidUsername(getController(), username.trim()))
        {
            throw new IllegalArgumentException("Not a valid email address: " + username);
        }
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("No password given for " + username);
        }
        String login = username.trim().toLowerCase(Locale.ROOT);
        if (getDAOProvider().getAccountDAO().findByLogin(login) != null) {
            return null;
        }
        Account account = AccountFactory.createAccountWithDefaults(getController());
        account.setUsername(login);
        account.addEmail(login);
        account.setPasswordSalted(password);
        getDAOProvider().getAccountDAO().store(account);
        logInfo("Registered account " + login + ", waiting for its activation");
        getController().getIOProvider().startIO(() -> sendRegistrationEmail(account, true));
        return account;
    }

    public boolean registerInviteeAllowed(String username, char[] password, boolean activate,
        ServerInfo server, String referredByOID, boolean newAccount)
    {
        // Invitations are made by logged in accounts and by the servers of the cluster.
        return getAccount() != null || callFromServerNode();
    }

    @Override
    public Account registerInvitee(String username, char[] password, boolean activate,
        ServerInfo server, String referredByOID, boolean newAccount)
    {
        if (!registerInviteeAllowed(username, password, activate, server, referredByOID,
            newAccount))
        {
            throw new NotAuthorizedException();
        }
        if (StringUtils.isBlank(username)) {
            throw new IllegalArgumentException("No address to register");
        }
        String login = username.trim().toLowerCase(Locale.ROOT);
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        Account account = accountDAO.findByLogin(login);
        if (account != null) {
            return account;
        }
        account = newAccount
            ? AccountFactory.createAccountWithDefaults(getController())
            : AccountFactory.createAccountWithLanguage(getController());
        account.setUsername(login);
        if (Util.isValidEmail(login)) {
            account.addEmail(login);
        }
        if (server != null) {
            account.setServer(server);
        }
        if (password != null && password.length > 0) {
            account.setPasswordSalted(password);
        }
        if (activate) {
            account.setActivationDate(new Date());
        }
        accountDAO.store(account);
        if (StringUtils.isNotBlank(referredByOID)
            && getDAOProvider().getReferralDAO().getById(account.getOID()) == null)
        {
            Referral referral = new Referral(account.getOID());
            referral.setByOID(referredByOID);
            referral.setStatus(Referral.Status.UNCONFIRMED);
            getDAOProvider().getReferralDAO().store(referral);
        }
        logInfo("Registered invited account " + login
            + (referredByOID != null ? ", invited by " + referredByOID : ""));
        return account;
    }

    /**
     * Mails the registration of the account to its address.
     *
     * @param activationNeeded
     *            true for an account not active yet: the mail carries its activation link
     */
    public boolean sendRegistrationEmail(Account account, boolean activationNeeded) {
        return sendRegistrationEmail(account, activationNeeded, false);
    }

    /**
     * Mails the registration of the account to its address.
     *
     * @param activationNeeded
     *            true for an account not active yet: the mail carries its activation link
     * @param sendPasswordLink
     *            true to add a link to set the password (accounts made without one)
     * @return true if the mail was sent
     */
    public boolean sendRegistrationEmail(Account account, boolean activationNeeded,
        boolean sendPasswordLink)
    {
        MailSender mailSender = MailSender.getInstance(getController());
        String recipient = mailSender.getEmailAddress(account);
        if (recipient == null) {
            logWarning("Registration mail not sent, no address of " + account);
            return false;
        }
        Translator t = Translator.findOrCreate(null, getDAOProvider()
            .getMaintenanceFolderManager().getResourcesClassLoader(), account);
        StringBuilder text = new StringBuilder();
        text.append(t.get("mail.registration.welcome", account.getDisplayName(),
            account.getUsername()));
        if (activationNeeded) {
            Token token = Token.newVerificationToken(VERIFICATION_VALIDITY_MS, account);
            token.setNotes(ACTIVATION_TOKEN_NOTES);
            String secret = token.generateSecret();
            getDAOProvider().getTokenDAO().store(token);
            text.append("\n\n").append(t.get("mail.registration.activate",
                LinkBuilder.buildUrl(getController(), "/activate?token="
                    + Util.encodeForURL(secret))));
        } else {
            text.append("\n\n").append(t.get("mail.registration.login",
                LinkBuilder.loginPageUrl(getController())));
        }
        if (sendPasswordLink && account.authByDatabase()) {
            text.append("\n\n").append(t.get("mail.registration.password",
                PasswordChangePages.getResetURL(getController(), account)));
        }
        boolean sent = mailSender.sendMail(recipient, t.get("mail.subject.registration"),
            text.toString());
        if (!sent) {
            logWarning("Unable to send the registration mail of " + account + " to "
                + recipient);
        }
        return sent;
    }

    // Addresses **************************************************************

    public boolean updateEmailsAllowed(Account account, String[] emails) {
        Account caller = getAccount();
        return caller != null && account != null && !caller.isFederatedAccount()
            && (caller.equals(account) || hasAdminRightsOn(caller, account));
    }

    @Override
    public UpdateEmailResponse updateEmails(Account account, String[] emails) {
        if (!updateEmailsAllowed(account, emails)) {
            throw new NotAuthorizedException();
        }
        Set<String> wanted = new LinkedHashSet<>();
        if (emails != null) {
            for (String email : emails) {
                if (StringUtils.isNotBlank(email)) {
                    wanted.add(email.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        Set<String> current = new LinkedHashSet<>(account.getEmails());
        boolean removed = current.removeIf(email -> !wanted.contains(email));
        Set<String> added = new LinkedHashSet<>(wanted);
        added.removeAll(account.getEmails());
        if (!removed && added.isEmpty()) {
            return new UpdateEmailResponse(StatusCode.NO_CONTENT, current, null);
        }
        // Addresses of other accounts are refused, nothing is changed.
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        Set<String> inUse = new LinkedHashSet<>();
        for (String email : added) {
            Account owner = accountDAO.findByLogin(email);
            if (owner != null && !owner.equals(account)) {
                inUse.add(email);
            }
        }
        if (!inUse.isEmpty()) {
            return new UpdateEmailResponse(StatusCode.FORBIDDEN, inUse, "in_use");
        }
        for (String email : account.getEmails()) {
            if (!wanted.contains(email)) {
                account.removeEmail(email);
            }
        }
        if (added.isEmpty()) {
            accountDAO.store(account);
            logInfo(account.getUsername() + ": Addresses changed to " + account.getEmails());
            return new UpdateEmailResponse(StatusCode.OK, new LinkedHashSet<>(
                account.getEmails()), null);
        }
        // New addresses wait for their verification.
        JSONObject data = account.getJSONObject();
        JSONArray tokenInfos = data.optJSONArray("token_info");
        if (tokenInfos == null) {
            tokenInfos = new JSONArray();
        }
        Set<String> mailed = new LinkedHashSet<>();
        for (String email : added) {
            Token token = Token.newVerificationToken(VERIFICATION_VALIDITY_MS, account);
            String secret = token.generateSecret();
            getDAOProvider().getTokenDAO().store(token);
            JSONObject info = new JSONObject();
            info.put("token", token.getId());
            info.put("type", TOKEN_TYPE_ADD_EMAIL);
            info.put("account", email);
            tokenInfos.put(info);
            if (sendVerificationEmail(account, email, secret)) {
                mailed.add(email);
            }
        }
        data.put("token_info", tokenInfos);
        account.setJSONObject(data);
        accountDAO.store(account);
        logInfo(account.getUsername() + ": Verification of " + added + " mailed to "
            + mailed);
        return new UpdateEmailResponse(StatusCode.ACCEPTED, new LinkedHashSet<>(
            account.getEmails()), "verification");
    }

    private boolean sendVerificationEmail(Account account, String email, String secret) {
        Translator t = Translator.findOrCreate(null, getDAOProvider()
            .getMaintenanceFolderManager().getResourcesClassLoader(), account);
        String link = LinkBuilder.buildUrl(getController(), "/wapi/accounts?action=verify&token="
            + Util.encodeForURL(secret) + "&email=" + Util.encodeForURL(email));
        String text = t.get("mail.add_email.text", account.getDisplayName(), email, link);
        return MailSender.getInstance(getController()).sendMail(email,
            t.get("mail.subject.add_email"), text);
    }

    // Merge ******************************************************************

    public boolean mergeAccountsAllowed(Account into, Account from) {
        Account caller = getAccount();
        return caller != null && into != null && from != null
            && hasAdminRightsOn(caller, into) && hasAdminRightsOn(caller, from);
    }

    @Override
    public boolean mergeAccounts(Account into, Account from) {
        if (!mergeAccountsAllowed(into, from)) {
            throw new NotAuthorizedException();
        }
        if (into.equals(from)) {
            return false;
        }
        getDAOProvider().getAccountDAO().mergeInto(into, from);
        logInfo("Merged account " + from + " into " + into + " by " + getAccount());
        return true;
    }

    /**
     * Merges the account whose owner verified it (the verification link) into the caller's
     * account. Both must log in the same way (database, LDAP, Shibboleth, RADIUS).
     *
     * @param token
     *            the verification the merge was confirmed with
     * @return true if merged
     */
    public boolean mergeVerifiedAccount(Account into, Account from, String token) {
        if (into == null || from == null || into.equals(from)) {
            return false;
        }
        if (!ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED.getValueBoolean(getController())) {
            logWarning("Merge of " + from + " into " + into + " refused, merging is disabled");
            return false;
        }
        if (!StringUtils.isEqual(into.getAuthType(), from.getAuthType())) {
            logWarning("Merge of " + from + " into " + into + " refused: logs in by "
                + from.getAuthType() + ", not by " + into.getAuthType());
            return false;
        }
        getDAOProvider().getAccountDAO().mergeInto(into, from);
        logInfo("Merged account " + from + " into " + into + ", verified by token "
            + Token.extractId(token));
        return true;
    }

    // Close and delete *******************************************************

    public boolean requestToCloseOwnAccountAllowed() {
        Account caller = getAccount();
        return caller != null && !caller.isFederatedAccount();
    }

    @Override
    public void requestToCloseOwnAccount() {
        if (!requestToCloseOwnAccountAllowed()) {
            throw new NotAuthorizedException();
        }
        Account account = requiresLogin();
        MailSender mailSender = MailSender.getInstance(getController());
        String admin = mailSender.getAdminAddress();
        if (StringUtils.isBlank(admin)) {
            throw new IllegalStateException("No admin address to send the request of "
                + account.getUsername() + " to");
        }
        Translator t = Translator.findOrCreate(null, getDAOProvider()
            .getMaintenanceFolderManager().getResourcesClassLoader(), (Account) null);
        boolean sent = mailSender.sendMail(admin, t.get("mail.subject.close_account",
            account.getUsername()), t.get("mail.close_account.text", account.getDisplayName(),
            account.getUsername(), account.getOID()));
        if (!sent) {
            throw new IllegalStateException("Unable to send the request of "
                + account.getUsername() + " to close the account");
        }
        account.addNotesWithDate("Asked to close the account");
        getDAOProvider().getAccountDAO().store(account);
        logInfo(account.getUsername() + ": Asked to close the account");
    }

    public boolean deleteAccountAllowed(Account account) {
        return deleteAllowed(getController(), getAccount(), account);
    }

    @Override
    public void deleteAccount(Account account) {
        if (!deleteAccountAllowed(account)) {
            throw new NotAuthorizedException();
        }
        String oid = account.getOID();
        getDAOProvider().getFileLinkDAO().deleteByAccount(account);
        getDAOProvider().getTokenDAO().deleteByAccount(oid);
        Collection<MemberInfo> devices = getDAOProvider().getSessionDAO()
            .findMembersByAccount(account.createInfo());
        for (MemberInfo device : devices) {
            getDAOProvider().getSessionDAO().removeSession(device);
        }
        getDAOProvider().getAccountDAO().delete(account);
        logInfo("Deleted account " + account.getUsername() + " (" + oid + ") by " + getAccount());
    }

    public boolean deleteOrganizationAllowed(String organizationOID) {
        Account caller = getAccount();
        return caller != null && StringUtils.isNotBlank(organizationOID)
            && (caller.hasPermission(AdminPermission.INSTANCE)
                || caller.hasPermission(OrganizationAdminPermission.of(organizationOID)));
    }

    @Override
    public void deleteOrganization(String organizationOID) {
        if (!deleteOrganizationAllowed(organizationOID)) {
            throw new NotAuthorizedException();
        }
        Organization organization = getDAOProvider().getOrganizationDAO()
            .getById(organizationOID);
        if (organization == null) {
            return;
        }
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        OrganizationAdminPermission orgAdmin = OrganizationAdminPermission.of(organizationOID);
        for (Account member : accountDAO.findAllInOrganization(organization.getOID())) {
            member.setOrganizationOID(null);
            member.revoke(orgAdmin);
            accountDAO.store(member);
        }
        for (Account admin : accountDAO.findAllWithPermission(orgAdmin)) {
            admin.revoke(orgAdmin);
            accountDAO.store(admin);
        }
        getDAOProvider().getOrganizationDAO().delete(organization);
        logInfo("Deleted organization " + organization.getName() + " (" + organizationOID
            + ") by " + getAccount());
    }

    // Account checks *********************************************************

    /**
     * Marks expired accounts as disabled for their expiry and lifts the mark of renewed ones;
     * changed accounts are stored.
     */
    public void checkStoredAccounts(Collection<Account> accounts) {
        AccountDAO accountDAO = getDAOProvider().getAccountDAO();
        for (Account account : accounts) {
            boolean expired = account.getOSSubscription().isExpired();
            Date disabled = account.getOSSubscription().getDisabledExpirationDate();
            if (expired && disabled == null) {
                account.getOSSubscription().setDisabledExpirationDate(new Date());
                accountDAO.store(account);
                logInfo(account.getUsername() + ": Disabled, subscription expired "
                    + account.getOSSubscription().getValidTill());
            } else if (!expired && disabled != null) {
                account.getOSSubscription().setDisabledExpirationDate(null);
                accountDAO.store(account);
                logInfo(account.getUsername() + ": Enabled again, subscription valid till "
                    + account.getOSSubscription().getValidTill());
            }
        }
    }

    // Rights of admins *******************************************************

    /**
     * @return true if the admin manages the account: a server admin, or an admin of the account's
     *         organization
     */
    public static boolean managesAccount(Account admin, Account account) {
        if (admin == null || account == null) {
            return false;
        }
        if (admin.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        }
        String organizationOID = account.getOrganizationOID();
        return StringUtils.isNotBlank(organizationOID)
            && admin.hasPermission(OrganizationAdminPermission.of(organizationOID));
    }

    /**
     * @return true if the admin manages the account and the account has no more rights than the
     *         admin: only server admins have admin rights on server admins
     */
    public static boolean hasAdminRightsOn(Account admin, Account account) {
        if (!managesAccount(admin, account)) {
            return false;
        }
        return !account.hasPermission(AdminPermission.INSTANCE)
            || admin.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * @return true if the admin may delete the account: not the own one (that is closed on
     *         request), with admin rights on it; organization admins only when the web
     *         accounts of organization admins are enabled
     */
    public static boolean deleteAllowed(Controller controller, Account admin, Account account) {
        if (admin == null || account == null || admin.equals(account)) {
            return false;
        }
        if (!hasAdminRightsOn(admin, account)) {
            return false;
        }
        return admin.hasPermission(AdminPermission.INSTANCE)
            || ConfigurationServerEntry.WEB_ACCOUNTS_ORG_ADMIN_ENABLED.getValueBoolean(controller);
    }
}
