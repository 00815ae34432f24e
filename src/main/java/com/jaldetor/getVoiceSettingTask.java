/*
 * Downloads four call-button images for the current design into external storage on a background
 * thread, then puts them on the call screen's buttons on the UI thread. The constructor keeps the
 * buttons and opens the default preferences. doInBackground fetches each image to a file named
 * after it and sets mIsFileDownloaded. onPostExecute checks that flag before touching any button.
 * onPostExecute builds its Handler on the thread that runs it, so the posted button updates run on
 * the UI thread that owns the buttons.
 */
package com.jaldetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;

import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * doInBackground returns true on every path, so the Boolean passed to onPostExecute does not
 * decide anything; mIsFileDownloaded decides instead.
 */
public class getVoiceSettingTask extends AsyncTask<Void, Integer, Boolean> {
	
	private Context mContext;
	private String mQ;
	private String mUserID;
	private Button mBtnAnswer;
	private Button mBtnHangUp;
	private Button mBtnReject;
	private Button mBtnSpeaker;
	/**
	 * Read from the completedDownloadOfVoiceImg preference in the constructor and only written to
	 * the log in onPostExecute.
	 */
	private boolean mIsCompletedDownloadOfVoiceImg = false;
	/**
	 * Set when the task object is created; onPostExecute builds the image paths from it, while
	 * doInBackground asks Environment again.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private String Tag = "getVoiceSettingTask";
	/**
	 * Stays false until the download loop starts; onPostExecute changes no button while it is
	 * false.
	 */
	private boolean mIsFileDownloaded = false;
	
