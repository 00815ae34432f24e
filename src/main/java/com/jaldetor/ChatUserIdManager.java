/*
 * Stores the user id and a device state string in the private ichatPreference file, committing
 * each write synchronously. The reset methods can be called from page scripts through
 * @JavascriptInterface.
 */
package com.jaldetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class ChatUserIdManager {

	public  final static String ICHAT_PREF_NAME = "ichatPreference";
	private final static String KEY_USER_ID = "userId";
	/**
	 * Returned by getUserId when no id is stored and written by setDefaultUserId, so callers
	 * cannot tell an unset id from a reset one.
	 */
	public final static int DEF_ID_VALUE = 99999999;
	
	private final static String KEY_STATUS = "status";		// 端末のステータス 
	/**
	 * Default for getStatus and the value resetStatus writes; setStatus accepts any string, not
	 * only these three.
	 */
	public final String NONE_VALUE = "none";				// 何もしていない (初期値)
	public final String FOREGROUND_VALUE = "foreground";	// フォアグランド
	public final String BACKGROUND_VALUE = "background";	// バックグラウンド

	private SharedPreferences pref; 
	
	public ChatUserIdManager(Context context){

		pref = context.getSharedPreferences(ChatUserIdManager.ICHAT_PREF_NAME, Context.MODE_PRIVATE);

	}


	public void setUserId(int userId){
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(ChatUserIdManager.KEY_USER_ID, userId);
		editor.commit();
	}

	public int getUserId(){	
		return pref.getInt(ChatUserIdManager.KEY_USER_ID, ChatUserIdManager.DEF_ID_VALUE);
	}

	@JavascriptInterface
	public void setDefaultUserId(){
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(ChatUserIdManager.KEY_USER_ID, ChatUserIdManager.DEF_ID_VALUE);
		editor.commit();
	}
	
	// 端末のステータス関係
	public void setStatus(String status){
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ChatUserIdManager.KEY_STATUS, status);
		editor.commit();
	}
	
	public String getStatus(){
		return pref.getString(ChatUserIdManager.KEY_STATUS, NONE_VALUE);
	}
	
	@JavascriptInterface
	public void resetStatus(){
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(ChatUserIdManager.KEY_STATUS, NONE_VALUE);
		editor.commit();
	}


}
