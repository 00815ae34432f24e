/*
 * Registers the device with GCM and reports the token to the app server through
 * Utility.getAPIResult. The token is cached with the app version in the "App" preference file, and
 * success is recorded as GCMReg in the default preferences. Regist starts a Timer that fires at
 * once and then every 60 seconds. Each tick launches an AsyncTask that registers and, if the token
 * is new, sends it to the server. The shared inRegist flag, set by that task on success, makes the
 * next tick cancel the timer. UnRegist sends an empty token and clears the cache only if the
 * server accepts it.
 */
package com.jaldetor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaldetor.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegister {

	public Context context;
	public SharedPreferences sharedPreferences;
	private GoogleCloudMessaging gcm;
	/**
	 * Cached token read at the start of Regist; the fresh token is compared with it to skip the
	 * server call when unchanged.
	 */
	public String tempRegID = "";
	public String senderID = "";
	private String UserQ = "";
	private String UserID = "";
	/**
	 * Written by the background task and read by timer ticks; Regist resets it to false before
	 * starting.
	 */
	public Boolean inRegist = false;

	public GCMRegister(Context c ,String Q,String id) {
		this.context = c;
		this.UserQ = Q;
		this.UserID = id;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String TAG = "GCMREGISTER";
    /**
     * Keys used in the "App" preference file by getRegistrationId and storeRegistrationId.
     */
    String PROPERTY_REG_ID = "REG_ID";
	String PROPERTY_APP_VERSION = "APP_VERSION";

	public void Regist(String ID){
		tempRegID = getRegistrationId();
		inRegist = false;

		//GCMへの登録をするための試行
		senderID = ID;

		// With an empty sender id no timer is started, so no registration is attempted.
		if(senderID.equals("")){
			//登録しないでここで落とす
			return;
		}

		try {
			gcm = GoogleCloudMessaging.getInstance(context);
			final Timer timer = new Timer();
			TimerTask timerTask = new TimerTask(){
				@Override
				public void run() {

					Logger.d(TAG, "REGIST START:"+inRegist);

					// The timer is cancelled on the first tick that sees a finished registration,
					// which can come up to 60 seconds after it.
					if(!inRegist) {
						Logger.d(TAG, "REGIST STARTED");
						registerInBackground();

					}else{
						Logger.d(TAG, "REGIST CANCEL");
						timer.cancel();
					}
				}
			};


			timer.schedule(timerTask, 0, 60000);

		}catch(Exception e){

		}
	}

	public void UnRegist(){

		// The cached token is cleared only when the server confirms removal with result true.
		if(ServerRegist("")) {
			storeRegistrationId("");
		}

	}

	public void registerInBackground(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, which is why this runs in doInBackground.
					String regid = gcm.register(senderID);


					msg = "";

					//IDを毎回ゲットするが、実際には二回目からは作成されないで同じIDが返ってくる。
					if(!tempRegID.equals(regid)) {

						//サーバーに接続番号をセットする。
						if(ServerRegist(regid)){
							// The new token and current app version are stored only after the
							// server accepted it.
							storeRegistrationId(regid);

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("GCMReg", true);
							editor.apply();

							// After a successful registration the WebSocket connection is closed
							// and ChatReceiverService stopped if it is running.
							if(WebSocketManager.isOpend()) {
								WebSocketManager.close();
							}

							if(Utility.isServiceRunning(context, ChatReceiverService.class)) {
								Intent intent = new Intent(context, ChatReceiverService.class);
								context.stopService(intent);
							}

							inRegist = true;
						}else{
							//サーバーへの登録に失敗したので再度繰り返し
							msg = "PAL ERROR:"+regid;
						}
					}else{
						// A token equal to the cached one needs no server call and counts as
						// registered.
						inRegist = true;
					}


				} catch (IOException ex) {
					// Failures return a non-empty message and leave inRegist false, so the next
					// timer tick tries again.
					msg = "IOError :" + ex.getMessage();
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

				Logger.d(TAG, msg);

				// An empty message means success or an unchanged token; any other result clears
				// GCMReg.
				if(!msg.equals("")){
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("GCMReg", false);
					editor.apply();
				}
			}
		}.execute(null, null, null);

	}

	public String getRegistrationId() {


		final SharedPreferences prefs = context.getSharedPreferences("App", Context.MODE_PRIVATE);
		// A missing token reads as "".
		String registrationId = prefs.getString(PROPERTY_REG_ID,"");
		if (registrationId == null) {
			Logger.i(TAG,"Registration not found.");
			return "";
		}
		// バージョンが変わっていたときもIDをあらたにする。
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

		// The version defaults to Integer.MIN_VALUE when absent; after an app update the stored
		// version differs, "" is returned, and the next fresh token is sent to the server again.
		if (registeredVersion != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}

	public void storeRegistrationId(String regid) {

		final SharedPreferences prefs = context.getSharedPreferences("App",Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the stored token is on disk before the method returns.
		editor.commit();

	}

	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public boolean ServerRegist(String rid) {


		HashMap<String, String> map = new HashMap<>();
		JSONObject json;


		Logger.d(TAG,UserID);

		// Both user id and Q must be non-empty; otherwise false is returned without a request.
		if(!"".equals(UserID) && !"".equals(UserQ)) {
			map.put("filename", "api_gateway");
			map.put("mode", "setdevicetoken");
			map.put("Q", UserQ);
			map.put("id", UserID);
			map.put("devicetoken", rid);

			json = Utility.getAPIResult(context, map);
			if (json != null) {
				try {
					// Only a response whose "result" is true counts; a null response or a missing
					// or non-boolean "result" gives false.
					return json.getBoolean("result");
				} catch (JSONException ex) {

				}
			}
		}

		return false;
	}

	/**
	 * Same guard and result parsing as ServerRegist, but posts the given string as info with mode
	 * gcminfo and no Q.
	 */
	public boolean ErrorHandle(String rid) {


		HashMap<String, String> map = new HashMap<>();
		JSONObject json;

		if(!"".equals(UserID) && !"".equals(UserQ)) {
			map.put("filename", "api_alt_gateway");
			map.put("mode", "gcminfo");
			map.put("id", UserID);
			map.put("info", rid);

			json = Utility.getAPIResult(context, map);
			if (json != null) {
				try {
					return json.getBoolean("result");
				} catch (JSONException ex) {

				}
			}
		}

		return false;
	}

	public int checkPlayServices() {
		//Google Play services の導入を確認
		int resultCode = 0;
		try {
			// Returns Google Play Services' availability code; if the check throws, the message is
			// logged and the initial 0 is returned.
			resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		}catch(Exception ex){
			Logger.e(ex.getMessage());
		}

		return resultCode;
	}

}
