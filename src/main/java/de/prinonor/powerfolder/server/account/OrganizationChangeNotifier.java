/*
 * Builds and sends localized notification mails when an organization is created, renewed or
 * cancelled, or its user or storage limits change. Each public notify method first skips changes
 * requested by admins, and the size notifiers also skip changes that keep the old value. They then
 * hand off to sendChangeMail, which checks the configuration switch and strips prefixes from the
 * organization name. It fills a Velocity context for the ORGANIZATION_CHANGED template, takes the
 * subject from the OrgChangeType constant and sends through MailSender. A null requester passes
 * the admin check.
 */
package de.prinonor.powerfolder.server.account;

import com.stripe.model.Customer;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.shop.CustomerDAO;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.IdPrefixParser;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.WebSupport.AccountContextBuilder;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;

/**
 * Sends mail notifications whenever something relevant was changed for an
 * {@link Organization}, unless the change was done by an admin.
 */
public class OrganizationChangeNotifier extends PFComponent {

    /**
     * Used only for the fine-level creation message. All other logging goes through the
     * PFComponent log methods.
     */
    private final Logger logger;
    private final MailSender mailer;

    public OrganizationChangeNotifier(Controller controller) {
        super(controller);
        this.logger = Logger.getLogger(getClass().getName());
        this.mailer = MailSender.getInstance(controller);
    }

    public void notifyOrganizationCreated(Account changeRequester, Organization organization) {
        if (changeRequester != null && changeRequester.hasPermission(AdminPermission.INSTANCE)) {
            // Never notify about changes done by admins
            return;
        }
        logger.fine("Received Organization CREATION Event for org" + organization.getOID());
        sendChangeMail(organization, null, null, OrgChangeType.CREATION, changeRequester, null);
    }


    /**
     * The old value is read from the organization itself, so this must be called before the new
     * limit is stored. Otherwise old and new are equal and no mail is sent.
     */
    public void notifyMaxUsersChanged(Account changeRequester, Organization organization,
                                      int newMaxAdminUsers, CancellationReason reason) {
        if (changeRequester != null && changeRequester.hasPermission(AdminPermission.INSTANCE)) {
            // Never notify about changes done by admins
            return;
        }
        int oldMaxAdminUsers = organization.getMaxUsers();
        if (oldMaxAdminUsers == newMaxAdminUsers) {
            return;
        }
        sendChangeMail(organization, String.valueOf(newMaxAdminUsers), String.valueOf(oldMaxAdminUsers),
                OrgChangeType.USERS_UPDATE, changeRequester, reason);
    }

    public void notifyStorageChanged(Account changeRequester, Organization organization, long newStorageSize,
                                     CancellationReason reason) {
        if (changeRequester != null && changeRequester.hasPermission(AdminPermission.INSTANCE)) {
            // Never notify about changes done by admins
            return;
        }
        // The old value comes from the organization's OS subscription, so this must be called
        // before the subscription size is changed. Both sizes are formatted in short byte notation
        // for the mail.
        long oldStorageSize = organization.getOSSubscription().getStorageSize();
        if (oldStorageSize == newStorageSize) {
           return;
        }
        sendChangeMail(organization, Format.formatBytesShort(newStorageSize),
                Format.formatBytesShort(oldStorageSize),
                OrgChangeType.STORAGE_UPDATE, changeRequester, reason);
    }

    public void notifyCancelled(Organization organization, Account changeRequester, CancellationReason reason) {
        if (changeRequester != null && changeRequester.hasPermission(AdminPermission.INSTANCE)) {
            // Never notify about changes done by admins
            return;
        }
        sendChangeMail(organization, null, null,
                OrgChangeType.CANCEL, changeRequester, reason);
    }

    public void notifyRenewed(Organization organization, Account changeRequester) {
        if (changeRequester != null && changeRequester.hasPermission(AdminPermission.INSTANCE)) {
            // Never notify about changes done by admins
            return;
        }
        sendChangeMail(organization, null, null,
                OrgChangeType.RENEW, changeRequester, null);
    }

