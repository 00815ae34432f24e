package com.jaldetor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class chatActivity extends Activity implements Callback,
		ActivityCompat.OnRequestPermissionsResultCallback,
		PermissionRequest.PermissionCallbacks {
	private String Tag = "chatActivity";

	
    public IChatReceiverService chatReceiverServiceIf;
	protected SharedPreferences mPreference;

	protected String mUserID, mQ;
	protected String mTargetUserID, mTargetUserName;
	protected Context mContext;

	private int mMode = 0;
	private String mPageForHTML;
	private String mURLParamForHTML;
	
	public chatScrollView mLogList;
	Handler mUpdateHandler;
	
	private Cursor mCursor;
	private SQLiteDatabase mDB;
	private Uri mSendImageUri=Uri.EMPTY;
	private Uri mSendMovieUri=Uri.EMPTY;
	private int mSendOperatorAlbumID = 0;
	private int mSendOperatorMovieID = 0;
	private ImageCommon mImageCommon;

	static ArrayAdapter<String> adapter;

	private Bitmap mTargetProfImg;
	private File mExternalPath;


	AlertDialog adi = null;

	/**
	 * Shows the chat-limit dialog for a message already written to "chatlog". Both buttons drop
	 * that row, so a message that was not allowed leaves no local trace. DeviceChatID <= 0 means
	 * there is no local row to remove.
	 */
	private void showDialogForChatLimit(String DialogMsg, final int DeviceChatID) {

		Logger.d(Tag, "showDialogForChatLimit");

		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.chat_limit_yes_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				
				Logger.d(Tag, "713~715 OK");		
				// Only positive IDs refer to a stored row; zero or negative skips the delete.
				if (DeviceChatID>0) {
					mDB.delete("chatlog", "DeviceChatID=?",
							new String[] { String.valueOf(DeviceChatID) });
				}
				
				// When opened for an HTML page outside mode 2, the caller gets "apl_settle_menu"
				// as the result and shows it. Otherwise App is started directly on that page.
				// Either way this activity finishes.
				if (mPageForHTML != null
						&& mMode != 2) {
					Intent data = new Intent();
					data.putExtra("pageTarget",
							"apl_settle_menu");
					setResult(RESULT_OK, data);
				} else {
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget",
							"apl_settle_menu");
					startActivity(intent);
				}
				finish();
			}
		})
		.setNegativeButton(getString(R.string.chat_limit_no_msg),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
						// In mode 2 the negative button only closes the dialog: the row stays and
						// the activity stays open.
						if (mMode != 2){
							if (DeviceChatID>0) {
								mDB.delete("chatlog", "DeviceChatID=?",
										new String[] { String.valueOf(DeviceChatID) });
								// The requery and the scroll must run through mUpdateHandler, so
								// the cursor is refreshed and the list scrolled on the handler's
								// thread rather than in this worker thread.
								new Thread(new Runnable() {
									public void run() {
										mUpdateHandler.post(new Runnable() {
											public void run() {
												Logger.d(Tag, "update="+DeviceChatID);
												mCursor.requery();
												mLogList.setSelection(mLogList.getCount()-1);
											}
										});
									}
								}).start();
							}
								
							
							// Returns the caller to the page and URL parameter it opened this chat
							// with. Without an HTML page, App is started fresh.
							if (mPageForHTML != null) {
								Intent data = new Intent();
								data.putExtra("pageTarget",
												mPageForHTML);
								data.putExtra("urlParam",
										mURLParamForHTML);
								setResult(RESULT_OK, data);					
							} else {
								Intent intent = new Intent(getBaseContext(),App.class);
								startActivity(intent);
							}
							finish();
						}						
					}

				});
		
		Logger.d(Tag, "ad.show()");
		adi = ad.setMessage(DialogMsg).create();
		adi.show();

	}

	/**
	 * Unlike the chat-limit dialog, this one has a single button, never finishes the activity, and
	 * only removes the pending row.
	 */
	private void showDialogForRandomChatLimit(String DialogMsg, final int DeviceChatID) {
		adi = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (DeviceChatID>0) {
					mDB.delete("chatlog", "DeviceChatID=?",new String[] { String.valueOf(DeviceChatID) });
				}
			}
		}).setMessage(DialogMsg).create();
		adi.show();

	}	
	
	/**
	 * Compares by class name only, so any running service whose class name matches counts as
	 * running.
	 */
	public boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
	    for (ActivityManager.RunningServiceInfo service : list) {
		    Logger.d(Tag , "service: " + service.service.getClassName()   + " : " + service.started);
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	Logger.d(Tag , "running");
	            return true;
	        }
	    }
	    return false;
	}	

	/**
	 * Returns 1 when the paid-string pattern matches (KakinType 1, KakinStringPoint set), 2 for
	 * KakinMode 2 and 3 for KakinMode 1 or 3. The last two require the "settings_alert_point"
	 * setting to be 1. Otherwise it returns 0. The first matching branch wins, and the result is
	 * always 0 while "isSettleContinue" is true.
	 */
	public int checkSendCondition(String chatText) {
		int KakinPointForCheck;
		// Mode 1 takes its point from "KakinRandomPoint", but only the mode 2 branch uses it. The
		// mode 1/3 branch always reads "KakinPoint".
		if (mMode == 1)
			KakinPointForCheck = mPreference.getInt("KakinRandomPoint", 0);
		else
			KakinPointForCheck = mPreference.getInt("KakinPoint", 0);

		// 文字列参照の有料文字列マッチ
		int return_int;
		// Compiled before the emptiness check; an empty pattern is valid and is then excluded by
		// the condition below.
		Pattern p1 = Pattern.compile(mPreference.getString(
				"RegExp_Kakin", ""));
		Matcher mt1 = p1.matcher(chatText);

		if (mPreference.getInt("KakinStringPoint", 0) != 0
				&& !mPreference.getString("RegExp_Kakin",
						"").equals("")
				&& mPreference.getInt("KakinType", 0) == 1
				&& mt1.find()) {
			return_int = 1;
		} else if (KakinPointForCheck != 0
				&& mPreference.getInt("KakinMode", 0) == 2
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 2;
		} else if (mPreference.getInt("KakinPoint", 0) != 0
				&& (mPreference.getInt("KakinMode", 0) == 1 || mPreference
						.getInt("KakinMode", 0) == 3)
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 3;
		} else {
			return_int = 0;
		}
		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}


	/**
	 * Returns 1 for KakinMode 2 with a view-image point set, 2 for KakinMode 1 or 3 with
	 * "KakinPoint" set, and 0 otherwise. Both non-zero results need "settings_alert_point" to be
	 * 1. It is forced to 0 while "isSettleContinue" is true. The movie and send checks below
	 * follow the same rule with their own point keys.
	 */
	public int checkViewImageCondition() {
		int return_int;
		if (mPreference.getInt("KakinViewChatImagePoint", 0) != 0
				&& mPreference.getInt("KakinMode", 0) == 2
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 1;

		} else if (mPreference.getInt("KakinPoint", 0) != 0
				&& (mPreference.getInt("KakinMode", 0) == 1 || mPreference
						.getInt("KakinMode", 0) == 3)
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 2;
		} else {
			return_int = 0;
		}

		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}

	public int checkViewMovieCondition() {
		int return_int;
		if (mPreference.getInt("KakinViewChatMoviePoint", 0) != 0
				&& mPreference.getInt("KakinMode", 0) == 2
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 1;

		} else if (mPreference.getInt("KakinPoint", 0) != 0
				&& (mPreference.getInt("KakinMode", 0) == 1 || mPreference
						.getInt("KakinMode", 0) == 3)
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 2;
		} else {
			return_int = 0;
		}

		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}	
	
	public int checkSendImageCondition() {
		int return_int;
		if (mPreference.getInt("KakinSendChatImagePoint", 0) != 0
				&& mPreference.getInt("KakinMode", 0) == 2
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 1;

		} else if (mPreference.getInt("KakinPoint", 0) != 0
				&& (mPreference.getInt("KakinMode", 0) == 1 || mPreference
						.getInt("KakinMode", 0) == 3)
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 2;
		} else {
			return_int = 0;
		}

		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}	
	
	public int checkSendMovieCondition() {
		int return_int;
		if (mPreference.getInt("KakinSendChatMoviePoint", 0) != 0
				&& mPreference.getInt("KakinMode", 0) == 2
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 1;

		} else if (mPreference.getInt("KakinPoint", 0) != 0
				&& (mPreference.getInt("KakinMode", 0) == 1 || mPreference
						.getInt("KakinMode", 0) == 3)
				&& mPreference
						.getInt(
								"settings_alert_point",
								getResources()
										.getInteger(
												R.integer.default_value_by_point_exception)) == 1) {
			return_int = 2;
		} else {
			return_int = 0;
		}

		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}
	
	public void showProfileDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		Dialog_ProfileAdapter oa;

		LayoutInflater l = LayoutInflater.from(this);
		// レイアウトを設定
		View layout = l.inflate(R.layout.trafficgetngh, null);
		ListView lv = (ListView) layout.findViewById(R.id.profileList);

		// The icon is loaded once from external storage and cached in mTargetProfImg. A missing
		// file leaves it null.
		if (mTargetProfImg == null) {
			// アイコン読み込み
			String file_path = mExternalPath.getAbsolutePath() 
					+ getString(R.string.storage_path) 
					+ "profimg" + mTargetUserID;
			try {
				mTargetProfImg = BitmapFactory
						.decodeStream(new FileInputStream(new File(file_path)));
			} catch (FileNotFoundException e) {

			}
		}

		// With no image, getWidth throws, and the catch leaves the dialog without an icon.
		try {
			int width = mTargetProfImg.getWidth();
			int height = mTargetProfImg.getHeight();
			float prof_image_size = 150;
			final float scaleWidth = (prof_image_size / width);
			final float scaleHeight = (prof_image_size / height);
			// Scales to fit 150 pixels on the longer side while keeping the aspect ratio. For
			// example, 300x200 gives rates 0.5 and 0.75, so 0.5 is used and the icon is 150x100.
			float rate = Math.min(scaleWidth, scaleHeight);

			Matrix matrix = new Matrix();
			matrix.postScale(rate, rate);

			Bitmap b = Bitmap.createBitmap(mTargetProfImg, 0, 0, width, height,
					matrix, true);

			ad.setIcon(new BitmapDrawable(b));
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		ad.setTitle(mTargetUserName);
		ArrayList<Dialog_ProfileRow> ary = new ArrayList<Dialog_ProfileRow>();
		Dialog_ProfileRow row = new Dialog_ProfileRow();

		row.setTitle(getString(R.string.dialog_list_msg_profile_comment));
		row.setContent(Utility.replaceUnicodeToEmoji(
				mPreference.getString("TargetUser_Comment", "")));
		ary.add(row);

		// "TargetUser_ProfileData" holds tab-separated entries, each read as title and content
		// split at commas. The comment row is always shown, but the list adapter is attached only
		// when this data is non-empty.
		if (!mPreference.getString("TargetUser_ProfileData", "").equals("")) {
			String[] profile_list = mPreference.getString(
					"TargetUser_ProfileData", "").split("\t");
			for (int i = 0; i < profile_list.length; i++) {
				String[] profile_item_info = profile_list[i].split(",");
				row = new Dialog_ProfileRow();
				row.setTitle(profile_item_info[0]);
				row.setContent(profile_item_info[1]);
				ary.add(row);
			}

			oa = new Dialog_ProfileAdapter(this, 0, ary);
			lv.setAdapter(oa);

			ViewGroup.LayoutParams params = lv.getLayoutParams();
			int totalHeight = 0;
			for (int i = 0; i < oa.getCount(); i++) {
				View listItem = oa.getView(i, null, lv);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			// Sizes the list to its full content so every row is shown inside the dialog. For
			// example, three rows of 40 with a divider of 2 give 120 + 2*2 = 124.
			params.height = totalHeight
					+ (lv.getDividerHeight() * (lv.getCount() - 1));
			lv.setLayoutParams(params);

		}

		ad.setPositiveButton(mContext.getString(R.string.dialog_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setView(layout).show();

	}

	/**
	 * Order of checks: a changed chat state redirects to the latest-user page, then an uncertified
	 * age shows a prompt and stops, and only then is the charge checked. Nothing is fetched unless
	 * both chat IDs are non-zero.
	 */
	private void getThumbnailImage(int DeviceChatID, int ServerChatID,
			int filetype, View v) {
		if (IsChangeChatState()) {
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget", "apl_latestuser");
			// Builds a JSON-style array string; for example, id "12" and Q "ab" give
			// ["id=12","Q=ab"].
			intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ
					+ "\"]");
			startActivity(intent);
		} else {
			if (!mPreference.getBoolean("isAgeCertify", false)) {
				new AlertDialog.Builder(mContext)
						.setPositiveButton(
								mContext.getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setClassName(
												mContext.getPackageName(),
												mContext.getPackageName()
														+ ".App");
										mContext.startActivity(intent);
									}
								}).setMessage(
								mContext.getString(R.string.msg_not_age_certify))
						.show();
				return;
			}

			try {
				Logger.d(Tag, "get Thmbnail [serverChatID]" + ServerChatID
						+ " [deviceChatID]" + DeviceChatID);
				if (ServerChatID != 0 && DeviceChatID != 0) {
					if (filetype == 0) {
						{
							// 画像＆動画課金チェック
							int point_exception = checkViewImageCondition();
							// 1 asks the user first. 2 fetches with false and 0 with true,
							// matching the result of checkViewImageCondition.
							if (point_exception == 1) {
								showDialogForViewImage(mPreference.getString(
										"KakinViewImageMsg", ""),
										"isShowKakinDialog", DeviceChatID,
										ServerChatID, true);
							} else if (point_exception == 2) {
									chatReceiverServiceIf.getImage(
											mTargetUserID, false, DeviceChatID,
											ServerChatID);
							} else {
									chatReceiverServiceIf.getImage(
											mTargetUserID, true, DeviceChatID,
											ServerChatID);
							}
						}
					} else {
						{
							// 画像＆動画課金チェック
							int point_exception = checkViewMovieCondition();
							if (point_exception == 1) {
								showDialogForViewMovie(mPreference.getString(
										"KakinViewMovieMsg", ""),
										"isShowKakinDialog", DeviceChatID,
										ServerChatID, true);
							} else if (point_exception == 2) {
									chatReceiverServiceIf.getMovie(mTargetUserID,
											false, DeviceChatID, ServerChatID);
							} else {
									chatReceiverServiceIf.getMovie(mTargetUserID,
											true, DeviceChatID, ServerChatID);
							}
						}
					}

					// HALT SoftKey
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} catch (RemoteException e) {
				Toast.makeText(getApplicationContext(), R.string.msg_error,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Same gating as getThumbnailImage. When no confirmation is needed, the item opens in
	 * ChatImageView with "isConsumeRequired" set. Request code 200 makes onActivityResult reload
	 * the chat on return.
	 */
	private void consumeDuplicateViewPoint(int DeviceChatID,
			int ServerChatID, int filetype, View v) {
		Logger.d(Tag,"consumeDuplicateViewPoint");
		
		if (IsChangeChatState()) {
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget", "apl_latestuser");
			intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ
					+ "\"]");
			startActivity(intent);
		} else {
			if (!mPreference.getBoolean("isAgeCertify", false)) {
				new AlertDialog.Builder(mContext)
						.setPositiveButton(
								mContext.getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent();
										intent.setClassName(
												mContext.getPackageName(),
												mContext.getPackageName()
														+ ".App");
										mContext.startActivity(intent);
									}
								}).setMessage(
								mContext.getString(R.string.msg_not_age_certify))
						.show();
				return;
			}

			
			Logger.d(Tag, "consume DuplicateViewPoint [serverChatID]" + ServerChatID
					+ " [deviceChatID]" + DeviceChatID);
			if (ServerChatID != 0 && DeviceChatID != 0) {
				if (filetype == 0) {
					{
						// 画像＆動画課金チェック
						int point_exception = checkViewImageCondition();
						if (point_exception == 1) {
							showDialogForConsumeDuplicateViewPoint(mPreference.getString(
									"KakinViewImageMsg", ""),
									"isShowKakinDialog", DeviceChatID,
									ServerChatID, true, filetype);
						} else {
							Intent intent = new Intent(this, ChatImageView.class);
							intent.putExtra("targetID", mTargetUserID);				
							intent.putExtra("targetName", mTargetUserName);
							intent.putExtra("userID", mUserID);
							intent.putExtra("userQ", mQ);							
							intent.putExtra("targetChatID", String.valueOf(ServerChatID));
							intent.putExtra("isMyImage", false);
							intent.putExtra("isMovie", false);
							intent.putExtra("isConsumeRequired",true);
							startActivityForResult(intent, 200);
						}
					}
				} else {
					{
						// 画像＆動画課金チェック
						int point_exception = checkViewMovieCondition();
						if (point_exception == 1) {
							showDialogForConsumeDuplicateViewPoint(mPreference.getString(
									"KakinViewMovieMsg", ""),
									"isShowKakinDialog", DeviceChatID,
									ServerChatID, true, filetype);
						} else {
							Intent intent = new Intent(this, ChatImageView.class);
							intent.putExtra("targetID", mTargetUserID);				
							intent.putExtra("targetName", mTargetUserName);
							intent.putExtra("userID", mUserID);
							intent.putExtra("userQ", mQ);							
							intent.putExtra("targetChatID", String.valueOf(ServerChatID));
							intent.putExtra("isMyImage", false);
							intent.putExtra("isMovie", true);
							intent.putExtra("isConsumeRequired",true);
							startActivityForResult(intent, 200);
						}
					}
				}

				// HALT SoftKey
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}	



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.d("Resultcode", String.valueOf(resultCode));

		switch (requestCode) {
			case 100:
				// カメラから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from Camera");
					// The camera result is taken from the temp file URI held by mImageCommon, not
					// from data.
					mSendImageUri = mImageCommon.getCameraTempFileUri();
				}
				break;
			case 110:
				// ギャラリーから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from image Gallary");
					// A result without a URI keeps the earlier selection, which starts as
					// Uri.EMPTY.
					Uri imageUri = (data != null ? data.getData() : null);
					if (imageUri != null)
						mSendImageUri = imageUri;
				}
				break;
			case 200:
				// Codes 200, 300 and 40 reload whatever the result code, so a cancelled child
				// screen still refreshes the chat.
				reload();
				break;
			case 300:
				reload();
				break;
			case 40:
				reload();
				break;
			case 120:
				// ギャラリーから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from movie Gallary");
					Uri movieUri = (data != null ? data.getData() : null);
					if (movieUri != null)
						mSendMovieUri = movieUri;
				}
				break;
			case 400:
				{
					Logger.d("App", "return from select image");
					if (resultCode == RESULT_OK) {
						if (data != null) {
							// Bundle.getInt yields 0 when "SendID" is absent, which is the same as
							// the field's starting value.
							mSendOperatorAlbumID = data.getExtras().getInt("SendID");
						}
					}
				}
				break;
			case 410:
				{
					Logger.d("App", "return from select movie");
					if (resultCode == RESULT_OK) {
						if (data != null) {
							mSendOperatorMovieID = data.getExtras().getInt("SendID");
						}
					}
				}
				break;				
			default:
					Logger.d(Tag, "return from Activity requestCode:"+ requestCode);
				break;
		}
	}	
	
	
}
