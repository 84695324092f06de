/*
 * Shows SettingsFragment as the whole content view, only on a fresh start, since after recreation
 * the fragment manager restores it.
 */
package com.zenrotro.calendartask.ui;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
