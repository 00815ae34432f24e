/*
 * Static helpers that read and write small text files under external storage, download files over
 * HTTP, and call the server's app_gateway.php with query parameters, parsing the reply as JSON.
 * Most server wrappers put "filename" and "mode" plus their own arguments into a map, pass it to
 * getAPIResult, and return the reply's boolean "result". A null reply, or a missing or non-boolean
 * "result", gives false. deleteChatHistory chains a server lookup, rewrites and deletes rows in
 * the local chatlog table, removes thumbnail files and a preferences entry, and ends with a second
 * server call. replaceEmojiToUnicode turns emoji into "_U+hex_" markers before text is sent, and
 * replaceUnicodeToEmoji turns such markers back into characters.
 */
package com.jaldetor;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jaldetor.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only fields are constants-like statics, so calls share no mutable
 * state.
 */
public class Utility {
	//基本エラーコード
	public static String CODE_ERROR = "ERROR";
	//Log関連
	private static String Tag = "Utility";
	//addReviewPoint リトライ回数
	protected static int RETRY_COUNT_ADD_REVIEW_POINT = 2;

	/**
	 * 指定したファイルの値を取得して返す
	 * @param path ファイルのパス
	 * @return ファイルから取得した値
	 */
	public static String getProperty(String path) {

		// The three readers are closed only on the success path inside the try.
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		// The path is appended to the external storage root as is, so it must begin with a
		// separator, e.g. "/dir/conf.txt".
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);

