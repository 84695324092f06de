/*
 * Builds and checks the extras for fetching the current time. The builder writes the fixed version
 * code 67, the operation, the time format under the TIME key and, when non-empty, a variable name
 * under VAR. isValid needs TIME and three entries.
 */
package calendar.request;

import android.os.Bundle;
import android.text.TextUtils;

public class GetTimeRequest implements CalendarRequest {

    public static Bundle newGetTimeBundle(String format, String variable) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE", 67);
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION", Operation.GET_TIME.ordinal());
        // The format string goes under the TIME key, not a format key, and isValid checks TIME.
        bundle.putString("com.zenrotro.calendartask.extra.TIME", format);
        if (!TextUtils.isEmpty(variable))
            bundle.putString("com.zenrotro.calendartask.extra.VAR", variable);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.TIME")) {
            return false;
        }
        return extras.keySet().size() >= 3;
    }

    @Override
    public Operation getOperation() {
        return Operation.GET_TIME;
    }
}
