/*
 * Tells the creator of a file link, and the recipients that the upload form of the link's folder
 * names (the folder's owner, its admins, further addresses), which files a visitor uploaded
 * through it. Uploads of one visitor to one link are collected for a short while, then one mail
 * to each recipient lists them with the visitor's name and address, in the recipient's language.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.api.FileLinkAPIServlet;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the names of uploaded files per link and uploader, and the upload that opens a batch
 * schedules send on the controller after collectMillis. send takes the batch out of the map, marks
 * it sent and looks up the link. It then gathers the recipients: the link's creator first, then
 * whoever the folder's upload form enables, each address once, kept with the language of the
 * account that added it first. Each recipient gets one mail listing the files, worded through a
 * Translator from the maintenance folder's resources. Uploads and send share a Pending: its
 * monitor and its sent flag decide whether a file joins that batch or starts a new one.
 */
public class UploadNotifier extends PFComponent {

    /** Uploads within this time (2 minutes; tests shorten it) go into one mail. */
    public static long collectMillis = 2 * 60 * 1000L;

    /**
     * Holds the open batch for each key "linkId|uploaderMail". send removes the batch, so the next
     * upload for that key opens a new one.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public UploadNotifier(Controller controller) {
        super(controller);
    }

    /**
     * Adds an uploaded file to the mails about the link; the first file of a visitor schedules
     * them.
     */
    public void scheduleNotification(String linkId, String uploaderMail, String uploaderName,
        String fileName)
    {
        Reject.ifBlank(linkId, "Link id");
        String key = linkId + '|' + uploaderMail;
        // This is an array so the lambda can set it. It becomes true only if this call's
        // computeIfAbsent created a Pending, so each batch gets one scheduled send.
        boolean[] created = new boolean[1];
        boolean added = false;
        // The loop repeats when the Pending found was already marked sent. send removed it from
        // the map before marking it, so the next computeIfAbsent creates a fresh batch and the
        // file is not lost.
        while (!added) {
            Pending p = pending.computeIfAbsent(key, k -> {
                created[0] = true;
                return new Pending(linkId, uploaderMail, uploaderName);
            });
            // The check runs under the same monitor send takes to set sent. A file is therefore
            // either in the batch before it is sealed or goes to a new one.
            synchronized (p) {
                if (!p.sent) {
                    p.files.add(fileName);
                    added = true;
                }
            }
        }
        // Only the call that created the batch schedules it. Later uploads in the window only add
        // their file.
        if (created[0]) {
            getController().schedule(() -> send(key), collectMillis);
        }
    }

    private void send(String key) {
        // Removing the batch first means uploads arriving from now on build a new batch instead of
        // this one.
        Pending p = pending.remove(key);
        if (p == null) {
            return;
        }
        // From here on no scheduleNotification adds to p. Callers that still find it retry, as
        // described at the loop.
        synchronized (p) {
            p.sent = true;
        }
        DAOProvider database = DAOProvider.getInstance(getController());
        FileLink link = database.getFileLinkDAO().findByID(p.linkId);
        // If the link was deleted within the collect window, the batch is dropped without any
        // mail.
        if (link == null) {
            logFine("Upload notification dropped, link " + p.linkId + " gone");
            return;
        }
        MailSender mailSender = MailSender.getInstance(getController());
        // Address to the language of its mail (null: the default language).
        Map<String, String> recipients = new LinkedHashMap<>();
        // The creator goes in first, so putIfAbsent keeps the creator's language if the form names
        // the same address again.
        if (link.getCreator() != null) {
            addAccount(recipients, mailSender,
                database.getAccountDAO().findByOid(link.getCreator().getOID()));
        }
        addFormRecipients(recipients, mailSender, database, link.getFolderInfo());
        if (recipients.isEmpty()) {
            logFine("Upload notification dropped, no mail address to notify of link " + link);
            return;
        }
        List<String> files;
        synchronized (p) {
            // The copy is taken under the monitor that guarded every add. No adds follow once sent
            // is set.
            files = new ArrayList<>(p.files);
        }
        for (Map.Entry<String, String> recipient : recipients.entrySet()) {
            Translator t = Translator.findOrCreate(database.getMaintenanceFolderManager()
                .getResourcesClassLoader(), recipient.getValue());
            StringBuilder body = new StringBuilder();
            // The link's display name is used when it has one; otherwise its id is used.
            body.append(t.get("upload_notification.text", p.uploaderName, p.uploaderMail,
                link.getDisplayName() != null ? link.getDisplayName() : link.getId()));
            body.append("\n\n");
            for (String file : files) {
                body.append("- ").append(file).append('\n');
            }
            // A failed send is only logged, and the loop goes on to the next recipient.
            if (!mailSender.sendMail(recipient.getKey(),
                t.get("upload_notification.subject", p.uploaderName), body.toString()))
            {
                logWarning("Unable to send upload notification to " + recipient.getKey());
            }
        }
    }

    /** Adds those whom the upload form of the folder names: its owner, admins and addresses. */
    private void addFormRecipients(Map<String, String> recipients, MailSender mailSender,
        DAOProvider database, FolderInfo folderInfo)
    {
        // If the folder is not loaded, an empty form is used. It enables no recipients, so only
        // the creator is notified.
        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        JSONObject form;
        try {
            form = folder != null ? FileLinkAPIServlet.getUploadFormMetaData(folder)
                : new JSONObject();
        } catch (IOException | JSONException e) {
            // An unreadable form skips all form recipients; the creator stays on the list.
            logWarning("Unable to read the upload form of " + folderInfo + ": " + e);
            return;
        }
        // optBoolean gives false for a missing key, so each group is off unless the form sets it.
        if (form.optBoolean("notifyOwner")) {
            addAccount(recipients, mailSender,
                database.getAccountDAO().findOwnerOfFolder(folderInfo));
        }
        if (form.optBoolean("notifyAdmins")) {
            for (Account account : database.getAccountDAO().findAllWithFolder(folderInfo)) {
                // Only accounts whose allowed access equals ADMIN are added; any other mode is
                // not.
                if (account.getAllowedAccess(folderInfo) == AccessMode.ADMIN) {
                    addAccount(recipients, mailSender, account);
                }
            }
        }
        if (form.optBoolean("notifyAdditional")) {
            for (String address : form.optString("mails").split("[,;\\s]+")) {
                if (MailSender.isMailableAddress(address)) {
                    // A null language means the default. putIfAbsent keeps an account's language
                    // if that address was already added.
                    recipients.putIfAbsent(address, null);
                }
            }
        }
    }

    private static void addAccount(Map<String, String> recipients, MailSender mailSender,
        Account account)
    {
        String to = mailSender.getEmailAddress(account);
        // Accounts without a mail address are skipped.
        if (to != null) {
            recipients.putIfAbsent(to, account.getLanguage());
        }
    }

    /**
     * Holds one batch. files and sent are guarded by the Pending's own monitor.
     */
    private static final class Pending {
        private final String linkId;
        private final String uploaderMail;
        private final String uploaderName;
        private final List<String> files = new ArrayList<>();
        private boolean sent;

        Pending(String linkId, String uploaderMail, String uploaderName) {
            this.linkId = linkId;
            this.uploaderMail = uploaderMail;
            this.uploaderName = uploaderName;
        }
    }
}
