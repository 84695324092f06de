package plugin;

import android.content.Intent;
import android.os.Bundle;

public final class PluginIntents {

    private PluginIntents() {
    }

    /** Change data that goes with a REQUEST_QUERY and comes back on the host's QUERY_CONDITION. */
    public static final class EventIntents {

        private static final String PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

        private EventIntents() {
        }

        public static void addData(Intent intent, Bundle data) {
            intent.putExtra(PASS_THROUGH_DATA, data);
        }

        public static Bundle getData(Intent intent) {
            return intent.getBundleExtra(PASS_THROUGH_DATA);
        }
    }
}
