/*
 * A broadcast receiver with an empty onReceive; any intent delivered to it is simply ignored.
 */
package com.belvarex.plugins.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginReceiverVpx extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
