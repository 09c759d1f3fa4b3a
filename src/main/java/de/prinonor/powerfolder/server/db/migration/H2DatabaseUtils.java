/*
 * Helpers for H2 URLs and paths: which database file an embedded H2 URL opens, and how a path is
 * written inside an SQL string literal (as in BACKUP TO '...').
 */
package de.prinonor.powerfolder.server.db.migration;

import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class H2DatabaseUtils {

    static final String H2_PREFIX = "jdbc:h2:";
    private static final String FILE_PREFIX = "file:";
    /** Suffix H2 adds to the database name for the file of its MVStore. */
    static final String FILE_SUFFIX = ".mv.db";

    private H2DatabaseUtils() {
    }

    /**
     * @param url
     *            a JDBC URL
     * @return the database path of an embedded H2 file database (the name without the ".mv.db"
     *         suffix), null for any other URL: in-memory, tcp/ssl servers, archives or other
     *         databases.
     */
    public static Path parseEmbeddedH2Path(String url) {
        String location = embeddedLocation(url);
        if (location == null) {
            return null;
        }
        try {
            if (location.startsWith("~")) {
                location = System.getProperty("user.home") + location.substring(1);
            }
            return Paths.get(location);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * @return the database file H2 keeps for the database path.
     */
    public static Path databaseFile(Path databasePath) {
        return databasePath.resolveSibling(databasePath.getFileName() + FILE_SUFFIX);
    }

    /**
     * @return the absolute path with forward slashes and single quotes doubled, ready to be put
     *         between single quotes in an SQL statement.
     */
    public static String toSqlPath(Path path) {
        return path.toAbsolutePath().toString().replace('\\', '/').replace("'", "''");
    }

    /**
     * @return the location part of an embedded H2 file URL as written (after "jdbc:h2:" and an
     *         optional "file:", before the first ';'), null if the URL is no such URL.
     */
    static String embeddedLocation(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String trimmed = url.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith(H2_PREFIX)) {
            return null;
        }
        String rest = trimmed.substring(H2_PREFIX.length());
        int settings = rest.indexOf(';');
        if (settings >= 0) {
            rest = rest.substring(0, settings);
        }
        if (rest.toLowerCase(Locale.ROOT).startsWith(FILE_PREFIX)) {
            rest = rest.substring(FILE_PREFIX.length());
        } else if (rest.matches("(?i)^[a-z]{2,}:.*")) {
            // mem:, tcp:, ssl:, zip:, nio..: and other file system prefixes. A drive letter
            // (C:) is a single letter and stays a path.
            return null;
        }
        return StringUtils.isBlank(rest) ? null : rest;
    }
}