    private void sendChangeMail(Organization organization, String newValue,
            String oldValue, OrgChangeType type, Account changeRequester, CancellationReason reason) {
        // The whole mail, including all database lookups, is skipped while the
        // ORGANIZATION_CHANGES_SEND_MAIL setting is off.
        if (!isSendMailEnabled()) {
            return;
        }

        // The translator is built from the server config locale and the configured default
        // language. buildContext creates a second one the same way.
        Translator translator = Translator.findOrCreate(DAOProvider
                .getInstance(getController()).getMaintenanceFolderManager().getResourcesClassLoader(),
                ConfigurationServerEntry.DEFAULT_LANGUAGE
                        .getValue(getController()));

        // Strip the reseller prefix from the organization name
        Organization resellerOrg = findOrganization(changeRequester);
        String strippedName = stripOrganizationPrefix(
                organization.getName(),
                resellerOrg != null ? resellerOrg.getName() : null);

        VelocityContext context = buildContext(strippedName, newValue,
                oldValue, type, changeRequester, reason);
        String body = renderMailBody(context);

        // The stripped organization name is passed as newValue and the requester's short display
        // name as oldValue. Each OrgChangeType forwards them to the translator in the order
        // display name, then organization name.
        String subject = type.getSubject(translator, strippedName,
                resolveDisplayName(changeRequester, false));

        MimeMessage message = mailer.createMessage(String.valueOf(mailer.getFromAddress()), subject, body);
        // A failed send is only logged. The notify methods never report it to their callers.
        if (mailer.send(message)) {
            logInfo(subject);
        } else {
            logWarning( mailer.getFromAddress() + ": Failed to send mail about customer change: " + subject);
        }
    }

    // internal helper

    private boolean isSendMailEnabled() {
        return ConfigurationServerEntry.ORGANIZATION_CHANGES_SEND_MAIL
                .getValueBoolean(getController());
    }

    private String renderMailBody(VelocityContext context) {
        return EmailTemplate.ORGANIZATION_CHANGED.render(getController(), context, null);
    }

    /**
     * Strips the reseller prefix and the {@link IdPrefixParser id prefix} from
     * an organization name.
     */
    static String stripOrganizationPrefix(String name, String resellerName) {
        // If the prefix extracted from the reseller name is "ABC", then "ABC-Foo" becomes "Foo"
        // before the id prefix is stripped. "ABC-" alone is kept, because the length check refuses
        // to leave an empty name. A blank reseller prefix skips this step.
        if (name == null) {
            return null;
        }
        String stripped = name;
        String resellerPrefix = IdPrefixParser.extractPrefix(resellerName);
        if (StringUtils.isNotBlank(resellerPrefix)
                && stripped.startsWith(resellerPrefix + "-")
                && stripped.length() > resellerPrefix.length() + 1)
        {
            stripped = stripped.substring(resellerPrefix.length() + 1);
        }
        return IdPrefixParser.stripPrefix(stripped);
    }

    private Organization findOrganization(Account changeRequester) {
        // Returns null when the requester is null, is not in an organization, or the DAO finds no
        // organization for the stored OID.
        if (changeRequester != null && changeRequester.isMemberOfOrganization()) {
            return DAOProvider.getInstance(getController())
                    .getOrganizationDAO().getById(changeRequester.getOrganizationOID());
        }
        return null;
    }

    private VelocityContext buildContext(String organizationName,
                                         String newValue, String oldValue,
                                         OrgChangeType type, Account changeRequester, CancellationReason reason) {
        VelocityContext context = new VelocityContext();
        new AccountContextBuilder(getController()).populate(context);
        context.put("organizationName", organizationName);
        context.put("resellerName", resolveDisplayName(changeRequester, true));
        Translator translator = Translator.findOrCreate(DAOProvider
                .getInstance(getController()).getMaintenanceFolderManager().getResourcesClassLoader(),
                ConfigurationServerEntry.DEFAULT_LANGUAGE
                        .getValue(getController()));
        // A null newValue selects the translation key without arguments, which is the case for
        // creation, cancel and renew. Otherwise the key gets the new and old values as arguments.
        context.put("operation", newValue == null
                                ? translator.get(type.getTemplateKey())
                                : translator.get(type.getTemplateKey(), newValue,
                                    oldValue));
        context.put("customerLink", getCustomerLink(changeRequester));
        context.put("t", translator);
        // The reason keys are set only when a reason is given, so the template must cope with both
        // of them being absent.
        if (reason != null) {
            context.put("reason", reason.toLocalizedText(translator));
            context.put("reasonText", reason.getText());
        }

        return context;
    }

