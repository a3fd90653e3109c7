// Stand-in for the platform's distributed cache: an in-memory map whose entries expire; expired ones are dropped on put.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    /** key -> {value, expiry millis}. */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> (Long) e[1] < now);
        entries.put(key, new Object[]{value, now + timeoutSeconds * 1000L});
    }
}
