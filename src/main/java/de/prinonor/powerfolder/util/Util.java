/*
 * Assorted static helpers: null-safe equality and char[]/String conversion, URL and e-mail text,
 * version comparison, MD5, array splitting, classpath resource copying, HTTP clients that go
 * through the configured proxy, and the classification of database failures (MySQL/MariaDB
 * deadlocks, stale Hibernate state, duplicate keys) by walking an exception's cause chain.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public final class Util {

    private static final Logger LOG = Logger.getLogger(Util.class.getName());
    private static final Pattern EMAIL =
        Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    /** MySQL/MariaDB error codes: deadlock found, and a duplicate key. */
    private static final int MYSQL_DEADLOCK = 1213;
    private static final int MYSQL_DUPLICATE_ENTRY = 1062;
    /** Proxy port when a proxy host is set without a (valid) port. */
    private static final int DEFAULT_PROXY_PORT = 8080;

    private Util() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <K, V> ConcurrentHashMap<K, V> createConcurrentHashMap() {
        return new ConcurrentHashMap<>();
    }

    public static char[] toCharArray(String s) {
        return s == null ? null : s.toCharArray();
    }

    public static String toString(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    /** Drops one trailing slash: "https://host/" gives "https://host", "/" gives "". */
    public static String removeLastSlashFromURI(String uri) {
        if (uri != null && uri.endsWith("/")) {
            return uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    /** URL-encodes a query parameter value as UTF-8. */
    public static String encodeForURL(String s) {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A plain syntax check: one '@', no whitespace, a dotted domain. */
    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * @return true when version is newer than otherVersion. Versions compare by their numeric
     *         parts in order, missing parts count as 0 and other text is ignored, so "16.2" is
     *         newer than "16.1.9" and "16.1 beta" equals "16.1". A blank version is never newer.
     */
    public static boolean compareVersions(String version, String otherVersion) {
        if (StringUtils.isBlank(version) || StringUtils.isBlank(otherVersion)) {
            return false;
        }
        long[] a = versionParts(version);
        long[] b = versionParts(otherVersion);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long[] versionParts(String version) {
        return Arrays.stream(version.trim().split("\\D+"))
            .filter(p -> !p.isEmpty())
            .mapToLong(p -> p.length() > 18 ? Long.MAX_VALUE : Long.parseLong(p))
            .toArray();
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /** Cuts the array into consecutive parts of at most size elements, the last one shorter. */
    public static <T> List<T[]> splitArray(T[] array, int size) {
        Reject.ifNull(array, "Array");
        Reject.ifFalse(size > 0, "Part size must be positive: " + size);
        List<T[]> parts = new ArrayList<>((array.length + size - 1) / size);
        for (int from = 0; from < array.length; from += size) {
            parts.add(Arrays.copyOfRange(array, from, Math.min(array.length, from + size)));
        }
        return parts;
    }

    /**
     * Copies a classpath resource (context class loader first, then this class's loader) to the
     * destination. When the resource is missing and altLocation is given, altLocation + "/" +
     * resource is tried. An existing destination is kept unless overwrite is set. Failures are
     * logged (at fine level when quiet) and not thrown.
     *
     * @return the destination, or null when nothing was copied.
     */
    public static Path copyResourceTo(String resource, String altLocation, Path destination,
        boolean overwrite, boolean quiet)
    {
        Reject.ifBlank(resource, "Resource");
        Reject.ifNull(destination, "Destination");
        if (!overwrite && Files.exists(destination)) {
            return null;
        }
        InputStream in = openResource(resource);
        if (in == null && StringUtils.isNotBlank(altLocation)) {
            in = openResource(removeLastSlashFromURI(altLocation) + "/" + resource);
        }
        Level level = quiet ? Level.FINE : Level.WARNING;
        if (in == null) {
            LOG.log(level, "Resource not found: " + resource);
            return null;
        }
        try (InputStream src = in) {
            if (destination.getParent() != null) {
                Files.createDirectories(destination.getParent());
            }
            Files.copy(src, destination, StandardCopyOption.REPLACE_EXISTING);
            return destination;
        } catch (IOException e) {
            LOG.log(level, "Unable to copy resource " + resource + " to " + destination + ". " + e);
            return null;
        }
    }

    private static InputStream openResource(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl != null ? cl.getResourceAsStream(path) : null;
        return in != null ? in : Util.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * @return a builder for an HTTP client that goes through the HTTP proxy of the settings
     *         (HTTP_PROXY_HOST, HTTP_PROXY_PORT, default 8080) and authenticates there with
     *         HTTP_PROXY_USERNAME and the password of HTTP_PROXY_PASSWORD, which is stored
     *         obfuscated (a value that is no obfuscated text is taken as the plain password).
     *         Without a proxy host the client connects directly.
     */
    public static HttpClientBuilder createHttpClientBuilder(Controller controller) {
        HttpClientBuilder builder = HttpClients.custom();
        String host = ConfigurationEntry.HTTP_PROXY_HOST.getValue(controller);
        if (StringUtils.isBlank(host)) {
            return builder;
        }
        Integer port = ConfigurationEntry.HTTP_PROXY_PORT.getValueInt(controller);
        if (port == null || port <= 0 || port > 65535) {
            port = DEFAULT_PROXY_PORT;
        }
        builder.setProxy(new HttpHost(host.trim(), port));
        String username = ConfigurationEntry.HTTP_PROXY_USERNAME.getValue(controller);
        if (StringUtils.isNotBlank(username)) {
            String stored = ConfigurationEntry.HTTP_PROXY_PASSWORD.getValue(controller);
            char[] password = stored != null ? LoginUtil.deobfuscate(stored) : new char[0];
            if (password == null) {
                password = stored.toCharArray();
            }
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(host.trim(), port),
                new UsernamePasswordCredentials(username, new String(password)));
            LoginUtil.clear(password);
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder;
    }

    /** The last throwable in the cause chain; the throwable itself when it has no cause. */
    public static Throwable getRootCause(Throwable t) {
        Throwable root = t;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (root != null && root.getCause() != null && seen.add(root)) {
            root = root.getCause();
        }
        return root;
    }

    /** True when the throwable or a cause is a deadlock reported by MySQL/MariaDB (1213, 40001). */
    public static boolean isMySQLDeadlock(Throwable t) {
        for (Throwable c : causeChain(t)) {
            if (c instanceof SQLException) {
                SQLException se = (SQLException) c;
                if (se.getErrorCode() == MYSQL_DEADLOCK || "40001".equals(se.getSQLState())) {
                    return true;
                }
            }
            if (c instanceof org.hibernate.exception.LockAcquisitionException
                || String.valueOf(c.getMessage()).contains("Deadlock found"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the throwable or a cause says a row was changed or deleted by someone else in
     * between: Hibernate's StaleStateException (StaleObjectStateException included) or JPA's
     * OptimisticLockException.
     */
    public static boolean isStaleStateException(Throwable t) {
        for (Throwable c : causeChain(t)) {
            if (c instanceof org.hibernate.StaleStateException
                || c instanceof javax.persistence.OptimisticLockException)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the throwable or a cause reports a duplicate key: MySQL/MariaDB error 1062, SQL
     * state 23505 (PostgreSQL, H2), or an integrity violation that names a duplicate.
     */
    public static boolean isDuplicateEntryException(Throwable t) {
        for (Throwable c : causeChain(t)) {
            String msg = String.valueOf(c.getMessage());
            if (c instanceof SQLException) {
                SQLException se = (SQLException) c;
                if (se.getErrorCode() == MYSQL_DUPLICATE_ENTRY || "23505".equals(se.getSQLState())
                    || (c instanceof SQLIntegrityConstraintViolationException
                        && msg.toLowerCase(Locale.ROOT).contains("duplicate")))
                {
                    return true;
                }
            }
            if (msg.contains("Duplicate entry")) {
                return true;
            }
        }
        return false;
    }

    /** The throwable and its causes (and chained SQL exceptions), each once, at most 50. */
    private static List<Throwable> causeChain(Throwable t) {
        List<Throwable> chain = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable c = t; c != null && chain.size() < 50 && seen.add(c);) {
            chain.add(c);
            Throwable cause = c.getCause();
            if (cause == null && c instanceof SQLException) {
                cause = ((SQLException) c).getNextException();
            }
            c = cause;
        }
        return chain;
    }
}
