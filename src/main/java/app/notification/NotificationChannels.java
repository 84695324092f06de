/*
 * Registers the notification channel of one Channel constant, built from its id, its name string
 * resource and its importance; below Android O this does nothing.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.calendartask.R;

public final class NotificationChannels {

    public enum Channel {
        PERM_CHANNEL("permissions", R.string.permission_error, NotificationManager.IMPORTANCE_DEFAULT),
        ONGOING("ongoing", R.string.app_name, NotificationManager.IMPORTANCE_MIN);

        private final String id;
        /**
         * A string resource id, resolved with context.getString only when the channel is created.
         */
        private final int name;
        private final int importance;

        Channel(String id, int name, int importance) {
            this.id = id;
            this.name = name;
            this.importance = importance;
        }

        public String getId() {
            return id;
        }
    }

    private NotificationChannels() {
    }

    public static void createChannel(Context context, Channel channel) {
        // The NotificationChannel API exists only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channel.getId(),
                    context.getString(channel.name), channel.importance));
        }
    }
}
