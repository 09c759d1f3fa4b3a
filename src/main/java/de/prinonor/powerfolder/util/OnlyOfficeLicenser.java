/*
 * Keeps the ONLYOFFICE licence file of the server: onlyoffice/license.json in the maintenance
 * folder (so every server of a cluster sees it) lists the accounts that opened the document editor
 * within the last LICENSE_PERIOD_DAYS days with their last use, and their count, which is what the
 * editor licence is counted by and what the licence report sends. updateOnlyOfficeLicenseFile
 * records one use of an account; writeOnlyOfficeLicenseFile drops uses older than the period and
 * writes the file again.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.MaintenanceFolderManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlyOfficeLicenser extends PFComponent {

    /** Name of the licence file in the ONLYOFFICE directory of the maintenance folder. */
    public static final String LICENSE_FILE = "license.json";
    /** Uses older than this no longer count. */
    public static final int LICENSE_PERIOD_DAYS = 30;

    /** One writer at a time per JVM; the file is rewritten whole. */
    private static final Object LOCK = new Object();

    public OnlyOfficeLicenser(Controller controller) {
        super(controller);
    }

    /** Records that the account used the document editor now and writes the file. */
    public void updateOnlyOfficeLicenseFile(Account account) {
        if (account == null) {
            return;
        }
        synchronized (LOCK) {
            Path file = getLicenseFile();
            if (file == null) {
                return;
            }
            JSONObject users = readUsers(file);
            users.put(account.getOID(), Instant.now().toString());
            write(file, users);
        }
    }

    /** Drops the uses older than the licence period and writes the file. */
    public void writeOnlyOfficeLicenseFile() {
        synchronized (LOCK) {
            Path file = getLicenseFile();
            if (file == null) {
                return;
            }
            write(file, readUsers(file));
        }
    }

    /** @return the licence file, null without a maintenance folder. */
    private Path getLicenseFile() {
        DAOProvider database = DAOProvider.getInstance(getController());
        Folder folder = database != null
            ? database.getMaintenanceFolderManager().getMaintenanceFolder() : null;
        if (folder == null) {
            logFine("No maintenance folder, ONLYOFFICE licence file not written");
            return null;
        }
        return folder.getLocalBase().resolve(MaintenanceFolderManager.ONLYOFFICE_DIR)
            .resolve(LICENSE_FILE);
    }

    /** @return account OID to last use (ISO instant), read from the file; empty if none. */
    private JSONObject readUsers(Path file) {
        JSONObject users = new JSONObject();
        if (Files.notExists(file)) {
            return users;
        }
        try {
            JSONObject content = new JSONObject(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONArray list = content.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject user = list.getJSONObject(i);
                users.put(user.getString("account"), user.getString("lastUse"));
            }
        } catch (IOException | JSONException e) {
            logWarning("Unable to read ONLYOFFICE licence file " + file + ": " + e);
        }
        return users;
    }

    private void write(Path file, JSONObject users) {
        Instant oldest = Instant.now().minusMillis(TimeUnit.DAYS.toMillis(LICENSE_PERIOD_DAYS));
        JSONArray list = new JSONArray();
        for (String oid : users.keySet()) {
            String lastUse = users.getString(oid);
            try {
                if (Instant.parse(lastUse).isBefore(oldest)) {
                    continue;
                }
            } catch (RuntimeException e) {
                continue;
            }
            list.put(new JSONObject().put("account", oid).put("lastUse", lastUse));
        }
        JSONObject content = new JSONObject();
        content.put("server", getController().getMySelf() != null
            ? getController().getMySelf().getId() : null);
        content.put("updated", Instant.now().toString());
        content.put("periodDays", LICENSE_PERIOD_DAYS);
        content.put("activeUsers", list.length());
        content.put("users", list);
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(LICENSE_FILE + ".writing");
            Files.write(temp, content.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (isFine()) {
                logFine("ONLYOFFICE licence file written: " + list.length() + " active users");
            }
        } catch (IOException e) {
            logWarning("Unable to write ONLYOFFICE licence file " + file + ": " + e);
        }
    }
}
