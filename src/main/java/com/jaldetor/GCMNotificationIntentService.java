/*
 * Handles GCM intents on a worker thread after the wakeful broadcast receiver hands them over, and
 * releases its wake lock when done. Only ordinary messages with a "message" extra go further. That
 * extra is decoded from JSON into a list of messages. Each sender id is flagged in the
 * "GCMReceive" preference file, and a notification may be posted. Notification depends on several
 * settings in the default preferences. It is suppressed, and the flag removed, when that sender's
 * chat is in the foreground.
 */
package com.jaldetor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldetor.util.Logger;

import net.arnx.jsonic.JSON;

import receiver.Bean.MessageBean;
import receiver.Bean.MessageReceiveBean;

public class GCMNotificationIntentService extends IntentService {

	private static final String TAG = "GcmIntentService";

	public GCMNotificationIntentService() {
		// The name is given to IntentService, which uses it for its worker thread.
		super("GCMNorificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		//ここジャンルに分けてそれぞれの処理をする。
		if (!bundle.isEmpty()) {

			// Send-error and deleted types are only logged; no preferences are touched for them.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d(TAG, "messageType: "+messageType+",body:"+bundle.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(TAG, "messageType: "+messageType+",body:"+bundle.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.d(TAG, "messageType: "+messageType+",body:"+bundle.toString());
				String message = bundle.getString("message");
				if (message != null) {
					Log.d(TAG, message);
					onMessage(message);
				}
			}

		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);

	}

	protected void onMessage(String json) {

		//メッセージを受け取る。
		Log.d(TAG, json);

		MessageReceiveBean MRB;
		try {
			// JSON that does not decode into MessageReceiveBean is dropped here, before any
			// preference is read or written.
			MRB = JSON.decode(json, MessageReceiveBean.class);
		} catch (Exception e) {
			return;
		}

		Context applicationContext = getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

		// App_Operate defaults to 1, so messages are processed unless it has been set to another
		// value; otherwise not even the sender flags are stored.
		if(preferences.getInt("App_Operate",1) == 1) {
			// One editor collects every flag for the whole batch, and they are all written by the
			// single apply after the loop.
			SharedPreferences.Editor editor = applicationContext.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE).edit();
			for (MessageBean ms : MRB.getMessages()) {
				editor.putBoolean(ms.getSendUserId(), true);

				int pushType = preferences.getInt("PushType", 0);
				// Notification needs PushType 2, a completed registration (GCMReg) and a non-zero
				// notification setting whose default comes from resources.
				if (pushType == 2 && preferences.getBoolean("GCMReg", false) && preferences.getInt("settings_notifer", getResources().getInteger(R.integer.default_value_by_msg_notice)) != 0) {

					Logger.d(TAG,"setnotification");

					ChatUserIdManager chatUserIdManager = new ChatUserIdManager(applicationContext);
					boolean onForeground = false;
					int userId = chatUserIdManager.getUserId();

					// Sender ids are compared as numbers, so they must parse with
					// Integer.parseInt.
					if (userId == Integer.parseInt(ms.getSendUserId())) {
						String status = chatUserIdManager.getStatus();

						if ("foreground".equals(status)) {
							onForeground = true;
						}
					}

					// Removing the key undoes the put made earlier in the same editor, so a sender
					// being viewed leaves no flag and no notification.
					if (onForeground) {
						//フォアグランドの場合は通知しない。
						editor.remove(ms.getSendUserId());
					} else {
						AppNotification an = new AppNotification(applicationContext);
						// Sound and vibration settings fall back to resource defaults when unset.
						an.notificationMessage(ms,
								preferences.getInt("settings_manner", getResources().getInteger(R.integer.default_value_by_sound_config)),
								preferences.getInt("settings_vibration", getResources().getInteger(R.integer.default_value_by_vib_config))
						);
					}
				}
			}
			editor.apply();
		}
	}

}