	public getVoiceSettingTask(Context context
			, String Q
			, String UserID
			, Button btnHangUp
			, Button btnAnswer
			, Button btnReject
			, Button btnSpeaker){
		Logger.d(Tag, "init");
		
		mContext = context;
		mQ = Q;
		mUserID = UserID;
		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A single editor is kept for the task's lifetime and committed once, at the end of
		// doInBackground.
		mPreferenceEditor = mPreference.edit();
		mIsCompletedDownloadOfVoiceImg = mPreference.getBoolean("completedDownloadOfVoiceImg", false);
		
		mBtnHangUp = btnHangUp;
		mBtnAnswer = btnAnswer;
		mBtnReject = btnReject;
		mBtnSpeaker = btnSpeaker;
	}
	@Override
	protected void onPreExecute() {
		Logger.d(Tag, "onPreExecute");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Logger.d(Tag, "doInBackground");
		
		// The storage root and the storage_path string are joined with no separator added, and the
		// image names are appended the same way, so storage_path must supply the slashes.
		String strPicPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ mContext.getString(R.string.storage_path);
		try{
			FileInputStream fis1 = new FileInputStream(new File(strPicPath + "call_end"));
		}catch(FileNotFoundException e){
		}
		mPreference.getBoolean("completedDownloadOfVoiceImg", false);

		HashMap<String, String> lists = new HashMap<String, String>();
		Logger.d(Tag, "DL Files");
		lists.put("https://" + mContext.getString(R.string.domain) + "/site_img/appli/" + mContext.getResources().getInteger(R.integer.design_id) + "/call_end.png"  , strPicPath + "call_end");
		lists.put("https://" + mContext.getString(R.string.domain) + "/site_img/appli/" + mContext.getResources().getInteger(R.integer.design_id) + "/call_answer.png"     , strPicPath + "call_answer");
		lists.put("https://" + mContext.getString(R.string.domain) + "/site_img/appli/" + mContext.getResources().getInteger(R.integer.design_id) + "/call_speaker_on.png" , strPicPath + "call_speaker_on");
		lists.put("https://" + mContext.getString(R.string.domain) + "/site_img/appli/" + mContext.getResources().getInteger(R.integer.design_id) + "/call_speaker_off.png", strPicPath + "call_speaker_off");
		
		// Set before the loop, so a run with no IOException leaves it true even if some downloads
		// returned false.
		mIsFileDownloaded = true;
		
		// HashMap iteration order is unspecified, so the four downloads run in no fixed order;
		// each entry is handled on its own.
		for (Map.Entry<String, String> e : lists.entrySet()) {
			try{
				// When FileDownload returns false, any file at the target is deleted, so
				// onPostExecute finds no file and falls back to the text label. An IOException
				// instead leaves any file in place and only clears the flag, which blocks all
				// button updates.
				if(!Utility.FileDownload(e.getKey(), e.getValue(), true)){
					File file = new File(e.getValue());
					if(file.exists()){
						file.delete();
					}
				}
			}catch(IOException err){
				mIsFileDownloaded = false;
			}
		}
		
		// The preference is set to true whatever the individual results were.
		mPreferenceEditor.putBoolean("completedDownloadOfVoiceImg", true);
		mPreferenceEditor.commit();
		return true;
	}
	@Override
	protected void onPostExecute(Boolean isComplete) {
		// Created here on the UI thread, so runnables posted to it run on the thread that owns the
		// buttons.
		final Handler updateHandler = new Handler();
		Log.d(Tag, "onPostExecute:" + mIsCompletedDownloadOfVoiceImg);
		if(mIsFileDownloaded){
			// The worker thread only posts to updateHandler; every view change happens inside the
			// posted runnable.
			new Thread(new Runnable() {
	            @Override
	            public void run() {
	                updateHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                		//ボタンの画像をセット
		                	if(mBtnHangUp != null){
			                	try{
			                		// decodeStream returns null for a file it cannot decode, so
			                		// getHeight then throws; the Throwable catch logs it and the
			                		// button keeps its earlier look.
			                		Bitmap hangUpBitmap = BitmapFactory.decodeStream(new FileInputStream
			                					(new File(mExternalPath.getAbsolutePath()
				                				+ mContext.getString(R.string.storage_path)
				                				+ "call_end")));
			                		mBtnHangUp.setHeight(hangUpBitmap.getHeight());
			        				mBtnHangUp.setWidth(hangUpBitmap.getWidth());
			                		mBtnHangUp.setBackgroundDrawable(new BitmapDrawable(hangUpBitmap));
			                		mBtnHangUp.setText("");
			                	}catch(FileNotFoundException e){
			                		Logger.d(Tag, "btn_call_end's BGIMG fail");
			                		mBtnHangUp.setBackgroundDrawable(null);
			                		// The label lookup has its own catch so a failure in the
			                		// fallback does not escape the runnable.
			                		try{
			                			mBtnHangUp.setText(mContext.getString(R.string.voice_btn_hangup));
			                		}catch(Throwable e2){
			                		}
			                	}catch(Throwable e){
			                		Logger.d(Tag, "btn_call_end's Throwable");
			                	}
		                	}
		                	if(mBtnAnswer != null){
			                	try{
			                		Bitmap answerBitmap = BitmapFactory.decodeStream(new FileInputStream
			                				(new File(mExternalPath.getAbsolutePath()
			                				+ mContext.getString(R.string.storage_path)
			                				+ "call_answer")));
			                		mBtnAnswer.setHeight(answerBitmap.getHeight());
			        				mBtnAnswer.setWidth(answerBitmap.getWidth());
			        				mBtnAnswer.setBackgroundDrawable(new BitmapDrawable(answerBitmap));
			        				mBtnAnswer.setText("");
			                	}catch(FileNotFoundException e){
			                		Logger.d(Tag, "btn_answer's BGIMG fail");
			                		mBtnAnswer.setBackgroundDrawable(null);
			                		try{
			                			mBtnAnswer.setText(mContext.getString(R.string.voice_btn_answer));
			                		}catch(Throwable e2){
			                		}
			                	}catch(Throwable e){
			                		Logger.d(Tag, "btn_answer's Throwable");
			                	}
		                	}
		                	// The reject button uses the call_end image, the same file as the
		                	// hang-up button.
		                	if(mBtnReject != null){
			                	try{
			                		Bitmap rejectBitmap = BitmapFactory.decodeStream(new FileInputStream
			                				(new File(mExternalPath.getAbsolutePath()
			                				+ mContext.getString(R.string.storage_path)
			                				+ "call_end")));
			                		mBtnReject.setHeight(rejectBitmap.getHeight());
			        				mBtnReject.setWidth(rejectBitmap.getWidth());
			        				mBtnReject.setBackgroundDrawable(new BitmapDrawable(rejectBitmap));
			        				mBtnReject.setText("");
			                	}catch(FileNotFoundException e){
			                		Logger.d(Tag, "btn_reject's BGIMG fail");
			                		mBtnReject.setBackgroundDrawable(null);
			                		try{
			                			mBtnReject.setText(mContext.getString(R.string.voice_btn_reject));
			                		}catch(Throwable e2){
			                		}
			                	}catch(Throwable e){
			                		Logger.d(Tag, "btn_reject's Throwable");
			                	}
		                	}
		                	// The speaker button starts with the speaker-off image;
		                	// call_speaker_on is downloaded but not applied in this method.
		                	if(mBtnSpeaker != null){
			                	try{
			                		Bitmap speakerOffBitmap = BitmapFactory.decodeStream(new FileInputStream
			                				(new File(mExternalPath.getAbsolutePath()
			                				+ mContext.getString(R.string.storage_path)
			                				+ "call_speaker_off")));
			                		mBtnSpeaker.setHeight(speakerOffBitmap.getHeight());
			        				mBtnSpeaker.setWidth(speakerOffBitmap.getWidth());
			        				mBtnSpeaker.setBackgroundDrawable(new BitmapDrawable(speakerOffBitmap));
			        				mBtnSpeaker.setText("");
			                	}catch(FileNotFoundException e){
			                		Logger.d(Tag, "btn_speaker's BGIMG fail");
			                		mBtnSpeaker.setBackgroundDrawable(null);
			                		try{
			                			mBtnSpeaker.setText(mContext.getString(R.string.voice_btn_speaker_off));
			                		}catch(Throwable e2){
			                		}
			                	}catch(Throwable e){
			                		Logger.d(Tag, "btn_speaker's Throwable");
			                	}
		                	}
	                    }
	                });
	            }
	        }).start();
		}
		
	}
}
