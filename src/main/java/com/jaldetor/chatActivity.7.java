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
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;

/**
 * This activity shows the confirmation dialogs for viewing images and movies, sending movies, and
 * consuming duplicate view points. It either hands the action to chatReceiverServiceIf or routes
 * to the settle menu.
 */
public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback,
		PermissionRequest.PermissionCallbacks {

	static boolean mDispAlertFlg = true;

	private String Tag = "chatActivity";// ログ出力のフィルタリング用

	protected Context mContext;
	protected SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;

	private String mPageForHTML;

	public IChatReceiverService chatReceiverServiceIf;

	public chatScrollView mLogList;
	private Cursor mCursor;
	private SQLiteDatabase mDB;

	protected String mQ;
	protected String mTargetUserName;
	protected String mTargetUserID;
	protected String mUserID;
	protected String[] aTargetUserID;
	private int mMode = 0;

	/**
	 * Each dialog builder may set this to false when its checkbox starts unchecked, and every
	 * button handler sets it back to true. It is saved as "settings_alert_point": checked is
	 * stored as 0 and unchecked as 1.
	 */
	private boolean isCheckedConfirmCheckbox = true;

	AlertDialog adi = null;

	Handler mDialogHandler;
	Handler mUpdateHandler;

	private void showDialogForViewImage(String DialogMsg, String DialogOffType,
	                                    final int DeviceChatID, final int ServerChatID,
	                                    final boolean forced) {
		Logger.d(Tag, "showDialogForViewImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Goes to the settle menu only when the point setting is non-zero
								// and the message is exactly chat_confirm_709. In every other case
								// the image is requested.
								if (mPreference.getInt("KakinViewChatImagePoint", 0) != 0 &&
										DialogMsg.equals(getString(R.string.chat_confirm_709))) {
									Logger.d(Tag, "1509 OK");
									if (mPageForHTML != null) {
										Intent intentApp = new Intent();
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										setResult(RESULT_OK, intentApp);
									} else {
										Intent intentApp = new Intent(getBaseContext(), App.class);
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										startActivity(intentApp);
									}
									finish();
								} else {
									// The preference is written only for the "isShowKakinDialog"
									// type. commit() writes it synchronously before the request
									// below.
									if (DialogOffType.equals("isShowKakinDialog")) {
										mPreferenceEditor.putInt("settings_alert_point",
												isCheckedConfirmCheckbox ? 0 : 1);
										mPreferenceEditor.commit();
									}
									try {
										// A RemoteException here is reported with a toast on the
										// calling thread, and the dialog stays closed.
										chatReceiverServiceIf.getImage(mTargetUserID,
												forced, DeviceChatID, ServerChatID);
									} catch (RemoteException e) {
										Toast.makeText(getApplicationContext(),
												R.string.msg_error, Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}

								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setNegativeButton(getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setMessage(DialogMsg);

		// An empty DialogOffType shows no checkbox, so the flag keeps the true value set by the
		// last button handler.
		if (!DialogOffType.equals("")) {
			LinearLayout viewLayout = new LinearLayout(this);
			viewLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox cbox = new CheckBox(this);
			// The checkbox's starting state depends on "KakinMode": 2 uses
			// default_check_dialog_by_write, 1 or 3 use default_check_dialog_by_time, and any
			// other value starts checked.
			if (mPreference.getInt("KakinMode", 0) == 2) {// 1回ずつ
				if (getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					// The flag is kept in step with the unchecked default so that pressing Yes
					// without touching the box saves 1.
					isCheckedConfirmCheckbox = false;
				}
			} else if (mPreference.getInt("KakinMode", 0) == 1 ||
					mPreference.getInt("KakinMode", 0) == 3) {// 時間

				if (getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				cbox.setChecked(true);
			}
			cbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					isCheckedConfirmCheckbox = checked;
				}
			});
			viewLayout.addView(cbox);
			viewLayout.addView(tv);
			ad.setView(viewLayout);
		}
		Logger.d(Tag, "ad.show()");
		// adi always holds the most recently created dialog. A new call replaces the reference
		// without dismissing the previous dialog.
		adi = ad.create();
		adi.show();
	}

	/**
	 * Like the view dialogs, but Yes may first switch to the latest-user page, and both
	 * Yes-to-settle and No delete the pending chatlog row.
	 */
	private void showDialogForSendMovie(String DialogMsg, String DialogOffType,
	                                    final int DeviceChatID, final int ServerChatID, final boolean forced,
	                                    final int MovieID, final Uri ImageUri, final String ThumbnailFileName) {
		Logger.d(Tag, "showDialogForSendMovie");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// When IsChangeChatState() is true, the latest-user page opens
								// instead and none of the send or settle branches run.
								if (IsChangeChatState()) {
									Intent intent = new Intent(getBaseContext(), App.class);
									intent.putExtra("pageTarget", "apl_latestuser");
									// Builds a bracketed list of two quoted strings. For example,
									// mUserID "42" and mQ "x" give ["id=42","Q=x"].
									intent.putExtra("urlParam",
											"[\"" + "id=" + mUserID + "\""
													+ ",\"" + "Q=" + mQ + "\""
													+ "]");
									startActivity(intent);
								} else {
									if (mPreference.getInt("KakinSendChatMoviePoint", 0) != 0 &&
											DialogMsg.equals(getString(R.string.chat_confirm_709))) {
										Logger.d(Tag, "1909 OK");
										// The thumbnail name is read before the row is deleted
										// because the row is where the name is stored. If several
										// rows match, the last one's name is used. If none match,
										// the name stays "".
										if (DeviceChatID > 0) {
											Cursor cursor = mDB.query("chatlog",
													new String[]{"ThumbnailFileName"},
													"(" + "DeviceChatID=?" + ")",
													new String[]{String.valueOf(DeviceChatID)}, null, null, "");
											String DeleteThumbnailFileName = "";
											for (boolean recorded = cursor.moveToFirst(); recorded; recorded = cursor.moveToNext()) {
												DeleteThumbnailFileName = cursor.getString(0);
											}
											cursor.close();

											mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});

											ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(DeleteThumbnailFileName));
										}

										// When mPageForHTML is set, the caller gets the target
										// page back as a result. Otherwise this activity starts
										// App itself. In both cases this activity then finishes.
										if (mPageForHTML != null) {
											Intent intentApp = new Intent();
											intentApp.putExtra("pageTarget", "apl_settle_menu");
											setResult(RESULT_OK, intentApp);
										} else {
											Intent intentApp = new Intent(getBaseContext(), App.class);
											intentApp.putExtra("pageTarget", "apl_settle_menu");
											startActivity(intentApp);
										}
										finish();
									} else {
										if (DialogOffType.equals("isShowKakinDialog")) {
											mPreferenceEditor.putInt("settings_alert_point",
													isCheckedConfirmCheckbox ? 0 : 1);
											mPreferenceEditor.commit();
										}
										// The send runs on a worker thread, so the error toast
										// further down is posted through mDialogHandler instead of
										// being shown from this thread.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													boolean overwriteDBEntry = false;
													// The database entry is overwritten only when
													// MovieID is 0. Any other id sends with
													// overwriteDBEntry false.
													if (MovieID == 0) {
														overwriteDBEntry = true;
													}
													// In mode 2 each entry of aTargetUserID is replaced
													// in place by the result of TargetOfChangeChatState
													// before it is sent. A RemoteException ends the
													// loop, so later targets are not sent.
													if (mMode == 2) {
														int size = aTargetUserID.length;
														for (int i = 0; i < size; i++) {
															aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
															chatReceiverServiceIf.sendMovie(aTargetUserID[i],
																	ImageUri, ThumbnailFileName,
																	forced, DeviceChatID, ServerChatID,
																	MovieID, overwriteDBEntry, mMode);
															try {
																// Sends to consecutive targets are spaced 100 ms
																// apart. An interrupt only skips the wait, and the
																// loop goes on.
																Thread.sleep(100);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
															// This is static, so clearing it affects every
															// instance of this activity, not just this one.
															mDispAlertFlg = false;
														}
													} else {
														chatReceiverServiceIf.sendMovie(
																mTargetUserID, ImageUri, ThumbnailFileName,
																forced, DeviceChatID, ServerChatID,
																MovieID, overwriteDBEntry, mMode);
													}
												} catch (RemoteException e) {// 例外処理
													e.printStackTrace();
													new Thread(new Runnable() {
														@Override
														public void run() {
															mDialogHandler.post(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
																}
															});
														}
													}).start();
												}
											}
										}).start();
									}

									isCheckedConfirmCheckbox = true;
								}
							}
						}
				)
				.setNegativeButton(getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
								// Cancelling a send whose DeviceChatID is above 0 removes its
								// pending row and thumbnail. The list is then requeried and
								// scrolled to the last row.
								if (DeviceChatID > 0) {
									Cursor cursor = mDB.query("chatlog",
											new String[]{"ThumbnailFileName"},
											"(" + "DeviceChatID=?" + ")",
											new String[]{String.valueOf(DeviceChatID)}, null, null, "");
									String DeleteThumbnailFileName = "";
									for (boolean recorded = cursor.moveToFirst(); recorded; recorded = cursor.moveToNext()) {
										DeleteThumbnailFileName = cursor.getString(0);
									}
									cursor.close();

									mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});

									ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(DeleteThumbnailFileName));

									new Thread(new Runnable() {
										@Override
										public void run() {
											// The list is refreshed through mUpdateHandler, not
											// directly from the click handler.
											mUpdateHandler.post(new Runnable() {
												@Override
												public void run() {
													mCursor.requery();
													mLogList.setSelection(mLogList.getCount() - 1);
												}
											});
										}
									}).start();
								}

								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setMessage(DialogMsg);

		if (!DialogOffType.equals("")) {
			LinearLayout viewLayout = new LinearLayout(this);
			viewLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox cbox = new CheckBox(this);
			if (mPreference.getInt("KakinMode", 0) == 2) {// 1回ずつ
				if (getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else if (mPreference.getInt("KakinMode", 0) == 1 ||
					mPreference.getInt("KakinMode", 0) == 3) {// 時間

				if (getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				cbox.setChecked(true);
			}
			cbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					isCheckedConfirmCheckbox = checked;
				}
			});
			viewLayout.addView(cbox);
			viewLayout.addView(tv);
			ad.setView(viewLayout);
		}
		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}

	/**
	 * Same flow as showDialogForViewImage, but it uses the movie point key and calls getMovie.
	 */
	private void showDialogForViewMovie(String DialogMsg, String DialogOffType, final int DeviceChatID,
	                                    final int ServerChatID, final boolean forced) {
		Logger.d(Tag, "showDialogForViewMovie");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (mPreference.getInt("KakinViewChatMoviePoint", 0) != 0 &&
										DialogMsg.equals(getString(R.string.chat_confirm_709))) {
									Logger.d(Tag, "2009 OK");
									if (mPageForHTML != null) {
										Intent intentApp = new Intent();
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										setResult(RESULT_OK, intentApp);
									} else {
										Intent intentApp = new Intent(getBaseContext(), App.class);
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										startActivity(intentApp);
									}
									finish();
								} else {
									if (DialogOffType.equals("isShowKakinDialog")) {
										mPreferenceEditor.putInt("settings_alert_point",
												isCheckedConfirmCheckbox ? 0 : 1);
										mPreferenceEditor.commit();
									}
									try {
										chatReceiverServiceIf.getMovie(mTargetUserID,
												forced, DeviceChatID, ServerChatID);
									} catch (RemoteException e) {
										Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
										e.printStackTrace();
									}
								}

								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setNegativeButton(getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setMessage(DialogMsg);

		if (!DialogOffType.equals("")) {
			LinearLayout viewLayout = new LinearLayout(this);
			viewLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox cbox = new CheckBox(this);
			if (mPreference.getInt("KakinMode", 0) == 2) {// 1回ずつ
				if (getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else if (mPreference.getInt("KakinMode", 0) == 1 || mPreference.getInt("KakinMode", 0) == 3) {// 時間
				if (getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				cbox.setChecked(true);
			}
			cbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					isCheckedConfirmCheckbox = checked;
				}
			});
			viewLayout.addView(cbox);
			viewLayout.addView(tv);
			ad.setView(viewLayout);
		}
		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}

	/**
	 * Yes opens ChatImageView for the server chat instead of calling the service.
	 */
	private void showDialogForConsumeDuplicateViewPoint(String DialogMsg, String DialogOffType,
	                                                    final int DeviceChatID, final int ServerChatID, final boolean forced, final int FileType) {
		Logger.d(Tag, "showDialogForConsumeDuplicateViewPoint");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								String pointString;
								// A FileType of 0 selects the image point key, and any other value
								// selects the movie key. isMovie below is true only for exactly 1.
								if (FileType == 0) {
									pointString = "KakinViewChatImagePoint";
								} else {
									pointString = "KakinViewChatMoviePoint";
								}

								if (mPreference.getInt(pointString, 0) != 0 &&
										DialogMsg.equals(getString(R.string.chat_confirm_709))) {
									Logger.d(Tag, "1509/2009 OK");
									if (mPageForHTML != null) {
										Intent intentApp = new Intent();
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										setResult(RESULT_OK, intentApp);
									} else {
										Intent intentApp = new Intent(getBaseContext(), App.class);
										intentApp.putExtra("pageTarget", "apl_settle_menu");
										startActivity(intentApp);
									}
									finish();
								} else {
									if (DialogOffType.equals("isShowKakinDialog")) {
										mPreferenceEditor.putInt("settings_alert_point",
												isCheckedConfirmCheckbox ? 0 : 1);
										mPreferenceEditor.commit();
									}

									Intent intent = new Intent(chatActivity.this, ChatImageView.class);
									intent.putExtra("targetID", mTargetUserID);
									intent.putExtra("targetName", mTargetUserName);
									intent.putExtra("userID", mUserID);
									intent.putExtra("userQ", mQ);
									intent.putExtra("targetChatID", String.valueOf(ServerChatID));
									intent.putExtra("isMyImage", false);
									intent.putExtra("isMovie", (FileType == 1)); // 0=画像, 1=動画
									intent.putExtra("isConsumeRequired", true);
									// The viewer is opened with isConsumeRequired set, and its
									// result comes back under request code 200.
									startActivityForResult(intent, 200);
								}

								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setNegativeButton(getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
								isCheckedConfirmCheckbox = true;
							}
						}
				)
				.setMessage(DialogMsg);

		if (!DialogOffType.equals("")) {
			LinearLayout viewLayout = new LinearLayout(this);
			viewLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(this);
			tv.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox cbox = new CheckBox(this);
			if (mPreference.getInt("KakinMode", 0) == 2) {// 1回ずつ
				if (getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else if (mPreference.getInt("KakinMode", 0) == 1 ||
					mPreference.getInt("KakinMode", 0) == 3) {// 時間

				if (getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					cbox.setChecked(true);
				} else {
					cbox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				cbox.setChecked(true);
			}
			cbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					isCheckedConfirmCheckbox = checked;
				}
			});
			viewLayout.addView(cbox);
			viewLayout.addView(tv);
			ad.setView(viewLayout);
		}
		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}
}
