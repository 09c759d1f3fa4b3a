/*
 * Android app packages (.apk) are a known false positive of virus scanners. Uploads of them are
 * kept and logged by the malware scan instead of being removed.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.light.FileInfo;

public final class ApkSafeguard {

    private ApkSafeguard() {
    }

    /** @return true if the file is an Android app package (extension apk, any case). */
    public static boolean isApkUpload(FileInfo fileInfo) {
        return fileInfo != null && "apk".equalsIgnoreCase(fileInfo.getExtension());
    }
}
