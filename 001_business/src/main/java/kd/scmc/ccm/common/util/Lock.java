package kd.scmc.ccm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lock on archive keys ("schemeId:dimensionValue"), shared by every Lock in this JVM. A key held
 * by one Lock cannot be taken by another until the holder closes; the holder itself may take it
 * again. close() releases every key this Lock took.
 */
public class Lock implements AutoCloseable {

    private static final ConcurrentHashMap<String, Lock> HELD = new ConcurrentHashMap<>();
    private static final int TRIES = 10;
    private static final long WAIT_MILLIS = 20L;

    private final Set<String> keys = new LinkedHashSet<>();

    /**
     * Tries 10 times, waiting briefly between tries; false if the key is still held by another Lock.
     */
    public boolean tryLock(String key) {
        // Every failed try sleeps 20 ms, the last one included, so a key held elsewhere costs
        // about 200 ms before false.
        for (int i = 0; i < TRIES; i++) {
            // putIfAbsent is atomic: null means this Lock just took the key, itself means it
            // already held it.
            Lock holder = HELD.putIfAbsent(key, this);
            if (holder == null || holder == this) {
                keys.add(key);
                return true;
            }
            try {
                Thread.sleep(WAIT_MILLIS);
            } catch (InterruptedException e) {
                // Keep the interrupt flag set for the caller and stop retrying.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public void close() {
        for (String key : keys) {
            // Two-argument remove drops the key only while it still maps to this Lock.
            HELD.remove(key, this);
        }
        keys.clear();
    }
}
