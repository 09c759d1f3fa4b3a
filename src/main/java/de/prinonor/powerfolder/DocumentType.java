/*
 * The kinds of document the web interface can open in the browser, each with the file extensions
 * that make it. The admin settings choose one inline viewer per kind (OpenFileStore); the viewers
 * that can open a kind are those whose supported extensions meet the kind's
 * (InlineViewProvider.getSupportedDocTypeMap).
 */
package de.prinonor.powerfolder;

import java.util.List;

public enum DocumentType {

    TEXT("docx", "doc", "odt", "rtf", "txt", "md"),
    SPREADSHEET("xlsx", "xls", "ods", "csv"),
    PRESENTATION("pptx", "ppt", "odp"),
    PDF("pdf"),
    WEB("htm", "html", "xml", "json", "log"),
    IMAGE("jpg", "jpeg", "png", "gif", "bmp", "svg", "webp"),
    AUDIO("mp3", "m4a", "ogg", "wav"),
    VIDEO("mp4", "m4v", "ogv", "webm");

    private final List<String> extensions;

    DocumentType(String... extensions) {
        this.extensions = List.of(extensions);
    }

    /** @return the file extensions (lower case, without dot) of documents of this kind. */
    public List<String> getExtensions() {
        return extensions;
    }
}
