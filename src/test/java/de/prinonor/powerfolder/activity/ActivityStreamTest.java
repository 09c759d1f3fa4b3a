/*
 * Starts the whole server in a directory under target and creates a folder there. The test writes
 * plan.txt twice, scanning after each write, then waits until the activity stream records a create
 * and a modify for that file. It then queries these records by time, by type and by initiator for
 * the admin account. Next it hands an invitation from admin to a new account, bob, straight to
 * InvitationActivityListener and checks that it is listed as received for the admin. ofPlan
 * narrows every file query to the test's own file, so items from the server's other folders do not
 * count. waitFor polls through TestServer.await because the server records activity in the
 * background.
 */
package de.prinonor.powerfolder.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.ActivityType;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.invitation.PowerFolderServerPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The activity stream of the started server: scanned file changes and invitations. */
class ActivityStreamTest {

    @Test
    void scannedChangesAndInvitationsAreRecordedAndQueried() throws Exception {
        // Not under the temp dir: the server's storage guard refuses folder bases there.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target",
            "guarded-dirs").toAbsolutePath()), "activity");
        try (TestServer server = TestServer.start(dir, Map.of())) {
            ActivityController activity = PowerFolderServerPlugin.getInstance(
                server.controller()).getActivityController();
            assertNotNull(activity, "the stream is on by default");
            Account admin = server.db().getAccountDAO().findByUsername("admin");
            // Set one second back so that items recorded right after this line fall safely after
            // it.
            Date start = new Date(System.currentTimeMillis() - 1000);

            FolderInfo info = FolderInfoFactory.newTopFolder("Stream");
            Path base = dir.resolve("folders").resolve("Stream");
            Folder folder = server.controller().getFolderRepository().createFolder(info,
                new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
            // Written beside the folder and moved in whole: the server scans the new folder in the
            // background too, and must not see the file half written.
            writeWhole(dir, base.resolve("plan.txt"), "first");
            // The first scan sees the new file and the second sees the changed one.
            assertTrue(folder.scanLocalFiles());
            // The new text also differs in length, so the file changes in size as well as in
            // content.
            writeWhole(dir, base.resolve("plan.txt"), "second, longer");
            assertTrue(folder.scanLocalFiles());

            // Changes no account can be traced to count for the admin.
            List<ActivityItem> items = waitFor(() -> ofPlan(activity.getActivitySince(admin,
                start)), 2);
            // Sorted by the enum's order, so the check does not depend on the order the query
            // answers in.
            assertEquals(List.of(ActivityType.FILE_CREATED, ActivityType.FILE_MODIFIED),
                items.stream().map(ActivityItem::getType).sorted().toList());
            assertEquals(1, ofPlan(activity.getActivityByType(admin,
                ActivityType.FILE_MODIFIED)).size());
            // Both the create and the modify are found with the admin as initiator.
            assertEquals(2, ofPlan(activity.getActivityByInitiator(admin)).size());

            Account bob = server.createAccount("bob", "Bob-Pass-1", false);
            Invitation invitation = new Invitation(FolderPermission.read(info));
            invitation.setSender("admin");
            invitation.setRecipient("bob");
            // The listener is called directly, so the check needs no invitation to actually reach
            // bob.
            new InvitationActivityListener(activity).invitationReceived(admin, invitation);
            List<ActivityItem> received = activity.getActivityByType(admin,
                ActivityType.INVITATION_RECEIVED);
            assertEquals(1, received.size());
            assertNotNull(received.get(0).getInvitationActivity());
            // bob is the recipient, not the initiator, so nothing is listed for him.
            assertTrue(activity.getActivityByInitiator(bob).isEmpty());
        }
    }

    /** The items of the file plan.txt in the test's folder. */
    private static List<ActivityItem> ofPlan(List<ActivityItem> items) {
        // getFileActivity is null for items that are not file changes, such as the invitation,
        // hence the null check before the names are read.
        return items.stream().filter(item -> item.getFileActivity() != null
            && "Stream".equals(item.getFileActivity().getFolderName())
            && "plan.txt".equals(item.getFileActivity().getRelativeName())).toList();
    }

    private static void writeWhole(Path dir, Path file, String text) throws Exception {
        // The temp file lies in dir, which also holds the folder base, so the move stays on one
        // file system and can be atomic. REPLACE_EXISTING lets the second write replace the first.
        Files.move(Files.writeString(dir.resolve("plan.tmp"), text), file,
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static List<ActivityItem> waitFor(java.util.function.Supplier<List<ActivityItem>> query,
        int count) throws Exception
    {
        // Answers the last query result even if count was not reached within 30 s; the check on
        // the types after it then fails.
        return TestServer.await(query::get, items -> items.size() >= count);
    }
}
