/*
 * Checks and requests runtime permissions, and does nothing below Android M. The static check
 * needs no activity: for the first missing permission it posts a notification that opens the app's
 * settings page. The instance method is bound to one activity and collects the missing
 * permissions. It then either shows PermissionDialog with rationale texts or asks the system
 * directly, and the outcome reaches the activity's permission-result callback under the given
 * request code.
 */
package app.permission2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.calendartask.R;

import app.notification.NotificationChannels;

import java.util.ArrayList;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when every permission is granted or the device predates M. Otherwise it stops
     * at the first missing permission and returns false. text is a string resource id used as the
     * notification body.
     */
    public static boolean checkPermissions(Context ctx, String[] permissions,
                                           int text) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        NotificationChannels.createChannel(ctx, NotificationChannels.Channel.PERM_CHANNEL);

        for (String permission : permissions) {
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                NotificationManager manager = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));

                // Tapping the notification opens this app's details page in system settings, where
                // the user can grant the permission.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NotificationChannels.Channel.PERM_CHANNEL.getId())
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(ctx.getString(R.string.permission_error))
                        .setContentText(ctx.getString(text))
                        .setContentIntent(pendingIntent)
                        .setTicker(ctx.getString(text));
                // Id 8000 is fixed, so a later failure replaces the earlier notice rather than
                // stacking. With notifications off nothing is shown, but false is still returned.
                if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                    Notification notification = builder.build();
                    manager.notify(8000, notification);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Keys are permission names and values are rationale string ids, with 0 meaning none. Returns
     * true only if all are already granted; false means a dialog or request has been started.
     * Example: two missing keys, where only the second has a nonzero id and is due a rationale,
     * give rationales [that id] and a dialog listing both keys.
     */
    public boolean requestMissing(Map<String, Integer> permissions, int requestCode) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        ArrayList<String> list = new ArrayList<>();
        boolean granted = true;
        ArrayList<Integer> rationales = new ArrayList<>();

        for (String key : permissions.keySet()) {
            if (activity.checkSelfPermission(key) != PackageManager.PERMISSION_GRANTED) {
                list.add(key);
                granted = false;
                // A rationale is added only when the system says one is due and the caller
                // supplied text for it.
                if (activity.shouldShowRequestPermissionRationale(key)) {
                    if (permissions.get(key) != 0) {
                        rationales.add(permissions.get(key));
                    }
                }
            }
        }
        if (granted) {
            return true;
        } else {
            if (rationales.size() > 0) {
                PermissionDialog
                        .newInstance(rationales, list, requestCode)
                        .show(activity.getFragmentManager(), "PermissionDialog");
            } else {
                requestPermissions(list, requestCode);
            }
            return false;
        }
    }

    public void requestPermissions(ArrayList<String> list, int requestCode) {
        int size = list.size();
        activity.requestPermissions(list.toArray(new String[size]), requestCode);
    }

}
