/*
 * Fetches two images for the video-call screen, an end-call button and a waiting background, from
 * the server's design folder into external storage, then applies them to the given views.
 * doInBackground downloads both files and commits completedDownloadOfVideoImg as true.
 * onPostExecute runs on the UI thread and decodes the saved files into the waiting ImageView and
 * the disconnect button. The views are touched only when no download threw an IOException.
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
import android.widget.ImageView;

import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class getVideoSettingTask extends AsyncTask<Void, Integer, Boolean >{
	private Context mContext;
	private String mQ,mUserID;
	private String Tag = "getVideoSettingTask";
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private boolean mIsFileDownloaded = false;
	private ImageView mImageViewWaiting;
	private Button mBtnDisconnct,mBtnMute;
	/**
	 * Read once at construction. It must give the same root as the path built in doInBackground,
	 * because onPostExecute reads the saved files from here.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	private boolean mIsCompletedDownloadOfVideoImg = false;

	public getVideoSettingTask(Context context,String q,String userID,ImageView waitingImageView,Button btnDisconnect,Button btnMute) {
		Logger.d(Tag, "init");
		mContext = context;
		mQ = q;
		mUserID =userID;
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		mPreferenceEditor = mPreference.edit();
		// This value is only logged in onPostExecute.
		mIsCompletedDownloadOfVideoImg=mPreference.getBoolean("completedDownloadOfVideoImg", false);
		mImageViewWaiting = waitingImageView;
		mBtnDisconnct = btnDisconnect;
		mBtnMute =btnMute;

	}
	@Override
	protected void onPreExecute(){
		Logger.d(Tag,"onPreExecute");
	}
	@Override
	protected Boolean doInBackground(Void... params){
		Logger.d(Tag,"doInBackground");
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ mContext.getString(R.string.storage_path);
		
		try{
			final InputStream attachment = new FileInputStream(new File(filePath +"call_end"));
			attachment.close();
		}catch(final IOException e){
		}
		mPreference.getBoolean("completedDownloadOfVideoImg", false);
		Logger.d(Tag,"DL Files");
		Map<String,String> fileMap = new HashMap<String, String>();
		// The integer design_id resource picks the folder. With an ID of 3, call_end.png comes
		// from site_img/appli/3/ on the configured domain and is saved as storage_path plus
		// "call_end", without an extension.
		final String designId = String.valueOf(mContext.getResources().getInteger(R.integer.design_id));
		final String baseUrl = "https://"+mContext.getString(R.string.domain)+"/site_img/appli/"+ designId+"";
		fileMap.put(baseUrl + "/call_end.png", filePath + "call_end");
		fileMap.put(baseUrl + "/target_camera_bg.png", filePath + "target_camera_bg");
		
		// Starts true, and only an IOException clears it. A download that just returns false
		// deletes its partial file but leaves the flag set, and onPostExecute then falls back for
		// that image.
		mIsFileDownloaded =true;
		Boolean isSuccess=true;
		// HashMap order is not fixed, so the two downloads may run in either order.
		for (Entry<String, String> entry : fileMap.entrySet()) {
			try {
				if(!Utility.FileDownload(entry.getKey(), entry.getValue(), true)) {
					final File deleteFile = new File(entry.getValue());
					if(deleteFile.exists()) {
						deleteFile.delete();
					}
				}
			} catch (final IOException e) {
				mIsFileDownloaded =false;
			}
		}
		// Committed even when downloads failed. The task always returns true, and onPostExecute
		// does not use that result.
		mPreferenceEditor.putBoolean("completedDownloadOfVideoImg", true);
		mPreferenceEditor.commit();
		return true;
	}
	@Override
	protected void onPostExecute(final Boolean result){
		// Built inside onPostExecute, which runs on the UI thread, so the posted block updates the
		// views there.
		final Handler updateHandler = new Handler();
		Log.d(Tag,"onPostExecute:"+mIsCompletedDownloadOfVideoImg);
		if(mIsFileDownloaded==true){
			Thread	thread = new Thread(new Runnable() {
				public void run() {
					updateHandler.post(new Runnable() {
						public void run() {
							Bitmap bitmap = null;
							BitmapDrawable drawable;
							if(mImageViewWaiting!=null){
								try{
									InputStream image = new FileInputStream(new File(mExternalPath.getAbsolutePath()+mContext.getString(R.string.storage_path)+"target_camera_bg"));
									bitmap = BitmapFactory.decodeStream(image);
									image.close();
									mImageViewWaiting.setImageBitmap(bitmap);
								}catch(FileNotFoundException e){
									Logger.d(Tag,"image_waiting's BGIMG fail");
								}catch(Throwable e){
									Logger.d(Tag,"image_waiting's Throwable");
								}
							}
							if(mBtnDisconnct!=null){
								try{
									InputStream image = new FileInputStream(new File(mExternalPath.getAbsolutePath()+mContext.getString(R.string.storage_path)+"call_end"));
									bitmap = BitmapFactory.decodeStream(image);
									image.close();
									// The button is sized to the bitmap's pixel width and height.
									// If the file decodes to null, these calls throw, and the
									// Throwable catch logs it and leaves the button as it was.
									mBtnDisconnct.setHeight(bitmap.getHeight());
									mBtnDisconnct.setWidth(bitmap.getWidth());
									drawable = new BitmapDrawable(bitmap);
									mBtnDisconnct.setBackgroundDrawable(drawable);
									mBtnDisconnct.setText("");

									
								}catch(FileNotFoundException e){
									Logger.d(Tag,"btn_disconnect's BGIMG fail");
									mBtnDisconnct.setBackgroundDrawable(null);
									try{
										mBtnDisconnct.setText(mContext.getString(R.string.video_btn_disconnect));
									}catch(Throwable ep){
										
									}

								}catch(Throwable e){
									Logger.d(Tag,"btn_disconnect's Throwable");
								}
							}


						}
					});
				}
			});
			thread.start();
		}


	}

}
