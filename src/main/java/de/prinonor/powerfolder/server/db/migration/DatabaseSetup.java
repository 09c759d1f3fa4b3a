/*
 * Prepares the database before Hibernate opens it: puts the path of an embedded H2 database that
 * is given relative (as in the default "jdbc:h2:./accounts") below the misc files location, and,
 * when the server hosts its H2 database for other nodes over TCP, checks that the file lies in the
 * served directory, creates it if missing and sets the configured password on it.
 */
package de.prinonor.powerfolder.server.db.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public class DatabaseSetup {

    /** SQL state H2 reports for a wrong user name or password. */
    private static final String WRONG_LOGIN_STATE = "28000";

    private DatabaseSetup() {
    }

    /**
     * @return the URL trimmed; for an embedded H2 database with a relative path, the path is
     *         resolved against the misc files location (the directory of the config file), so the
     *         database does not depend on the working directory. Other URLs stay as they are.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        String location = H2DatabaseUtils.embeddedLocation(trimmed);
        if (location == null || location.startsWith("~")) {
            return trimmed;
        }
        Path path = Path.of(location);
        if (path.isAbsolute()) {
            return trimmed;
        }
        Path absolute = Controller.getMiscFilesLocation().resolve(path).toAbsolutePath()
            .normalize();
        int settings = trimmed.indexOf(';');
        return H2DatabaseUtils.H2_PREFIX + absolute.toString().replace('\\', '/')
            + (settings >= 0 ? trimmed.substring(settings) : "");
    }

    /**
     * Checks that the database to host over TCP is an embedded H2 database inside the directory
     * the TCP server serves, so local and remote connections open the same file, and creates that
     * directory.
     *
     * @throws IOException
     *             if the URL is no embedded H2 database below baseDir.
     */
    public static void prepareHostedDatabase(String url, Path baseDir) throws IOException {
        Path database = hostedDatabase(url, baseDir);
        Files.createDirectories(database.getParent());
    }

    /**
     * @return true if the hosted database can not be opened without a password: its file is
     *         encrypted (CIPHER setting), and the password, which then starts with the file
     *         password, is blank.
     */
    public static boolean needsPassword(String url, Path baseDir, String password)
        throws IOException
    {
        hostedDatabase(url, baseDir);
        return StringUtils.isBlank(password)
            && url.toUpperCase(Locale.ROOT).contains(";CIPHER=");
    }

    /**
     * Creates the hosted database with the user as its administrator, if its file does not exist
     * yet.
     *
     * @return true if the database was created.
     */
    public static boolean createIfMissing(String url, Path baseDir, String user,
        String password) throws IOException, SQLException
    {
        Path database = hostedDatabase(url, baseDir);
        if (Files.exists(H2DatabaseUtils.databaseFile(database))) {
            return false;
        }
        try (Connection connection = DriverManager.getConnection(url, user,
            password != null ? password : ""))
        {
            return true;
        }
    }

    /**
     * Sets the configured password on the user of the hosted database while that user still
     * logs in without one. A blank configured password changes nothing.
     *
     * @return true if the password was set.
     */
    public static boolean requirePassword(String url, Path baseDir, String user,
        String password) throws IOException, SQLException
    {
        hostedDatabase(url, baseDir);
        if (StringUtils.isBlank(password)) {
            return false;
        }
        try (Connection connection = DriverManager.getConnection(url, user, "")) {
            String userName;
            try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT CURRENT_USER"))
            {
                rs.next();
                userName = rs.getString(1);
            }
            try (PreparedStatement alter = connection.prepareStatement("ALTER USER \""
                + userName.replace("\"", "\"\"") + "\" SET PASSWORD ?"))
            {
                alter.setString(1, password);
                alter.execute();
            }
            return true;
        } catch (SQLException e) {
            if (WRONG_LOGIN_STATE.equals(e.getSQLState())) {
                // Logs in only with a password already.
                return false;
            }
            throw e;
        }
    }

    /**
     * @return the database path of the embedded H2 URL.
     * @throws IOException
     *             if the URL is no embedded H2 database below baseDir.
     */
    private static Path hostedDatabase(String url, Path baseDir) throws IOException {
        Path database = H2DatabaseUtils.parseEmbeddedH2Path(url);
        if (database == null) {
            throw new IOException(url
                + ": Only an embedded H2 database (jdbc:h2:<path>) can be hosted");
        }
        Path absolute = database.toAbsolutePath().normalize();
        if (!absolute.startsWith(baseDir.toAbsolutePath().normalize())) {
            throw new IOException(url + ": A hosted database must be placed in "
                + baseDir.toAbsolutePath());
        }
        return absolute;
    }
}
