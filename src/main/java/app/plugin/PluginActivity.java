/*
 * Base activity for plugin settings screens launched by a host app. onCreate checks the incoming
 * intent and bundle, gathers the variable names the user may insert, then calls the subclass's
 * setupPluginUi. The user leaves through the menu: save and home finish only when isInputValid
 * passes, don't-save finishes without a result, and back does nothing. finish() packs the
 * subclass's bundle and blurb into the result intent, along with any replace keys, relevant
 * variables and timeout.
 */
package app.plugin;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.calendartask.R;

import app.subtitle.SubtitleBuilder;
import app.util.PluginUtils;
import app.variables.Variable;
import app.variables.VariablesDialog;
import calendar.request.CalendarRequest;
import calendar.request.ExtrasVerifier;

import java.util.ArrayList;
import java.util.List;

public abstract class PluginActivity extends Activity implements VariablesDialog.VariableListener {

    /**
     * Set only by the don't-save menu item; while true, finish() sets no result.
     */
    private boolean dontSave = false;

    /**
     * Host-supplied and global variable names, filled in onCreate and offered by the variables
     * dialog.
     */
    private ArrayList<Variable> variables = new ArrayList<>();
    /**
     * Maps an image button's id to the id of the edit text it inserts variables into.
     */
    private SparseIntArray buttonToEditText = new SparseIntArray();
    private SparseArray<EditText> editTexts = new SparseArray<>();

    private CalendarRequest request;

    /**
     * Creates the request through its no-argument constructor by reflection; any exception leaves
     * request null.
     */
    public <T extends CalendarRequest> PluginActivity(Class<T> clazz) {
        try {
            request = clazz.newInstance();
        } catch (Exception e) {
            request = null;
        }
    }

    /**
     * Called at the end of onCreate with the saved-state bundle and the launching intent's bundle.
     */
    abstract protected void setupPluginUi(Bundle bundle, Bundle intentBundle);

    abstract public boolean isInputValid();

    /**
     * A null return makes finish() close the screen without setting a result.
     */
    abstract protected Bundle getBundle();

    abstract protected String getBlurb();

    /**
     * Subclasses override this and the next two methods to add optional result data; the defaults
     * add nothing.
     */
    protected List<String> getReplaceKeys() {
        return null;
    }

    protected List<String> getRelevantVariables() {
        return null;
    }

    protected int getRequestedTimeout() {
        return 0;
    }

    /**
     * Cuts the blurb to the length held in an integer resource. Were the limit 10, a 12-character
     * blurb would keep its first 10 characters.
     */
    static String truncateBlurb(final Context context, final String blurb) {
        int maxBlurbLength = context.getResources().getInteger(
                R.integer.twofortyfouram_locale_maximum_blurb_length);
        if (blurb.length() > maxBlurbLength)
            return blurb.substring(0, maxBlurbLength);
        return blurb;
    }

