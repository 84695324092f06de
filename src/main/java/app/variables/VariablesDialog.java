/*
 * Shows the labels of a list of Variables. A tap calls the activity's VariableListener with the
 * target EditText id and the chosen variable's name. Both values travel in the fragment arguments,
 * not in fields.
 */
package app.variables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class VariablesDialog extends DialogFragment {

    public static final String TAG = "app.variables.VariablesDialog";

    public interface VariableListener {
        void insertVariable(int editTextId, String var);
    }

    /**
     * Values go into the arguments because the framework recreates fragments with the no-argument
     * constructor and restores only the arguments.
     */
    public static VariablesDialog newInstance(int editTextId, ArrayList<Variable> variables) {
        VariablesDialog dialog = new VariablesDialog();
        Bundle args = new Bundle();
        args.putInt("id", editTextId);
        args.putSerializable("vars", variables);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle bundle) {
        final int editTextId = getArguments().getInt("id");
        final ArrayList<Variable> variables = (ArrayList<Variable>) getArguments().getSerializable("vars");
        // Labels come from Variable.toString, one per variable in the same order, so the tapped
        // index picks the matching variable.
        CharSequence[] labels = new CharSequence[variables.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = variables.get(i).toString();
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {

                    // The activity must implement VariableListener or the cast throws
                    // ClassCastException. Cancel has no listener and just closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((VariableListener) getActivity()).insertVariable(editTextId, variables.get(which).getName());
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
