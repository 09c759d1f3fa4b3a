/*
 * The translation files of one language as a class loader sees them: web-resources/translations/
 * #Translator_<language>[_<country>].properties and the English base file #Translator.properties
 * (UTF-8), most specific first ("de_CH", then "de", then the base file), and for each name the
 * loader's own copy before those of its parent loaders. Each file is read once and read again when
 * the file on disk has changed (checked at most every few seconds). Shared by Translator (web and
 * mail texts) and Translation (texts without a request).
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

final class TranslationFiles {

    private static final Logger LOG = Logger.getLogger(TranslationFiles.class.getName());
    /** Path and name of the translation files without language suffix and ".properties". */
    static final String BUNDLE = "web-resources/translations/#Translator";
    /** How long a file read from disk is used before its modification time is checked again. */
    private static final long RECHECK_MILLIS = 5000L;
    private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

    private final List<Bundle> bundles;

    private TranslationFiles(List<Bundle> bundles) {
        this.bundles = bundles;
    }

    /**
     * @param classLoader where the files are looked up; null for the classpath.
     * @param language a language id as normalize gives it, e.g. "de_CH".
     */
    static TranslationFiles of(ClassLoader classLoader, String language) {
        ClassLoader cl = classLoader != null ? classLoader
            : TranslationFiles.class.getClassLoader();
        List<Bundle> found = new ArrayList<>();
        for (String suffix : suffixes(language)) {
            for (URL url : resources(cl, BUNDLE + suffix + ".properties")) {
                found.add(BUNDLES.computeIfAbsent(url.toString(), k -> new Bundle(url)));
            }
        }
        return new TranslationFiles(found);
    }

    /** @return the text of the key from the first file that has it, or null. */
    String lookup(String key) {
        for (Bundle bundle : bundles) {
            String text = bundle.properties().getProperty(key);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** Replaces {0}, {1}, ... by the arguments; a null argument gives "null". */
    static String fill(String text, Object... args) {
        String result = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return result;
    }

    /** "DE-ch" gives "de_CH": language lower case, the rest upper case, '-' as '_'. */
    static String normalize(String language) {
        String[] parts = language.trim().replace('-', '_').split("_", 2);
        String lang = parts[0].toLowerCase(Locale.ROOT);
        return parts.length > 1 && !parts[1].isEmpty()
            ? lang + "_" + parts[1].toUpperCase(Locale.ROOT) : lang;
    }

    /** The file suffixes for a language, most specific first: "_de_CH", "_de", "". */
    private static List<String> suffixes(String language) {
        List<String> suffixes = new ArrayList<>();
        String s = language;
        while (!s.isEmpty()) {
            suffixes.add("_" + s);
            int cut = s.lastIndexOf('_');
            s = cut > 0 ? s.substring(0, cut) : "";
        }
        suffixes.add("");
        return suffixes;
    }

    /** The copies of a file the loader sees, its own before those of its parents. */
    private static List<URL> resources(ClassLoader cl, String name) {
        List<URL> urls = new ArrayList<>();
        try {
            Enumeration<URL> found = cl.getResources(name);
            while (found.hasMoreElements()) {
                urls.add(found.nextElement());
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to look up translations " + name + ". " + e);
        }
        // Class loaders list the parent's copies first.
        Collections.reverse(urls);
        return urls;
    }

    @Override
    public String toString() {
        return bundles.toString();
    }

    /** One translation file, read on first use and again after it changed on disk. */
    private static final class Bundle {
        private final URL url;
        private final Path file;
        private volatile Properties properties;
        private volatile long lastModified;
        private volatile long checkedAt;

        Bundle(URL url) {
            this.url = url;
            this.file = toFile(url);
        }

        Properties properties() {
            Properties p = properties;
            long now = System.currentTimeMillis();
            if (p != null && (file == null || now - checkedAt < RECHECK_MILLIS)) {
                return p;
            }
            synchronized (this) {
                long modified = modified();
                if (properties == null || modified != lastModified) {
                    lastModified = modified;
                    properties = load();
                }
                checkedAt = now;
                return properties;
            }
        }

        private long modified() {
            if (file == null) {
                return 0L;
            }
            try {
                return Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        }

        private Properties load() {
            Properties p = new Properties();
            try (InputStream in = url.openStream();
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                p.load(r);
            } catch (IOException | IllegalArgumentException e) {
                LOG.log(Level.WARNING, "Unable to read translations " + url + ". " + e);
            }
            return p;
        }

        private static Path toFile(URL url) {
            if (!"file".equals(url.getProtocol())) {
                return null;
            }
            try {
                return Paths.get(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return url.toString();
        }
    }
}
