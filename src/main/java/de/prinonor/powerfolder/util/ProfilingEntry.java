/*
 * One measured call, from Profiling.start to Profiling.end: the operation name (class and method,
 * or a name the caller gives), optional details, and the start time.
 */
package de.prinonor.powerfolder.util;

public final class ProfilingEntry {

    private final String operationName;
    private final String details;
    private final long startNanos = System.nanoTime();

    ProfilingEntry(String operationName, String details) {
        this.operationName = operationName;
        this.details = details;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getDetails() {
        return details;
    }

    /** @return milliseconds since the entry was started. */
    public long elapsedMillis() {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    @Override
    public String toString() {
        return operationName + (details != null ? " (" + details + ")" : "");
    }
}
