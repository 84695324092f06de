/*
 * Shows a non-cancelable alert that lists permission rationale texts and, when OK is pressed, asks
 * the hosting activity's PermissionHelper to request the permissions. newInstance stores the
 * string resource ids, permission names and request code in the fragment arguments. onCreateDialog
 * reads them back, so they survive the fragment being recreated.
 */
package app.permission2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.calendartask.R;

import java.util.ArrayList;

public class PermissionDialog extends DialogFragment {

    /**
     * Kept in fields because the OK listener reads them later.
     */
    private ArrayList<String> permissions;
    private int requestCode;

    public PermissionDialog() {}

    public static PermissionDialog newInstance(ArrayList<Integer> texts, ArrayList<String> perms, int req) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList("texts", texts);
        args.putInt("req", req);
        args.putStringArrayList("perms", perms);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        ArrayList<Integer> messages = getArguments().getIntegerArrayList("texts");
        permissions = getArguments().getStringArrayList("perms");
        requestCode = getArguments().getInt("req");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_dialog_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            // The host activity must implement PermissionHost, or this cast throws
                            // ClassCastException. The dialog can't be cancelled, so OK is the only
                            // way out and it always starts the request.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((PermissionHost) getActivity()).getPermissionHelper()
                                        .requestPermissions(permissions, requestCode);
                            }

                        });
        if (messages != null) {
            String message = "";
            // Puts a newline between texts and none after the last: ids for texts A and B give
            // "A\nB".
            for (int i = 0; i < messages.size(); i++) {
                if (i == messages.size() - 1)
                    message += getString(messages.get(i));
                else
                    message += getString(messages.get(i)) + '\n';
            }
            builder.setMessage(message);
        } else {
            throw new IllegalArgumentException();
        }
        return builder.create();
    }

}
