/*
 * Optional timing of selected calls (database access, permission checks). Off by default; it is
 * switched on with the system property powerfolder.profiling=true. While off, start returns null
 * and end does nothing, so the measured code costs next to nothing. While on, end adds the time
 * to the statistics of the operation (count, total, maximum) and logs calls slower than
 * SLOW_CALL_MILLIS; dumpStats gives the statistics as CSV (the support package's Profiling.csv).
 */
package de.prinonor.powerfolder.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

public final class Profiling {

    private static final Logger LOG = Logger.getLogger(Profiling.class.getName());
    /** Calls taking longer are logged at fine level. */
    public static final long SLOW_CALL_MILLIS = 1000L;
    private static final boolean ENABLED = Boolean.getBoolean("powerfolder.profiling");
    private static final Map<String, Stats> STATS = new ConcurrentHashMap<>();
    private static final StackWalker WALKER = StackWalker.getInstance();

    private Profiling() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /** Starts measuring the calling method (class and method name), or returns null when off. */
    public static ProfilingEntry start() {
        if (!ENABLED) {
            return null;
        }
        String caller = WALKER.walk(frames -> frames
            .filter(f -> !f.getClassName().equals(Profiling.class.getName()))
            .findFirst()
            .map(f -> simpleName(f.getClassName()) + "." + f.getMethodName())
            .orElse("unknown"));
        return new ProfilingEntry(caller, null);
    }

    /** Starts measuring the operation of the given name, or returns null when off. */
    public static ProfilingEntry start(String operationName) {
        return ENABLED ? new ProfilingEntry(operationName, null) : null;
    }

    /** Starts measuring "Class.operation", or returns null when off. */
    public static ProfilingEntry start(Class<?> clazz, String operation) {
        return start(clazz, operation, null);
    }

    /** Starts measuring "Class.operation" with details (e.g. an argument type), or null when off. */
    public static ProfilingEntry start(Class<?> clazz, String operation, String details) {
        return ENABLED ? new ProfilingEntry(clazz.getSimpleName() + "." + operation, details)
            : null;
    }

    /** Ends the measurement; a null entry (profiling off) is ignored. */
    public static void end(ProfilingEntry entry) {
        if (entry == null) {
            return;
        }
        long millis = entry.elapsedMillis();
        STATS.computeIfAbsent(entry.getOperationName(), k -> new Stats()).add(millis);
        if (millis > SLOW_CALL_MILLIS) {
            LOG.fine("Slow call: " + entry + " took " + millis + "ms");
        }
    }

    /**
     * @return the statistics as CSV with a header line: operation, count, total ms, average ms,
     *         maximum ms; ordered by total time, largest first.
     */
    public static String dumpStats() {
        List<Map.Entry<String, Stats>> entries = new ArrayList<>(STATS.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue().total.sum(), a.getValue().total.sum()));
        StringBuilder sb = new StringBuilder("Operation;Count;Total ms;Average ms;Max ms\n");
        for (Map.Entry<String, Stats> e : entries) {
            long count = e.getValue().count.sum();
            long total = e.getValue().total.sum();
            sb.append(e.getKey().replace(';', ',')).append(';').append(count).append(';')
                .append(total).append(';').append(count > 0 ? total / count : 0).append(';')
                .append(e.getValue().max.get()).append('\n');
        }
        return sb.toString();
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static final class Stats {
        final LongAdder count = new LongAdder();
        final LongAdder total = new LongAdder();
        final LongAccumulator max = new LongAccumulator(Math::max, 0L);

        void add(long millis) {
            count.increment();
            total.add(millis);
            max.accumulate(millis);
        }
    }
}
