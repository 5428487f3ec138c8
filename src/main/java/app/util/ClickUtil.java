/*
 * Debounces taps with one timestamp shared across the whole app.
 */
package app.util;

public class ClickUtil {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /** True for a tap within 500 ms of the last one that went through. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // A blocked tap does not move lastClickTime: taps at 1000, 1300 and 1600 ms give false,
        // true, false.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
