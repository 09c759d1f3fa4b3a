/*
 * Translated texts for web pages, API answers and mails, in the language of an account, a web
 * request or the server. The texts come from the translation files (see TranslationFiles) that the
 * given class loader sees: the server's resources, which may hold customized copies, over the
 * files on the classpath. A key found in none of them is returned as it is; arguments replace the
 * placeholders {0}, {1}, ... in order.
 *
 * The language is the account's language when it has one, else the first bundled language the
 * browser asks for (Accept-Language), else the default language of the server (setDefaultLanguage,
 * "en" at first). The bundled languages are English (the base file) and every language with a file
 * on the classpath.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.security.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public final class Translator {

    /** The language of the base file. */
    public static final String BASE_LANGUAGE = "en";

    private static volatile String defaultLanguage = BASE_LANGUAGE;
    private static volatile List<Locale> bundledLanguages;

    private final String language;
    private final TranslationFiles files;

    private Translator(String language, TranslationFiles files) {
        this.language = language;
        this.files = files;
    }

    /**
     * The translator for a web request or mail: in the account's language, else (without account
     * or account language) in the language of the request, else in the default language.
     *
     * @param request the web request or null.
     * @param classLoader where the translation files are looked up; null for the classpath.
     * @param account the account the texts are for, or null.
     */
    public static Translator findOrCreate(HttpServletRequest request, ClassLoader classLoader,
        Account account)
    {
        String lang = account != null && StringUtils.isNotBlank(account.getLanguage())
            ? account.getLanguage() : getLanguage(request);
        return findOrCreate(classLoader, lang);
    }

    /**
     * @param classLoader where the translation files are looked up; null for the classpath.
     * @param language e.g. "de" or "de_CH" ("de-CH" is taken as "de_CH"); blank for the default
     *            language.
     */
    public static Translator findOrCreate(ClassLoader classLoader, String language) {
        String lang = StringUtils.isBlank(language) ? defaultLanguage
            : TranslationFiles.normalize(language);
        return new Translator(lang, TranslationFiles.of(classLoader, lang));
    }

    /** @return the language this translator was made for, e.g. "de". */
    public String getLanguage() {
        return language;
    }

    /** @return the text of the key with the arguments filled in, or the key when it is unknown. */
    public String get(String key, Object... args) {
        Reject.ifNull(key, "Key");
        String text = files.lookup(key);
        return TranslationFiles.fill(text != null ? text : key, args);
    }

    /** @return true when one of the translation files has the key. */
    public boolean has(String key) {
        return key != null && files.lookup(key) != null;
    }

    // Languages //////////////////////////////////////////////////////////////

    /** Sets the language used when neither an account nor a request says one; blank gives "en". */
    public static void setDefaultLanguage(String language) {
        defaultLanguage = StringUtils.isBlank(language) ? BASE_LANGUAGE
            : TranslationFiles.normalize(language);
    }

    /**
     * @return the language of a web request: its first bundled Accept-Language, else the default
     *         language (also for a null request).
     */
    public static String getLanguage(HttpServletRequest request) {
        if (request != null && request.getHeader("Accept-Language") != null) {
            Enumeration<Locale> locales = request.getLocales();
            while (locales.hasMoreElements()) {
                Locale locale = locales.nextElement();
                String id = TranslationFiles.normalize(locale.toString());
                if (isBundled(id)) {
                    return id;
                }
                if (isBundled(locale.getLanguage())) {
                    return locale.getLanguage();
                }
            }
        }
        return defaultLanguage;
    }

    /**
     * True when texts for the language are bundled: "de" when there is a German file, "de_AT" too
     * (it falls back to "de"), "en" always. Case is ignored, "-" counts as "_".
     */
    public static boolean isSupported(String language) {
        if (StringUtils.isBlank(language)) {
            return false;
        }
        String id = TranslationFiles.normalize(language);
        int cut = id.indexOf('_');
        return isBundled(id) || (cut > 0 && isBundled(id.substring(0, cut)));
    }

    /** @return the bundled languages, English first, the others ordered by their id. */
    public static List<Locale> getLanguages() {
        List<Locale> languages = bundledLanguages;
        if (languages == null) {
            languages = findBundledLanguages();
            bundledLanguages = languages;
        }
        return languages;
    }

    /** @return the ids of the bundled languages ("en", "de", "pt_BR", ...), as getLanguages. */
    public static List<String> getLanguagesList() {
        List<String> ids = new ArrayList<>();
        for (Locale locale : getLanguages()) {
            ids.add(locale.toString());
        }
        return ids;
    }

    private static boolean isBundled(String id) {
        for (Locale locale : getLanguages()) {
            if (locale.toString().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** English, and every language and language_country with a file on the classpath. */
    private static List<Locale> findBundledLanguages() {
        ClassLoader cl = Translator.class.getClassLoader();
        TreeSet<String> ids = new TreeSet<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().isEmpty() || !locale.getScript().isEmpty()
                || !locale.getVariant().isEmpty())
            {
                continue;
            }
            String id = locale.toString();
            if (!ids.contains(id)
                && cl.getResource(TranslationFiles.BUNDLE + "_" + id + ".properties") != null)
            {
                ids.add(id);
            }
        }
        ids.remove(BASE_LANGUAGE);
        List<Locale> languages = new ArrayList<>();
        languages.add(Locale.forLanguageTag(BASE_LANGUAGE));
        for (String id : ids) {
            languages.add(Locale.forLanguageTag(id.replace('_', '-')));
        }
        return Collections.unmodifiableList(languages);
    }

    @Override
    public String toString() {
        return "Translator " + language + " " + files;
    }
}
