/*
 * Puts a service into the foreground with a minimum-priority ongoing notification on Android 8.0
 * and later, and takes it out again. start builds the notification from a NotificationConfig and
 * calls startForeground, unless the app is exempt from battery optimizations. stop calls
 * stopForeground only if that earlier call happened. The service is held through a weak reference,
 * so both calls do nothing once it is gone. The notifier itself serves as the Context for
 * resources and system services.
 */
package com.zenrotro.calendartask.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.calendartask.R;
import com.zenrotro.calendartask.ui.MainActivity;

import app.notification.NotificationChannels;

import java.lang.ref.WeakReference;

public class ForegroundNotifier extends ContextWrapper
{
    /**
     * Holds resource IDs for the icon, title and text, plus the ID passed to startForeground;
     * title and text are resolved against the given context each time they are read.
     */
    protected static class NotificationConfig
    {
        private int iconRes;

        private int titleRes;

        private int textRes;

        private int notificationId;

        public NotificationConfig(final int iconRes, final int titleRes, final int textRes, final int notificationId)
        {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes()
        {
            return iconRes;
        }

        public int getNotificationId()
        {
            return notificationId;
        }

        public String getText(final Context context)
        {
            return context.getString(textRes);
        }

        public String getTitle(final Context context)
        {
            return context.getString(titleRes);
        }
    }

    /**
     * The weak reference keeps the notifier from holding the service reachable.
     */
    private WeakReference<Service> serviceRef;

    private NotificationConfig config;

    /**
     * Set only after startForeground is called, so stop skips stopForeground when nothing was
     * started.
     */
    private boolean foregroundStarted;

    public ForegroundNotifier(final Service service, final NotificationConfig config)
    {
        super(service);
        this.config = config;
        serviceRef = new WeakReference<>(service);
    }

    private void showNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            // When the app is already exempt from battery optimizations, no notification is posted
            // and the service is not put into the foreground.
            if (pm.isIgnoringBatteryOptimizations(getPackageName()))
            {
                return;
            }
            final NotificationChannels.Channel channelType = NotificationChannels.Channel.ONGOING;
            // The channel is created before the builder uses its ID, since notifications on
            // Android 8.0 and later need a channel.
            NotificationChannels.createChannel(this, channelType);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelType.getId()).setSmallIcon(config.getIconRes()).setContentTitle(config.getTitle(this)).setContentText(config.getText(this)).setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                builder.setColor(getResources().getColor(R.color.colorAccent, null));
            }
            else
            {
                builder.setColor(getResources().getColor(R.color.colorAccent));
            }
            try
            {
                // Tapping opens MainActivity with its declared parent stack; any failure here is
                // swallowed, and the notification is then shown without a tap action.
                final Intent intent = new Intent(this, MainActivity.class);
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(intent);
                builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            catch (final Exception ignored)
            {

            }
            // If the service has been collected, the notification is built but never shown, and
            // foregroundStarted stays false.
            final Service service = serviceRef.get();
            if (null != service)
            {
                service.startForeground(config.getNotificationId(), builder.build());
                foregroundStarted = true;
            }
        }
    }

    public void stop()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final Service service = serviceRef.get();
            if (null != service)
            {
                if (foregroundStarted)
                {
                    // Passing true also removes the notification.
                    service.stopForeground(true);
                }
            }
        }
    }

    public void start()
    {
        showNotification();
    }
}
