/*
 * Keeps a wall-clock stamp per key in a map shared across threads, guarded by the class lock, and
 * reports the time elapsed since that stamp.
 */
package app.common.core.utils;

import java.util.HashMap;
import java.util.Map;

/** Start-up timing: when each start was recorded, and the cold start time the splash measured. */
public class StartTimeUtils {

    public static long coldStartTime;
    private static final Map<String, Long> starts = new HashMap<>();

    public static synchronized void recordStart(String key) {
        starts.put(key, System.currentTimeMillis());
    }

    /** Milliseconds since recordStart(key); 0 when that key was not recorded. */
    public static synchronized long getStartTime(String key) {
        Long start = starts.get(key);
        // Example: recorded at 1000 ms and asked at 1350 ms gives 350.
        return start == null ? 0 : System.currentTimeMillis() - start;
    }

    public static synchronized void reset() {
        starts.clear();
        // Clears coldStartTime as well, so a later measurement starts from nothing.
        coldStartTime = 0;
    }
}
