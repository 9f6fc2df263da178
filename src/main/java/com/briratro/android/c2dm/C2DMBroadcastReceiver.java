package com.briratro.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives C2DM broadcasts and passes them on to <code>C2DMReceiver</code> for handling.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    /**
     * Hands the intent over to <code>C2DMReceiver</code> and sets the result code.
     *
     * @param intent ({@link android.content.Intent} created from the <code>BroadcastReceiver</code>) containing the message info.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is handed on unchanged. This receiver does no handling of its own.
        C2DMReceiver.runIntentInService(context, intent);

        // Reports RESULT_OK with no result data or extras. onReceive is final, so a subclass
        // cannot skip this step.
        setResult(Activity.RESULT_OK, null, null); // set result code
    }
}
