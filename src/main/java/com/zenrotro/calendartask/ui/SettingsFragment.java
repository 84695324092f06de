/*
 * Loads the settings preference screen and routes clicks on six of its entries through one
 * handler. The actions are sharing the app, contacting by email, browsing the publisher's other
 * apps, opening a license dialog, opening a privacy policy page and launching a companion app.
 * Each action that needs another app either checks for or catches the case where none exists and
 * then shows a short toast. Only share, contact and other_apps report the click as handled.
 */
package com.zenrotro.calendartask.ui;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.calendartask.R;

import java.util.List;

import app.plugin.LinkifyMessageDialog;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference can return them; a key missing
        // from the XML makes the following call throw.
        addPreferencesFromResource(R.xml.settings);
        final Preference b_share = findPreference("share");
        b_share.setOnPreferenceClickListener(this);
        final Preference b_contact = findPreference("contact");
        b_contact.setOnPreferenceClickListener(this);
        final Preference b_other_apps = findPreference("other_apps");
        b_other_apps.setOnPreferenceClickListener(this);
        final Preference b_tasker = findPreference("tasker");
        b_tasker.setOnPreferenceClickListener(this);
        final Preference b_license = findPreference("license");
        b_license.setOnPreferenceClickListener(this);
        final Preference b_privacy = findPreference("privacy");
        b_privacy.setOnPreferenceClickListener(this);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every listener registered in onCreate belongs to a preference found by key, so the key
        // here is one of the six cases.
        switch (preference.getKey()) {
            case "share":
                // Share sends plain text, with a subject built from the share title and the app
                // name and the store link as the body.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareText = getActivity().getResources().getString(R.string.share_pref_title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareText + " " +
                        getActivity().getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.calendartask");
                // NO_HISTORY keeps the launched target out of the back stack.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    // A chooser lets the user pick the app. If nothing can handle the intent,
                    // startActivity throws and the toast is shown.
                    startActivity(Intent.createChooser(shareIntent, shareText));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact":
                // SENDTO with a mailto URI limits the possible targets to email apps.
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ignored) {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case "other_apps":
                final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher"));
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // A handler is checked for first instead of catching an exception; an empty list
                // means no installed app can open the search.
                final List<ResolveInfo> otherApps = getActivity().getPackageManager()
                        .queryIntentActivities(intent2, 0);
                if (otherApps.size() > 0) {
                    startActivity(intent2);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            case "license":
                // Any failure while showing the dialog is swallowed without a toast.
                DialogFragment lic = LinkifyMessageDialog.newInstance(R.string.license, R.string.lic_msg);
                try {
                    lic.show(getChildFragmentManager(), "LicenseDialog");
                } catch (Exception ignored) {
                }
                // Breaking out leads to the final return false, so this click is reported as
                // unhandled.
                break;
            case "privacy":
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                // Exceptions are ignored here too, so with no app to open the page the user gets
                // no feedback.
                policyIntent.setData(Uri.parse("http://developer.example/privacy.html"));
                try {
                    startActivity(policyIntent);
                } catch (Exception ignored) {
                }
                break;
            case "tasker":
                PackageManager pm = getActivity().getPackageManager();
                try {
                    // One launcher package name is tried first, then a second, and whichever is
                    // installed is used.
                    Intent tasker = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (tasker == null) {
                        tasker = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    if (tasker != null) {
                        // NEW_TASK starts the other app in its own task.
                        tasker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tasker);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                    // Any failure while launching ends in the same toast as a missing app.
                    Toast.makeText(getActivity(), R.string.no_app_found,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Reached by license, privacy and tasker, which report the click as unhandled.
        return false;
    }

}
