/*
 * Checks the wake-lock and foreground-notification helpers under Robolectric, switching the
 * battery-optimization exemption on through the shadow PowerManager. Starting a wakeful service
 * throws until the package ignores battery optimizations. After that it starts the service, holds
 * a wake lock and gives the lock back through releaseWakeLock. The foreground notifier posts its
 * notification while the package is not exempt and posts none once it is.
 */
package com.zenrotro.calendartask.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.zenrotro.calendartask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import app.wakelock.WakefulReceiver;

/** The first commit's wake-lock and foreground helpers, on SDK 35. */
@RunWith(RobolectricTestRunner.class)
public class WakeLockHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Marks this package as exempt from battery optimization in the shadow PowerManager; both
     * helpers change behaviour once this is set.
     */
    private void ignoreBatteryOptimizations() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void wakefulServiceHoldsAWakeLockUntilReleased() {
        Intent intent = new Intent(app, CalendarUpdateService.class);
        // Without the exemption, starting a wakeful service throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> WakefulReceiver.startWakefulService(app, intent));
        ignoreBatteryOptimizations();

        assertEquals(intent.getComponent(), WakefulReceiver.startWakefulService(app, intent));
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // releaseWakeLock returns true and releases the lock for the intent that started the
        // service. A bare Intent has no lock to release and returns false.
        assertTrue(WakefulReceiver.releaseWakeLock(intent));
        assertFalse(lock.isHeld());
        assertFalse(WakefulReceiver.releaseWakeLock(new Intent()));
    }

    @Test
    public void foregroundNotificationShownAndRemovedUnlessBatteryOptimizationIsIgnored() {
        CalendarUpdateService service = Robolectric.buildService(CalendarUpdateService.class).create().get();
        ShadowService shadow = shadowOf(service);
        ForegroundNotifier notifier = new ForegroundNotifier(service, new ForegroundNotifier.NotificationConfig(
                R.drawable.ic_stat_notify, R.string.app_name, R.string.permission_calendar, 7));
        notifier.start();
        // start posts the foreground notification under the config's id, 7, titled with the
        // app_name string.
        assertEquals(7, shadow.getLastForegroundNotificationId());
        assertEquals("Calendar Task", shadow.getLastForegroundNotification().extras.getString("android.title"));
        notifier.stop();
        assertTrue(shadow.isForegroundStopped());

        ignoreBatteryOptimizations();
        // This service is built after the exemption is set, so start posts no foreground
        // notification for it.
        CalendarUpdateService quiet = Robolectric.buildService(CalendarUpdateService.class).create().get();
        new ForegroundNotifier(quiet, new ForegroundNotifier.NotificationConfig(
                R.drawable.ic_stat_notify, R.string.app_name, R.string.permission_calendar, 8)).start();
        assertNull(shadowOf(quiet).getLastForegroundNotification());
    }
}
