/*
 * Receives broadcast intents and ignores them: onReceive has an empty body, so delivery does
 * nothing.
 */
package com.calbevex.compassdot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
