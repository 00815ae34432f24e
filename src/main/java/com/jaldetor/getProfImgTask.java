/*
 * Loads a user's profile image as a Bitmap off the UI thread and places it in an ImageView.
 * doInBackground first decodes a cached file on external storage. If nothing was read, or a
 * download is forced, it asks the gateway for the image URL, downloads the image over the cached
 * file and decodes that. onPostExecute shows the result only if the ImageView still has the tag it
 * had when the task was built, so a view reused for another row is not overwritten.
 */
package com.jaldetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class getProfImgTask extends AsyncTask<String, Integer, Bitmap >{
	private String Tag = "getProfImgTask";
	private Context mContext;
	private String mQ,mUserID,mTargetUserID;

	private int mTargetProfImageNumber;
	/**
	 * Created along with the task, so it posts to the looper of the thread that constructs it.
	 */
	Handler mHandler = new Handler();
	private ImageView mImg;
	private String mTag; //タスク開始時のImageViewのタグ。完了時に一致する場合のみ画像を設定する。
	private Boolean mForcedDL;

	public getProfImgTask(ImageView img, Context context, String q, String userID, String targetUserID, boolean forcedDL,int targetProfImageNumber) {
		mContext = context;
		mQ =q ;
		mUserID = userID;
		mTargetUserID = targetUserID;
		mTargetProfImageNumber = targetProfImageNumber;
		// A view without a tag leaves mTag null, and onPostExecute then never sets the image.
		try{mTag = img.getTag().toString();}catch (NullPointerException e){}
		mImg=img;
		mForcedDL = forcedDL;
	}
	@Override
	protected Bitmap doInBackground(String... id ){
		Boolean isDownloaded = false;
		Bitmap bitmap = null;
		/*ファイルURL*/
		String fileURL = "";
		/*ファイルパス*/
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ mContext.getString(R.string.storage_path)+"profimg"+mTargetUserID;
		// Only the caller's own images are numbered. For example, target 42 with number 2 caches
		// to profimg42_2 when 42 is the caller's own ID, but to profimg42 for any other user,
		// whatever the number.
		if( mTargetUserID.equals(mUserID)&&mTargetProfImageNumber!=0){
			filePath +="_"+mTargetProfImageNumber;
		}
		try{
			FileInputStream cacheStream = new FileInputStream(new File(filePath));
			bitmap = BitmapFactory.decodeStream(cacheStream);
			cacheStream.close();
			isDownloaded = true;
		}catch(FileNotFoundException e){
				Logger.d(Tag,"start setProfFile");
		}catch(IOException e){
		}catch(OutOfMemoryError e){
			Logger.d(Tag, "OutOfMemoryError");
		}

		// When a download is forced, the cached bitmap is still returned if the download or decode
		// below fails.
		if(isDownloaded !=true||mForcedDL==true){

			Uri.Builder args = new Uri.Builder();
			String requestUrl;
			args.scheme("https");
			args.authority(mContext.getString(R.string.domain));
			args.path("/app_gateway.php");
			args.appendQueryParameter("filename", "api_gateway");

			args.appendQueryParameter("mode", "getProfPath");
			args.appendQueryParameter("targetId", mTargetUserID);
			args.appendQueryParameter("Q", mQ);
			args.appendQueryParameter("id", mUserID);
			args.appendQueryParameter("TargetProfImageNumber", Integer.valueOf(mTargetProfImageNumber).toString());

			requestUrl = args.toString();

			// URLに接続

			HttpURLConnection con = null;

			String response = null;
			try {
				URL url = new URL(requestUrl);
				con = (HttpURLConnection) url.openConnection();

				con.setRequestMethod("GET");
				// Each timeout is 5 seconds, so a stalled server can cost about 10 seconds before
				// the request gives up.
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.connect();

				// Any failure leaves response null, and fileURL stays empty unless the parse below
				// succeeds.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception();
				}
				final InputStream inner = new BufferedInputStream(
						con.getInputStream());
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len = 0;
				final byte[] buffer = new byte[1024];
				// Reads to end of stream in 1 KB chunks, and the bytes become a String in the
				// platform default charset.
				while ((len = inner.read(buffer)) != -1) {
					if (len > 0) {
						out.write(buffer, 0, len);
					}
				}

				response = new String(out.toByteArray());
			} catch (Exception e) {
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}

			// A JSON or null-pointer failure, including one from a null response, leaves fileURL
			// empty for the download step.
			try {
				Logger.d(Tag,response);
				final JSONObject json = new JSONObject(response);
				final JSONObject dataJson = json.getJSONObject("data");

				// The caller's own profile uses data.myPath, and any other user uses
				// data.targetPath.
				if(mTargetUserID.equals(mUserID)){

					fileURL = dataJson.getString("myPath");
				}else{

					fileURL = dataJson.getString("targetPath");
				}
				fileURL = Utility.replaceUrlSchemeToHttps(fileURL);
			} catch (JSONException e) {
				Logger.d(Tag,"JSONObject"+e.getMessage());
			} catch (NullPointerException e) {
				Logger.d(Tag,"JSONObject"+e.getMessage());
			}
			try{
				// Writes to the same filePath the cache read uses, so a successful download serves
				// later tasks that are not forced.
				if(Utility.FileDownload(fileURL, filePath, false)) {
					Logger.d(Tag,"Downloaded");
					FileInputStream downloadedStream = new FileInputStream(new File(filePath ));
					bitmap = BitmapFactory.decodeStream(downloadedStream);
					downloadedStream.close();
					Log.d(Tag, "image is downloaded!!!!!");
				}
			} catch (IOException e) {
				Logger.d(Tag," "+fileURL+" faild:"+e.getMessage());
				e.printStackTrace();
			}catch(final OutOfMemoryError e){
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(final Bitmap result){
		Logger.d(Tag,"onPostExecute"+result);
		// The tag is compared as a String, so a non-String tag never matches, and a null result
		// never replaces the current image.
		if(mTag != null && mTag.equals(mImg.getTag()) && result != null) {
			Thread thread;

			// The new thread only posts to mHandler, so the bitmap itself is set on the handler's
			// looper thread.
			thread = new Thread(new Runnable() {
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {

							mImg.setImageBitmap(result);
						}
					});
				}
			});
			thread.start();
		}
	}
}
