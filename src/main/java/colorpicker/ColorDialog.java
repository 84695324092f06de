/*
 * Builds a list of the colours in COLORS, each shown as a coloured square and its hex code. A tap
 * passes the chosen colour, together with the caller's purpose, to the activity's ColorListener.
 * purpose goes through the fragment arguments and comes back unchanged, so one activity can tell
 * apart several pickers.
 */
package colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Lets the user pick one of a few colours; the activity gets it as 0xrrggbb. */
public class ColorDialog extends DialogFragment {

    public static final String TAG = "colorpicker.ColorDialog";

    /**
     * Twelve colours as 0xrrggbb with no alpha byte; the listener gets them in this form.
     */
    static final int[] COLORS = {0xf44336, 0xe91e63, 0x9c27b0, 0x3f51b5, 0x2196f3, 0x009688,
            0x4caf50, 0xffeb3b, 0xff9800, 0x795548, 0x9e9e9e, 0x000000};

    public interface ColorListener {
        void setColor(int purpose, int color);
    }

    public static void pickColor(Activity activity, int purpose) {
        ColorDialog dialog = new ColorDialog();
        Bundle args = new Bundle();
        args.putInt("purpose", purpose);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final int purpose = getArguments().getInt("purpose");
        // items follows COLORS index for index, so the tapped index maps back to COLORS[which].
        CharSequence[] items = new CharSequence[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            // %06x pads to six hex digits, so black shows as "#000000" and not "#0".
            SpannableString item = new SpannableString(String.format("\u25a0 #%06x", COLORS[i]));
            // Only the square, span 0 to 1, is coloured. The colours have zero alpha and would
            // draw transparent, so 0xff000000 is ORed in: 0x000000 becomes opaque black
            // 0xff000000.
            item.setSpan(new ForegroundColorSpan(0xff000000 | COLORS[i]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = item;
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ColorListener) getActivity()).setColor(purpose, COLORS[which]);
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
