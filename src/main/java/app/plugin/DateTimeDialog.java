/*
 * Lets the user pick a date and a 24-hour time, both preset to now, and hands the result to the
 * hosting activity as epoch milliseconds. The start flag given to newInstance is stored in the
 * arguments and read back in onCreate. It is passed along unchanged with the result, so one
 * activity can tell which of two times was set. The host must implement DateTimeListener.
 */
package app.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenrotro.calendartask.R;

import java.util.Calendar;

public class DateTimeDialog extends DialogFragment {

    public static final String TAG = "app.plugin.DateTimeDialog";

    private boolean start;

    // Samsung devices on API 21-22 get the pickers inflated with the Holo dialog theme
    private static boolean isSamsungLollipop() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Inclusive at both ends.
     */
    private static boolean isSdkInRange(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    public static DateTimeDialog newInstance(boolean start) {
        DateTimeDialog dialog = new DateTimeDialog();
        Bundle args = new Bundle();
        args.putBoolean("start", start);
        dialog.setArguments(args);
        return dialog;
    }

    public DateTimeDialog() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        start = getArguments().getBoolean("start", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // Every Activity is a ContextThemeWrapper, so the default case needs no wrapping.
        ContextThemeWrapper activity = getActivity();
        if (isSamsungLollipop()) {
            activity = new ContextThemeWrapper(getActivity(),
                    android.R.style.Theme_Holo_Dialog);
        }
        // Inflating with the possibly wrapped context gives the pickers that theme, while the
        // dialog itself still uses the activity.
        final View view = View.inflate(activity, R.layout.dialog_time_picker, null);

        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        timePicker.setIs24HourView(true);

        Calendar calendar = Calendar.getInstance();
        // setHour and setMinute exist only from API 23, so older releases use the deprecated
        // current-hour setters. The same split appears when the values are read back.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        }
        else {
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }
        // DatePicker months are zero-based like Calendar.MONTH, so the values pass through
        // unchanged.
        datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts from now in the default time zone. Every date and time
                                // field is then overwritten, so only the zone carries over.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, datePicker.getYear());
                                calendar.set(Calendar.MONTH, datePicker.getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                    calendar.set(Calendar.MINUTE, timePicker.getMinute());
                                }
                                else {
                                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                }
                                // Clearing seconds and milliseconds makes the result a whole
                                // minute. Picking 9:05 yields 09:05:00.000 on the chosen day, not
                                // 09:05 plus whatever seconds had passed.
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                // A host that does not implement DateTimeListener makes this cast
                                // throw ClassCastException.
                                DateTimeListener listener = (DateTimeListener) getActivity();
                                listener.onDateTimeSet(start, calendar.getTimeInMillis());
                                dialog.dismiss();
                            }
                        });

        return builder.create();
    }

}
