/*
 * Emails the person whose file version was overwritten in a file conflict, with a download link to
 * that archived version. problemAdded keeps only FileConflictProblem events and schedules the work
 * off the calling thread. notifyConflict reads the configured notifier type on every event and
 * takes the last archived version. It then resolves a recipient: "pf" uses the email of the
 * editor's account, and "fs_user" builds an address from the archived file's owner name plus a
 * configured extension. sendNotification renders the template and sends it, and removes the
 * problem only when the mail was sent.
 */
package de.prinonor.powerfolder.pro.conflict;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.account.AccountContextRunnable;
import de.prinonor.powerfolder.server.clientserver.ServerFolderService;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.util.EmailTemplate;
import de.prinonor.powerfolder.server.util.MailSender;
import de.prinonor.powerfolder.server.web.WebSupport.AccountContextBuilder;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class ConflictNotificationListener extends PFComponent
        implements ProblemListener {

    public ConflictNotificationListener(Controller controller) {
        super(controller);
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    @Override
    public void problemAdded(Problem problem) {
        if (!(problem instanceof FileConflictProblem)) {
            return;
        }
        // Scheduled with zero delay so that lookups and mail sending don't block the caller.
        // Runtime exceptions are logged instead of leaving the scheduled task.
        getController().schedule(() -> {
            try {
                notifyConflict((FileConflictProblem) problem);
            } catch (RuntimeException e) {
                logWarning(problem + ": Failed to send file conflict notification: " + e, e);
            }
        }, 0);
    }

    private void notifyConflict(FileConflictProblem problem) {
        String notifierType = ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE
                .getValue(getController());
        // A blank type turns notifications off at runtime, even though the listener stays
        // registered.
        if (StringUtils.isBlank(notifierType)) {
            return;
        }
        FileInfo fileInfo = problem.getFileInfo();
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        List<FileInfo> archivedFilesInfos = folder.getFileArchiver()
                .getArchivedFilesInfos(fileInfo);
        if (archivedFilesInfos.isEmpty()) {
            logInfo("There are no archived versions of the file " + fileInfo);
            return;
        }
        // The last entry of the archive list is taken as the version to report.
        FileInfo archivedVersion = archivedFilesInfos.get(archivedFilesInfos.size() - 1);
        // Trimmed and case-insensitive, so " PF " matches. Any other non-blank value matches
        // neither branch and sends nothing.
        if ("pf".equalsIgnoreCase(notifierType.trim())) {
            notifyPfUser(archivedVersion, folder, problem);
        } else if ("fs_user".equalsIgnoreCase(notifierType.trim())) {
            notifyFsUser(archivedVersion, folder, problem);
        }
    }

    private void notifyPfUser(FileInfo archivedVersion, Folder folder, Problem problem) {
        AccountInfo accountInfo = archivedVersion.getModifiedByAccount();
        // UNKNOWN_FROM_ARCHIVE is compared by identity as a marker. In that case the account of
        // the node that made the change is used instead.
        if (accountInfo == null || accountInfo == FileInfo.UNKNOWN_FROM_ARCHIVE) {
            // Fallback
            MemberInfo memberInfo = archivedVersion.getModifiedBy();
            accountInfo = memberInfo != null
                ? memberInfo.getNode(getController(), true).getAccountInfo()
                : null;
        }
        if (accountInfo == null || accountInfo == FileInfo.UNKNOWN_FROM_ARCHIVE) {
            logInfo(archivedVersion + ": overwritten version has no known account, skipping conflict notification");
            return;
        }
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
                .findByUsername(accountInfo.getUsername());
        if (account == null || account.getEmails().isEmpty()) {
            logInfo(accountInfo.getUsername() + ": no account or email found, skipping conflict notification for " + archivedVersion);
            return;
        }
        // Only the account's first email address is notified.
        String email = account.getEmails().get(0);
        sendNotification(email, accountInfo.getDisplayName(), folder, archivedVersion, problem);
    }

    private void notifyFsUser(FileInfo archivedVersion, Folder folder, Problem problem) {
        UserPrincipal owner;
        try {
            owner = Files.getOwner(folder.getFileArchiver().getArchivedFile(archivedVersion));
        } catch (IOException e) {
            logWarning("Couuld not identify owner of file " + archivedVersion, e);
            return;
        }
        String fsUsername = owner.getName();
        // Strip off a possible leading NT_DOMAIN
        int index = fsUsername.indexOf('\\');
        if (index > 0) {
            fsUsername = fsUsername.substring(index + 1);
        }
        String emailAddress = fsUsername + "@" + ConfigurationProEntry.CONFLICT_NOTIFIER_EXTENSION.getValue(getController());
        emailAddress = emailAddress.replace("@@", "@"); // in case extension starts with @
        if (!Util.isValidEmail(emailAddress)) {
            logWarning("Email address is not valid: " + emailAddress + " on " + archivedVersion);
            return;
        }
        // The greeting uses the full owner name, including any domain prefix.
        sendNotification(emailAddress, owner.getName(), folder, archivedVersion, problem);
    }

    private void sendNotification(String emailAddress, String displayName, Folder folder,
                                  FileInfo archivedVersion, Problem problem) {
        Path archivedFile = folder.getFileArchiver().getArchivedFile(archivedVersion);
        // The version may no longer be in the archive by the time this runs; then no mail is sent.
        if (archivedFile == null || Files.notExists(archivedFile)) {
            logWarning(archivedVersion + ": overwritten version v" + archivedVersion.getVersion() + " not found in archive, skipping conflict notification");
            return;
        }
        ServerFolderService serverFolderService = (ServerFolderService) ServiceRegistry
                .getService(getController(), FolderService.class);
        // The link is built under the server account's context. The version goes in the query, so
        // version 3 ends in "?v=3".
        String downloadLink = AccountContextRunnable.runAsServerAccount(getController(), () ->
                serverFolderService.getDownloadLinkForTemplate(archivedVersion)
                        + "?v=" + archivedVersion.getVersion());
        VelocityContext velocityContext = new VelocityContext();
        new AccountContextBuilder(getController()).populate(velocityContext);
        velocityContext.put("username", displayName);
        velocityContext.put("folderName", folder.getLocalizedName());
        velocityContext.put("fileName", archivedVersion.getRelativeName());
        velocityContext.put("downloadLink", downloadLink);
        // Mail text uses the server's default language, not a per-recipient language.
        Translator translator = Translator.findOrCreate(null,
                DAOProvider.getInstance(getController()).getMaintenanceFolderManager()
                        .getResourcesClassLoader(), null);
        velocityContext.put("t", translator);
        MailSender mailSender = MailSender.getInstance(getController());
        String render = EmailTemplate.NOTIFY_ON_FILE_CONFLICT.render(getController(), velocityContext);
        boolean sent = mailSender.sendMail(emailAddress, translator.get("mail.subject.notify_on_file_conflict", displayName,
                folder.getLocalizedName()), render);
        if (sent) {
            if (isInfo()) {
                logInfo("File conflict email sent to " + emailAddress + " for file " + archivedVersion);
            }
            // Only a sent mail clears the problem. After a failed send the conflict stays on the
            // folder.
            folder.removeProblem(problem);
        } else {
            logWarning("FileConflict EMail was not sent to " + emailAddress);
        }
    }

    /**
     * Nothing to do when a problem goes away.
     */
    @Override
    public void problemRemoved(Problem problem) {

    }
}
