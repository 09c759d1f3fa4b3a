/*
 * Recognizes folder names carrying the .e2ee marker, turns them into display names and local vault
 * dir names, and finds vault dirs on disk by the vault.cryptomator file they hold. It also
 * locates, launches and hands vaults to the external vault app. The name helpers all rest on
 * suffixIndex, and the directory helpers combine those names with hasVault. unlock and
 * notifyWhenReady add the folder's sync statistics, dialogs and notices to this, and the notice
 * from notifyWhenReady leads to unlock. Whether the app is installed is cached in two static
 * volatile fields that all callers share.
 */
package de.prinonor.powerfolder.ui.e2ee;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.ui.notices.NoticeSeverity;
import de.prinonor.powerfolder.ui.notices.RunnableNotice;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Helpers for E2EE folders: the .e2ee naming convention, locating the
 * Cryptomator vault and driving the Cryptomator desktop app.
 */
public final class CryptomatorSupport {

    private static final Logger LOG = Logger.getLogger(CryptomatorSupport.class.getName());

    public static final String VAULT_FILE =
        "vault.cryptomator";
    public static final String DOWNLOAD_URL =
        "https://cryptomator.org/downloads/";

    private static final String DOT_SUFFIX = ".e2ee";
    private static final String EXE_NAME = "Cryptomator.exe";
    private static final Path MAC_APP =
        Paths.get("/Applications/Cryptomator.app");
    private static final long REG_QUERY_TIMEOUT_SECONDS = 5;
    /**
     * A negative installation check is reused for 30 s, so isInstalled rescans the disk and
     * registry at most about twice a minute while the app is missing.
     */
    private static final long NOT_INSTALLED_TTL_MILLIS = 30 * 1000;

    // Runs of characters other than letters, digits, "_", "-" and space
    private static final Pattern NOT_IN_VAULT_NAME = Pattern
        .compile("[^\\p{L}\\p{Nd}_ -]+");

    /**
     * Once true it is never reset, so after one positive check isInstalled stops looking for the
     * rest of the JVM's life.
     */
    private static volatile boolean installed;
    /**
     * Epoch millis until which a negative result is reused; the initial 0 is always in the past,
     * so the first call checks.
     */
    private static volatile long notInstalledUntil;

    private CryptomatorSupport() {
    }

    // Folder names

    /** Whether the folder/file name marks an end to end encrypted folder. */
    public static boolean isE2EEFolderName(String name) {
        // The marker counts at the end or before a " (n)" copy number, in any case; null yields
        // false.
        return suffixIndex(name) >= 0;
    }

    /** The name without the marker, i.e. what users should read. */
    public static String displayName(String name) {
        int idx = suffixIndex(name);
        if (idx < 0) {
            return name;
        }
        // Only the marker is cut out and anything after it is kept, e.g. "Docs.e2ee (2)" gives
        // index 4 and becomes "Docs" + " (2)" = "Docs (2)".
        return name.substring(0, idx) + name.substring(idx + DOT_SUFFIX.length());
    }

    /** Appends the marker unless the name has it already. */
    public static String withSuffix(String name) {
        // Trims first, so " Docs " becomes "Docs.e2ee", and "Docs.E2EE" is returned as is; name
        // must not be null.
        String trimmed = name.trim();
        if (trimmed.toLowerCase(Locale.ROOT).endsWith(DOT_SUFFIX)) {
            return trimmed;
        }
        return trimmed + DOT_SUFFIX;
    }

