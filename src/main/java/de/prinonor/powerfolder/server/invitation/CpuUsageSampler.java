/*
 * Turns the process CPU time reported by the operating-system bean into a percentage of all
 * processors over the time since the last sample. Both constructor and getCpuUsage take nanosecond
 * timestamps that are subtracted from each other, so they must come from the same clock.
 */
package de.prinonor.powerfolder.server.invitation;

import com.sun.management.OperatingSystemMXBean;

import java.util.concurrent.TimeUnit;

/**
 * Samples the whole-process CPU load (relative to the total CPU capacity) from the
 * HotSpot operating-system MBean's process CPU time. The load is re-read at most once
 * per second; {@link #getCpuUsage} returns the last-computed value (0 until a second
 * has passed since construction).
 */
class CpuUsageSampler {

    private static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

    private final OperatingSystemMXBean osBean;
    private final int processors;

    private long lastCpuTime;
    private long lastSampleTime;
    private int lastPercent;

    CpuUsageSampler(OperatingSystemMXBean osBean, int processors, long now) {
        this.osBean = osBean;
        // Clamped to at least one processor, so the divisor is never zero.
        this.processors = Math.max(1, processors);
        this.lastCpuTime = osBean.getProcessCpuTime();
        this.lastSampleTime = now;
    }

    synchronized int getCpuUsage(long now) {
        long elapsed = now - lastSampleTime;
        if (elapsed < ONE_SECOND_NANOS) {
            return lastPercent;
        }
        long cpuTime = osBean.getProcessCpuTime();
        // A negative reading, which the bean reports when the time is unavailable, keeps the
        // previous percent.
        if (cpuTime >= 0 && lastCpuTime >= 0) {
            // Example: 4 processors, 2 s elapsed and 4 s of CPU used gives 4e9*100/(2e9*4) = 50;
            // results are clamped to 0..100.
            long percent = (cpuTime - lastCpuTime) * 100L / (elapsed * processors);
            lastPercent = (int) Math.max(0L, Math.min(100L, percent));
        }
        lastCpuTime = cpuTime;
        lastSampleTime = now;
        return lastPercent;
    }
}
