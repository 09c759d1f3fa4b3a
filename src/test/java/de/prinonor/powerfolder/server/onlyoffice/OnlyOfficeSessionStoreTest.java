/*
 * Stores document-editor sessions through a DAO from a database opened directly on a bare
 * Controller, with no server started. A collaborative edit session is shared by every user of the
 * same file, while a view session is separate. Renaming a file carries its sessions along, and
 * purging drops sessions left untouched for longer than the given age, reporting each one to a
 * callback.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.db.DAOProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editing sessions of the document server, kept in the database the server plugin opens. */
class OnlyOfficeSessionStoreTest {

    /**
     * An instance field, so each test gets its own database directory.
     */
    @TempDir
    Path dir;

    @Test
    void collaborativeSessionsAreSharedPerFileRenamedTouchedAndPurged() throws Exception {
        Controller controller = new Controller();
        DAOProvider db = TestServer.openDatabase(controller, dir);
        try {
            OnlyOfficeSessionDAO sessions = db.getOnlyOfficeSessionDAO();
            FolderInfo docs = FolderInfoFactory.newTopFolder("Docs");
            FileInfo plan = FileInfoFactory.lookupInstance(docs, "plan.docx");
            // The accounts are only built in memory; the session store needs only their data.
            Account anna = new Account("oid-anna", "anna");
            Account ben = new Account("oid-ben", "ben");

            OnlyOfficeSession edit = sessions.createSession(
                OnlyOfficeSession.Type.COLLABORATIVE_EDIT, anna, plan);
            // A second collaborative edit of the same file by another user returns the existing
            // session, so the id matches.
            assertEquals(edit.getId(), sessions.createSession(
                OnlyOfficeSession.Type.COLLABORATIVE_EDIT, ben, plan).getId());
            OnlyOfficeSession view = sessions.createSession(OnlyOfficeSession.Type.USER_VIEW,
                ben, plan);
            assertNotEquals(edit.getId(), view.getId());
            assertEquals(2, sessions.getAllSessions().size());

            // The count 2 covers the edit session and the view session, both of them on plan.docx.
            assertEquals(2, sessions.renameFileSessions(docs.getId(), "plan.docx", "final.docx"));
            // After the rename, the edit session is found under the new file name.
            OnlyOfficeSession renamed = sessions.createSession(
                OnlyOfficeSession.Type.COLLABORATIVE_EDIT, anna,
                FileInfoFactory.lookupInstance(docs, "final.docx"));
            assertEquals(edit.getId(), renamed.getId());

            List<String> purged = new ArrayList<>();
            // With a maximum age of 60,000 ms nothing is old enough to purge.
            sessions.purgeSessions(60_000, s -> purged.add(s.getId()));
            assertEquals(List.of(), purged);
            Thread.sleep(50);
            sessions.touchSession(view.getId());
            // After 50 ms of sleep only the view session is touched, so with a 25 ms age only the
            // edit session is purged and passed to the callback.
            sessions.purgeSessions(25, s -> purged.add(s.getId()));
            assertEquals(List.of(edit.getId()), purged);
            sessions.deleteSession(view.getId());
            // The purge also removed the edit session, so deleting the view session leaves the
            // store empty.
            assertTrue(sessions.getAllSessions().isEmpty());
        } finally {
            // The database is shut down before the controller whose settings opened it.
            db.shutdown();
            controller.shutdown();
        }
    }
}
