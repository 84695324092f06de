/*
 * Lists every time zone id the runtime knows. The tapped id goes to the hosting activity, which
 * must implement TimeZoneListener.
 */
package app.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.TimeZone;

public class TimeZoneDialog extends DialogFragment {

    public static final String TAG = "app.plugin.TimeZoneDialog";

    private String[] zoneIds;

    public TimeZoneDialog() {}

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onCreate runs before onCreateDialog, so the list is ready when the dialog is built. The
        // same array backs the items, so which indexes it directly.
        zoneIds = TimeZone.getAvailableIDs();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        return new AlertDialog.Builder(getActivity())
                .setItems(zoneIds, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TimeZoneListener listener = (TimeZoneListener) getActivity();
                        listener.onTimeZoneSelected(zoneIds[which]);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
