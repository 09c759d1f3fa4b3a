/*
 * Tells the creator of a file link which files a visitor uploaded through it. Uploads of one
 * visitor to one link are collected for a short while, then one mail lists them with the
 * visitor's name and address, in the creator's language.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadNotifier extends PFComponent {

    /** Uploads within 2 minutes go into one mail. */
    static final long COLLECT_MILLIS = 2 * 60 * 1000L;

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public UploadNotifier(Controller controller) {
        super(controller);
    }

    /**
     * Adds an uploaded file to the mail for the link's creator; the first file of a visitor
     * schedules the mail.
     */
    public void scheduleNotification(String linkId, String uploaderMail, String uploaderName,
        String fileName)
    {
        Reject.ifBlank(linkId, "Link id");
        String key = linkId + '|' + uploaderMail;
        boolean[] created = new boolean[1];
        Pending p = pending.computeIfAbsent(key, k -> {
            created[0] = true;
            return new Pending(linkId, uploaderMail, uploaderName);
        });
        synchronized (p) {
            p.files.add(fileName);
        }
        if (created[0]) {
            getController().schedule(() -> send(key), COLLECT_MILLIS);
        }
    }

    private void send(String key) {
        Pending p = pending.remove(key);
        if (p == null) {
            return;
        }
        DAOProvider database = DAOProvider.getInstance(getController());
        FileLink link = database.getFileLinkDAO().findByID(p.linkId);
        if (link == null || link.getCreator() == null) {
            logFine("Upload notification dropped, link " + p.linkId + " or its creator gone");
            return;
        }
        Account creator = database.getAccountDAO().findByOid(link.getCreator().getOID());
        MailSender mailSender = MailSender.getInstance(getController());
        String to = creator != null ? mailSender.getEmailAddress(creator) : null;
        if (StringUtils.isBlank(to)) {
            logFine("Upload notification dropped, no mail address of link creator "
                + link.getCreator());
            return;
        }
        Translator t = Translator.findOrCreate(database.getMaintenanceFolderManager()
            .getResourcesClassLoader(), creator.getLanguage());
        List<String> files;
        synchronized (p) {
            files = new ArrayList<>(p.files);
        }
        StringBuilder body = new StringBuilder();
        body.append(t.get("upload_notification.text", p.uploaderName, p.uploaderMail,
            link.getDisplayName() != null ? link.getDisplayName() : link.getId()));
        body.append("\n\n");
        for (String file : files) {
            body.append("- ").append(file).append('\n');
        }
        if (!mailSender.sendMail(to, t.get("upload_notification.subject", p.uploaderName),
            body.toString()))
        {
            logWarning("Unable to send upload notification to " + to);
        }
    }

    private static final class Pending {
        private final String linkId;
        private final String uploaderMail;
        private final String uploaderName;
        private final List<String> files = new ArrayList<>();

        Pending(String linkId, String uploaderMail, String uploaderName) {
            this.linkId = linkId;
            this.uploaderMail = uploaderMail;
            this.uploaderName = uploaderName;
        }
    }
}
