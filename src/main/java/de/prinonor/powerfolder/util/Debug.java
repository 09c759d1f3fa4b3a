/*
 * Diagnostic helpers: text dumps of the stacks of the running threads (admin log page, database
 * session leaks), and the rule which config keys hold secrets, whose values are masked in logs and
 * never handed out by the config API.
 */
package de.prinonor.powerfolder.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Debug {

    /** Last key parts that name a secret: "mail.smtp.password", "web.inline.view.onlyoffice.jwt". */
    private static final Set<String> SECRET_LAST_PARTS = Set.of("password", "passwd", "pwd",
        "passphrase", "secret", "jwt", "token", "credentials", "apikey");
    /** Key endings of two parts that name a secret: "stripe.api.secret.key", "license.key". */
    private static final Set<String> SECRET_ENDINGS = Set.of("secret.key", "private.key",
        "api.key", "license.key");
    /** Suffix of the obfuscated copy of a secret: "license.service.password.obf". */
    private static final String OBFUSCATED_SUFFIX = ".obf";

    private Debug() {
    }

    /**
     * True when the config key holds a secret: its last part (after dropping an ".obf" suffix) is
     * password, passphrase, secret, jwt, token and the like, or it ends with secret.key,
     * private.key, api.key or license.key. Case is ignored; '_' and '-' count like '.'.
     * "security.password.argon2" or "server.recaptcha.site.key" are not secrets.
     */
    public static boolean isSecretKey(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        String k = key.trim().toLowerCase(Locale.ROOT).replace('_', '.').replace('-', '.');
        if (k.endsWith(OBFUSCATED_SUFFIX)) {
            k = k.substring(0, k.length() - OBFUSCATED_SUFFIX.length());
        }
        String[] parts = k.split("\\.");
        String last = parts[parts.length - 1];
        if (SECRET_LAST_PARTS.contains(last)) {
            return true;
        }
        return parts.length >= 2 && SECRET_ENDINGS.contains(parts[parts.length - 2] + "." + last);
    }

    /**
     * @param onlyActive true for the threads that are running (state RUNNABLE) only, false for
     *            all threads.
     * @return one block per thread, ordered by name: name, id, daemon flag and state, then the
     *         stack frames.
     */
    public static String dumpCurrentStacktraces(boolean onlyActive) {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        List<Thread> threads = new ArrayList<>(traces.keySet());
        threads.sort(Comparator.comparing(Thread::getName).thenComparingLong(Thread::getId));
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Thread thread : threads) {
            Thread.State state = thread.getState();
            if (onlyActive && state != Thread.State.RUNNABLE) {
                continue;
            }
            shown++;
            sb.append('"').append(thread.getName()).append("\" id=").append(thread.getId())
                .append(thread.isDaemon() ? " daemon" : "").append(' ').append(state)
                .append(System.lineSeparator());
            for (StackTraceElement frame : traces.get(thread)) {
                sb.append("\tat ").append(frame).append(System.lineSeparator());
            }
            sb.append(System.lineSeparator());
        }
        return (onlyActive ? "Active threads: " : "All threads: ") + shown + " of " + threads.size()
            + System.lineSeparator() + System.lineSeparator() + sb;
    }
}
