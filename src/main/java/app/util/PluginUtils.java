/*
 * Helpers for the host's plug-in extras. A capability bitmask in the host's extras gates each
 * optional feature, and the other helpers put relevant variables, replace keys, a timeout and
 * returned variables into intents and bundles. Each capability check goes through hostSupports,
 * and Setting groups the setting-side helpers.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public final class PluginUtils {

    private static final String HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    public static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    private PluginUtils() {
    }

    /**
     * Null extras or a missing capabilities key give false; otherwise one bit is tested, so a host
     * sending 2 | 16 = 18 passes capability 16 and fails capability 8.
     */
    private static boolean hostSupports(Bundle extras, int capability) {
        return extras != null && (extras.getInt(HOST_CAPABILITIES, 0) & capability) != 0;
    }

    public static boolean isVariable(String name) {
        // Needs a "%" and then at least two characters of lowercase letters, digits or
        // underscores, not starting or ending with an underscore: "%my_var" matches, while "%a",
        // "%_x" and "%Var" don't.
        return name != null && name.matches("%[a-z0-9][a-z0-9_]*[a-z0-9]");
    }

    public static boolean hostSupportsRelevantVariables(Bundle extras) {
        return hostSupports(extras, 16);
    }

    public static String[] getRelevantVariables(Bundle extras) {
        // Gives null when the extras hold no such array; the extras themselves must not be null.
        return extras.getStringArray(RELEVANT_VARIABLES);
    }

    public static void putRelevantVariables(Intent intent, String[] variables) {
        intent.putExtra(RELEVANT_VARIABLES, variables);
    }

    /**
     * Adds to any bundle already stored under VARIABLES instead of replacing it, so earlier
     * variables survive and a repeated name takes the new value.
     */
    public static void mergeBundles(Bundle resultExtras, Bundle variables) {
        Bundle merged = resultExtras.getBundle(VARIABLES);
        if (merged == null)
            merged = new Bundle();
        merged.putAll(variables);
        resultExtras.putBundle(VARIABLES, merged);
    }

    public static final class Setting {

        private Setting() {
        }

        public static boolean hostSupportsVariableReturn(Bundle extras) {
            return hostSupports(extras, 2);
        }

        public static boolean hostSupportsReplaceKeys(Activity activity) {
            // Reads the capabilities from the intent that launched the activity; an intent without
            // extras gives false.
            return hostSupports(activity.getIntent().getExtras(), 8);
        }

        public static void putReplaceKeys(Bundle bundle, String[] keys) {
            // The keys are stored as one space-separated string: {"title", "body"} becomes "title
            // body".
            bundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", TextUtils.join(" ", keys));
        }

        public static boolean hostSupportsTimeout(Bundle extras) {
            return hostSupports(extras, 32);
        }

        public static void putRequestedTimeout(Intent intent, int timeout) {
            intent.putExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", timeout);
        }
    }
}
