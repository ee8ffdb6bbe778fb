package digital.dispatch.mobilebooker.GCM;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device (turns the screen on) when a push message is shown. The lock releases itself
 * after a few seconds, since no caller releases it; a new acquire first releases a held one.
 */
public class WakeLocker {

    private static final long TIMEOUT_MS = 10000;
    private static PowerManager.WakeLock sWakeLock;

    @SuppressWarnings("deprecation")
    public static synchronized void acquire(Context context) {
        if (sWakeLock != null && sWakeLock.isHeld()) sWakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mobilebooker:WakeLocker");
        sWakeLock.acquire(TIMEOUT_MS);
    }
}
