package com.jaldetor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Forwards every received intent to GCMNotificationIntentService under a wake lock, which that
 * service releases with completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {

		// Explicitly specify that GCMNotificationIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMNotificationIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);

	}
}
