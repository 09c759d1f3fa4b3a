/*
 * Counts the bytes that went through a channel (all uploads, all downloads), since the program
 * started.
 */
package de.prinonor.powerfolder.transfer;

import java.util.concurrent.atomic.AtomicLong;

public class TransferCounter {

    private final AtomicLong bytes = new AtomicLong();

    /** Adds bytes that were sent or received. */
    public void bytesTransferred(long count) {
        if (count > 0) {
            bytes.addAndGet(count);
        }
    }

    /** @return the bytes counted so far. */
    public long getBytesTransferred() {
        return bytes.get();
    }

    @Override
    public String toString() {
        return bytes.get() + " bytes";
    }
}
