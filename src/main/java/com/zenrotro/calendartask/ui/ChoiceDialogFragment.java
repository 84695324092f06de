/*
 * Shows a two-item true/false single-choice dialog and reports the pick to the hosting activity,
 * tagged with the integer id passed to newInstance. The id travels through the fragment arguments
 * and is read into requestId when the dialog is created. It is handed back with the choice when an
 * item is tapped.
 */
package com.zenrotro.calendartask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.zenrotro.calendartask.R;

public class ChoiceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "com.zenrotro.calendartask.ui.ChoiceDialogFragment";

    public interface ChoiceListener {
        void onChoice(int id, boolean value);
    }

    /**
     * Set in onCreateDialog from the arguments; it stays 0 until then.
     */
    private int requestId;

    public static ChoiceDialogFragment newInstance(int id) {
        Bundle bundle = new Bundle();
        // Kept in the arguments so the id survives the fragment being recreated.
        bundle.putInt("id", id);
        ChoiceDialogFragment frag = new ChoiceDialogFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("CalendarTask", "interface is " + which +
                " id is " + requestId);
        ((ChoiceListener) getActivity()).onChoice(requestId, which == 0);
        dialog.dismiss();
        // Dismisses both the dialog and the fragment that owns it.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.truestring),
                        getString(R.string.falsestring)},
                -1, this);
        requestId = getArguments().getInt("id", 0);
        Log.d("CalendarTask", "id is " + requestId);
        return builder.create();
    }

}
