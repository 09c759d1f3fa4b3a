/*
 * Tells pictures and music apart by file extension (without dot, any case), for icons and
 * previews in the web interface.
 */
package de.prinonor.powerfolder.server.util;

import java.util.Locale;
import java.util.Set;

public final class FileTypes {

    private static final Set<String> PICTURES = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp",
        "tif", "tiff", "svg", "heic", "heif", "ico");
    private static final Set<String> MUSIC = Set.of("mp3", "wav", "ogg", "oga", "flac", "aac", "m4a",
        "wma", "aiff", "aif", "opus", "mid", "midi");

    private FileTypes() {
    }

    /** @return true for the extension of a picture; false for null. */
    public static boolean isPicture(String extension) {
        return extension != null && PICTURES.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** @return true for the extension of a music file; false for null. */
    public static boolean isMusic(String extension) {
        return extension != null && MUSIC.contains(extension.toLowerCase(Locale.ROOT));
    }
}
