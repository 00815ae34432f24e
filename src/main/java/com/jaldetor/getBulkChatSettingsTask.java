/*
 * Fetches bulk-chat settings and app status from the server in the background, stores them in the
 * default SharedPreferences, and then routes or skins the chat screen on the UI thread.
 * doInBackground sends two GET requests in order. The first is the settings request, whose values
 * are committed before the confirmation messages are built from them. The second is the init
 * request, which yields maintenance, update, operating, age, credit and stop-user flags kept in
 * fields. Between the two, it downloads skin images to external storage when the cache flag is
 * unset, the server's LastModify changed, or the thumbnail file is absent. onPostExecute notifies
 * the optional callback, takes the first matching branch of a chain that opens the App activity,
 * shows a dialog or marks chat read, and then applies images downloaded in this run to the
 * passed-in views; network and parse failures are caught and only clear mIsOK.
 */
package com.jaldetor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.util.Callback;
import com.jaldetor.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Boolean result from doInBackground is always true and onPostExecute never reads it; the
 * outcome travels instead through the boolean fields below, which are written on the worker thread
 * and read after it finishes.
 */
public class getBulkChatSettingsTask extends AsyncTask<Void, Integer, Boolean> {
	private String Tag = "getBulkChatSettingsTask";
	private Context mContext;
	private String mQ;
	private String mUserID;
	private String mTargetUserID;

	private String mTargetUserName;
	private Button mOption;
	private Button mBtnReturn;
	private Button mBtnSend;
	private Button mBtnImgSend;
	private Button mBtnMoveLeft;
	private Button mBtnMoveCenter;
	private Button mBtnMoveRight;
	private LinearLayout mLinerHeader;
	private LinearLayout mLinerFooter;
	private TextView mChatHeader;
	private ListView mScrollView;
	
    private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private ProgressDialog mDialog = null;
	/**
	 * Set only by onPreExecute when the progress dialog is created; it later decides whether
	 * onPostExecute dismisses that dialog and shows the error alert.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * Starts true and is cleared by any failed request or parse in doInBackground; nothing sets it
	 * back to true.
	 */
	private boolean mIsOK = true;
	/**
	 * Becomes true only when the download branch runs in this execution, and goes false again if
	 * any file raises IOException; it alone gates the view skinning in onPostExecute, so a run
	 * that reuses cached images leaves the views as they are.
	 */
	private boolean mIsFileDownloaded = false;
	private boolean mIsChatActivity = false;
	/**
	 * Captured once at construction and used as the root for every skin image read in
	 * onPostExecute.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	private boolean mIsCompletedDownloadOfChatImg = false;
	private String DialogTitle;
	private String DialogMsg;
	/**
	 * This flag and the other booleans below are filled from the init response; each starts false
	 * and is only ever set to true, so a missing or failed response leaves them false.
	 */
	private boolean isNeedUpdate = false;
	private String mDLUrl = "";
	private boolean isStopUser = false;
	private boolean isCreditContinueRedirect = false;
	private boolean isAppOperate = false;
	private boolean isMaintenance = false;



	/**
	 * Settings-only variant: it leaves every view null, mIsChatActivity false and
	 * mArrayTargetUserID null, so targetid goes out as the text null and onPostExecute can at most
	 * dismiss the progress dialog and show the error alert.
	 */
	public getBulkChatSettingsTask(Context context, String Q, String userID,Boolean isFriendActivity) {
		Logger.d(Tag,"init");

		mContext = context;
		mQ = Q;
		mUserID = userID;

		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferenceEditor = mPreference.edit();
		//既にイメージファイルをダウンロードしているか否か
		mIsCompletedDownloadOfChatImg = mPreference.getBoolean("completedDownloadOfBulkChatImg", false);
		
		mTargetUserID = "";
		mTargetUserName = "";

		recieverBridge = new recieverBridge(mContext);

	}
	/**
	 * Optional; when non-null it also makes doInBackground require and store Sum_Settle_Count, and
	 * it is notified first in onPostExecute.
	 */
	private Callback mChatActivityCallback;
	/**
	 * Joined into the comma-separated targetid of the settings request, while the single
	 * mTargetUserID is used only for the readchat call in onPostExecute.
	 */
	private String[] mArrayTargetUserID;

	/**
	 * Chat screen variant: the views passed in are skinned in onPostExecute, and arrayTargetUserID
	 * is sent as targetid.
	 */
	public getBulkChatSettingsTask(Context context, String Q, String userID ,Boolean isFriendActivity, Boolean isChatActivity,
			LinearLayout linerHeader,TextView ChatHeader, LinearLayout linerFooter,
			Button btn_return, Button btn_option,Button btn_send,
			Button btnMoveLeft,Button btnMoveCenter,Button btnMoveRight,ListView scrollView,
			String targetUserID, String targetUserName, 
			String[] arrayTargetUserID,
			Callback chatActivityCallback) {
		
		Logger.d(Tag,"init");

		mContext = context;
		mQ = Q;
		mUserID = userID;
		
		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferenceEditor = mPreference.edit();
		mIsChatActivity = isChatActivity;

		mLinerHeader = linerHeader;
		mLinerFooter = linerFooter ;

		mChatHeader = ChatHeader;

		mBtnReturn = btn_return;
		mOption = btn_option;
		mBtnSend = btn_send;
		
		mBtnMoveLeft = btnMoveLeft;
		mBtnMoveCenter = btnMoveCenter;
		mBtnMoveRight = btnMoveRight;

		mScrollView = scrollView;

		mTargetUserID = targetUserID;
		// The bulk screen names no single partner and passes null.
		mTargetUserName = (targetUserName == null) ? "" : targetUserName;
		mArrayTargetUserID = arrayTargetUserID;
		mChatActivityCallback = chatActivityCallback;

		recieverBridge = new recieverBridge(mContext);

	}
	
