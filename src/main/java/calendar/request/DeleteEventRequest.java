/*
 * Builds and checks the extras for deleting an event identified by a string. The builder writes
 * the version code from AppVersion, the operation and the event. isValid requires the event key
 * and at least three entries, exactly what the builder produces.
 */
package calendar.request;

import android.content.Context;
import android.os.Bundle;

import version.AppVersion;

public class DeleteEventRequest implements CalendarRequest {

    public static Bundle newDeleteEventBundle(Context context, String event) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.DELETE_EVENT.ordinal());
        bundle.putString("com.zenrotro.calendartask.extra.EVENT", event);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.EVENT")) {
            return false;
        }
        return extras.keySet().size() >= 3;
    }

    @Override
    public Operation getOperation() {
        return Operation.DELETE_EVENT;
    }
}