    /**
     * Normalizes a name for use as vault name: words separated by single
     * spaces, diacritics kept, "Vault" when nothing is left.
     */
    public static String vaultName(String name) {
        // NFC turns a base letter plus combining mark into one code point, so accented letters
        // match \p{L} and are not replaced as separate marks.
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFC);
        // Each run of disallowed characters becomes one space, then space runs collapse and the
        // ends are trimmed, e.g. "  a.b__c!! d" becomes "a b__c d".
        String collapsed = NOT_IN_VAULT_NAME.matcher(normalized).replaceAll(" ")
            .replaceAll(" {2,}", " ").trim();
        // The result is empty only when nothing but disallowed characters and spaces was present,
        // e.g. "!!!" gives "Vault".
        return collapsed.isEmpty() ? "Vault" : collapsed;
    }

    /**
     * The local vault dir name: invalid filename characters removed and the
     * vault name applied to the part before the marker. Names without the
     * marker are returned as is.
     */
    public static String localDirName(String name) {
        if (!isE2EEFolderName(name)) {
            return name;
        }
        // The marker is looked up again in the cleaned name because cleaning may shift or remove
        // it; if it is gone, the cleaned name is returned unchanged.
        String cleaned = PathUtils.removeInvalidFilenameChars(name);
        int idx = suffixIndex(cleaned);
        if (idx < 0) {
            return cleaned;
        }
        // Only the part before the marker is normalized, and the marker with any " (n)" is kept
        // verbatim, e.g. "a.b!.e2ee" becomes "a b.e2ee" if cleaning leaves those characters.
        String vault = vaultName(cleaned.substring(0, idx));
        return vault + cleaned.substring(idx + DOT_SUFFIX.length());
    }

    /** The local vault dir for the n-th occurrence (no number for the first). */
    public static Path localDir(Path baseDir, String name, int occurrence) {
        // Plain names get the marker first so they also go through localDirName's normalization;
        // occurrence 1 or lower gives the bare dir name, 2 gives "<dir name> 2".
        String folderName = isE2EEFolderName(name) ? name : withSuffix(name);
        String dirName = localDirName(folderName);
        return baseDir.resolve(occurrence <= 1 ? dirName : dirName + " " + occurrence);
    }

    /**
     * Whether a dir name matches the given folder name. E2EE folder names
     * also match their display name and their local dir name.
     */
    public static boolean isLocalDirName(String localDirName, String folderName) {
        // Null or blank names never match.
        if (StringUtils.isBlank(localDirName) || StringUtils.isBlank(folderName)) {
            return false;
        }
        if (PathUtils.isSameName(localDirName, folderName)) {
            return true;
        }
        if (!isE2EEFolderName(folderName)) {
            return false;
        }
        // E2EE folders also match their display name and generated dir name, e.g. "Docs.e2ee"
        // matches a dir "Docs"; a blank display name, as for ".e2ee", is not used as an alias.
        String alias = displayName(folderName);
        return !StringUtils.isBlank(alias) && PathUtils.isSameName(localDirName, alias)
            || PathUtils.isSameName(localDirName, localDirName(folderName));
    }

    /**
     * Whether the dir name equals the folder name or its generated local
     * dir name exactly.
     */
    public static boolean isExactLocalDirName(String localDirName,
        String folderName) {
        // Plain String.equals: unlike isLocalDirName, case differences and the display name do not
        // count.
        return localDirName != null && folderName != null
            && (localDirName.equals(folderName)
            || localDirName.equals(localDirName(folderName)));
    }

    /** Whether the name contains the storage encryption suffix ".crypto". */
    public static boolean containsStorageEncryptionSuffix(String name) {
        // A substring check in any case, so the suffix need not be at the end of the name.
        return name != null
            && name.toLowerCase(Locale.ROOT).contains(".crypto");
    }

    /**
     * Index of the marker, either at the end or before a " (n)" suffix; -1
     * if there is none.
     */
    private static int suffixIndex(String name) {
        if (name == null) {
            return -1;
        }
        // Case is ignored per character on the name itself, so the index is valid for the name.
        if (org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(name, DOT_SUFFIX)) {
            return name.length() - DOT_SUFFIX.length();
        }
        // Uses the last ".e2ee (" and does not check what follows, e.g. "Docs.e2ee (3)" yields 4.
        return org.apache.commons.lang3.StringUtils.lastIndexOfIgnoreCase(name, DOT_SUFFIX + " (");
    }

    // Vault discovery

    public static boolean hasVault(Path dir) {
        // Only a regular vault.cryptomator directly inside the dir counts; a null dir has no
        // vault.
        return dir != null && Files.isRegularFile(dir.resolve(VAULT_FILE));
    }

    /** The next free vault dir beneath the base dir, given the folder name. */
    public static Path newFolderDir(Path baseDir, String folderName) {
        // Tries "<name>", then "<name> 2", "<name> 3" and so on, skipping any path that exists,
        // file or dir, until a free one is found.
        Path dir = localDir(baseDir, folderName, 1);
        int occurrence = 2;
        while (Files.exists(dir)) {
            dir = localDir(baseDir, folderName, occurrence);
            occurrence++;
        }
        return dir;
    }

    /**
     * Whether the dir can be used for the folder: it does not exist, is
     * empty or is a vault dir.
     */
    public static boolean isUsableFolderDir(Path dir) {
        // A dir that cannot be listed counts as not empty, so it is usable only if isVaultDir
        // accepts it.
        return !Files.exists(dir) || isEmptyDirectory(dir) || isVaultDir(dir);
    }

    /** Whether the dir is the vault folder of the given folder. */
    public static boolean isE2EEFolderDir(Path dir, String folderName) {
        // Both the dir name, compared via isLocalDirName, and the vault check must hold.
        return isE2EEFolderName(folderName) && dir != null
            && dir.getFileName() != null
            && isLocalDirName(dir.getFileName().toString(), folderName)
            && isVaultDir(dir);
    }

    /**
     * Whether the dir has a vault itself or contains nothing but vault
     * subdirs (at least one), apart from the system subdir.
     */
    public static boolean isVaultDir(Path dir) {
        if (dir == null) {
            return false;
        }
        if (hasVault(dir)) {
            return true;
        }
        // Set once any other entry was seen, so an empty dir or one holding only the system subdir
        // is not a vault dir.
        boolean foundVault = false;
        try (Stream<Path> children = Files.list(dir)) {
            for (Iterator<Path> it = children.iterator(); it.hasNext();) {
                Path child = it.next();
                // The system subdir is skipped so the application's own metadata does not
                // disqualify the dir.
                if (child.getFileName().toString()
                    .equals(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                    continue;
                }
                // Any other entry without a vault, plain files included, makes the whole dir fail
                // at once.
                if (!hasVault(child)) {
                    return false;
                }
                foundVault = true;
            }
            return foundVault;
        } catch (IOException | RuntimeException e) {
            LOG.fine(dir + ": Unable to look for a vault. " + e);
            return false;
        }
    }

    private static boolean isEmptyDirectory(Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            // A dir that cannot be listed is reported as not empty.
            return children.findAny().isEmpty();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The actual vault root: the dir itself if it has a vault, otherwise
     * the first subdir (sorted) that has one; null if none is found.
     */
    public static Path vaultRoot(Path dir) {
        // A null dir returns null.
        if (dir == null || hasVault(dir)) {
            return dir;
        }
        try (Stream<Path> children = Files.list(dir)) {
            // Sorting by path makes the choice stable when several subdirs hold vaults, e.g. "a"
            // wins over "b".
            return children.filter(CryptomatorSupport::hasVault).sorted()
                .findFirst().orElse(null);
        } catch (IOException | RuntimeException e) {
            LOG.fine(dir + ": Unable to look for a vault. " + e);
            return null;
        }
    }

    // Cryptomator app

    /** Whether the Cryptomator app is installed or set up for vault files. */
    public static boolean isInstalled() {
        // Fast paths: a cached positive answer, or a negative one younger than the TTL.
        if (installed) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now < notInstalledUntil) {
            return false;
        }
        // Both probes touch the disk or run a registry query of up to 5 s; nothing locks, so
        // concurrent callers may each run them.
        boolean installedNow = findExecutable() != null
            || isVaultFileAssociated();
        if (installedNow) {
            installed = true;
        } else {
            notInstalledUntil = now + NOT_INSTALLED_TTL_MILLIS;
        }
        return installedNow;
    }

    /** The Cryptomator executable (Windows) or app (macOS), if found. */
    public static Path findExecutable() {
        if (OSUtil.isWindowsSystem()) {
            // Checks the machine-wide program dirs in this order, then the per-user install under
            // LOCALAPPDATA\Programs; executableIn skips unset variables.
            for (String envVar : new String[]{"ProgramFiles", "ProgramW6432",
                "ProgramFiles(x86)"}) {
                Path exe = executableIn(System.getenv(envVar));
                if (exe != null) {
                    return exe;
                }
            }
            String localAppData = System.getenv("LOCALAPPDATA");
            return StringUtils.isBlank(localAppData) ? null
                : executableIn(Paths.get(localAppData, "Programs").toString());
        }
        // On macOS only the fixed /Applications location is checked; any other OS yields null.
        if (OSUtil.isMacOS() && Files.isDirectory(MAC_APP)) {
            return MAC_APP;
        }
        return null;
    }

    private static Path executableIn(String programDir) {
        if (StringUtils.isBlank(programDir)) {
            return null;
        }
        Path exe = Paths.get(programDir, "Cryptomator", EXE_NAME);
        return Files.isRegularFile(exe) ? exe : null;
    }

    /** Whether the .cryptomator file type is registered (Windows only). */
    private static boolean isVaultFileAssociated() {
        if (!OSUtil.isWindowsSystem()) {
            return false;
        }
        try {
            // Only the exit code is used, 0 meaning the key exists; output is discarded so it
            // cannot fill a pipe.
            Process process = new ProcessBuilder("reg", "query",
                "HKCR\\.cryptomator").redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
            // Waits at most 5 s so a hung reg process cannot block the caller, and destroys it on
            // timeout.
            if (!process.waitFor(REG_QUERY_TIMEOUT_SECONDS,
                TimeUnit.SECONDS)) {
                process.destroy();
                LOG.warning(".cryptomator: Registry query timed out");
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            LOG.warning(".cryptomator: Unable to query file association. " + e);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then reports no association.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** Starts the Cryptomator application. */
    public static boolean launch() {
        Path executable = findExecutable();
        if (executable == null) {
            LOG.warning("Cryptomator: Executable not found");
            return false;
        }
        // The macOS .app bundle is a directory, so it is opened through the desktop instead of
        // being run as a process.
        if (OSUtil.isMacOS()) {
            return PathUtils.openFile(executable);
        }
        try {
            // The process is started without waiting for it; its output is discarded.
            new ProcessBuilder(executable.toString())
                .redirectErrorStream(true).redirectOutput(Redirect.DISCARD)
                .start();
            return true;
        } catch (IOException e) {
            LOG.warning(executable + ": Unable to start Cryptomator. " + e);
            return false;
        }
    }

    /** Whether the folder is still downloading or local sync is not yet 100%. */
    public static boolean isSyncing(Folder folder) {
        if (folder.isDownloading()) {
            return true;
        }
        // -1 means no known percentage and does not count as syncing, but any other value below
        // 100 does.
        double percentage = folder.getStatistic().getLocalSyncPercentage();
        return percentage != -1 && Double.compare(percentage, 100.0) < 0;
    }

    /** Unlocks the vault of the folder with Cryptomator. */
    public static void unlock(Controller controller, Folder folder) {
        String title = Translation.get("e2ee.unlock.title");
        if (!isInstalled()) {
            DialogFactory.genericDialog(controller, title,
                Translation.get("e2ee.not_installed", DOWNLOAD_URL),
                GenericDialogType.WARN);
            return;
        }
        if (isSyncing(folder)) {
            String[] options = new String[]{Translation.get("general.yes"),
                Translation.get("general.no")};
            // "No", index 1, is preselected; any result other than 0, including closing the
            // dialog, cancels.
            int choice = DialogFactory.genericDialog(controller, title,
                Translation.get("e2ee.unlock.syncing"), options, 1,
                GenericDialogType.QUESTION);
            if (choice != 0) {
                return;
            }
        }
        // The vault may sit in the folder base itself or in one of its subdirs.
        Path vaultRoot = vaultRoot(folder.getLocalBase());
        if (vaultRoot == null) {
            DialogFactory.genericDialog(controller, title,
                Translation.get("e2ee.unlock.no_vault",
                    displayName(folder.getName())), GenericDialogType.WARN);
            return;
        }
        Path vaultFile = vaultRoot.resolve(VAULT_FILE);
        // Opening runs on the IO provider so the caller's thread does not block; it relies on the
        // OS opening the vault file with the app.
        controller.getIOProvider().startIO(() -> {
            if (!PathUtils.openFile(vaultFile)) {
                LOG.warning(vaultFile + ": Unable to open vault with Cryptomator");
            }
        });
    }

    /**
     * Shows a notice when the folder is in sync and has a vault, i.e. ready
     * to be unlocked. Only once.
     */
    public static void notifyWhenReady(Controller controller, Folder folder) {
        folder.addFolderListener(new FolderAdapter() {

            // One flag per listener; since events arrive on the event dispatch thread, a plain
            // boolean is enough.
            private boolean notified;

            @Override
            public void statisticsCalculated(FolderEvent folderEvent) {
                double percentage = folder.getStatistic()
                    .getLocalSyncPercentage();
                // Unlike isSyncing, an unknown percentage of -1 is below 100 here, so the notice
                // also waits.
                if (notified || folder.isDownloading()
                    || Double.compare(percentage, 100.0) < 0
                    || vaultRoot(folder.getLocalBase()) == null) {
                    return;
                }
                notified = true;
                // Removal is deferred to a later event dispatch turn instead of happening inside
                // the listener's own callback; the flag blocks events that arrive before then.
                SwingUtilities.invokeLater(() -> folder.removeFolderListener(this));
                String name = displayName(folder.getName());
                // The notice's action calls unlock, which repeats the install and sync checks when
                // the user clicks.
                controller.getUIController().getApplicationModel()
                    .getNoticesModel().handleNotice(new RunnableNotice(
                    Translation.get("e2ee.ready.title"),
                    Translation.get("e2ee.ready.text", name),
                    () -> unlock(controller, folder),
                    NoticeSeverity.INFORMATION));
            }

            @Override
            public boolean fireInEventDispatchThread() {
                return true;
            }
        });
    }
}
