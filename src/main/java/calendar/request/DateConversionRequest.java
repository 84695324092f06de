/*
 * Builds and checks the extras for a date conversion. The builder stamps the running app's version
 * code from AppVersion, then writes the conversion type, the date and its format, and an optional
 * output variable name. isValid needs type, date and format and five entries overall, which the
 * builder always meets because the variable key is extra.
 */
package calendar.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import version.AppVersion;

public class DateConversionRequest implements CalendarRequest {

    /**
     * The Context is needed only to look up the version code.
     */
    public static Bundle newDateConversionBundle(Context context, int type,
                                                 String date,
                                                 String format,
                                                 String variable) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.calendartask.extra.INT_VERSION_CODE",
                AppVersion.getVersionCode(context));
        bundle.putInt("com.zenrotro.calendartask.extra.OPERATION",
                Operation.DATE_CONVERSION.ordinal());
        bundle.putInt("com.zenrotro.calendartask.extra.TYPE", type);
        bundle.putString("com.zenrotro.calendartask.extra.DATE", date);
        bundle.putString("com.zenrotro.calendartask.extra.DATE_FORMAT", format);
        // The variable is skipped when null or empty, so an absent key means no variable was
        // given.
        if (!TextUtils.isEmpty(variable))
            bundle.putString("com.zenrotro.calendartask.extra.VARIABLE", variable);
        return bundle;
    }

    @Override
    public boolean isValid(Bundle extras) {
        if (extras == null)
            return false;
        if (!extras.containsKey("com.zenrotro.calendartask.extra.TYPE")
                || !extras.containsKey("com.zenrotro.calendartask.extra.DATE")
                || !extras.containsKey("com.zenrotro.calendartask.extra.DATE_FORMAT")) {
            return false;
        }
        // The three required keys plus version and operation give the five-key minimum; the
        // optional variable key counts toward it too.
        return extras.keySet().size() >= 5;
    }

    @Override
    public Operation getOperation() {
        return Operation.DATE_CONVERSION;
    }
}
