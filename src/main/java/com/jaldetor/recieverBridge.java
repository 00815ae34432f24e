/*
 * Exposes app state and actions to JavaScript running in a WebView through @JavascriptInterface
 * methods. Page script can read and write values kept in memory on this instance, read and write
 * default SharedPreferences, and start chat-settings download, chat-history deletion, a review
 * dialog and push-notification registration. The in-memory values live only as long as this
 * object, so native code sets them before the page reads them. The constructor's Context serves
 * preferences, resources and the chat database. showDialogForReview uses the Activity given to
 * setActivity, so setActivity must be called first.
 */
package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.jaldetor.util.Logger;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * WebViewナビゲーターで使用します
 *
 */
public class recieverBridge {
	/**
	 * -1 means setID has not been called.
	 */
	private int IDFromNotifer = -1; //通知からのID(通知からだけ)
	/**
	 * Holds 0 until setDouhouId is called.
	 */
	private int douhouId;
	private String pageTarget = "";
	private String urlParam = "";
	private Context context;
	private Activity activity;
	/**
	 * Null until setStartMode is called; compared with START_MODE_FOR_NOTIFICATION.
	 */
	private String startMode;//パターンとして「notification」
	/**
	 * A general key-value store shared between native code and the page; getStringValue returns
	 * null for a key that was never set.
	 */
	private HashMap<String,String> strings = new HashMap<String, String>();
	public final String START_MODE_FOR_NOTIFICATION = "notification";
	public recieverBridge(Context context_)  {
		this.context = context_;
	}
	@JavascriptInterface
	public void setID(int id_) {
		this.IDFromNotifer = id_;
	}
	
	@JavascriptInterface
	public int getID() {
		return this.IDFromNotifer;
	}
	
	@JavascriptInterface
	public void setDouhouId(int id_) {
		this.douhouId = id_;
	}
	
	@JavascriptInterface
	public int getDouhouId() {
		return this.douhouId;
	}
	
	@JavascriptInterface
	public void setPageTarget(String value) {
		this.pageTarget = value;
	}
	
	@JavascriptInterface
	public String getPageTarget() {
		return this.pageTarget;
	}
	
	@JavascriptInterface
	public void setUrlParam(String urlParam_) {
		this.urlParam = urlParam_;
	}
	
	@JavascriptInterface
	public String getUrlParam() {
		return this.urlParam;
	}
	
	@JavascriptInterface
	public void setStartMode(String startMode_) {
		this.startMode = startMode_;
	}
	
	@JavascriptInterface
	public String getStartMode() {
		return this.startMode;
	}
	
	@JavascriptInterface
	public void setActivity(Activity activity_)    {
		this.activity = activity_;
	}
	
	/**
	 * アクティビティを取得
	 */
	@JavascriptInterface
	public Activity getActivity()    {
		return this.activity;
	}
	