		StringBuilder builder = new StringBuilder();

		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);

			String readLine;
			// readLine drops line terminators and nothing is put back, so a file holding "a\nb" is
			// returned as "ab".
			while ((readLine = br.readLine()) != null) {
				builder.append(readLine);
			}

			if (br != null)     br.close();
			if (isr != null)    isr.close();
			if (fis != null)    fis.close();

		// ファイルがない場合の例外処理
		} catch (FileNotFoundException e) {
			// The two specific handlers must precede IOException because both are its subclasses;
			// each of the three logs its exception type and returns CODE_ERROR.
			Logger.d(Tag, "FileNotFoundException");
			return CODE_ERROR;
		// エンコードエラー
		} catch (UnsupportedEncodingException e) {
			Logger.d(Tag, "UnsupportedEncodingException");
			return CODE_ERROR;
		// その他のエラー
		} catch (IOException e) {
			Logger.d(Tag, "IOException");
			return CODE_ERROR;
		}

		return builder.toString();
	}

	/**
	 * 指定したファイルに値をセットし成功/失敗を返す
	 * @param path ファイルのパス
	 * @param value ファイルにセットする値
	 * @return 実行結果
	 */
	public static boolean setProperty(String path, String value) {

		FileOutputStream fos = null;

		// Same path rule as getProperty: the path is joined directly to the storage root.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);

		try {
			// Without the append flag the stream truncates an existing file, so value replaces the
			// whole content; a missing parent directory ends in FileNotFoundException and false.
			fos = new FileOutputStream(file);

			//文字列をUTF-8形式に変換（直接バイト列に変換）
			byte[] data = value.getBytes(StandardCharsets.UTF_8);

			// Each byte is a separate write call on the unbuffered stream.
			for (byte aData : data) {
				fos.write(aData);
			}

			fos.flush();
			fos.close();

		// ファイルがない場合の例外処理
		} catch (FileNotFoundException e) {
			Logger.d(Tag, "FileNotFoundException");
			return false;
		// エンコードエラー
		} catch (UnsupportedEncodingException e) {
			Logger.d(Tag, "UnsupportedEncodingException");
			return false;
		// その他のエラー
		} catch (IOException e) {
			Logger.d(Tag, "IOException");
			return false;
		}

		return true;
	}

	/**
	 * HTTP通信でファイルをダウンロードする
	 * @param targetUrl
	 * @param dstFile
	 * @param notFoundCheck ファイルが存在しない場合取得しない
	 * @return
	 * @throws IOException
	 */
	public static boolean FileDownload(String targetUrl, String dstFile, Boolean notFoundCheck) throws IOException {

		URL url = new URL(replaceUrlSchemeToHttps(targetUrl));

		// notFoundCheck is unboxed here, so it must not be null.
		if (notFoundCheck){
			Boolean fileExists = true;
			// Only this check stops at a redirect, which it reports as its 3xx code; the openStream
			// below still follows it.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			// Only 404 and 302 count as missing; any other status, e.g. 200, 301 or 500, goes on
			// to the download.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				fileExists = false;
			}
			conn.disconnect();
			if (fileExists == false) {
				return false;
			}
		}

		// Errors from opening or reading the stream propagate to the caller, so false is returned
		// only by the existence check and every other outcome is true or an exception.
		InputStream _in = url.openStream();

		OutputStream _out = null;

		try {
			// The false flag overwrites any existing file at dstFile.
			_out = new FileOutputStream(dstFile, false);

			int len;
			byte[] buf = new byte[1024];

			// read returns -1 at end of stream, which ends the loop.
			while ((len = _in.read(buf)) > 0) {
				_out.write(buf, 0, len);
			}

			_out.flush();

		} finally {
			_in.close();
			if (_out != null) _out.close();
		}

		return true;
	}

	/**
	 * API処理　(タイムアウト時間設定なし)
	 * @param context
	 * @param arguments 引数
	 * @return 結果を含んだJSONObject(エラー時はnull)
	 */
	public static JSONObject getAPIResult(Context context, HashMap<String, String> arguments) {
		// The default read timeout is 5000 ms, equal to the connect timeout set in the
		// three-argument overload.
		return getAPIResult(context, arguments, 5000);
	}

	/**
	 * API処理　(タイムアウト時間設定可）
	 * @param context
	 * @param arguments 引数
	 * @param readTimeout タイムアウト時間設定
	 * @return 結果を含んだJSONObject(エラー時はnull)
	 */
	public static JSONObject getAPIResult(Context context, HashMap<String, String> arguments, int readTimeout) {

		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority(context.getString(R.string.domain));
		builder.path("/app_gateway.php");

		for (Map.Entry<String, String> argument : arguments.entrySet()) {
			builder.appendQueryParameter(argument.getKey(), argument.getValue());
		}

		String requestUrl = builder.toString();

		String buffer = null;

		HttpURLConnection con = null;

		try {

			URL url = new URL(requestUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(5000);
			con.setReadTimeout(readTimeout);
			con.connect();

			// A non-200 status is thrown into the generic catch, so buffer stays null and the
			// method returns null.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				while (true) {
					int readBytes = bis.read(buff);
					if (readBytes == -1)break;
					if (readBytes > 0) out.write(buff, 0, readBytes);
				}
				// new String(byte[]) decodes with the platform default charset, which is UTF-8 on
				// Android.
				buffer = new String(out.toByteArray());

			} else {
				throw new Exception();
			}

		} catch (NetworkOnMainThreadException e) {
			Log.d(Tag, "getAPIResult connect NetworkOnMainThreadException error " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.d(Tag, "getAPIResult connect Exception error " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		// A null buffer after a failed request, or a body that is not a JSON object, ends as null,
		// so callers cannot tell a network failure from a bad body.
		JSONObject json;
		try {
			json = new JSONObject(buffer);
		} catch (JSONException | NullPointerException e) {
			json = null;
		}

		return json;
	}

	/**
	 * ユーザーのブロック設定
	 * @param context
	 * @param Q
	 * @param id
	 * @param tid
	 * @return 結果
	 */
	public static boolean blockUser(Context context ,String Q, String id, String tid) {

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename", "api_gateway");
		arguments.put("mode",	  "blocked");
		arguments.put("Q", 		   Q);
		arguments.put("id", 	   id);
		// The tid argument is sent under the key "uid".
		arguments.put("uid",       tid);

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				// getBoolean throws when "result" is missing or not a boolean, which this method
				// reports as false.
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * ユーザーのブロック解除
	 * @param context
	 * @param Q
	 * @param id
	 * @param uid
	 * @return 結果
	 */
	public static boolean unBlockUser(Context context, String Q, String id, String uid) {

		HashMap<String, String> arguments = new HashMap<>();

		// Same request shape and result handling as blockUser, with mode "unblocked".
		arguments.put("filename", "api_gateway");
		arguments.put("mode",	  "unblocked");
		arguments.put("Q", 		   Q);
		arguments.put("id", 	   id);
		arguments.put("uid",       uid);

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 友達登録
	 * @param context
	 * @param Q
	 * @param id
	 * @param uid
	 * @return 結果
	 */
	public static boolean addFriend(Context context, String Q, String id, String uid) {

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename", "api_gateway");
		// Same shape as blockUser, with mode "addfriend".
		arguments.put("mode",	  "addfriend");
		arguments.put("Q", 		   Q);
		arguments.put("id", 	   id);
		arguments.put("uid",       uid);

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 友達削除
	 * @param context
	 * @param Q
	 * @param id
	 * @param uid
	 * @return 結果
	 */
	public static boolean removeFriend(Context context, String Q, String id, String uid) {

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename", "api_gateway");
		// Same shape as blockUser, with mode "removefriend".
		arguments.put("mode",	  "removefriend");
		arguments.put("Q", 		   Q);
		arguments.put("id", 	   id);
		arguments.put("uid",       uid);

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 危険ユーザーを通報
	 * @param context
	 * @param Q
	 * @param id
	 * @param tid
	 * @param page 6:チャット画面
	 * @param contents 通報するメッセージ
	 * @return 結果
	 */
	public static boolean reportDangerUser(Context context, String Q, String id, String tid, String page, String contents) {

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename",	 "api_gateway");
		arguments.put("mode",		 "reportdanger");
		arguments.put("Q",			 Q);
		arguments.put("id",			 id);
		// Unlike blockUser, the target goes out under the key "tid".
		arguments.put("tid",		 tid);
		arguments.put("page",		 page);
		// Emoji are encoded into "_U+hex_" markers so the report text travels as plain characters.
		arguments.put("DangerContents",	replaceEmojiToUnicode(contents));

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 評価者（ユーザー）にポイントを付与する
	 * @param context
	 * @param Q
	 * @param id
	 * @param ReviewAlertID
	 * @return 結果
	 */
	public static boolean addReviewPoint(Context context, String Q, String id, String ReviewAlertID) {

		// The one map is reused; each pass puts the same keys again, overwriting the earlier
		// values.
		HashMap<String, String> arguments = new HashMap<>();
		JSONObject json;
		boolean result = false;

		for (int cnt = 0; cnt <= RETRY_COUNT_ADD_REVIEW_POINT; cnt++) {

			arguments.put("filename",		"api_gateway");
			arguments.put("mode",			"addReviewPoint");
			arguments.put("Q",				Q);
			arguments.put("id",				id);
			arguments.put("ReviewAlertID",	ReviewAlertID);

			json = getAPIResult(context, arguments);

			// 通信失敗時は中断
			if (json == null) {
				// A null reply ends the loop at once and returns the last result, which is false
				// if no attempt succeeded.
				break;
			}

			try {
				result = json.getBoolean("result");

				// The loop stops on success or when the server says not to retry. Trace: first
				// reply result=false, retry=true; second reply result=true, so the loop breaks and
				// returns true. A missing "result" or "retry" key is logged by the catch and the
				// loop tries again.
				if (result || !json.getBoolean("retry")) {
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 指定したサービスが立ち上がっているか判定する
	 * @param context
	 * @param cls
	 * @return 実行結果
	 */
	public static boolean isServiceRunning(Context context, Class<?> cls)
	{
		boolean ret = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// On Android 8.0 (API 26) and later this list holds only the calling app's own services.
		List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);

		if (list != null) {
			for (ActivityManager.RunningServiceInfo info : list) {
				Logger.d(Tag, "service: "+ info.service.getClassName() +" : "+ info.started );
				// Matching uses the fully qualified class name, and the first match ends the scan.
				if (cls.getName().equals(info.service.getClassName()) ) {
					ret = true;
					Logger.d(Tag,"running");
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * フリーユーザーのチャット履歴削除
	 * @param context
	 * @param Q
	 * @param id
	 * @param FreeUserID
	 * @return 結果
	 */
	public static boolean deleteChatHistory(Context context, String Q, String id, String FreeUserID) {
	    // Thumbnails named in chatlog rows are stored in this external storage directory.
	    String sqlPath = Environment.getExternalStorageDirectory().getAbsolutePath()
	    		+ context.getString(R.string.storage_thumbnail_path);

    	chatOpenHelper hlpr = new chatOpenHelper(context, "chat.db", 1);
    	SQLiteDatabase db = hlpr.getWritableDatabase();

		// This starts as FreeUserID and may be replaced by an ID read back from chatlog below. The
		// final value selects the rows, thumbnails, preferences entry and server history that are
		// deleted.
		String TargetUserID = FreeUserID;

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename",	 "api_gateway");
		arguments.put("mode",		 "GetChangeChatState");
		arguments.put("Q",			 Q);
		arguments.put("id",			 id);
		arguments.put("FreeUserID",	 FreeUserID);

		JSONObject json = getAPIResult(context, arguments);
		JSONObject inner;
		JSONArray inner_array = null;

		try {
			if (json != null) {
				// A null reply or a missing "data" key leaves inner_array null, so the rewrite
				// loop is skipped.
				inner_array = json.getJSONArray("data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i = 0; inner_array != null && i < inner_array.length(); i++) {
			ContentValues values;

			try {

						// All JSON keys are read before any update, so an entry that is missing
						// one is skipped whole by the catch.
						inner = inner_array.getJSONObject(i);

						String	BeforeUserID		= inner.getString("BeforeUserID");
						String	AfterUserID			= inner.getString("AfterUserID");
						String	_TargetUserID		= inner.getString("TargetUserID");
						String[]  BeforeUserIDArray	= BeforeUserID.split(",");

						// Selection arguments are the before IDs, then the owner ID, then "0" for
						// Del. Example: BeforeUserID "5,7" and TargetUserID "9" give
						// {"5","7","9","0"}.
						String UserIDs = BeforeUserID + "," + _TargetUserID + "," + "0";
						String[] UserIDArray = UserIDs.split(",");

						values = new ContentValues();
						values.put("TargetUserID", AfterUserID);

						String sqlIn = "";

						// One placeholder per before ID; substring(1) drops the leading comma, so
						// two IDs give "?,?".
						for (int n = 0; n < BeforeUserIDArray.length; n++) {
							sqlIn += ",?";
						}

						sqlIn = sqlIn.substring(1);

						// Rows not flagged deleted that point at any before ID and belong to the
						// owner are moved to AfterUserID.
						db.update("chatlog", values, " (TargetUserID IN("+sqlIn+")  AND UserID =?) AND Del=?", UserIDArray);

						values = new ContentValues();
						values.put("UserID", AfterUserID);

						// The mirror update moves the sending side, reusing the same arguments in
						// the same order.
						db.update("chatlog", values, " (UserID IN("+sqlIn+") AND TargetUserID =?) AND Del=?", UserIDArray);

						String[] columns = new String[1];

						columns[0] = "TargetUserID";

						// The loop sets TargetUserID to AfterUserID only if the caller still has
						// undeleted rows with it. Across several entries, the last entry that
						// matches wins.
						Cursor cursor = db.query("chatlog", columns, "((TargetUserID=? AND UserID=?)) AND Del=?", new String[]{AfterUserID,id,"0"}, null, null, "Status DESC, Date ASC, DeviceChatID ASC");

						for (boolean isEOF = cursor.moveToFirst(); isEOF; isEOF = cursor.moveToNext()) {
							TargetUserID = cursor.getString(0);
						}

						cursor.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		List<String> thumb = new ArrayList<String>();

		// Unlike the queries above, this has no Del filter, so flagged rows' thumbnails are
		// collected too.
		Cursor cursor = db.query("chatlog", new String[]{"ThumbnailFileName"}, "(TargetUserID=? OR UserID=?)", new String[]{TargetUserID,TargetUserID}, null, null, "");

		for (boolean isEOF = cursor.moveToFirst(); isEOF; isEOF = cursor.moveToNext()) {
			if(!("".equals(cursor.getString(0)))){
				thumb.add(cursor.getString(0));
			}
		}

		cursor.close();

		// Every row on either side for the user is removed, whatever its Del value.
		db.delete("chatlog", "TargetUserID=? OR UserID=?",  new String[]{TargetUserID,TargetUserID});

		db.close();

		for (int j=0;j<thumb.size();j++){
			try{
				// Files are deleted after the database is closed; any failure is ignored and the
				// loop moves on.
				File delete_file = new File(sqlPath + "/" + thumb.get(j));
				if (delete_file.exists() == true) {
					// ファイル削除
					delete_file.delete();
				}
			}catch(Exception e){
			}
		}

		// This file keeps an entry keyed by user ID; apply writes it asynchronously.
		SharedPreferences gcmReceivePrefs = context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = gcmReceivePrefs.edit();
		editor.remove(TargetUserID);
		editor.apply();

		HashMap<String, String> DeletearchiveArguments = new HashMap<>();

		DeletearchiveArguments.put("filename", "api_gateway");
		DeletearchiveArguments.put("mode", "deletechathistory");
		DeletearchiveArguments.put("Q", 	Q);
		DeletearchiveArguments.put("id",	id);
		DeletearchiveArguments.put("tid", TargetUserID);

		// Local data is already gone before this call, and its "result" alone decides the return
		// value.
		JSONObject DeletarchiveJSON = Utility.getAPIResult(context, DeletearchiveArguments);

		if (DeletarchiveJSON != null) {
			try {
				return DeletarchiveJSON.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 端末に依存した通知表示可否のフラグを取得する
	 * @return 条件を含む実行結果
	 */
	public static boolean GetNotificationDisplayFlag(){
		// 端末 Android 10 (API 29) 以上で true
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
	}

	/**
	 * URLスキームをHttpsに置換する
	 * @param sourceUrl 取得対象URL
	 * @return https に変更したURL
	 */
	public static String replaceUrlSchemeToHttps(String sourceUrl){
		String distUrl = sourceUrl;
		if( sourceUrl.startsWith("http://")){
			distUrl = sourceUrl.replaceFirst("http://", "https://");
		}
		return distUrl;
	}

	/**
	 * @param context
	 * @param Q
	 * @param id
	 * @param logData
	 * @return 結果
	 */
	public static boolean sendAppDebugLogToServer(Context context, String Q, String id, List<String> logData) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// When the preference is off or unset, nothing is sent and false is returned, the same as
		// a failed request.
		boolean isOutputAppDebugLog = prefs.getBoolean("isOutputAppDebugLog", false);

		if (isOutputAppDebugLog) {

			HashMap<String, String> arguments = new HashMap<>();
			arguments.put("filename", "api_gateway");
			arguments.put("mode", "setAppDebugLog");
			arguments.put("Q", Q);
			arguments.put("id", id);
			// List.toString sends the entries as "[a, b]".
			arguments.put("logData", logData.toString());

			JSONObject json = getAPIResult(context, arguments);

			if (json != null) {
				try {
					return json.getBoolean("result");
				} catch (JSONException e) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * @param context
	 * @param Q
	 * @param id
	 * @param file
	 * @param function
	 * @param logData
	 * @return 結果
	 */
	public static boolean sendAppSettleDebugLogToServer(Context context, String Q, String id, String file, String function, List<String> logData) {

		// Unlike sendAppDebugLogToServer, no preference check is made, so the request is always
		// sent.
		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("filename", "api_gateway");
		arguments.put("mode", "setAppSettleDebugLog");
		arguments.put("Q", Q);
		arguments.put("id", id);
		arguments.put("file", file);
		arguments.put("function", function);
		arguments.put("logData", logData.toString());

		JSONObject json = getAPIResult(context, arguments);

		if (json != null) {
			try {
				return json.getBoolean("result");
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * UNICODE文字を絵文字に変換する
	 * @param unicodestr
	 * @return
	 */
	public static String replaceUnicodeToEmoji(String unicodestr) {
		String ret = unicodestr;

		// 絵文字の位置と数を取得
		String regex = "(_U\\+)([0-9A-F]{4,5}|0[0-9A-F]{5}|10[0-9A-F]{4})(_)";
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(ret);

		// 絵文字置換
		while (m.find()) {
			// Each pass replaces the first marker in the current string. m found that same marker,
			// so group(2) is its digits, e.g. "_U+1f600_" becomes the surrogate pair for 1F600.
			// quoteReplacement keeps a decoded "$" or "\" literal.
			ret = p.matcher(ret).replaceFirst(Matcher.quoteReplacement(new String(Character.toChars(Integer.decode("0x" + m.group(2))))));
			m = p.matcher(ret);		// 置換後に再チェック
		}
		return ret;
	}

	/**
	 * 絵文字の個数を考慮して文字列をsubstringした文字を返す
	 * @param message
	 * @param maxLength
	 * @return
	 */
	public static String emojiSubstring(String message, int maxLength) {
		StringBuilder builder = new StringBuilder();

		// ctr counts characters taken; high surrogates are not counted, so a surrogate pair counts
		// as one.
		int length = message.length();
		int ctr = 0;
		for (int i = 0; i < length && ctr < maxLength; i++) {
			builder.append(message.charAt(i));

			// "%04x" gives four lowercase hex digits for any char, so comparing the strings orders
			// them the same as comparing the numbers.
			String hex = String.format("%04x", (int) message.charAt(i));

			// 通常の文字
			if (hex.compareTo("d800") < 0 || hex.compareTo("dc00") >= 0) {
				ctr++;
			}
		}

		return builder.toString();
	}

	/**
	 * 絵文字文字をUNICODEにする
	 * @param emojistr
	 * @return
	 */
	public static String replaceEmojiToUnicode(String emojistr) {
		StringBuilder ret = new StringBuilder();
		char char_highlow;

		for(int i = 0; i < emojistr.length(); i++){
			char_highlow = emojistr.charAt(i);

			// （\u2600～\u27BF）の絵文字の場合
			if(Integer.parseInt("2600",16) <= char_highlow && char_highlow < Integer.parseInt("27C0",16)) {
				ret.append("_U+").append(Integer.toHexString(char_highlow)).append("_");

			// （\uD800 ～ \DBFF）と（＼DC00 ～ \DFFF）の絵文字の場合
			// 絵文字2文字
			} else if(char_highlow >= Integer.parseInt("D800",16) && char_highlow < Integer.parseInt("DC00",16)) {
				// For a high surrogate followed by its low half, codePointAt yields the full code
				// point, e.g. 1f600, and i++ skips the low half.
				int code_point = emojistr.codePointAt(i);

				ret.append("_U+").append(Integer.toHexString(code_point)).append("_");

				i++;

			// その他の文字はそのまま出力
			} else {
				// All other chars, including a low surrogate not preceded by a high one, are
				// copied unchanged.
				ret.append(emojistr.charAt(i));
			}
		}
		return ret.toString();
	}

}
