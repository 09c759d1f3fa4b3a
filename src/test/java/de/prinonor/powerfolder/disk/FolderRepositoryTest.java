/*
 * Drives the folder core of a fully started controller against a fresh temporary directory. Each
 * test starts a Controller through start, creates folders under the configured base directory,
 * then works on them through scans, archive and restore, tags and search, sub-folder sharing,
 * rename, move and removal, or the lifecycle of the search index. Every test shuts its controller
 * down in a finally block. The first test then starts a second controller on the same config file
 * and expects the folder to be mounted again from what the first run kept.
 */
package de.prinonor.powerfolder.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.search.LuceneIndexManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The folder core as the started program holds it: scan, archive, restore, search, remount. */
class FolderRepositoryTest {

    /**
     * JUnit gives each test its own empty directory, which holds the config file, the base
     * directory and the move target, so no test sees another's folders.
     */
    @TempDir
    Path dir;

    /**
     * Writes a minimal config the first time and starts a controller on it; the caller owns the
     * returned controller and must shut it down.
     */
    private Controller start() throws Exception {
        Path config = dir.resolve("folders.config");
        // The file is only written when it is absent, so a second call within the same test starts
        // on the same file and the same base directory.
        if (!Files.exists(config)) {
            // Backslashes become forward slashes because the properties format treats a backslash
            // as an escape character, so a Windows path would otherwise lose its separators when
            // read back.
            Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin\nfolders.base.dir="
                + dir.resolve("base").toString().replace("\\", "/") + "\n");
        }
        Controller controller = new Controller();
        controller.startConfig(config.toString());
        return controller;
    }

    @Test
    void folderScansArchivesRestoresSearchesAndIsRemounted() throws Exception {
        Controller controller = start();
        Path base = dir.resolve("base").resolve("Docs");
        // Created outside the try block so that the remount half of the test can look up the very
        // same folder after the restart.
        FolderInfo folderInfo = FolderInfoFactory.newTopFolder("Docs");
        try {
            Folder folder = controller.getFolderRepository().createFolder(folderInfo,
                new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
            Files.writeString(base.resolve("notes.txt"), "first draft");
            // The scan is expected to report true and to register the new file, so that
            // getFileInfo finds it by its relative name.
            assertTrue(folder.scanLocalFiles());
            FileInfo first = folder.getFileInfo("notes.txt");
            assertNotNull(first);

            Files.writeString(base.resolve("notes.txt"), "second draft, longer");
            assertTrue(folder.scanLocalFiles());
            FileInfo second = folder.getFileInfo("notes.txt");
            // Rewriting the file with new content and scanning again must give the same relative
            // name a higher version than the first scan did.
            assertTrue(second.getVersion() > first.getVersion());

            // Removing the second version deletes the file on disk and leaves a deleted entry in
            // the folder. The archiver is then expected to hold exactly one archived copy for that
            // version.
            folder.removeFilesLocal(second);
            assertFalse(Files.exists(base.resolve("notes.txt")));
            assertTrue(folder.getFileInfo("notes.txt").isDeleted());
            List<FileInfo> archived = folder.getFileArchiver().getArchivedFilesInfos(second);
            assertEquals(1, archived.size());
            // The restore takes the archived copy, the folder's current deleted entry and the
            // target path on disk; the file must then carry the second version's content again.
            assertTrue(folder.getFileArchiver().restore(archived.get(0),
                folder.getFileInfo("notes.txt"), base.resolve("notes.txt")));
            assertEquals("second draft, longer", Files.readString(base.resolve("notes.txt")));

            // Scans again so the restored file is known to the folder before the keyword search
            // below looks for it.
            assertTrue(folder.scanLocalFiles());
            FileInfoCriteria criteria = new FileInfoCriteria();
            criteria.addMySelf(folder);
            criteria.setKeyWords(List.of("notes"));
            assertEquals(List.of("notes.txt"), folder.searchFiles(criteria).stream()
                .map(FileInfo::getRelativeName).toList());
        } finally {
            controller.shutdown();
        }

        // A new controller on the unchanged config file: the folder must come back under the same
        // FolderInfo and the same local base, with its file still known.
        Controller again = start();
        try {
            Folder remounted = again.getFolderRepository().getFolder(folderInfo);
            assertNotNull(remounted);
            assertEquals(base, remounted.getLocalBase());
            assertNotNull(remounted.getFileInfo("notes.txt"));
        } finally {
            again.shutdown();
        }
    }

    @Test
    void tagsSuggestedSubFolderKeepsItsIndexAndFolderIsRenamedMovedRemoved() throws Exception {
        Controller controller = start();
        try {
            FolderRepository repository = controller.getFolderRepository();
            Path base = dir.resolve("base").resolve("Team");
            // The sub directory and both files exist before the folder is created, so that the
            // first scan sees the whole tree.
            Files.createDirectories(base.resolve("sub"));
            Files.writeString(base.resolve("plan.txt"), "plan");
            Files.writeString(base.resolve("sub").resolve("inner.txt"), "inner");
            Folder folder = repository.createFolder(FolderInfoFactory.newTopFolder("Team"),
                new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
            assertTrue(folder.scanLocalFiles());

            folder.changeTags(folder.getFileInfo("plan.txt"), "urgent,review", null);
            boolean suggested = false;
            // The tag shows up in the suggestions only after some delay, so the loop polls up to
            // 50 times, 100 ms apart, which is about 5 seconds, and stops as soon as "urgent"
            // appears for the prefix "ur".
            for (int i = 0; i < 50 && !suggested; i++) {
                suggested = folder.getSearchIndexManager()
                    .suggestTerms(LuceneIndexManager.FIELD_TAGS, "ur").containsKey("urgent");
                Thread.sleep(100);
            }
            assertTrue(suggested);

            // Shares the sub directory as a folder of its own. It is scanned separately and must
            // find inner.txt through its own search after it stops inheriting permissions.
            Folder sub = folder.share((DirectoryInfo) FileInfoFactory.lookupInstance(folder,
                base.resolve("sub")));
            assertTrue(sub.scanLocalFiles());
            sub.setInheritsPermissions(false);
            assertNotNull(sub.getFileInfo("inner.txt"));
            FileInfoCriteria criteria = new FileInfoCriteria();
            criteria.addMySelf(sub);
            criteria.setKeyWords(List.of("inner"));
            assertEquals(List.of("inner.txt"), sub.searchFiles(criteria).stream()
                .map(FileInfo::getRelativeName).toList());

            // Renaming returns a new FolderInfo, and from then on only that FolderInfo is used to
            // look the folder up in the repository.
            FolderInfo renamed = repository.renameFolder(folder.getInfo(), "Team 2");
            assertEquals("Team 2", renamed.getName());
            assertEquals("Team 2", repository.getFolder(renamed).getName());

            Path newBase = dir.resolve("elsewhere");
            // The move returns the folder object to use from here on; its files must now sit under
            // the new base and no longer under the old one.
            Folder moved = repository.moveLocalFolder(repository.getFolder(renamed), newBase);
            assertEquals(newBase, moved.getLocalBase());
            assertTrue(Files.exists(newBase.resolve("plan.txt")));
            assertFalse(Files.exists(base.resolve("plan.txt")));

            // With this flag the folder is expected to leave the repository while plan.txt stays
            // in the directory it was moved to.
            repository.removeFolder(moved, true);
            assertNull(repository.getFolder(renamed));
            assertTrue(Files.exists(newBase.resolve("plan.txt")));
        } finally {
            controller.shutdown();
        }
    }

    @Test
    void searchIndexKeepsItsLastBuildAndStaysDeletedAfterShutdown() throws Exception {
        Controller controller = start();
        try {
            Path base = dir.resolve("base").resolve("Rebuilt");
            Files.createDirectories(base);
            Files.writeString(base.resolve("alpha.txt"), "one");
            Files.writeString(base.resolve("beta.txt"), "two");
            Folder folder = controller.getFolderRepository().createFolder(
                FolderInfoFactory.newTopFolder("Rebuilt"),
                new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 5));
            assertTrue(folder.scanLocalFiles());
            LuceneIndexManager index = folder.getSearchIndexManager();
            // The first rebuild gives the build that the failing rebuild further down must keep.
            index.rebuildNow();
            // A tag longer than the longest term of the index makes adding the file fail.
            folder.changeTags(folder.getFileInfo("beta.txt"), "x".repeat(40_000), null);
            // The build time is taken after the failing tag change, so the second rebuild is
            // expected to leave both this time and the searchable content of the earlier build
            // unchanged.
            long built = index.getBuildTime();
            index.rebuildNow();
            assertEquals(List.of("beta.txt"), index.search(List.of("beta"), 10));
            assertEquals(built, index.getBuildTime());

            // A search and a suggestion that got past the first check wait for the index while it
            // is shut down and deleted.
            Thread search = new Thread(() -> index.search(List.of("plan"), 10));
            Thread suggest = new Thread(() -> index.suggestTerms(LuceneIndexManager.FIELD_TAGS, ""));
            long deadline = System.currentTimeMillis() + 30_000;
            // Holding the index's monitor keeps both threads waiting on it. The loop waits until
            // both report BLOCKED, or until 30 seconds have passed, so that shutdown and deletion
            // happen before either thread can enter.
            synchronized (index) {
                search.start();
                suggest.start();
                while ((search.getState() != Thread.State.BLOCKED
                    || suggest.getState() != Thread.State.BLOCKED)
                    && System.currentTimeMillis() < deadline)
                {
                    Thread.sleep(10);
                }
                // The index is shut down and its files deleted while this thread still holds the
                // monitor; the waiting search and suggestion only run afterwards, against an index
                // that is already gone.
                index.shutdown(true);
            }
            search.join(30_000);
            suggest.join(30_000);
            // After the blocked calls have ended, this call must not bring the deleted index
            // directory back.
            index.rebuildIndexIfRequired();
            assertFalse(Files.exists(folder.getSystemSubDir()
                .resolve(LuceneIndexManager.INDEX_DIR_NAME)));
        } finally {
            controller.shutdown();
        }
    }
}