    /**
     * With buildDetailedName the result reads organization name, display name and, unless
     * MailSender treats the display name as a placeholder, the e-mail, joined by " - ". Without
     * it, the organization name with its id prefix stripped is returned. A requester outside any
     * organization, or whose organization is not found, gets just the display name.
     */
    private String resolveDisplayName(Account changeRequester, boolean buildDetailedName) {
        if (changeRequester == null) {
            // A change without requester (the notify methods allow it) names nobody
            return "";
        }
        String baseName = changeRequester.getDisplayName();
        if (changeRequester.isMemberOfOrganization()) {
            Organization organization = DAOProvider.getInstance(
                    getController()).getOrganizationDAO().getById(changeRequester.getOrganizationOID());
            if (organization != null) {
                String orgName = organization.getName();
                if (buildDetailedName) {
                    baseName = orgName + " - " + changeRequester.getDisplayName();
                    // Append the e-mail unless the display name is a placeholder
                    if (!MailSender.isPlaceholderName(changeRequester.getDisplayName())) {
                        baseName += " - " + changeRequester.getEmail();
                    }
                } else {
                    baseName = IdPrefixParser.stripPrefix(orgName);
                }
            }
        }
        return baseName;
    }

    /**
     * Returns a Stripe dashboard link built from the Stripe customer id of the account. It returns
     * null when no CustomerDAO is configured or no Stripe customer exists, and the template
     * receives that null as customerLink.
     */
    private String getCustomerLink(Account org) {
        if (org == null) {
            return null;
        }
        CustomerDAO customerDAO = DAOProvider.getInstance(getController()).getCustomerDAO();
        if (customerDAO == null) {
            return null;
        }
        Customer customer = customerDAO.findCustomerSafely(org);
        if (customer != null) {
            return "https://dashboard.stripe.com/customers/" + customer.getId();
        }
        return null;
    }

    /**
     * Each change type supplies the subject key and the body translation key used for its mail.
     */
    private enum OrgChangeType {
        CREATION {
            @Override
            String getSubject(Translator translator, String newValue, String oldValue) {
                return translator.get("mail.subject.organization_created",
                        oldValue, newValue);
            }

            @Override
            String getTemplateKey() {
                return "mail.organization.create";
            }
        },
        STORAGE_UPDATE {
            @Override
            String getSubject(Translator translator, String newValue, String oldValue) {
                return translator.get("mail.subject.organization_max_storage_update",
                        oldValue, newValue);

            }

            @Override
            String getTemplateKey() {
                return "mail.organization.storage.update";
            }
        },
        USERS_UPDATE {
            @Override
            String getSubject(Translator translator, String newValue, String oldValue) {
                return translator.get("mail.subject.organization_max_users_update",
                        oldValue, newValue);
            }

            @Override
            String getTemplateKey() {
                return "mail.organization.users.update";
            }
        },
        CANCEL {
            @Override
            String getSubject(Translator translator, String newValue, String oldValue) {
                return translator.get("mail.subject.organization_cancel",
                        oldValue, newValue);
            }

            @Override
            String getTemplateKey() {
                return "mail.organization.cancel";
            }
        },
        RENEW {
            @Override
            String getSubject(Translator translator, String newValue, String oldValue) {
                return translator.get("mail.subject.organization_renew",
                        oldValue, newValue);
            }

            @Override
            String getTemplateKey() {
                return "mail.organization.renew";
            }
        };

        /**
         * Despite the parameter names, callers pass the organization name as newValue and the
         * requester name as oldValue.
         */
        abstract String getSubject(Translator translator, String newValue, String oldValue);

        abstract String getTemplateKey();
    }
}
