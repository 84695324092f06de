/*
 * Keeps the device awake while a service runs work handed to it by a receiver. startWakefulService
 * tags the intent with a new lock id, starts the service and holds a partial wake lock under that
 * id. The service passes its intent to releaseWakeLock to end the lock early. The lock table and
 * counter are static, shared by all subclasses and guarded by synchronizing on the table. The last
 * two methods report success or failure to an ordered broadcast's sender.
 */
package app.wakelock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;

import app.util.PluginUtils;
import calendar.request.ReceiverDelegate;

public abstract class WakefulReceiver extends BroadcastReceiver {

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextLockId = 1;

    protected ReceiverDelegate delegate;

    public WakefulReceiver(boolean useTimezone) {
        delegate = new ReceiverDelegate(useTimezone);
    }

    /**
     * Returns false only when the intent has no lock id, and true even when no lock is stored
     * under that id.
     */
    public static boolean releaseWakeLock(Intent intent) {
        int lockId = intent.getIntExtra("com.example.wakelockid", 0);
        if (lockId == 0) {
            return false;
        } else {
            synchronized (wakeLocks) {
                PowerManager.WakeLock wl = wakeLocks.get(lockId);
                if (wl != null) {
                    wl.release();
                    wakeLocks.remove(lockId);
                }
                return true;
            }
        }
    }

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized(wakeLocks) {
            int id = nextLockId;
            nextLockId++;
            // Wraps to 1 after passing Integer.MAX_VALUE, so 0, which means no lock, is never
            // handed out.
            if(nextLockId <= 0) {
                nextLockId = 1;
            }

            intent.putExtra("com.example.wakelockid", id);
            ComponentName comp;
            // From API 26, a plain start is used only when the app ignores battery optimizations.
            // Otherwise, below API 31, the service is started in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    comp = context.startService(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    throw new RuntimeException();
                } else {
                    comp = context.startForegroundService(intent);
                }
            } else {
                comp = context.startService(intent);
            }
            // When no service was started, no lock is taken, and the id put in the intent maps to
            // nothing.
            if ( comp == null ) {
                return null;
            } else {
                // Held for at most one minute unless the service releases it earlier
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:"
                        + comp.flattenToShortString());
                // Not reference counted, so a single release ends the lock.
                wl.setReferenceCounted(false);
                wl.acquire(60*1000L);
                wakeLocks.put(id, wl);
                return comp;
            }
        }
    }

    /**
     * Acts only on ordered broadcasts: it merges result into the result extras when the host
     * supports returned variables, then sets RESULT_OK on success and 2 otherwise.
     */
    protected void applyOrderedResult(Intent intent, Bundle result, boolean success) {
        if (isOrderedBroadcast()) {
            if (PluginUtils.Setting.hostSupportsVariableReturn(intent.getExtras())) {
                PluginUtils.mergeBundles(getResultExtras(true), result);
            }
            if (success) {
                setResultCode(Activity.RESULT_OK);
            } else {
                setResultCode(2);
            }
        }
    }

    protected void setOrderedResult(boolean success) {
        if (isOrderedBroadcast()) {
            if (success) {
                setResultCode(Activity.RESULT_OK);
            } else {
                setResultCode(2);
            }
        }
    }

}
