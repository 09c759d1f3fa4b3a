/*
 * Avatars and thumbnails on the whole server: an avatar is stored in two sizes in the maintenance
 * folder (and scanned into it), looked up by size and name, and deleted; a picture in a folder
 * gets a thumbnail in the folder's system directory.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.TestServer;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvatarCacheTest {

    @TempDir
    Path dir;

    @Test
    void avatarsInTwoSizesAndFolderThumbnails() throws Exception {
        // Runs with default server settings.
        try (TestServer server = TestServer.start(dir, Map.of())) {
            Path picture = dir.resolve("portrait.png");
            // A square 400x400 picture, larger than both stored sizes, so both are scaled down.
            ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png",
                picture.toFile());
            AvatarCache avatars = AvatarCache.getInstance(server.controller());
            avatars.storeAvatarFromFile(picture, "ANNA-OID");

            Folder maintenance = server.db().getMaintenanceFolderManager().getMaintenanceFolder();
            Path avatarDir = maintenance.getLocalBase().resolve("resources/web-resources/avatars");
            // A request for size 100 gets the 256 file, while 32 gets the 32 file.
            assertEquals(avatarDir.resolve("ANNA-OID_256.png"), avatars.getAvatarPath("ANNA-OID", 100));
            assertEquals(avatarDir.resolve("ANNA-OID_32.png"), avatars.getAvatarPath("ANNA-OID", 32));
            // Reading the files back shows the 400-pixel input was scaled to exactly 256 and 32
            // wide.
            assertEquals(256, ImageIO.read(avatarDir.resolve("ANNA-OID_256.png").toFile()).getWidth());
            assertEquals(32, ImageIO.read(avatarDir.resolve("ANNA-OID_32.png").toFile()).getWidth());
            assertTrue(avatars.hasAvatar("ANNA-OID"));
            // The timestamp is the modification time, in milliseconds, of the 256 version.
            assertEquals(Files.getLastModifiedTime(avatarDir.resolve("ANNA-OID_256.png")).toMillis(),
                avatars.getAvatarTimestamp("ANNA-OID"));
            // The stored file is scanned into the maintenance folder under its path relative to
            // that folder's base.
            FileInfo scanned = maintenance.getFileInfo(
                "resources/web-resources/avatars/ANNA-OID_32.png");
            assertNotNull(scanned);
            assertFalse(scanned.isDeleted());

            // After deletion, hasAvatar is false, the timestamp is -1, and the file record stays
            // in the folder marked deleted.
            avatars.deleteAvatar("ANNA-OID");
            assertFalse(avatars.hasAvatar("ANNA-OID"));
            assertEquals(-1, avatars.getAvatarTimestamp("ANNA-OID"));
            assertTrue(maintenance.getFileInfo("resources/web-resources/avatars/ANNA-OID_32.png")
                .isDeleted());

            Path base = dir.resolve("folders/anna/Photos");
            Folder photos = server.controller().getFolderRepository().createFolder(
                FolderInfoFactory.newTopFolder("Photos"),
                new FolderSettings(base, SyncProfile.AUTOMATIC_SYNCHRONIZATION, 1));
            // The copy only becomes a FileInfo after the scan, and getThumbnail needs that
            // FileInfo.
            Files.copy(picture, base.resolve("beach.png"));
            assertTrue(photos.scanLocalFiles());
            Path thumbnail = avatars.getThumbnail(photos.getFileInfo("beach.png"), 32);
            assertEquals(photos.getSystemSubDir().resolve("thumbs/beach.png_32.png"), thumbnail);
            assertEquals(32, ImageIO.read(thumbnail.toFile()).getWidth());
        }
    }
}