    /**
     * Back is ignored, so the screen is left only through the menu, which applies validation or
     * the don't-save choice.
     */
    @Override
    public void onBackPressed() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSubtitleFromIntent() {
        ActionBar actBar = this.getActionBar();
        if (actBar != null) {
            actBar.setSubtitle(SubtitleBuilder.build(
                    getApplicationContext(), this.getIntent(), getString(R.string.app_name)));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBarIcon() {
        ActionBar bar = this.getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            Drawable icon = getPackageManager().getApplicationIcon(getCallingPackage());
            if (bar != null)
                bar.setIcon(icon);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTitleFromCaller() {
        CharSequence caption = null;
        try {
            ApplicationInfo appInfo =
                    getPackageManager().getApplicationInfo(getCallingPackage(), 0);
            caption = getPackageManager().getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (caption != null) {
            this.setTitle(caption);
        }
    }

    /**
     * Called by the variables dialog to insert text at the cursor of the edit text registered
     * under that id. getSelectionStart gives -1 without a cursor; that is clamped to 0, so the
     * text goes at the start.
     */
    @Override
    public void insertVariable(int editTextId, String var) {
        EditText editText = editTexts.get(editTextId);
        if (editText != null) {
            Editable editable = editText.getText();
            int position = editText.getSelectionStart();
            editable.insert(Math.max(position, 0), var);
        }
    }

    @Override
    public void finish() {
        if (!isDontSave()) {
            String blurb = getBlurb();
            Intent resultIntent = new Intent();
            final Bundle bundle = getBundle();

            if (null == bundle) {
                super.finish();
                return;
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
            blurb = truncateBlurb(this, blurb);

            // Each optional item is added only when the host supports it and the subclass returns
            // a non-empty list or a positive timeout.
            if (PluginUtils.Setting.hostSupportsReplaceKeys(this)) {
                List<String> list = getReplaceKeys();
                if (list != null && list.size() > 0) {
                    String[] array = new String[list.size()];
                    PluginUtils.Setting.putReplaceKeys(bundle, list.toArray(array));
                }
            }

            if (PluginUtils.hostSupportsRelevantVariables(getIntent().getExtras())) {
                List<String> list = getRelevantVariables();
                if (list != null && list.size() > 0) {
                    String[] array = new String[list.size()];
                    PluginUtils.putRelevantVariables(resultIntent, list.toArray(array));
                }
            }

            if (PluginUtils.Setting.hostSupportsTimeout(getIntent().getExtras())) {
                int timeout = getRequestedTimeout();
                if (timeout > 0)
                    PluginUtils.Setting.putRequestedTimeout(resultIntent, timeout);
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
            this.setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * Must run before showVariablesDialog for that button, or the dialog won't open.
     */
    protected void linkButtonToText(ImageButton button, EditText editText) {
        buttonToEditText.put(button.getId(), editText.getId());
        editTexts.put(editText.getId(), editText);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitleFromCaller();

        // Both checks run before setupPluginUi sees the intent and bundle.
        ExtrasVerifier.verifyIntent(getIntent());

        final Bundle intentBundle =
                getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        ExtrasVerifier.verifyBundle(intentBundle);

        // The host's variable names come first, then the global ones from resources, each used as
        // both label and value.
        if (PluginUtils.hostSupportsRelevantVariables(getIntent().getExtras())) {
            String[] hostVariables = PluginUtils.getRelevantVariables(getIntent().getExtras());
            if (hostVariables != null) {
                for (String label : hostVariables) {
                    variables.add(new Variable(label, label));
                }
            }
            String[] globalVariables = getResources().getStringArray(R.array.global_variables);
            for (String var : globalVariables) {
                variables.add(new Variable(var, var));
            }
        }
        setupPluginUi(bundle, intentBundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        inflateSaveMenu(menu);

        setSubtitleFromIntent();
        setupActionBarIcon();
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        // Home acts like save; don't-save finishes without a result; save leaves the screen open
        // while isInputValid returns false.
        if (android.R.id.home == id) {
            finishIfValid();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == id) {
            dontSave = true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == id) {
            if (!isInputValid()) {
                return true;
            }
            finish();
            return true;
        } else {
            return handleOtherMenuItem(item);
        }
    }

    protected void finishIfValid() {
        if (!isInputValid())
            return;
        finish();
    }

    protected void showVariablesDialog(int buttonId) {
        // SparseIntArray returns 0 for an unknown key, so a button never linked opens nothing.
        int editTextId = buttonToEditText.get(buttonId);
        if (editTextId != 0) {
            VariablesDialog.newInstance(editTextId, variables)
                    .show(getFragmentManager(), VariablesDialog.TAG);
        }
    }

    protected void inflateSaveMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected boolean isDontSave() {
        return dontSave;
    }

    protected boolean validateBundle(Bundle bundle) {
        return request.isValid(bundle);
    }

    /**
     * Override to handle menu items other than home, save and don't-save; the default passes them
     * to onOptionsItemSelected.
     */
    protected boolean handleOtherMenuItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