	/**
	 * Runs on the UI thread before doInBackground; the spinner appears only when both DialogTitle
	 * and DialogMsg are non-null.
	 */
	@Override
	protected void onPreExecute() {  
	
		Logger.d(Tag,"onPreExecute");
		
        // 準備中ダイアログ表示            
		if(DialogTitle != null && DialogMsg != null){
			mIsShowDialog = true;
			Logger.d(Tag,"mIsShowDialog=" + mIsShowDialog);

	        mDialog = new ProgressDialog(mContext);  
	        mDialog.setIndeterminate(true);
	        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
	        mDialog.setTitle(DialogTitle);  
	        mDialog.setMessage(DialogMsg);  
	        mDialog.show();  
		}             
	}

	/**
	 * Runs on a worker thread, and the order of its steps matters: the settings response is
	 * committed before the messages and the download check read it back, and the init step then
	 * reads the PriorTiming from that commit.
	 */
	@Override  
    protected Boolean doInBackground(Void... arg0) { 
		Logger.d(Tag,"doInBackground2");
		Uri.Builder builder;
		Logger.d(Tag, "mArrayTargetUserID::" + Arrays.toString(mArrayTargetUserID));

		/*** 表示できる設定内容を保持する ***/
		builder = new Uri.Builder();
		// Settings request: getAppActivitySettings for this user and the target list, tagged with
		// the design and app ids and SendMode BulkChat.
		builder.scheme("https");
		builder.authority(mContext.getString(R.string.domain));
		builder.path("/app_gateway.php");
		builder.appendQueryParameter("filename","api_gateway");	
		builder.appendQueryParameter("mode","getAppActivitySettings");
		builder.appendQueryParameter("Q",mQ);
		builder.appendQueryParameter("id",mUserID);
		// Arrays.toString gives the bracketed form and the regex strips both brackets, so
		// {"12","34"} becomes "12, 34" with the space kept; a null array yields the text null.
		String tempUserID = Arrays.toString(mArrayTargetUserID).replaceAll("\\[|\\]","");
		builder.appendQueryParameter("targetid",tempUserID);
		builder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
		builder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));
		builder.appendQueryParameter("SendMode","BulkChat");

		String url = builder.toString();
		
		HttpURLConnection urlConnection = null;  
		InputStream in;  
 
		String response = null;
		
        try{
        	urlConnection = (HttpURLConnection)(new URL(url)).openConnection();
        	
        	// Connect and read are each limited to 5 seconds; a timeout throws and is handled like
        	// any other failure.
        	urlConnection.setRequestMethod("GET");  
        	urlConnection.setConnectTimeout(5000);  
        	urlConnection.setReadTimeout(5000);            
        	urlConnection.connect();
        	// Any status other than 200 is turned into an exception, so it takes the same path as
        	// a network error: mIsOK goes false and response stays null.
        	if(urlConnection.getResponseCode() == 200){
        		in = urlConnection.getInputStream();  
        		
        		BufferedInputStream reader =new BufferedInputStream(in);
        		ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
        		// Copies the body in 1 KB chunks until read returns -1; the positive-count check
        		// keeps empty reads from writing anything.
        		byte[] buf =new byte[1024];  
        		int read;
                while (true) {
                	read = reader.read(buf); 
                    if(read == -1){
                    	break; 
                    }
                    if(0 < read) {
                    	bo.write(buf, 0, read); 
                    }
                }
                byte[] bytes = bo.toByteArray(); 
                // Decoded with the platform default charset, which is UTF-8 on Android.
                response = new String(bytes); 
        	}else{
        		throw new Exception();
        	}  
        }catch (Exception ex) {  
        	mIsOK = false;  	   	
        }finally {
        	// The disconnect runs whether or not the request succeeded.
        	if (urlConnection != null)
        		urlConnection.disconnect();  

        	urlConnection = null;
        }

        JSONObject jsonObject;
		// Stays true, which forces a re-download below, unless the stored SettingLastModify
		// matches the server's value; a failed parse leaves it true.
		boolean isUpdated = true;
		try {  
			// A null response from a failed request fails here. Each get call throws JSONException
			// when its key is missing or has the wrong type. Either case jumps to the catches and
			// skips every later put in this block.
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("data");
			
			// Puts staged on the shared editor before an exception stay pending, and the next
			// commit further down writes them, such as the one after the downloads or the one in
			// the init step.
			mPreferenceEditor.putInt("KakinMode",jsonObject.getInt("KakinMode"));
			mPreferenceEditor.putString("KakinTime", jsonObject.getString("KakinTime"));
			mPreferenceEditor.putInt("KakinType",jsonObject.getInt("KakinType"));
			mPreferenceEditor.putInt("KakinPoint", jsonObject.getInt("KakinPoint"));
			mPreferenceEditor.putInt("KakinRandomPoint",jsonObject.getInt("KakinRandomPoint"));
			mPreferenceEditor.putInt("KakinStringPoint", jsonObject.getInt("KakinStringPoint"));
			mPreferenceEditor.putInt("KakinSendChatImagePoint", jsonObject.getInt("KakinSendChatImagePoint"));
			mPreferenceEditor.putInt("KakinViewChatImagePoint", jsonObject.getInt("KakinViewChatImagePoint"));
			mPreferenceEditor.putString("myUserName", jsonObject.getString("myUserName"));
			mPreferenceEditor.putString("RegExp_Kakin", jsonObject.getString("RegExp_Kakin"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Header", jsonObject.getString("Color_BG_BulkChat_Header"));
			mPreferenceEditor.putString("Color_Font_BulkChat_Header", jsonObject.getString("Color_Font_BulkChat_Header"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Body", jsonObject.getString("Color_BG_BulkChat_Body"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Footer", jsonObject.getString("Color_BG_BulkChat_Footer"));
			mPreferenceEditor.putString("Color_BulkChat_UserName", jsonObject.getString("Color_BulkChat_UserName"));
			mPreferenceEditor.putString("Color_BulkChat_Msg", jsonObject.getString("Color_BulkChat_Msg"));
			mPreferenceEditor.putInt("Size_BulkChat_UserName", jsonObject.getInt("Size_BulkChat_UserName"));
			mPreferenceEditor.putInt("Size_BulkChat_Body", jsonObject.getInt("Size_BulkChat_Body"));
			mPreferenceEditor.putInt("ImgSize_BulkChat_Height", jsonObject.getInt("ImgSize_BulkChat_Height"));
			mPreferenceEditor.putInt("ImgSize_BulkChat_Width", jsonObject.getInt("ImgSize_BulkChat_Width"));
			mPreferenceEditor.putInt("TargetUser_Friend", jsonObject.getInt("TargetUser_Friend"));
			mPreferenceEditor.putInt("TargetUser_Block",jsonObject.getInt("TargetUser_Block"));
			mPreferenceEditor.putString("TargetUser_Comment", jsonObject.getString("TargetUser_Comment"));
			mPreferenceEditor.putString("TargetUser_ProfileData", jsonObject.getString("TargetUser_ProfileData"));
			mPreferenceEditor.putInt("Chat_Delete_Mode",jsonObject.getInt("Chat_Delete_Mode"));
			mPreferenceEditor.putInt("ThumbnailImageMaxWidth", jsonObject.getInt("ThumbnailImageMaxWidth"));
			mPreferenceEditor.putInt("ThumbnailImageMaxHeight", jsonObject.getInt("ThumbnailImageMaxHeight"));
			mPreferenceEditor.putInt("UploadImageWidth", jsonObject.getInt("UploadImageWidth"));
			mPreferenceEditor.putInt("PriorTiming", jsonObject.getInt("PriorTiming"));
			mPreferenceEditor.putInt("ChatMaxLength", jsonObject.getInt("ChatMaxLength"));
			mPreferenceEditor.putBoolean("isSettleContinue",jsonObject.getBoolean("isSettleContinue"));
			mPreferenceEditor.putInt("UseSameSexControl",jsonObject.getInt("UseSameSexControl"));	
			mPreferenceEditor.putString("BulkChat_MovePage_Left",jsonObject.getString("BulkChat_MovePage_Left"));
			mPreferenceEditor.putString("BulkChatMovePage_Center",jsonObject.getString("BulkChatMovePage_Center"));
			mPreferenceEditor.putString("BulkChatMovePage_Right",jsonObject.getString("BulkChatMovePage_Right"));
			// Only the chat-screen variant, which supplies a callback, requires and stores this
			// key.
			if(mChatActivityCallback != null){
				mPreferenceEditor.putInt("Sum_Settle_Count", jsonObject.getInt("Sum_Settle_Count"));
			}
			
			Logger.d(Tag, "Last Mod   " + mPreference.getString("SettingLastModify", "") + "/" + jsonObject.getString("LastModify"));
			// Compared before SettingLastModify is overwritten at the end of this block, so it
			// reflects the value saved by the previous successful run.
			if (mPreference.getString("SettingLastModify", "").equals(jsonObject.getString("LastModify"))) {
			    isUpdated = false;
			}
			// Committed here so that the getInt and getString reads below see the new Kakin values
			// rather than the previous ones.
			mPreferenceEditor.commit();

			//課金確認メッセージを作成
			if (mPreference.getInt("KakinMode", 2) != 1 && mPreference.getInt("KakinMode", 2) != 3) {
				// Modes other than 1 and 3, including the default 2 when the key is absent, get
				// point-based messages; for example, KakinPoint 50 turns {Point} into 50 and
				// {TargetName} into the partner name.
				Logger.d(Tag, "KakinPointだよ:" + String.valueOf(mPreference.getInt("KakinPoint", 0)));
				// quoteReplacement keeps a $ or a backslash in the name from being read as a group
				// reference by replaceAll; the numeric points need no quoting.
				mPreferenceEditor.putString("KakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_Msg)
						.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinPoint", 0)))
						.replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
				mPreferenceEditor.putString("RandomKakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_random_Msg)
						.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinRandomPoint", 0))));
			} else {
				// Modes 1 and 3 use the time-based template filled from KakinTime and KakinPoint;
				// RandomKakinMsg is not rewritten on this path and keeps any earlier value.
				mPreferenceEditor.putString("KakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_Time)
						.replaceAll("\\{Time\\}", Matcher.quoteReplacement(mPreference.getString("KakinTime", "")))
						.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinPoint", 0))));
			}
			// KakinStringMsg is written only when KakinType is 1, so other types leave the stored
			// message untouched.
			if (mPreference.getInt("KakinType", 0) == 1) {
				mPreferenceEditor.putString("KakinStringMsg", mContext.getString(R.string.chat_confirm_kakin_string)
						.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinStringPoint", 0))));
			}
			mPreferenceEditor.putString("KakinSendImageMsg", mContext.getString(R.string.chat_confirm_send_image)
					.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinSendChatImagePoint", 0)))
					.replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
			mPreferenceEditor.putString("KakinViewImageMsg", mContext.getString(R.string.chat_confirm_view_image)
					.replaceAll("\\{Point\\}", String.valueOf(mPreference.getInt("KakinViewChatImagePoint", 0))));

			// Each limit message is written only for a positive limit, and a zero leaves whatever
			// message an earlier run stored; for example, ChatLimitLength 200 turns {Length} into
			// 200.
			if (jsonObject.getInt("ChatLimitLength") > 0) {
				mPreferenceEditor.putString("ChatLimitLengthMsg", mContext.getString(R.string.chat_confirm_713)
						.replaceAll("\\{Length\\}", String.valueOf(jsonObject.getInt("ChatLimitLength"))));
			}
			if (jsonObject.getInt("ChatLimitCount") > 0) {
				mPreferenceEditor.putString("ChatLimitCountMsg", mContext.getString(R.string.chat_confirm_714)
						.replaceAll("\\{Count\\}", String.valueOf(jsonObject.getInt("ChatLimitCount"))));
			}
			if (jsonObject.getInt("RandomChatLimitCount") > 0) {
				mPreferenceEditor.putString("RandomChatLimitCountMsg", mContext.getString(R.string.chat_confirm_716)
						.replaceAll("\\{Count\\}", String.valueOf(jsonObject.getInt("RandomChatLimitCount"))));
			}
			// Saved last, so it is staged only when every read above succeeded.
			mPreferenceEditor.putString("SettingLastModify", jsonObject.getString("LastModify"));
			mPreferenceEditor.commit();
		} catch (NullPointerException e) {
			// Both catches only record the failure; the task goes on to the download check and the
			// init request.
			mIsOK = false;
			Logger.d(Tag,"settngs NullPointerException:" + e.getMessage());
		} catch (JSONException e) {
			mIsOK = false;
			Logger.d(Tag,"settngs JSONException1:" + e.getMessage());
		}

		// Opening the stream serves as the existence test: FileNotFoundException leaves
		// isExistFile false.
		boolean isExistFile = false;
		try{
			// The path is storage_path under external storage plus a bare name, which matches
			// where the download map saves the thumbnail.
			String file_path_name = Environment.getExternalStorageDirectory().getAbsolutePath() + mContext.getString(R.string.storage_path) + "ThumbnailDefaultImage";
			File file = new File(file_path_name);
			FileInputStream is = new FileInputStream(file);
			isExistFile = true;
		} catch (FileNotFoundException e) {}

		Logger.d(Tag,"completedDownloadOfBulkChatImg::" + mPreference.getBoolean("completedDownloadOfBulkChatImg", false));
		Logger.d(Tag,"isUpdated::" + isUpdated);
		Logger.d(Tag,"isExistFile::" + isExistFile);
		// Downloads when the cache flag is unset, the server's LastModify differs from the stored
		// one, or the default thumbnail is missing; for example, a changed LastModify re-fetches
		// every image even with the flag set.
		if (mPreference.getBoolean("completedDownloadOfBulkChatImg", false) == false || isUpdated == true || isExistFile == false) {
			Logger.d(Tag,"DL Files");
			/*** 画像の準備 ***/
			Map<String, String> imgs = new HashMap<String, String>();
			// design_id selects the server image folder, and each map entry pairs a remote PNG
			// with a local file that has no extension under storage_path.
			String design_id = String.valueOf(mContext.getResources().getInteger(R.integer.design_id));
			String prepath = "https://" + mContext.getString(R.string.domain) + "/site_img/appli_chat/" + design_id + "/android";
			String saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + mContext.getString(R.string.storage_path);

            imgs.put(prepath + "/Background_Header.png", saveFilePath + "Background_Header");//背景(ヘッダー)画像
            imgs.put(prepath + "/Background_Footer.png", saveFilePath + "Background_Footer");//背景(フッター)画像
            imgs.put(prepath + "/Background_Body.png", saveFilePath + "Background_Body");    //背景(本文)画像
            imgs.put(prepath + "/Btn_Back.png", saveFilePath + "Btn_Back");                  //戻るボタン画像
            imgs.put(prepath + "/Btn_Option.png", saveFilePath + "Btn_Option");              //オプションボタン画像
            imgs.put(prepath + "/Btn_Send.png", saveFilePath + "Btn_Send");                  //送信ボタン画像
            imgs.put(prepath + "/Btn_SelectImage.png", saveFilePath + "Btn_SelectImage");    //画像送信ボタン画像
            imgs.put(prepath + "/Btn_Back_Viewer.png", saveFilePath + "Btn_Back_Viewer");    //拡大写真の戻るボタン画像
            imgs.put(prepath + "/Btn_Report.png", saveFilePath + "Btn_Report");              //報告ボタン画像
            imgs.put(prepath + "/ThumbnailDefaultImage.png", saveFilePath + "ThumbnailDefaultImage"); //画像送信時のダミーサムネイル画像
            imgs.put(prepath + "/Btn_Move_Left.png", saveFilePath + "Btn_Move_Left");//移動ボタン画像
            imgs.put(prepath + "/Btn_Move_Center.png", saveFilePath + "Btn_Move_Center");//移動ボタン画像
            imgs.put(prepath + "/Btn_Move_Right.png", saveFilePath + "Btn_Move_Right");//移動ボタン画像
/*** ランダムチャットの画面で使用 ***/
            imgs.put(prepath + "/Btn_Send_Randomchat.png", saveFilePath + "Btn_Send_Randomchat");           //送信ボタン画像
            imgs.put(prepath + "/Background_Body_Randomchat.png", saveFilePath + "Background_Body_Randomchat");//背景(本文)画像

            imgs.put(prepath + "/Header_BulkChat.png", saveFilePath + "Header_BulkChat");//チャット画面ヘッダー画像
            imgs.put(prepath + "/Footer_BulkChat.png", saveFilePath + "Footer_BulkChat");            //チャット画面フッター画像
            imgs.put(prepath + "/Background_Body_Bulkchat.png", saveFilePath + "Background_Body_Bulkchat");  //背景(本文)画像
            imgs.put(prepath + "/Btn_Back_BulkChat.png", saveFilePath + "Btn_Back_BulkChat");        //戻るボタン画像
            imgs.put(prepath + "/Btn_Send_BulkChat.png", saveFilePath + "Btn_Send_BulkChat");       //送信ボタン画像
            imgs.put(prepath + "/Btn_SelectImage_BulkChat.png", saveFilePath + "Btn_SelectImage_BulkChat");//画像送信ボタン画像
            imgs.put(prepath + "/Btn_BulkChat_MovePage_Left.png", saveFilePath + "Btn_BulkChat_MovePage_Left");//移動ボタン画像
            imgs.put(prepath + "/Btn_BulkChat_MovePage_Center.png", saveFilePath + "Btn_BulkChat_MovePage_Center");//移動ボタン画像
            imgs.put(prepath + "/Btn_BulkChat_MovePage_Right.png", saveFilePath + "Btn_BulkChat_MovePage_Right");//移動ボタン画像

			// Assumed true until a download throws IOException.
			mIsFileDownloaded = true;
            
			// HashMap iteration has no fixed order, so the files are fetched in an arbitrary
			// order; each download is independent of the others.
			for (Map.Entry<String, String> img : imgs.entrySet()) {
				try{
                    // When FileDownload reports false, any file left at the target path is
                    // deleted; that image then hits FileNotFoundException in onPostExecute and the
                    // view falls back to a colour or a text label.
                    boolean isSaved = Utility.FileDownload(img.getKey(), img.getValue(), true); //保存
                    if (!isSaved) {
                    	File file = new File(img.getValue());
                    	if (file.exists() == true) {
                    		file.delete();
                    	}
                    }
				} catch (IOException e) {
					Logger.d(Tag,"ここ？1");
					// An IOException only clears the flag, and the loop goes on with the remaining
					// files.
					mIsFileDownloaded = false;
				}
			}

            // The flag is set even if some downloads failed, so later runs download again only
            // when LastModify changes or the thumbnail is missing.
            mPreferenceEditor.putBoolean("completedDownloadOfBulkChatImg",true);
			mPreferenceEditor.commit();
		}
		
		/*** イニット ***/
		builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority(mContext.getString(R.string.domain));
		builder.path("/app_gateway.php");
		// Second request: init on the alternate gateway reports the app status for this package,
		// OS code 1 and the app version.
		builder.appendQueryParameter("filename","api_alt_gateway");
		builder.appendQueryParameter("mode","init");
		builder.appendQueryParameter("Q",mQ);
		builder.appendQueryParameter("id",mUserID);
		builder.appendQueryParameter("os","1");
		builder.appendQueryParameter("package",mContext.getPackageName());
		builder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
		builder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));
		
		// If the version lookup fails, appver is simply left out of the query.
		try {
			builder.appendQueryParameter("appver",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d(Tag,"ここ？2");
			e.printStackTrace();
		}
		url = builder.toString();

		// Reset so that a failure here is not masked by the settings body still held in this
		// variable.
		response = null;
		
        // Uses the same GET, timeouts and read loop as the settings request.
        try{
        	urlConnection = (HttpURLConnection)(new URL(url)).openConnection();
        	
        	urlConnection.setRequestMethod("GET");  
        	urlConnection.setConnectTimeout(5000);  
        	urlConnection.setReadTimeout(5000);            
        	urlConnection.connect();
        	if(urlConnection.getResponseCode() == 200){
        		in = urlConnection.getInputStream();  
        		
        		BufferedInputStream reader =new BufferedInputStream(in);
        		ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
        		byte[] buf =new byte[1024];  
        		int read;
                while (true) {
                	read = reader.read(buf); 
                    if(read == -1){
                    	break; 
                    }
                    if(0 < read) {
                    	bo.write(buf, 0, read); 
                    }
                }
                byte[] bytes = bo.toByteArray(); 

                response = new String(bytes); 
        	}else{
        		throw new Exception();
        	}  
        }catch (Exception ex) {  
        	mIsOK = false;  	   	
        }finally {
        	if (urlConnection != null)
        		urlConnection.disconnect();  

        	urlConnection = null;
        }

		// Keys are read in order and the flags are set as they go, so a missing later key keeps
		// the flags already set but skips the rest; for example, isAgeCertify keeps its stored
		// value when needUpDate is absent.
		try {  
			jsonObject = new JSONObject(response);
			jsonObject = jsonObject.getJSONObject("data");
			
			Logger.d(Tag,"AppOperating::" + jsonObject.getBoolean("AppOperating"));
			if(jsonObject.getBoolean("AppOperating") != false){
				isAppOperate = true;
			}
			
			// MoveApp is reset to 0 on each run and becomes 1 only when the app is not operating
			// and PriorTiming is 0. That PriorTiming comes from the settings commit, or from the
			// stored value or 0 if that step failed.
			mPreferenceEditor.putInt("MoveApp",0);//初めに0
			if(isAppOperate == false){

				mPreferenceEditor.putInt("App_Operate",0);//未稼働時
				if(mPreference.getInt("PriorTiming", 0) == 0){//未稼働時優先モードが0の時
					mPreferenceEditor.putInt("MoveApp",1);
				}
			} else {
				mPreferenceEditor.putInt("App_Operate",1);
			}
			mPreferenceEditor.commit();
			
			if(jsonObject.getBoolean("IsMaintenance") != false){
				isMaintenance = true;              // メンテナンス中かどうか。
			}
			if (jsonObject.getBoolean("needUpDate") != false) {
				isNeedUpdate = true;              // アップデートが必要かどうか。
				// DLUrl is read only when an update is required, and it passes through
				// Utility.replaceUrlSchemeToHttps before being kept for the update dialog.
				mDLUrl = Utility.replaceUrlSchemeToHttps(jsonObject.getString("DLUrl"));
			}
			//年齢認証の有無
			if(jsonObject.getInt("certify_age") != 0){
				// Any nonzero certify_age stores true; onPostExecute stops the chat screen when
				// the stored value is false.
				mPreferenceEditor.putBoolean("isAgeCertify", true);
				mPreferenceEditor.commit();
			} else {
				mPreferenceEditor.putBoolean("isAgeCertify", false);
				mPreferenceEditor.commit();
			}
			if(jsonObject.getBoolean("CreditContinueRedirect") != false){
				isCreditContinueRedirect = true;
			}
			
			// Only the exact text stop in usertype marks the user as stopped.
			if("stop".equals(jsonObject.getString("usertype"))){
				isStopUser = true;
			}
			
		} catch (NullPointerException e) {
			// Init failures also only clear mIsOK; the return below is reached either way.
			mIsOK = false;
			Logger.d(Tag,"settngs NullPointerException:" + e.getMessage());
		} catch (JSONException e) {
			mIsOK = false;
			Logger.d(Tag,"settngs JSONException2:" + e.getMessage());
		}
 
		return true; 
	} 
	
    /**
     * Runs on the UI thread. The callback is notified first, then at most one branch of the chain
     * runs, in this order: maintenance, inactive app with PriorTiming 1, update, missing age
     * certification, credit redirect, stopped user, and finally the read-mark and error path.
     * Skinning is then attempted unless the update branch returned.
     */
    @Override  
    protected void onPostExecute(Boolean result) {
    
		try {
			// The param key mvoeApp carries the string true or false; it is true only when the app
			// is not operating and PriorTiming is 1, the same test the redirect branch uses below.
			if (mChatActivityCallback != null) {
				HashMap<String, Object> param = new HashMap<String, Object>();
				if (isAppOperate == false && mPreference.getInt("PriorTiming", 0) == 1) {
					param.put("mvoeApp", "true");
				} else {
					param.put("mvoeApp", "false");
				}
				// Any exception from the callback is caught and printed, so the routing below
				// still runs.
				this.mChatActivityCallback.callbackTask(0, 0, param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    	Logger.d(Tag,"onPostExecute");
    	Logger.d(Tag,"isDialog=" + mIsShowDialog);
    	Logger.d(Tag,"isMaintenance" + isMaintenance);
    	Logger.d(Tag,"isNeedUpdate=" + isNeedUpdate);
    	Logger.d(Tag,"isStopUser=" + isStopUser);
    	Logger.d(Tag,"isAppOperate=" + isAppOperate);
    	
    	// Every branch of this chain requires mIsChatActivity except the last, so the
    	// settings-only constructor can reach only the final branch.
    	if (this.mIsChatActivity == true && isMaintenance == true) {
    		if (mDialog != null)mDialog.dismiss();
    		
    		// Opens this package's App activity by class name, with a pageTarget extra that
    		// selects the page to show.
    		Intent intent = new Intent();
    		intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
    		intent.putExtra("pageTarget", "apl_maintenance");
    		mContext.startActivity(intent);
    	}else if(this.mIsChatActivity == true && mPreference.getInt("PriorTiming", 0) == 1 && isAppOperate == false){//PriorTiming(PriorTiming = 未稼働優先)
    		if (mDialog != null)mDialog.dismiss();
    		
    		// No pageTarget is set here, so App opens with its default page.
    		Intent intent = new Intent();
    		intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
    		mContext.startActivity(intent);
    	}else if (this.mIsChatActivity == true && isNeedUpdate == true) {    		
			new AlertDialog.Builder(mContext)
			.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	               
					Logger.d(Tag,"move download page");

		    		// Falls back to the site's download page while mDLUrl still holds its initial
		    		// empty value.
		    		Uri url = Uri.parse("https://" + mContext.getString(R.string.domain) + "/p/download.asp");
		    		if (mDLUrl != "") {
		    			url = Uri.parse(mDLUrl);
		    		}
		    		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		    		mContext.startActivity(intent);
	            }
	        }).setMessage(mContext.getString(R.string.dialog_update)).show();
			// Returning here skips the skinning block, unlike every other branch.
			return;
    	}else if(this.mIsChatActivity == true && mPreference.getBoolean("isAgeCertify", false) ==false){//年齢認証をしてなかったら不可
    		if (mDialog != null)mDialog.dismiss();
    		new AlertDialog.Builder(mContext)
			.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
          
			    		Intent intent = new Intent();
			    		intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
			    		mContext.startActivity(intent);
	            }
	        }).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
    	}else if (this.mIsChatActivity == true && isCreditContinueRedirect == true) {    		
    		if (mDialog != null)mDialog.dismiss();
    		
    		Intent intent = new Intent();
    		intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
    		// The pageTarget values apl_settle_continue here and apl_settle_menu in the next
    		// branch pick the App page for the credit-redirect and stopped-user cases.
    		intent.putExtra("pageTarget", "apl_settle_continue");
    		mContext.startActivity(intent);
    	}else if(this.mIsChatActivity == true && isStopUser == true){
    		if (mDialog != null)mDialog.dismiss();
    		
    		Intent intent = new Intent();
    		intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
    		intent.putExtra("pageTarget", "apl_settle_menu");
    		mContext.startActivity(intent);
    	}else if (this.mIsShowDialog == true || this.mIsChatActivity == true) {
    		if (this.mIsChatActivity == true) {
    			//apiにてDBの読み込み済みに変更する記述
    			HashMap<String, String> param = new HashMap<String, String>();
    			param.put("filename", "api_gateway");
    			param.put("mode", "readchat");
    			param.put("Q",mQ);
    			param.put("id", mUserID);
    			param.put("targetid", mTargetUserID);

    			// Utility.getAPIResult is called here on the UI thread, and its result is only
    			// logged.
    			JSONObject data = Utility.getAPIResult(mContext, param);//受取
    			Logger.d(Tag, "update read chat:" + data);
    		}
    		
        	if (this.mIsShowDialog == true) {
        		if (mDialog != null)mDialog.dismiss();
            	// The error alert appears only when the progress dialog was shown, so a failed run
            	// without the dialog gives no message; the yes button opens the App activity.
            	if (mIsOK == false) {
            		Logger.d(Tag,"mIsOK" + mIsOK);
            		
            		new AlertDialog.Builder(mContext)
        			.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

        	            @Override
        	            public void onClick(DialogInterface dialog, int which) {
        	               
        	    		    Intent intent = new Intent();
        	    		    intent.setClassName(mContext.getPackageName(),mContext.getPackageName() + ".App");
        	    		    mContext.startActivity(intent);
        	            }
        	        }).setMessage(mContext.getString(R.string.msg_error)).show();
            	}
        	}
               
    	}
        
    	// Created on the UI thread, so its posts run there; the new thread does nothing but post,
    	// and every view change below happens on the UI thread after onPostExecute returns.
    	final Handler mUpdateHandler = new Handler();
		Logger.d(Tag,mIsCompletedDownloadOfChatImg + "");
		
		// Skinning follows only a download in this same run, and it uses the views passed to the
		// chat constructor.
		if (this.mIsChatActivity == true && mIsFileDownloaded) {
		    new Thread(new Runnable() {
                public void run() {
                    mUpdateHandler.post(new Runnable() {
                        public void run() {
							// LinerHeader BGIMG
							try {
								// Each block loads one stored image. FileNotFoundException falls
								// back to a preference colour or a text label, and any other
								// failure is only logged.
								BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Header_BulkChat"))));
								// Tiled in both directions so that a small image fills the whole
								// header.
								bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								mLinerHeader.setBackgroundDrawable(bd);
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"LinerHeader BGIMG fail");
                                mLinerHeader.setBackgroundDrawable(null);
                                try {
                                    // parseColor throws on a malformed value, which the inner
                                    // catch swallows, leaving the header with no background.
                                    mLinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"LinerHeader Throwable");
							}

							// LinerHeader BTN
							try {
								// The text is cleared before decoding, so a file that exists but
								// fails to decode leaves the button with neither a label nor an
								// image.
								mBtnReturn.setText("");
								Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_Back_BulkChat")));
								// The button takes the bitmap's pixel height and width.
								mBtnReturn.setHeight(bmp.getHeight());
								mBtnReturn.setWidth(bmp.getWidth());
								mBtnReturn.setBackgroundDrawable(new BitmapDrawable(bmp));
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"btn_return's BGIMG fail");
                                mBtnReturn.setBackgroundDrawable(null);
                                try {
                                    mBtnReturn.setText(mContext.getString(R.string.chat_btn_return));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"btn_return's Throwable");
							}

							// LinerHeader Header
							try {
								// The header text colour has no fallback; a malformed value is
								// only logged.
								mChatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_BulkChat_Header", "#000000")));
							} catch (Throwable t) {
								Logger.d(Tag,"mChatHeader Throwable");
							}

							//Liner Header Option
							try {
								mOption.setText("");
								Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_Option")));
								mOption.setHeight(bmp.getHeight());
								mOption.setWidth(bmp.getWidth());
								mOption.setBackgroundDrawable(new BitmapDrawable(bmp));
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"btn_Option's BGIMG fail");
                                mOption.setBackgroundDrawable(null);
                                try {
                                    mOption.setText(mContext.getString(R.string.chat_btn_option));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"btn_Option's Throwable");
							}

							// LinerFooter BGIMG
							try {
								// Uses the same tiling and colour fallback as the header, with the
								// footer image and colour key.
								BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Footer_BulkChat"))));
								bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								mLinerFooter.setBackgroundDrawable(bd);
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"LinerFooter's BGIMG fail");
                                mLinerFooter.setBackgroundDrawable(null);
                                try {
                                    mLinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Footer", "#FFFFFF")));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"LinerFooter's Throwable");
							}

							// message send BTN
							try {
								mBtnSend.setText("");
								// The send buttons take only the bitmap width, and their height is
								// left to the layout.
								Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_Send_BulkChat")));
								mBtnSend.setWidth(bmp.getWidth());
								mBtnSend.setBackgroundDrawable(new BitmapDrawable(bmp));
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"btn_send BGIMG fail");
                                mBtnSend.setBackgroundDrawable(null);
                                try {
                                    mBtnSend.setText(mContext.getString(R.string.chat_btn_send));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"btn_send Throwable");
							}

							// img send BTN
							try {
								mBtnImgSend.setText("");
								Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_SelectImage_BulkChat")));
								mBtnImgSend.setWidth(bmp.getWidth());
								mBtnImgSend.setBackgroundDrawable(new BitmapDrawable(bmp));
							} catch (FileNotFoundException e) {
								Logger.d(Tag,"btn_img_send BGIMG fail");
                                mBtnImgSend.setBackgroundDrawable(null);
                                try {
                                    mBtnImgSend.setText(mContext.getString(R.string.chat_btn_send_image));
                                } catch (Throwable e5) {
                                }
							} catch(Throwable t) {
								Logger.d(Tag,"btn_img_send Throwable");
							}

							//移動アイコンボタンの画像を動的変化 
							try {
							    //画面サイズをピクセル単位で取得し、３分割した際の画像サイズを取得する
							    int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
							    
								//画像サイズを設定
								int afterWidth = screenWidth / 3;
								
								// All three images are decoded before any button changes, so one
								// missing or undecodable file leaves all three buttons untouched.
								Bitmap srcLeft = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Left")));
								Bitmap srcCenter = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Center")));
								Bitmap srcRight = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Right")));

								//画像をサイズ変更したものをそれぞれに代入
								Bitmap afterImageLeft = Bitmap.createScaledBitmap(srcLeft, afterWidth, srcLeft.getHeight() * afterWidth / srcLeft.getWidth(), true);
								// Each button gets a third of the screen width. Heights follow the
								// left image's aspect ratio with integer division, and center and
								// right reuse it. Example: width 1080 gives 360, a 200x100 left
								// image gives 100*360/200 = 180, and 180*360/360 keeps 180 for the
								// others.
								Bitmap afterImageCenter = Bitmap.createScaledBitmap(srcCenter, afterWidth, afterImageLeft.getHeight() * afterWidth / afterImageLeft.getWidth(), true);
								Bitmap afterImageRight = Bitmap.createScaledBitmap(srcRight, afterWidth, afterImageLeft.getHeight() * afterWidth / afterImageLeft.getWidth(), true);

								//幅の設定
								mBtnMoveLeft.setWidth(afterImageLeft.getWidth());
								
								//カスタムボタンに外部ストレージより取得した画像を上書き
								mBtnMoveLeft.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), afterImageLeft));
                                mBtnMoveLeft.setText("");
                                
								//幅の設定
								mBtnMoveCenter.setWidth(afterImageCenter.getWidth());
								//カスタムボタンに外部ストレージより取得した画像を上書き
								mBtnMoveCenter.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), afterImageCenter));
                                mBtnMoveCenter.setText("");
								
								//幅の設定
								mBtnMoveRight.setWidth(afterImageRight.getWidth());
								
								//カスタムボタンに外部ストレージより取得した画像を上書き
								mBtnMoveRight.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), afterImageRight));
                                mBtnMoveRight.setText("");

							} catch (Exception e) {
								Logger.d(Tag,"btn_move BGIMG fail");
							}
							
							// List View BGIMG
							try {
								// Any failure here, including a missing file, falls back to the
								// body colour, which defaults to white.
								mScrollView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+ mContext.getString(R.string.storage_path) + "Background_Body_Bulkchat")))));
							} catch(Throwable t) {
								Logger.d(Tag,"mScrollView Throwable");
								try {
									mScrollView.setBackgroundDrawable(null);
									mScrollView.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Body", "#FFFFFF")));
								} catch (Throwable t2) {  }
							}
                        }
                    });
                }
            }).start();
		}
		
	}  
	
	/**
	 * Created by both constructors from the context.
	 */
	public recieverBridge recieverBridge;
}
