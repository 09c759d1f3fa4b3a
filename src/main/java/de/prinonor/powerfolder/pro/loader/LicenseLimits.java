/*
 * The licence in force and the limits it sets, as a plugin (LicensePlugin wraps it). At start it
 * reads the key from the config (LICENSE_KEY, LICENSE_EMAIL), or from the licence service when
 * that is the default key factory. A key counts only when its validator accepts it (signature,
 * blocked ids, dates, plus what the server adds); otherwise there is no licence and the server
 * runs unlicensed. The account and user limits of the licence go into the static fields the
 * account and organization DAOs read; without a licence they are 0 (no limit from a licence).
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.server.license.LicenseService;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;

public class LicenseLimits extends AbstractPFPlugin {

    /** Accounts the licence allows; 0 or less: no limit. */
    public static volatile int MAX_ACCOUNTS;
    /** Users the licence allows, shared by all organizations; 0 or less: no limit. */
    public static volatile int maxUsers;

    /** How long isValid waits for the server to finish its licence check at start. */
    private static final long READY_WAIT_MILLIS = 60_000L;

    /** The key read last (from the config or the service), valid or not. */
    private volatile LicenseKey licenseKey;
    /** The licence in force: licenseKey when the validator accepted it, else null. */
    private volatile LicenseKey license;
    private volatile KeyValidator validator = new KeyValidator(this);
    private volatile boolean checkEnabled;
    private boolean ready = true;

    public LicenseLimits(Controller controller) {
        super(controller);
        checkEnabled = ConfigurationProEntry.LICENSE_CHECK_ENABLED.getValueBoolean(controller);
    }

    /** @return the limits of the controller's plugin manager, or null if it holds none. */
    public static LicenseLimits getInstance(Controller controller) {
        return (LicenseLimits) findPluginByClass(controller, LicenseLimits.class);
    }

    @Override
    public String getName() {
        return "License limits";
    }

    @Override
    public String getDescription() {
        return "Checks the license key and applies its limits";
    }

    /** Reads the licence: the config key, else the licence service if that is the factory. */
    @Override
    public void start() {
        if (!loadKey() && LicenseKeyFactory.getDefault() instanceof LicenseService) {
            refreshLicense();
        }
        LicenseKey current = license;
        if (current != null) {
            logInfo("License: " + current);
        } else {
            logWarning("No valid license key, running unlicensed. Key read: " + licenseKey);
        }
    }

    /** A stopped plugin leaves no licence and no limits. */
    @Override
    public synchronized void stop() {
        license = null;
        applyLicense();
    }

    /** @return the licence in force, or null when there is none. */
    public LicenseKey getLicense() {
        return license;
    }

    /** @return the key read last, valid or not (null before the first read). */
    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /** @return the account limit of the licence in force; 0 or less: none. */
    public int getMaxAccounts() {
        return MAX_ACCOUNTS;
    }

    /** @return true if a licence is in force and has an end date. */
    public boolean isTimeLimited() {
        LicenseKey current = license;
        return current != null && current.getValidTo() != null;
    }

    /**
     * @return true if a licence is in force. While the server has marked the limits not ready it
     *         waits (at most a minute) for the server's licence check. With the check enabled, a
     *         licence whose end date passed no longer counts.
     */
    public boolean isValid() {
        awaitReady();
        LicenseKey current = license;
        return current != null && (!checkEnabled || KeyValidator.isWithinDates(current, new Date()));
    }

    /** Marks the limits not ready while the server verifies its licence; isValid waits then. */
    public synchronized void setReady(boolean ready) {
        this.ready = ready;
        notifyAll();
    }

    /** Switches the check of the licence's end date on each isValid call on or off. */
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public void setValidator(KeyValidator validator) {
        Reject.ifNull(validator, "Validator is null");
        this.validator = validator;
    }

    /**
     * Checks the key read last again with the validator and puts it in force, or no licence.
     *
     * @return true if it is valid
     */
    public synchronized boolean isKeyValid() {
        LicenseKey key = licenseKey;
        license = key != null && validator.isValid(key) ? key : null;
        applyLicense();
        return license != null;
    }

    /**
     * Reads the key of the config (LICENSE_KEY and LICENSE_EMAIL) with the default factory.
     *
     * @return true if it is valid and now in force
     */
    public boolean loadKey() {
        return take(LicenseKeyFactory.getDefault().loadFromConfig(new LicenseKey(),
            getController()));
    }

    /**
     * Reads the licence again from its source: the licence service when it is the default
     * factory, else the config. When the service answers no key, the key in hand is checked
     * again, so one that has run out stops counting.
     *
     * @return true if a licence is in force afterwards
     */
    public boolean refreshLicense() {
        if (!(LicenseKeyFactory.getDefault() instanceof LicenseService service)) {
            return loadKey();
        }
        LicenseKey key = service.refresh();
        return key != null ? take(key) : isKeyValid();
    }

    /**
     * Fetches the key from the licence service and, when it is valid, keeps it in the config, so
     * that loadKey finds it at the next start even if the service cannot be reached then.
     *
     * @return true if a valid key came and is now in force
     */
    public boolean downloadKey() {
        if (!(LicenseKeyFactory.getDefault() instanceof LicenseService service)) {
            return false;
        }
        LicenseKey key = service.refresh();
        if (key == null || !take(key)) {
            return false;
        }
        service.saveToConfig(key, getController());
        getController().saveConfig();
        logInfo("License key from the license service stored in the config: " + key);
        return true;
    }

    /** Puts the limits of the licence in force (none without one) into the static limits. */
    public synchronized void applyLicense() {
        LicenseKey current = license;
        int users = current != null && current.isUserLimited() ? current.getMaxUsers() : 0;
        MAX_ACCOUNTS = users;
        maxUsers = users;
    }

    private synchronized boolean take(LicenseKey key) {
        licenseKey = key;
        return isKeyValid();
    }

    private synchronized void awaitReady() {
        long deadline = System.currentTimeMillis() + READY_WAIT_MILLIS;
        long left;
        while (!ready && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Decides whether a key may be the licence. The base accepts a key whose signature checked
     * out, whose id is not blocked and whose dates include today; the server adds its own limits
     * by overriding isValid and calling it first.
     */
    public static class KeyValidator {

        private final LicenseLimits limits;

        public KeyValidator(LicenseLimits limits) {
            Reject.ifNull(limits, "Limits are null");
            this.limits = limits;
        }

        public boolean isValid(LicenseKey key) {
            if (key == null || !key.isValid() || LicenseKey.isBlocked(key.getKeyId())) {
                return false;
            }
            if (!isWithinDates(key, new Date())) {
                limits.logInfo("License key not valid today: " + key);
                return false;
            }
            return true;
        }

        static boolean isWithinDates(LicenseKey key, Date now) {
            return (key.getValidFrom() == null || !now.before(key.getValidFrom()))
                && (key.getValidTo() == null || !now.after(key.getValidTo()));
        }
    }
}
