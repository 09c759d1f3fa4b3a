/*
 * Translated texts for code without a request or account at hand (plugin names, desktop dialogs).
 * The language is the "locale" preference of this package's user Preferences node (the server
 * distribution sets "en"), else the JVM's default locale. The texts come from the translation
 * files (see TranslationFiles) on the classpath of the current thread: a key found in none of them
 * is returned as it is, and arguments replace the placeholders {0}, {1}, ... in order.
 */
package de.prinonor.powerfolder.util;

import java.util.Locale;
import java.util.prefs.Preferences;

public final class Translation {

    private static final String LOCALE_PREF = "locale";

    private Translation() {
    }

    public static String get(String key, Object... args) {
        Reject.ifNull(key, "Key");
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String text = TranslationFiles.of(cl, TranslationFiles.normalize(currentLocale()))
            .lookup(key);
        return TranslationFiles.fill(text != null ? text : key, args);
    }

    private static String currentLocale() {
        String locale;
        try {
            locale = Preferences.userNodeForPackage(Translation.class).get(LOCALE_PREF, null);
        } catch (RuntimeException e) {
            // Preferences may be unavailable (read-only home); the JVM default is used then.
            locale = null;
        }
        return StringUtils.isBlank(locale) ? Locale.getDefault().toString() : locale.trim();
    }
}
