/*
 * Carries one folder invitation from a sender account to a recipient address on the server. The
 * constructor normalises the recipient and fills in a blank sender. prepareRecipient then rejects
 * duplicate or undeliverable invites and finds, maps or registers the recipient account and its
 * server. sendInvitation relies on the recipientAccount, server and newAccount state that
 * prepareRecipient sets. It either forwards the invite to federated servers, grants the permission
 * directly or stores the invitation for later agreement, and then notifies logged-in devices and
 * mails the recipient. The two mail builders fill a Velocity context and render a template in the
 * recipient's language.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.InvitationActivityListener;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.clientserver.ServerSecurityService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.federation.FederationDirectory;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.account.auth.AuthBackendSelector;
import de.prinonor.powerfolder.server.account.auth.FederationSupport;
import de.prinonor.powerfolder.server.shop.CrmClient;
import de.prinonor.powerfolder.server.shop.CrmLead;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.WebSupport.AccountContextBuilder;
import de.prinonor.powerfolder.server.web.core.LinkBuilder;
import de.prinonor.powerfolder.task.SendMessageTask;
import de.prinonor.powerfolder.util.InvitationUtil;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

public class InvitationProcess extends PFComponent {

    /**
     * The invitation being processed; prepareRecipient may change its recipient when an LDAP user
     * is mapped to a SAML account.
     */
    private Invitation invitation;
    private FolderInfo folder;
    private final String senderUsername;
    private final Account senderAccount;
    private final String recipient;
    /**
     * Resolved by prepareRecipient; stays null when the address has no account and none could be
     * registered.
     */
    private Account recipientAccount;
    /**
     * Whether the recipient is treated as a newly created account; it is passed to registerInvitee
     * and exposed to the invitation mail template.
     */
    private boolean newAccount;
    /**
     * Starts as the sender's server. prepareRecipient may replace it with the federation server
     * found for the recipient, which can be null, or with the existing account's server.
     */
    private ServerInfo server;
    /**
     * Set when a remote federated server requires the recipient to agree; it makes sendInvitation
     * store the invitation instead of granting access.
     */
    private boolean remoteInvitePending;
    private FederationDirectory federation;

    public InvitationProcess(Controller controller, Invitation invitation,
        Account senderAccount)
    {
        super(controller);
        // senderAccount must be non-null here, because its username and server are read right
        // away.
        senderUsername = senderAccount.getUsername();
        this.senderAccount = senderAccount;
        this.server = senderAccount.getServer();
        this.invitation = invitation;
        this.folder = invitation.folder;
        String recipient = invitation.getRecipient();
        if (recipient != null) {
            recipient = recipient.trim().toLowerCase();
        }
        if(StringUtils.isBlank(this.invitation.getSender())) {
            // Fill in
            invitation.setSender(senderAccount.getUsername());
        }
        this.recipient = recipient;
        newAccount = false;
        remoteInvitePending = false;

        federation = new FederationDirectory(getController());
    }

    /**
     * Resolves the recipient account before sending. It throws SecurityException when this folder
     * already has an invitation for the address or when no invite mail could arrive. An existing
     * account is returned at once. Otherwise it may map a federated directory user to its local
     * account, register an invitee, or return null when inviting new users is not allowed.
     */
    public Account prepareRecipient() {
        ensureNotInvited(recipient);

        logFine("Preparing invitation of '" + recipient + "' by '"
            + senderUsername + "' to '" + folder.getLocalizedName() + "' / "
            + folder.getId());

        // Per default new account
        newAccount = true;
        // Looked up by the normalised address; the result chooses between the existing-account
        // path and the new-user path below.
        recipientAccount = getDatabase().getAccountDAO()
            .findByLogin(recipient);

        // With federated sharing, the server hosting the recipient's address replaces the sender's
        // server; a null result clears it.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            server = federation.findServer(recipient);
        }

        if (recipientAccount != null) {
            // user already exists
            if (server == null) {
                // No federation server was found, so the invite targets the account's own server.
                server = recipientAccount.getServer();
            } else if (!server.equals(recipientAccount.getServer())) {
                // The federation server is kept; sendInvitation may later contact both it and the
                // account's server.
                logInfo(folder + ": Invitation recipient "
                    + recipientAccount
                    + " found on multiple services: " + server + " and "
                    + recipientAccount.getServer() + ". Sending invite to both.");
            }
            // Existing accounts skip all creation logic; the deliverability check looks at the
            // username and every stored email.
            ensureMailDeliverable(recipientAccount);
            newAccount = false;
            return recipientAccount;
        }
        // Without an account, only the raw address can be checked.
        ensureMailDeliverable(null);

        // user not exists. should we create it?
        boolean canInvite = ConfigurationEntry.SERVER_INVITE_ENABLED
            .getValueBoolean(getController())
            && (ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                .getValueBoolean(getController()) || (server != null && server
                .isFederatedService()));

        // Set when the address belongs to a federated directory user who already has a local
        // username; it is used below to map to that account.
        String localUsername = null;
        boolean recipientIsFederatedAccount = recipientAccount != null
            && recipientAccount.isFederatedAccount();
        if (!recipientIsFederatedAccount) {
            if (FederationSupport.isLdapEnabled(getController())) {
                boolean isLocalUser = federation.findLdapDN(recipient.trim().toLowerCase()) != null;
                if (isLocalUser) {
                    newAccount = false;
                    localUsername = federation.findLdapDN(
                        recipient.trim().toLowerCase());
                    // Registration happens only when the directory has no local username for the
                    // user; otherwise the local account is looked up below.
                    canInvite = StringUtils.isBlank(localUsername);
                } else if (canInvite) {
                    // For users unknown to the federation, registration additionally needs the
                    // database login backend and a valid username.
                    canInvite = AuthBackendSelector.isBackendEnabled(getController(),
                            AuthBackendSelector.AuthBackend.DATABASE)
                            & LoginUtil.isValidUsername(getController(),
                            recipient);
                }
                // Migrate LDAP-shibboleth accounts to newAccount.
                if (!isLocalUser
                    && AuthBackendSelector.isBackendEnabled(
                    getController(),
                    AuthBackendSelector.AuthBackend.SHIBBOLETH))
                {
                    // Exists already?
                    newAccount =
                        !DAOProvider.getInstance(getController())
                            .getLoginHistoryDAO().hasSuccessfulSamlLogin(recipient);
                }
            } else {
                // Without federation support, only the username check is added to the
                // configuration switches.
                canInvite = canInvite
                    & LoginUtil.isValidUsername(getController(), recipient);
            }

            // Migrate LDAP-Only to LDAP-shibboleth
            if (StringUtils.isNotBlank(localUsername)) {
                // Maps the directory user to the local account by username. When no such account
                // exists, canInvite is forced to true so that one is registered.
                recipientAccount = getDatabase().getAccountDAO()
                    .findByUsername(localUsername);

                if (recipientAccount == null) {
                    canInvite = true;
                }
            }
        }

        // Registration runs only when allowed; otherwise the method keeps whatever account was
        // found, possibly null.
        if (!recipientIsFederatedAccount && canInvite) {
            // Create/register in any case. server maybe one the federation
            // server.
            AccountService service = ServiceRegistry.getService(getController(),
                AccountService.class);
            // The sender's OID is passed as the referrer of the new invitee.
            String senderRef = senderAccount != null ? senderAccount.getOID() : null;
            // registerInvitee gets the normalised address, the server chosen above and the
            // newAccount flag; its result replaces any account mapped through localUsername.
            recipientAccount = service.registerInvitee(recipient.trim().toLowerCase(),
                null, true, server, senderRef, newAccount);

            // Also add to CRM
            try {
                // CRM registration is best effort: any exception is logged and the invitation
                // continues unaffected.
                CrmClient crmClient = CrmClient.getInstance(getController());
                if (crmClient.isEnabled()) {
                    CrmLead crmLead = new CrmLead();
                    crmLead.setEmail(recipient.trim().toLowerCase());
                    crmLead.setLastName(recipient.trim().toLowerCase());
                    crmLead.setInvited(true);
                    crmLead.setLeadSource("Invitation");
                    crmLead.setLeadSourceDescription("Invited/Referred by existing user");
                    crmLead.setReferredBy(senderUsername);
                    crmLead.setStatus("Dead");
                    crmLead.setLastLoginDate(recipientAccount.getLastLoginDate());
                    crmClient.createLead(crmLead);
                    // The created lead id is stored on the recipient account in custom3.
                    recipientAccount.setCustom3(crmLead.getId());

                    // custom2 is inherited from the sender only when the sender has a value and
                    // the recipient has none yet, so an existing value is never overwritten.
                    if (senderAccount != null
                        && StringUtils.isNotBlank(senderAccount
                            .getCustom2())
                        && StringUtils.isBlank(recipientAccount
                            .getCustom2()))
                    {
                        recipientAccount.setCustom2(senderAccount
                            .getCustom2());
                    }
                    getDatabase().getAccountDAO().store(recipientAccount);
                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e
                    + ") " + recipient);
            }
        } else {
            // No account was registered here, so the mail must not describe the account as new.
            newAccount = false;
        }

        // True only for a directory user mapped to a local account that logs in via Shibboleth,
        // while the configuration disables LDAP after SAML.
        boolean ldapAccountMigratedToSAML = StringUtils.isNotBlank(localUsername)
            && recipientAccount != null
            && recipientAccount.authByShibboleth()
            && ConfigurationServerEntry.AUTH_DISABLED_LDAP_AFTER_SAML
            .getValueBoolean(getController());

        if (ldapAccountMigratedToSAML) {
            boolean invitedAddressDiffersOfAccountName = !recipient
                .equals(recipientAccount.getUsername())
                && !recipientAccount.getEmails().contains(recipient);
            if (invitedAddressDiffersOfAccountName) {
                // We will address invite instead to the SAML
                // account, which is also
                // in the inbox after login (must be mapped).
                ensureNotInvited(recipientAccount.getUsername());
                // Duplicate checks are repeated for the account's username and every email,
                // because the invite is about to be readdressed to that account.
                for (String email : recipientAccount.getEmails()) {
                    ensureNotInvited(email);
                }

                logInfo(recipient + ": Invitation addressed to SAML account "
                    + recipientAccount + " of LDAP user " + localUsername);

                // Only the invitation message is readdressed; the recipient field keeps the
                // originally invited address, which the mails and logs still use.
                invitation.setRecipient(recipientAccount.getUsername());
            }
        }
        return recipientAccount;
    }

    /**
     * Throws when an invitation for this address to this folder is already stored, aborting the
     * process before anything is created.
     */
    private void ensureNotInvited(String address) {
        if (getDatabase().getInvitationDAO().hasInvitation(folder, address)) {
            throw new SecurityException("Account " + address
                + " already invited. Aborting invitation process.");
        }
    }

    /**
     * Throws SecurityException when hasUnmailableAddress reports that no invitation mail could
     * reach the recipient.
     */
    private void ensureMailDeliverable(Account account) {
        if (hasUnmailableAddress(recipient, account)) {
            throw new SecurityException(recipient
                + ": invitation mail to an address with umlauts cannot arrive");
        }
    }

    /**
     * Static, so callers can use it without a process. With no account, the raw address decides.
     * With an account, it returns true only when neither the username nor any email is mailable
     * and at least one of them is unmailable. For example, one mailable email among several
     * unmailable ones gives false.
     */
    public static boolean hasUnmailableAddress(String recipient, Account account) {
        if (account == null) {
            return MailSender.isUnmailableAddress(recipient);
        } else {
            boolean anyArrivable = MailSender.isMailableAddress(account.getUsername())
                || account.getEmails().stream().anyMatch(MailSender::isMailableAddress);
            return !anyArrivable
                && (MailSender.isUnmailableAddress(account.getUsername())
                || account.getEmails().stream().anyMatch(MailSender::isUnmailableAddress));
        }
    }

    /**
     * Sends the invite.
     *
     * @return if invitation was sent and stored.
     */
    public boolean sendInvitation() {
        // True only for a federated account that has an email. In that case the remote servers are
        // invited here, and the local notification and mail at the end are skipped.
        boolean recipientHasEmail = recipientAccount != null
            && recipientAccount.isFederatedAccount()
            && StringUtils.isNotBlank(recipientAccount.getEmail());
        boolean senderHasEmail = senderAccount != null
            && StringUtils.isNotBlank(senderAccount.getEmail());
        if (recipientHasEmail && senderHasEmail) {
            // Early send to remote server
            boolean failed = false;
            // The account's own server is tried first if it is validated; processFederatedInvite
            // returns true on failure.
            if (recipientAccount.getServer().isValidated()
                && processFederatedInvite(recipientAccount.getServer()))
            {
                failed = true;
            }
            // The server chosen by prepareRecipient is invited too, when it differs and is a
            // validated federated service.
            if (!recipientAccount.getServer().equals(server)
                && server != null && server.isFederatedService()
                && server.isValidated()
                && processFederatedInvite(server))
            {
                failed = true;
            }
            // Any remote failure stops here, before local permissions or storage are touched.
            if (failed) {
                return false;
            }
        }

        // Recipient has to agree on the membership
        boolean agreeOnMembership = (recipientAccount != null
            && recipientAccount.isFederatedAccount() && remoteInvitePending)
            | ((invitation.getPermission() != null
            && invitation.getPermission().getMode() == AccessMode.OWNER)
            || ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
            .getValueBoolean(getController()));

        // Agreement is required for a federated account awaiting remote agreement, for owner
        // invitations, or when configuration enables agreeing on invitations. Otherwise access is
        // granted immediately.
        if (!agreeOnMembership) {
            // Without a recipient account, nothing is granted and nothing is stored; only the mail
            // below may go out.
            if (recipientAccount != null) {
                // Instantly add to folder with the invitation permission
                FolderPermission permission;
                if (invitation.getPermission() != null) {
                    permission = invitation.getPermission();
                } else {
                    // A missing invited permission defaults to read access on the folder.
                    permission = FolderPermission.read(folder);
                }
                if (recipientAccount.isLimitedUser() && permission != null) {
                    // Enforce LIMITED policy
                    String value = ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                        .getValue(getController());
                    // The configured mode name must be a valid AccessMode; valueOf throws
                    // otherwise.
                    FolderPermission permission2 = FolderPermission.get(
                        invitation.folder, AccessMode.valueOf(value));
                    // Fall back to the limited permission if it does not cover the given permission.
                    if (permission2 != null && !permission2.implies(permission)
                        && !permission2.equals(permission))
                    {
                        permission = permission2;
                    }
                }
                SecurityService service = ServiceRegistry.getService(
                    getController(), SecurityService.class);
                // If no SecurityService is available, no permission is set.
                if (service != null) {
                    service.setFolderPermission(recipientAccount.createInfo(),
                        folder, permission);
                }
            }
        } else {
            // Stored invitations are the ones ensureNotInvited checks, so a second invite of the
            // same address to the same folder is rejected.
            getDatabase().getInvitationDAO().store(invitation);

            // Publish event to log
            new InvitationActivityListener(
                PowerFolderServerPlugin.getInstance(getController())
                    .getActivityController()).invitationReceived(senderAccount,
                invitation);
        }

        if (!recipientHasEmail) {
            // Logged-in devices of the recipient get the invitation pushed before the mail is
            // sent.
            notifyMembers(invitation, recipientAccount);

            MailSender mailSender = MailSender.getInstance(getController());

            // Prefers the account's email as resolved by MailSender and falls back to the raw
            // invited address when it is mailable. If neither works, no mail is sent, but the
            // method still returns true.
            String target = recipientAccount != null ? mailSender
                .getEmailAddress(recipientAccount) : null;
            if (target == null && MailSender.isMailableAddress(recipient)) {
                target = recipient;
            }

            // Now send mail
            if (MailSender.isMailableAddress(target)) {

                // Wait a bit before sending the mail
                try {
                    // Pauses 2.5 seconds before mailing. An interrupt returns false, although any
                    // permission or stored invitation above has already taken effect.
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    return false;
                }

                // Owner invitations get the ownership template; all others get the folder
                // invitation template.
                if (invitation.getPermission() != null
                    && invitation.getPermission().getMode().equals(
                    AccessMode.OWNER))
                {
                    sendOwnershipEmail(target);
                } else {
                    sendFolderInvitationEmail(target);
                }
            }
        }

        logInfo(senderUsername + " invited " + recipient + " to " + folder);
        return true;
    }

    /**
     * Sends the invitation to one remote server. It returns true on failure, meaning any status
     * other than 200, and false on success. On success it also records whether that server
     * requires agreement. remoteInvitePending is only ever switched on, so one remote requiring
     * agreement is enough.
     */
    private boolean processFederatedInvite(ServerInfo server) {
        FederationInvitationService service =
                new FederationInvitationService(getController());
        int statusCode = service.sendInvitation(server, invitation,
            recipientAccount, senderAccount);
        if (statusCode == 200) {
            boolean isAgreeRequired = service.fetchAgreeInvitationConfig(server);
            remoteInvitePending |= isAgreeRequired;
        } else {
            logWarning("Failed to process federated invite on remote side at "
                + server + " for account "
                + recipientAccount + ". Reason: " + statusCode);
            return true;
        }
        return false;
    }

    private void sendOwnershipEmail(String email) {
        MailSender mailSender = MailSender.getInstance(getController());

        VelocityContext context = new VelocityContext();
        // Sender account data goes into the context first; keys put afterwards replace any of the
        // same name that it set.
        new AccountContextBuilder(getController()).populate(context,
            senderAccount);
        context.put("targetName", recipient);
        context.put("senderName", senderUsername);
        String folderName = SubFolderNavigation.emailDisplayName(getController(),
            folder);
        context.put("folderName", folderName);

        String loginUrl = LinkBuilder
            .loginPageUrl(getController());
        if (recipientAccount != null) {
            // The login link is decorated with the recipient's username.
            loginUrl = LoginUtil.decorateURL(loginUrl, recipientAccount.getUsername(), (String) null);
        }
        context.put("loginURL", loginUrl);

        // Translate
        ClassLoader classLoader = DAOProvider.getInstance(getController())
            .getMaintenanceFolderManager().getResourcesClassLoader();
        // Use translator of receiver
        Translator t;
        // The recipient's translator is used only when the account has a language set; otherwise
        // the sender's translator is used.
        if (recipientAccount != null && recipientAccount.getLanguage() != null) {
            t = Translator.findOrCreate(null, classLoader, recipientAccount);
        } else {
            t = Translator.findOrCreate(null, classLoader, senderAccount);
        }
        context.put("t", t);

        String text = EmailTemplate.CHANGE_OWNERSHIP.render(getController(),
            context, recipientAccount);

        // The subject uses the same translation key as the regular folder invitation mail.
        MimeMessage msg = mailSender
            .createMessage(email, t.get("mail.subject.folder_invitation",
                folderName), text);

        // Header failures are only logged; sending is still attempted afterwards.
        try {
            InternetAddress from = mailSender.getFromAddress();

            if (msg != null) {
                msg.setFrom(from);
                String senderEmail = mailSender.getEmailAddress(senderAccount);
                if (senderEmail != null) {
                    // Replies go to the sender's own address, while From stays the server's
                    // address.
                    msg.setReplyTo(new Address[]{new InternetAddress(
                        senderEmail)});
                    msg.setHeader("Return-Path", "<" + senderEmail + ">");
                }
                msg.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + email + ". " + e, e);
        }

        if (mailSender.send(msg)) {
            logFine("Invitation to " + folder.getLocalizedName()
                + " sent to " + email);
        } else {
            logWarning("Failed to send email to " + email);
        }
    }


    /**
     * Builds and sends the regular invitation mail to the given address. It is public and reads
     * the recipientAccount and newAccount state, so its output depends on whether prepareRecipient
     * ran.
     */
    public void sendFolderInvitationEmail(String email) {
        MailSender mailSender = MailSender.getInstance(getController());

        FolderInfo folder = invitation.folder;
        // Tells the template whether the folder exists on this server.
        boolean folderOnline = folder.getFolder(getController()) != null;

        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).populate(context,
            senderAccount);
        String loginUrl = LinkBuilder
            .loginPageUrl(getController());
        String folderstableUrl = LinkBuilder
            .buildUrl(getController(), "/files");
        // The folder link is /files/ followed by the Base64 form of the folder id.
        String folderUrl = LinkBuilder
            .buildUrl(getController(), "/files")
            + "/" + VelocityTools.base64Encode(folder.getId());
        // All three links are decorated with the recipient's username when there is an account.
        if (recipientAccount != null) {
            loginUrl = LoginUtil.decorateURL(loginUrl, recipientAccount.getUsername(), (String) null);
            folderstableUrl = LoginUtil.decorateURL(folderstableUrl, recipientAccount.getUsername(), (String) null);
            folderUrl = LoginUtil.decorateURL(folderUrl, recipientAccount.getUsername(), (String) null);
        }
        context.put("language", recipientAccount != null ? recipientAccount.getLanguage() : null);
        context.put("loginURL", loginUrl);
        context.put("folderstableURL", folderstableUrl);
        context.put("folderURL", folderUrl);
        context.put("isToAgreeOnMembership", ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController()));
        context.put("isOwnerInvitation", invitation.getPermission() != null
            && invitation.getPermission().getMode() == AccessMode.OWNER);
        context.put("sender", senderUsername);
        if (senderAccount != null) {
            context.put("senderAccount", senderAccount);
            context.put("senderUsername", senderAccount.getUsername());
            context.put("senderName", senderAccount.getDisplayName());
        } else {
            context.put("senderName", senderUsername);
        }
        // Recipient data is exposed under both target and recipient keys, with the same values.
        context.put("target", recipient);
        context.put("targetAccount", recipientAccount);
        if (recipientAccount != null) {
            context.put("targetName", recipientAccount.getDisplayName());
        } else {
            context.put("targetName", recipient);
        }
        context.put("hasTargetAccount", recipientAccount != null);

        context.put("recipient", recipient);
        context.put("recipientAccount", recipientAccount);
        if (recipientAccount != null) {
            context.put("recipientName", recipientAccount.getDisplayName());
            context.put("recipientUsername", recipientAccount.getUsername());
        } else {
            context.put("recipientName", recipient);
        }
        context.put("hasRecipientAccount", recipientAccount != null);
        context.put("newAccount", newAccount);

        String folderName = SubFolderNavigation.emailDisplayName(getController(),
            folder);
        context.put("folder", folderName);
        context.put("folderName", folderName);
        context.put("folderOnline", folderOnline);

        // Translate
        ClassLoader classLoader = DAOProvider.getInstance(getController())
                .getMaintenanceFolderManager().getResourcesClassLoader();
        // Use translator of receiver
        Translator t;
        if (recipientAccount != null
                && recipientAccount.getLanguage() != null) {
            t = Translator.findOrCreate(null, classLoader, recipientAccount);
        } else {
            t = Translator.findOrCreate(null, classLoader, senderAccount);
        }
        context.put("t", t);
        // A custom message is included only when it differs from the default invitation text, and
        // it is passed through emailComment first.
        if (invitation.getInvitationText() != null
                && !InvitationUtil.isDefaultMessage(invitation
                        .getInvitationText()))
        {
            context.put("message",
                VelocityTools.emailComment(invitation.getInvitationText()));
        }

        String text = EmailTemplate.FOLDER_INVITATION.render(getController(),
            context, recipientAccount);

        MimeMessage msg = mailSender.createMessage(email,
            t.get("mail.subject.folder_invitation", folderName), text);

        try {
            InternetAddress from = mailSender.getFromAddress();

            if (msg != null) {
                msg.setFrom(from);
                String senderEmail = mailSender.getEmailAddress(senderAccount);
                // Reply-To and Return-Path are set only for a mailable sender address; the
                // sender's display name becomes the personal part.
                if (senderEmail != null && MailSender.isMailableAddress(senderEmail)) {
                    InternetAddress senderAddress = new InternetAddress(senderEmail);
                    if (StringUtils.isNotBlank(senderAccount.getDisplayName())) {
                        senderAddress.setPersonal(senderAccount.getDisplayName());
                    }
                    msg.setReplyTo(new Address[]{ senderAddress });
                    msg.setHeader("Return-Path", "<" + senderEmail + ">");

                    // Configuration can make the sender's own address the From, replacing the
                    // server address set above.
                    if (ConfigurationServerEntry.MAIL_FROM_USE_SENDER_EMAIL
                        .getValueBoolean(getController()))
                    {
                        msg.setFrom(senderAddress);
                    }
                }
                msg.saveChanges();
            }
        } catch (Exception e) {
            logWarning("Failed to send email to " + email + ". " + e, e);
        }

        if (mailSender.send(msg)) {
            logFine("Invitation to " + folder.getLocalizedName()
                    + " sent to " + email);
        } else {
            logWarning("Failed to send email to " + email);
        }
    }

    /**
     * Notifies the members logged in with the recipient account about a new
     * invite and refreshes the recipient account.
     */
    void notifyMembers(Invitation invitation, Account recipientAccount) {
        ServerSecurityManager sm = ServerSecurityManager.instance(getController());
        if (sm != null && recipientAccount != null) {
            // Each device logged in with the recipient account receives the invitation, except
            // devices from which the folder's subfolders are hidden.
            for (Member receiver : sm.loggedInMembers(recipientAccount)) {
                
                if (ServerSecurityService.hidesSubFoldersFrom(getController(),
                        receiver, invitation.folder)) {
                    continue;
                }

                Invitation inv = invitation;

                // Connected devices get the invitation now; others get a scheduled SendMessageTask
                // addressed by node id.
                if (receiver.isCompletelyConnected()) {
                    receiver.sendMessagesAsynchron(inv);
                } else {
                    getController().getTaskManager().scheduleTask(
                        new SendMessageTask(inv, receiver.getId()));
                }
            }
        }
        // The account is refreshed even when no member was notified.
        new AccountRefresher(getController()).refreshAccounts(recipientAccount);
    }

    private DAOProvider getDatabase() {
        return DAOProvider.getInstance(getController());
    }
}
