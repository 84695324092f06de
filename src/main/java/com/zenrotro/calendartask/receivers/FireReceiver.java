/*
 * Takes the host's FIRE_SETTING broadcast and has delegate carry out the saved bundle. The
 * resulting variables go back as the ordered result; anything it cannot handle is reported as a
 * failed result.
 */
package com.zenrotro.calendartask.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.wakelock.WakefulReceiver;
import calendar.request.ExtrasVerifier;

/** The host fires a saved action here; the delegate carries it out and the host gets its variables. */
public class FireReceiver extends WakefulReceiver {

    public FireReceiver() {
        super(true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A wrong action or unreadable extras fails the result at once, without calling the
        // delegate.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())
                || !ExtrasVerifier.verifyIntent(intent)) {
            setOrderedResult(false);
            return;
        }
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // verifyBundle returns true for a null bundle, so delegate.fire can be called with null. A
        // null return from the delegate fails the result, as below.
        Bundle variables = ExtrasVerifier.verifyBundle(bundle) ? delegate.fire(context, bundle) : null;
        if (variables == null)
            setOrderedResult(false);
        else
            applyOrderedResult(intent, variables, true);
    }
}