	@JavascriptInterface
	public String getIMEI() {
		// Returns the device's Settings.Secure ANDROID_ID value.
		return android.provider.Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * パッケージ名を取得
	 */
	@JavascriptInterface
	public String getPackageName()    {
		return this.context.getPackageName();
	}
	
	@JavascriptInterface
	public void setStringValue(String key, String value)    {
		strings.put(key, value);
	}
	
	@JavascriptInterface
	public String getStringValue(String key)    {
		return strings.get(key);
	}
	
	@JavascriptInterface
	public void setChatSettings(String userID, String Q)    {
		// Starts an asynchronous getChatSettingsTask and returns at once; the arguments are passed
		// in the order (Q, userID), swapped from this method's parameters.
		getChatSettingsTask task = new getChatSettingsTask(this.context, Q,  userID, false);
		task.execute();
	}
	//Preferenceの値を取得
	@JavascriptInterface
	public int getPreferenceValueForInt(String key, int defaultValue){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns defaultValue when the key is absent from the default preferences.
		return preference.getInt(key, defaultValue);
	}
	@JavascriptInterface
	public String getPreferenceValueForString(String key, String defaultValue){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(key, defaultValue);
	}
	
	@JavascriptInterface
	public void setPreferenceAppState(int isAppOperating )    {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("App_Operate", isAppOperating);
		// commit writes synchronously, so a read right after this call sees the new App_Operate
		// value.
		editor.commit();
	}
	
	@JavascriptInterface
	public void setPreferenceIsGetAdvForNextStart(int isGetAdv )    {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("isGetAdvForNextStart", isGetAdv);
		editor.commit();
	}
	
	@JavascriptInterface
	public int getPreferenceIsGetAdvForNextStart()    {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getInt("isGetAdvForNextStart", 0);//0はなし
	}
	
	@JavascriptInterface
	public void setPreferenceUserName(String userName )    {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("myUserName", userName);
		editor.commit();
	}
	
	@JavascriptInterface
	public void setPreferenceUserSex(int userSex )    {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("myUserSex", userSex);
		editor.commit();
	}
	
	@JavascriptInterface
	public void setAppSettings(int icon, int manner, int vibration, int notifer, int alert_point ){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preference.edit();
		// All five settings are written in one commit; getAppSettings reads the same keys.
		editor.putInt("settings_icon", icon);
		editor.putInt("settings_manner", manner);
		editor.putInt("settings_vibration", vibration);
		editor.putInt("settings_notifer", notifer);
		editor.putInt("settings_alert_point", alert_point);
		editor.commit();
	}
	
	@JavascriptInterface
	public String getAppSettings(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys that were never saved fall back to integer resources, so a fresh install reports
		// the built-in defaults. The map is encoded into one JSON object keyed by the preference
		// names, for example {"settings_icon":1,...}.
		map.put("settings_icon",				pref.getInt("settings_icon", context.getResources().getInteger(R.integer.default_value_by_icon_disp)));
		map.put("settings_manner",			pref.getInt("settings_manner", context.getResources().getInteger(R.integer.default_value_by_sound_config)));
		map.put("settings_vibration",		pref.getInt("settings_vibration", context.getResources().getInteger(R.integer.default_value_by_vib_config)));
		map.put("settings_notifer",			pref.getInt("settings_notifer", context.getResources().getInteger(R.integer.default_value_by_msg_notice)));
		map.put("settings_alert_point",	pref.getInt("settings_alert_point", context.getResources().getInteger(R.integer.default_value_by_point_exception)));
		return JSON.encode(map);
	}
	@JavascriptInterface
	public boolean checkExistChatData(String userID){
		boolean existsData = false;
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		//GCMCHAT対応Push通知
		if(preference.getInt("PushType", 0) == 0 || !preference.getBoolean("GCMReg", false)){
			//旧型でしか処理できないため処理
			chatOpenHelper hlpr = new chatOpenHelper(context,  "chat.db", 1);
			// Only this branch uses the chat database: it runs when PushType is 0 or GCMReg is
			// false.
			SQLiteDatabase db = hlpr.getReadableDatabase();
			Cursor RCnt = db.rawQuery("SELECT Count(DeviceChatID) FROM chatlog WHERE UserID=? AND Del=0",new String[]{userID} );
			// A COUNT query always returns exactly one row, so moveToLast lands on it and
			// getInt(0) is the number of non-deleted messages for the user; a count of 3 gives
			// true.
			RCnt.moveToLast();
			if(RCnt.getInt(0) > 0) existsData = true; //データがある
			RCnt.close();
			db.close();
		}else{
			//newからGet
			SharedPreferences Pfs = context.getSharedPreferences("GCMReceive",Context.MODE_PRIVATE);
			boolean FindUser = Pfs.getBoolean(userID, false);
			return FindUser;//これ以上やることないので終了
		}
		return existsData;
	}
	
	/**
	 * チャット履歴を削除する
	 * @param UserID:対象User
	 * @param Q:ユーザーQ
	 */
	@JavascriptInterface
	public void deleteChatHistory(String UserID, String Q, String reviewAlertID){
		Utility.deleteChatHistory(this.context, Q, UserID, reviewAlertID);
	}
	/**
	 * レビュー依頼のダイアログを表示する
	 * @param userID:対象User
	 * @param Q:ユーザーQ
	 */
	@JavascriptInterface
	public void showDialogForReview(final String userID, final String Q, final String reviewAlertID){
		// Copied into a final local so the click listener uses the Activity that was set when the
		// dialog was built.
		final Activity activity = this.activity;
		new AlertDialog.Builder(activity)
		.setPositiveButton(R.string.dialog_review_yes,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//ポイント付与
				if(Utility.addReviewPoint(activity, Q, userID, reviewAlertID)){
					//付与できた場合、ストアへ遷移
					if(activity instanceof chatActivity) ((chatActivity)activity).closeDialog();
					// The store URI points at this app's package; when appli_store is 2, another
					// store's URI scheme replaces it.
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					if(activity.getResources().getInteger(R.integer.appli_store) == 2){//amazon
						uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
			}
		})
		.setNegativeButton(R.string.dialog_review_no, null)
		.setMessage(R.string.dialog_review_offer)
		.show();
	}
	
	@JavascriptInterface
	public void SetPushNotificationSettings(String UserID, String Q, int PushType, String MailAddress, String GCMID)    {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		SharedPreferences.Editor e = pref.edit();
		// The old type is read before it is overwritten in the editor, so the transitions below
		// compare old with new; nothing is saved until commit.
		int OldPushType = pref.getInt("PushType", 0);//初期状態は0
		e.putInt("PushType", PushType);
		Logger.d("GCMSET", PushType + ":" + MailAddress + ":" + OldPushType);
		// GCMRegister is the declared type, while FCMRegister is the class created.
		GCMRegister GR = new FCMRegister(this.context, Q, UserID);
		// GCMID is dereferenced here, so it must not be null; any non-empty value clears the
		// stored registration ID.
		if(!GCMID.equals("")){
			//GCMIDが渡された場合は登録IDをクリア
			GR.storeRegistrationId("");
		}
		// Only the 2→0 and 0→2 changes do extra work. For example, old 0 and new 2 clears GCMReg
		// and the stored ID, commits, then calls Regist. A change such as 1→2 only saves PushType
		// before Regist.
		if(PushType != OldPushType){
			if(PushType == 0 && OldPushType == 2)
			{
				//GCM->Offに変わったので登録解除処理を実行.
				GR.UnRegist();
			} else if(PushType == 2 && OldPushType == 0){
				//GCMをONに変更したので、ローカルのフラグ部分を明示的にクリア
				e.putBoolean("GCMReg", false);
				GR.storeRegistrationId("");
			}
		}
		// Committed before Regist, so the new PushType and the cleared flag are already stored
		// when registration starts.
		e.commit();
		//GCMを有効にするなら登録を実行
		if(PushType == 2){
			// Registration runs whenever PushType is 2, even when it was already 2.
			GR.Regist(MailAddress);
		}
	}
	/**
	 * GCMを現在使っているかどうかのチェック用
	 */
	@JavascriptInterface
	public boolean GetUsedGCMonApp(){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this.context);
		// True only when push type 2 is selected and GCMReg is set, which is the opposite of the
		// condition for checkExistChatData's database branch.
		if(preference.getInt("PushType", 0) == 2 && preference.getBoolean("GCMReg", false) == true){
			return  true;
		}
		return false;
	}
}
