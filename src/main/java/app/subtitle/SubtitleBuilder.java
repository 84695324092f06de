/*
 * Builds a subtitle by joining the host's BREADCRUMB extra and the app name with " > ". For
 * example, breadcrumb "A > B" and name "C" give "A > B > C". A missing or empty breadcrumb gives
 * the name alone.
 */
package app.subtitle;

import android.content.Context;
import android.content.Intent;

public final class SubtitleBuilder {

    private SubtitleBuilder() {
    }

    /** The host's breadcrumb, then the app name. */
    public static String build(Context context, Intent intent, String appName) {
        String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null || breadcrumb.isEmpty())
            return appName;
        return breadcrumb + " > " + appName;
    }
}
