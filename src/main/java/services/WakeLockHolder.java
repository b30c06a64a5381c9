package services;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Keeps the device awake while an intent is handled.
 */
public final class WakeLockHolder {
    private static final String EXTRA_WAKE_LOCK_ID = "services.wake_lock_id";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextId = 1;

    private WakeLockHolder() {
    }

    /**
     * Takes a wake lock for the intent, and marks the intent with its id.
     */
    public static synchronized void acquireWakeLock(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "services:wakeful");
        int id = nextId++;
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        wakeLocks.put(id, wakeLock);
        wakeLock.acquire();
    }

    /**
     * Releases the wake lock that was taken for the intent.
     */
    public static synchronized void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        PowerManager.WakeLock wakeLock = wakeLocks.get(id);
        if (wakeLock != null) {
            wakeLocks.remove(id);
            wakeLock.release();
        }
    }
}
