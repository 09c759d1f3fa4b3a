/*
 * The licence keys of the accounts: key files in the maintenance folder under license_keys/, which
 * each account lists by name (Account.getLicenseKeyFiles). Finds a key by that name, makes a key
 * for an account's licence and renews an account's keys after its licence changed. Keys are
 * encoded only through LicenseKeyFactory.getDefault(). The default factory reads and checks keys
 * but cannot encode them (isSupported false): with it no key is made or renewed, which is logged,
 * and the calls that make keys return null.
 */
package de.prinonor.powerfolder.server.db;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class LicenseKeyGenerator extends PFComponent {

    public LicenseKeyGenerator(Controller controller) {
        super(controller);
    }

    /**
     * @param licenseNumber
     *            the name of the key file under license_keys/, as the account lists it.
     * @return the read and checked key, null if there is no such file or it cannot be read.
     */
    public LicenseKey findKey(String licenseNumber) {
        Path file = resolveKeyFile(licenseNumber);
        if (file == null || Files.notExists(file)) {
            return null;
        }
        return LicenseKeyFactory.getDefault().loadFromFile(file);
    }

    /**
     * Renews the keys the account lists to its licence: number of devices and end of the
     * automatic renewal. Keys that match it already are left as they are.
     */
    public void updateLicenseKeys(Account account) {
        Reject.ifNull(account, "Account");
        for (String fileName : account.getLicenseKeyFiles()) {
            LicenseKey key = findKey(fileName);
            if (key == null) {
                logWarning(account + ": Licence key file not readable: " + fileName);
                continue;
            }
            if (key.getMaxComputers() == account.getAutoRenewDevices()
                && Objects.equals(key.getValidTo(), account.getAutoRenewTill()))
            {
                continue;
            }
            key.setMaxComputers(account.getAutoRenewDevices());
            key.setValidTo(account.getAutoRenewTill());
            if (writeKey(key, fileName) == null) {
                logWarning(account + ": Licence key not renewed: " + fileName);
            }
        }
    }

    /**
     * Makes a key for the account's licence: its number of devices, valid until the end of its
     * automatic renewal plus the extra days (from today if the licence has no end), and lists it
     * in the account. The caller stores the account.
     *
     * @param orderNumber
     *            the order the licence was bought with, null for none.
     * @return the key file, null if the account has no licence devices or no key can be made.
     */
    public Path createLicenseKey(Account account, int extraDays, String orderNumber) {
        Reject.ifNull(account, "Account");
        if (account.getAutoRenewDevices() <= 0) {
            logFine(account + ": No licence devices, no licence key made");
            return null;
        }
        Date now = new Date();
        Date end = account.getAutoRenewTill() != null ? account.getAutoRenewTill() : now;
        LicenseKey key = new LicenseKey();
        key.setKeyId(IdGenerator.makeId());
        key.setEmail(account.getEmail() != null ? account.getEmail() : account.getUsername());
        key.setOrderNumber(orderNumber);
        key.setInstallationType(LicenseKey.InstallationType.PRO);
        key.setMaxComputers(account.getAutoRenewDevices());
        key.setValidFrom(now);
        key.setValidTo(new Date(end.getTime() + TimeUnit.DAYS.toMillis(extraDays)));
        String fileName = "used/" + new SimpleDateFormat("yyyy/MM/dd").format(now) + '/'
            + PathUtils.removeInvalidFilenameChars(account.getUsername()).trim() + '/'
            + key.getKeyId() + ".key";
        return generate(account, key, fileName);
    }

    /**
     * Encodes the key with the given details, writes it to license_keys/ under the file name and
     * lists the file in the account. The caller stores the account.
     *
     * @return the key file, null if the key cannot be made.
     */
    public Path generate(Account account, LicenseKey details, String fileName) {
        Reject.ifNull(account, "Account");
        Reject.ifNull(details, "Licence key details");
        Path file = writeKey(details, fileName);
        if (file != null) {
            account.addLicenseKeyFile(fileName);
            logInfo(account + ": Licence key made: " + fileName);
        }
        return file;
    }

    /**
     * Encodes the key and writes it to license_keys/ under the file name.
     *
     * @return the key file, null if the factory cannot encode keys or writing fails.
     */
    private Path writeKey(LicenseKey key, String fileName) {
        LicenseKeyFactory factory = LicenseKeyFactory.getDefault();
        if (!factory.isSupported()) {
            logWarning("Licence keys cannot be made: the licence key factory does not encode keys ("
                + key + ")");
            return null;
        }
        Folder folder = getMaintenanceFolder();
        Path file = resolveKeyFile(fileName);
        if (folder == null || file == null) {
            logWarning("No maintenance folder to store the licence key " + fileName);
            return null;
        }
        folder.getFolderWatcher().setIngoreAll(true);
        try {
            Files.createDirectories(file.getParent());
            factory.writeToFile(key, file);
            if (Files.notExists(file)) {
                return null;
            }
            folder.scanChangedFile(keyFileInfo(folder, fileName));
            return file;
        } catch (IOException e) {
            logWarning("Unable to write licence key " + file + ": " + e);
            return null;
        } finally {
            folder.getFolderWatcher().setIngoreAll(false);
        }
    }

    /** @return the path of the key file, null without a maintenance folder or for a bad name. */
    private Path resolveKeyFile(String fileName) {
        if (StringUtils.isBlank(fileName) || fileName.contains("..")) {
            return null;
        }
        Folder folder = getMaintenanceFolder();
        if (folder == null) {
            return null;
        }
        return keyFileInfo(folder, fileName).getDiskFile(getController().getFolderRepository());
    }

    private static FileInfo keyFileInfo(Folder folder, String fileName) {
        return FileInfoFactory.lookupInstance(folder.getInfo(),
            MaintenanceFolderManager.LICENSE_KEYS_DIR + '/' + fileName);
    }

    private Folder getMaintenanceFolder() {
        DAOProvider daos = DAOProvider.getInstance(getController());
        return daos != null ? daos.getMaintenanceFolderManager().getMaintenanceFolder() : null;
    }
}
