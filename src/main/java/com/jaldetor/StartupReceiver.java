/*
 * Starts ChatReceiverService when a broadcast arrives, depending on the stored push settings.
 */
package com.jaldetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The service starts when PushType is 0, or when it is nonzero but GCMReg is false. It is
		// skipped only when PushType is nonzero and GCMReg is true.
		int bchat_push_type = sharedPreferences.getInt("PushType", 0);
		boolean fGCMReg = sharedPreferences.getBoolean("GCMReg", false);

		// サーバ版以外 or チャットプッシュ未登録
		if ((bchat_push_type == 0) || ((bchat_push_type != 0) && (fGCMReg == false))) {
			Intent ownserviceintent = new Intent(context, ChatReceiverService.class);

			// チャット受信サービス起動
			if(Build.VERSION.SDK_INT < 26) {
				// From API 26, startForegroundService must be used, and the service must then call
				// startForeground.
				context.startService(ownserviceintent);
			}else{
				context.startForegroundService(ownserviceintent);
			}
		}
	}

}
