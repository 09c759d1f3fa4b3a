/*
 * Maps file names to MIME types by their extension: the types of the web interface's own files
 * (pages, scripts, styles, fonts, images, archives, office documents) from a fixed table, others
 * through the JDK's file name map; null when unknown.
 */
package de.prinonor.powerfolder.pro.mime;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MimeTypeResolver {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("css", "text/css");
        TYPES.put("js", "application/javascript");
        TYPES.put("mjs", "application/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("map", "application/json");
        TYPES.put("xml", "application/xml");
        TYPES.put("txt", "text/plain");
        TYPES.put("csv", "text/csv");
        TYPES.put("log", "text/plain");
        TYPES.put("config", "text/plain");
        TYPES.put("pem", "application/x-pem-file");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("ico", "image/x-icon");
        TYPES.put("webp", "image/webp");
        TYPES.put("woff", "font/woff");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("otf", "font/otf");
        TYPES.put("eot", "application/vnd.ms-fontobject");
        TYPES.put("zip", "application/zip");
        TYPES.put("gz", "application/gzip");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("exe", "application/octet-stream");
        TYPES.put("msi", "application/x-msi");
        TYPES.put("dmg", "application/x-apple-diskimage");
        TYPES.put("apk", "application/vnd.android.package-archive");
        TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        TYPES.put("odt", "application/vnd.oasis.opendocument.text");
        TYPES.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        TYPES.put("odp", "application/vnd.oasis.opendocument.presentation");
    }

    private MimeTypeResolver() {
    }

    /**
     * @param fileName
     *            a file name or path, or just the extension with its dot (".zip").
     * @return the MIME type of its extension, null if unknown.
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String type = TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : URLConnection.guessContentTypeFromName(name);
    }
}
