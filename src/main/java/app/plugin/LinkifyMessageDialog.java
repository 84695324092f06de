/*
 * Shows an alert whose title and message come from string resource ids. Web and email addresses in
 * the message are turned into link spans.
 */
package app.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;

public class LinkifyMessageDialog extends DialogFragment {

    /**
     * Stores the ids in the arguments, so they survive the fragment being recreated.
     */
    public static LinkifyMessageDialog newInstance(int title, int message) {
        LinkifyMessageDialog dialog = new LinkifyMessageDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("msg", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        int title = getArguments().getInt("title");
        int msg = getArguments().getInt("msg");

        // SpannableString lets Linkify attach spans to the text.
        final SpannableString message = new SpannableString(getResources().getString(msg));
        Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

}
