/*
 * Handles organization lifecycle requests on the server: creating trial and simplified
 * organizations, cancelling and renewing subscriptions, and changing user counts and storage. Each
 * change operation first checks admin permission for the organization, loads it through the
 * organization DAO, edits its subscription and notes, and stores it. It then informs the
 * OrganizationChangeNotifier and sends AmplitudeTracker an event with a computed amount.
 * Cancellations and downgrades also write one log line built by describeChange. The companion
 * methods ending in Allowed return false for every input, and all dates are computed in the system
 * default time zone.
 */
package de.prinonor.powerfolder.server.web.services;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.account.CancellationReason;
import de.prinonor.powerfolder.server.account.AccountDAO;
import de.prinonor.powerfolder.server.account.OrganizationChangeNotifier;
import de.prinonor.powerfolder.server.clientserver.AbstractServerService;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.util.IdPrefixParser;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Server implementation of OrganizationService. Applies subscription changes
 * (cancel, renew, change max users/space) and notifies about them.
 */
public class ServerOrganizationService extends AbstractServerService implements
    OrganizationService
{
    private static final long DEFAULT_STORAGE_SIZE = 1024L * 1024 * 1024 * 1024; // 1TB
    private static final int DEFAULT_MAX_USERS = 2;
    /**
     * Five minutes, or 300,000 ms: an account only qualifies for a trial if it registered no
     * longer ago than this.
     */
    private static final long TRIAL_WINDOW_MILLIS = 5 * 60 * 1000L;

    /**
     * Starts every line built by describeChange; it is package-visible rather than private.
     */
    static final String CHANGE_LOG_PREFIX = "Customer change: ";

    private final OrganizationDAO organizationDAO;
    private final AccountDAO accountDAO;
    private final OrganizationChangeNotifier notifier;

    public ServerOrganizationService(Controller controller) {
        // Builds a default notifier for the controller and leaves the rest to the two-argument
        // constructor.
        this(controller, new OrganizationChangeNotifier(controller));
    }

    /** Allows a custom notifier to be supplied. */
    ServerOrganizationService(Controller controller,
        OrganizationChangeNotifier notifier)
    {
        super(controller);
        // Both DAOs are fetched once from the DAO provider here and reused by every call.
        this.organizationDAO = getDAOProvider().getOrganizationDAO();
        this.accountDAO = getDAOProvider().getAccountDAO();
        this.notifier = notifier;
    }

    @Override
    public Organization createTrial(String name, Account account) {
        // The passed account only supplies the OID, and all changes below go to the stored copy
        // looked up by it. A blank OID yields null, which the eligibility check rejects.
        Reject.ifNull(account, "Creator account");
        Account storedAccount = StringUtils.isBlank(account.getOID())
            ? null
            : accountDAO.findByOID(account.getOID());
        // Because isTrialEligible returns false on null, storedAccount is non-null past this
        // check.
        if (!isTrialEligible(storedAccount)) {
            logWarning(account.getOID() + ": Trial organization " + name
                + " not allowed, requested by " + getAccount());
            throw new NotAuthorizedException();
        }
        Organization org = newTrialOrganization(name);
        organizationDAO.store(org);

        // The trial sets 6 max users, so the creator's storage is one sixth of the organization's
        // storage size.
        long divisor = org.getMaxUsers();
        long quota = org.getOSSubscription().getStorageSize() / divisor;
        storedAccount.getOSSubscription().setStorageSize(quota);
        // The creator's own subscription ends together with the 31-day trial.
        storedAccount.getOSSubscription().setValidTill(
            org.getOSSubscription().getValidTill());
        storedAccount.setOrganizationOID(org.getOID());
        // The creator becomes admin of the new organization, and the account is stored once after
        // all its edits.
        storedAccount.grant(OrganizationAdminPermission.of(org.getOID()));
        accountDAO.store(storedAccount);
        logInfo(org + ": Created trial organization for " + storedAccount);

        AmplitudeTracker.getInstance().track(
            storedAccount, "register_demo_organization");
        return org;
    }

    public boolean createTrialAllowed(String name, Account account) {
        // Trial creation is disabled.
        return false;
    }

    private static boolean isTrialEligible(Account account) {
        if (account == null) {
            return false;
        }
        // Accounts that already belong to or administer an organization, or that have logged in
        // before, are refused.
        if (account.isMemberOfOrganization()
            || account.isAdminOfAnyOrganization()
            || account.getLastLoginDate() != null)
        {
            return false;
        }
        if (isPrivileged(account)) {
            return false;
        }
        // An account without a register date is never eligible.
        Date registerDate = account.getRegisterDate();
        return registerDate != null
            && (System.currentTimeMillis() - registerDate.getTime()) <=
            TRIAL_WINDOW_MILLIS;
    }

    public boolean simplifiedCreateAllowed(String name) {
        // Simplified creation is disabled.
        return false;
    }

    @Override
    public Organization simplifiedCreate(String name) {
        // This check runs before the name is rewritten or anything is stored.
        requiresPermission(OrganizationCreatePermission.INSTANCE);
        Account creator = getAccount();
        // If the creator belongs to an organization whose name carries a
        // prefix, the new organization's name is built from that prefix
        // and the given name.
        if (creator != null && creator.isMemberOfOrganization()) {
            Organization parentOrg = getDAOProvider().getOrganizationDAO()
                .getById(creator.getOrganizationOID());
            if (parentOrg != null) {
                String prefix = IdPrefixParser.extractPrefix(
                    parentOrg.getName());
                if (StringUtils.isNotBlank(prefix)) {
                    String suffix = IdPrefixParser.extractSuffix(name);
                    name = prefix + "-" + suffix;
                }
            }
        }

        // Uses the name as it stands after the prefix rewrite above.
        Organization org = newSimplifiedOrganization(name);
        organizationDAO.store(org);
        // Admin permission is granted only after the organization has been stored.
        grantAdminPermission(org);

        notifier.notifyOrganizationCreated(creator, org);
        // A fixed amount is tracked for every new customer: 1250 / 100 = 12.5.
        Double amount = Double.valueOf("1250")
            / 100D;
        AmplitudeTracker.getInstance().track(creator,
            "reseller_order_new_customer", amount);

        return org;
    }

    public boolean cancelSubscriptionAllowed(String oid) {
        return false;
    }

    @Override
    public void cancelSubscription(String oid) {
        cancelSubscription(oid, null);
    }

    public void cancelSubscription(String oid, CancellationReason reason) {
        requiresPermission(OrganizationAdminPermission.of(oid));
        Account actor = getAccount();
        Organization org = organizationDAO.getById(oid);

        // Example: cancelling mid-month with no end date, or with one beyond this month, sets the
        // end to the month's last day at 23:59:59. An end date already earlier in the month stays
        // as it is.
        Date endOfMonth = endOfMonth(LocalDate.now());
        Date currentEnd = org.getOSSubscription().getValidTill();
        // Only move the end-date earlier; never extend.
        if (currentEnd == null || currentEnd.after(endOfMonth)) {
            org.getOSSubscription().setValidTill(endOfMonth);
        }
        org.addNotesWithDate("Cancelled");
        organizationDAO.store(org);

        // validTill is non-null here, because the step above sets it whenever it was null.
        logInfo(describeChange(org, actor, "cancel",
            "" + org.getMaxUsers() + " users/"
                + Format.formatBytesShort(
                org.getOSSubscription().getStorageSize()),
            "ends " + toLocalDate2(org.getOSSubscription().getValidTill()),
            reason));

        notifier.notifyCancelled(org, actor, reason);
        // 6.25 per user, negated: cancelling a 4-user organization tracks -25.0.
        Double amount = Double.valueOf("625")
            / 100D * org.getMaxUsers();
        AmplitudeTracker.getInstance().track(
            actor, "reseller_order_cancellation", Double.valueOf(amount * -1));
    }

    public boolean renewSubscriptionAllowed(String oid) {
        return false;
    }

    @Override
    public void renewSubscription(String oid) {
        requiresPermission(OrganizationAdminPermission.of(oid));
        Account actor = getAccount();
        Organization org = organizationDAO.getById(oid);

        // Restarts the subscription at midnight today and clears the end date, which makes it
        // open-ended like a simplified organization.
        org.getOSSubscription().setValidFrom(startOfToday());
        org.getOSSubscription().setValidTill(null);
        org.addNotesWithDate("Reactivated");
        organizationDAO.store(org);

        notifier.notifyRenewed(org, actor);
        // Same per-user rate as cancellation, but positive: 4 users track 25.0.
        Double amount = Double.valueOf("625")
            / 100D * org.getMaxUsers();
        AmplitudeTracker.getInstance().track(
            actor, "reseller_order_reactivation", amount);
    }

    public boolean changeMaxUsersAllowed(String oid, int oldMaxUsers,
        int newMaxUsers)
    {
        return false;
    }

    @Override
    public void changeMaxUsers(String oid, int oldMaxUsers, int newMaxUsers) {
        changeMaxUsers(oid, oldMaxUsers, newMaxUsers, null);
    }

    public void changeMaxUsers(String oid, int oldMaxUsers, int newMaxUsers,
        CancellationReason reason)
    {
        requiresPermission(OrganizationAdminPermission.of(oid));
        Account actor = getAccount();
        Organization org = organizationDAO.getById(oid);

        // Equal counts are not a downgrade, and the reason is only forwarded and logged for a real
        // decrease.
        boolean downgrade = newMaxUsers < oldMaxUsers;
        // The notifier reads the former value from the organization: told before the change.
        notifier.notifyMaxUsersChanged(actor, org, newMaxUsers,
            downgrade ? reason : null);
        org.setMaxUsers(newMaxUsers);
        org.addNotesWithDate(
            "Accounts changed from " + oldMaxUsers + " to " + newMaxUsers);
        organizationDAO.store(org);

        if (downgrade) {
            logInfo(describeChange(org, actor, "downgrade_users",
                String.valueOf(oldMaxUsers), String.valueOf(newMaxUsers),
                reason));
        }
        // 6.25 per added user and negative for removed ones: going from 5 to 8 users tracks 18.75,
        // and from 8 to 5 tracks -18.75.
        Double amount = Double.valueOf("625")
            * (newMaxUsers - oldMaxUsers) / 100D;
        AmplitudeTracker.getInstance().track(actor, "reseller_order_change_max_user", amount);
    }

    public boolean changeSpaceAllowedAllowed(String oid, long oldSpace,
        long newSpace)
    {
        return false;
    }

    @Override
    public void changeSpaceAllowed(String oid, long oldSpace, long newSpace) {
        changeSpaceAllowed(oid, oldSpace, newSpace, null);
    }

    public void changeSpaceAllowed(String oid, long oldSpace, long newSpace,
        CancellationReason reason)
    {
        requiresPermission(OrganizationAdminPermission.of(oid));
        Account actor = getAccount();
        Organization org = organizationDAO.getById(oid);

        boolean downgrade = newSpace < oldSpace;
        // As with max users, the notifier is called while the organization still holds the old
        // storage size.
        notifier.notifyStorageChanged(actor, org, newSpace,
            downgrade ? reason : null);
        org.addNotesWithDate("Space changed from "
            + Format.formatBytesShort(oldSpace) + " to "
            + Format.formatBytesShort(newSpace));
        org.getOSSubscription().setStorageSize(newSpace);
        organizationDAO.store(org);

        if (downgrade) {
            logInfo(describeChange(org, actor, "downgrade_storage",
                Format.formatBytesShort(oldSpace),
                Format.formatBytesShort(newSpace), reason));
        }
        // 25 per 1024^4 bytes of change: raising space by exactly 1024^4 bytes tracks 25.0, and a
        // decrease gives a negative amount.
        Double amount = Double.valueOf("2500")
            * (newSpace - oldSpace) / 100D / 1024D / 1024D / 1024D / 1024D;
        AmplitudeTracker.getInstance().track(actor, "reseller_order_change_space", amount);
    }

    // --- helpers ---

    /**
     * Builds the single-line log record for a subscription change.
     */
    static String describeChange(Organization org, Account actor, String action,
        String from, String to, CancellationReason reason)
    {
        // Double quotes in the free text become single quotes, so the quoted value cannot end
        // early. A missing reason or missing text prints none.
        String text = reason == null || reason.getText() == null
            ? "none"
            : "\"" + reason.getText().replace("\"", "'") + "\"";
        // A null actor prints account=unknown and accountOrganization=null.
        return CHANGE_LOG_PREFIX + "organization=" + org.getOID()
            + ", action=" + action
            + ", from=" + from
            + ", to=" + to
            + ", account=" + (actor != null ? actor.getOID() : "unknown")
            + ", accountOrganization="
            + (actor != null ? actor.getOrganizationOID() : null)
            + ", reason=" + (reason != null ? reason.getCode() : "none")
            + ", text=" + text;
    }

    /**
     * Returns null for null. Otherwise it converts to the calendar date in the system default
     * zone, so a 23:59:59 end date prints as that same day.
     */
    private static LocalDate toLocalDate2(Date date) {
        return date != null
            ? new Date(date.getTime()).toInstant().atZone(
            ZoneId.systemDefault()).toLocalDate()
            : null;
    }

    /**
     * Does nothing when no account is bound to the call; otherwise it grants the permission and
     * stores the account right away.
     */
    private void grantAdminPermission(Organization org) {
        Account account = getAccount();
        if (account != null) {
            account.grant(OrganizationAdminPermission.of(org.getOID()));
            accountDAO.store(account);
        }
    }

    private Organization newSimplifiedOrganization(String name) {
        Organization org = new Organization();
        org.setName(name);
        // A new simplified organization starts with 2 users and 1024^4 bytes of storage.
        org.setMaxUsers(DEFAULT_MAX_USERS);
        org.getOSSubscription().setStorageSize(DEFAULT_STORAGE_SIZE);
        Date startDate = startOfToday();
        org.getOSSubscription().setValidFrom(startDate);
        // No validTill: the subscription is open-ended.
        return org;
    }

    private Organization newTrialOrganization(String name) {
        Organization org = new Organization();
        org.setName(name);
        // Trial size is 6 users and 6 × 1024 GB.
        org.setMaxUsers(6);
        int gb = 1024 * 6;
        org.getOSSubscription().setStorageSizeGB(gb);
        Date start = startOfToday();
        // 31-day trial starting today.
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // Adds 31 days in the default zone's calendar, so the trial ends at midnight 31 days after
        // today's start.
        cal.add(Calendar.DAY_OF_MONTH, 31);
        Date end = cal.getTime();
        org.getOSSubscription().setValidFrom(start);
        org.getOSSubscription().setValidTill(end);
        return org;
    }

    /** Returns a Date corresponding to 00:00:00 today in the default zone. */
    private static Date startOfToday() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Returns a Date corresponding to 23:59:59 on the last day of the month. */
    static Date endOfMonth(LocalDate date) {
        // lengthOfMonth covers months of 28 to 31 days and leap years, so a February in a leap
        // year ends on day 29.
        LocalDate last = date.withDayOfMonth(date.lengthOfMonth());
        return Date.from(last.atTime(LocalTime.of(23, 59, 59)).atZone(ZoneId.systemDefault()).toInstant());
    }
}
