package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;

public class chatActivity extends Activity  implements Callback , ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks
{
	private String Tag = "chatActivity";
	public IChatReceiverService chatReceiverServiceIf;
	protected SharedPreferences mPreference;
	protected Context		mContext;
	private SharedPreferences.Editor	mPreferenceEditor;
	private Cursor		mCursor;
	protected String	mTargetUserID;
	protected String[]	aTargetUserID;
	public  chatScrollView		mLogList;
	private EditText	mEditText;
	private int 		mMode = 0;
	protected String	mUserID;
	protected String	mQ;
	private String		mPageForHTML;
	private SQLiteDatabase mDB;
	private int targetSex=0;
	static boolean mDispAlertFlg = true;
	private boolean isCheckedConfirmCheckbox = true;
	AlertDialog adi = null;
		/**
		 * Shows the bitmap in a borderless dialog at half the screen size, e.g. 1080x1920 gives
		 * 540x960; a touch inside or outside closes it.
		 */
		private void showProfImageDialog(Bitmap bitmap)
	{
		ImageView imageView = new ImageView(mContext);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		Dialog dialog = new Dialog(mContext)
		{
			// Any touch the dialog receives closes it, so tapping the image dismisses it as well
			// as tapping outside.
			public boolean onTouchEvent(MotionEvent event)
			{
				dismiss();
				return true;
			}
		};
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		int x = size.x;
		int y = size.y;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestFeature has to run before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(imageView);
		dialog.getWindow().setLayout(x/2,y/2);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	


	Handler mDialogHandler;
	Handler mUpdateHandler;

	/**
	 * Confirms a text send. isCheckedConfirmCheckbox is shared by every dialog and set back to
	 * true after each button press, so only one dialog may be open at a time.
	 */
	private void showDialog(final String DialogMsg, final String DialogOffType , final String SendMsg
		, final int DeviceChatID , final int ServerChatID, final boolean forced)
	{
		Logger.d(Tag ,"showDialog");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// When the chat state has changed, the user is sent to the user list and nothing
				// is sent or deleted.
				if ( IsChangeChatState() == true )
				{
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget", "apl_latestuser");
					intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]"); 	//メッセージ有りユーザ一覧へ飛ばす
					startActivity(intent);
				}
				else
				{
					Logger.d(Tag ,"KakinPoint:"+mPreference.getInt("KakinPoint", 0));
					Logger.d(Tag ,"isShowKakinStringDialog:"+DialogOffType.equals("isShowKakinStringDialog"));
					Logger.d(Tag ,"settings_alert_point:"+mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)));
					Logger.d(Tag ,"KakinMode:"+mPreference.getInt("KakinMode", 0));
					int nKakinPoint = mPreference.getInt("KakinPoint", 0);
					String sKakinStringMsg = mPreference.getString("KakinMsg", "");
					// Mode 1 takes its charge and message from the random keys in place of
					// KakinPoint and KakinMsg.
					if( mMode == 1)
					{
						nKakinPoint = mPreference.getInt("KakinRandomPoint", 0);
						sKakinStringMsg = mPreference.getString("RandomKakinMsg", "");
					}
					//有料文章送信
					if( nKakinPoint != 0 && DialogOffType.equals("isShowKakinStringDialog") && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1 && mPreference.getInt("KakinMode", 0) == 2)
					{
						// With KakinMode 2 and the alert setting at 1, a second dialog opens with
						// the charge message, and its checkbox writes settings_alert_point. adi is
						// then replaced by that dialog.
						showDialog(sKakinStringMsg, "isShowKakinDialog" , SendMsg , DeviceChatID , ServerChatID, forced);
					}
					else if( nKakinPoint != 0 && DialogMsg.equals(getString(R.string.chat_confirm_708)) && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1 ) 	// 有料文章を送信しますか？が出ている場合は、この方法でよい
					{
						Logger.d(Tag ,"708 OK");
						showDialog(sKakinStringMsg, "Kakin" , SendMsg , DeviceChatID , ServerChatID, forced);
					}
					else if ( nKakinPoint != 0 && DialogMsg.equals(getString(R.string.chat_confirm_709)))	// 有料文章を送信しますか→ポイントが足りない場合は、即決済メニューページへ
					{
						Logger.d(Tag ,"709 OK");
						// A DeviceChatID of 0 or less means no local row was stored, so there is
						// nothing to delete.
						if (DeviceChatID > 0)
						{
							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
						}
						// When mPageForHTML is set, the caller gets a result and opens the settle
						// page itself. Otherwise a new App activity opens it. This activity
						// finishes in both cases.
						if( mPageForHTML != null )
						{
							Intent resultIntent = new Intent();
							resultIntent.putExtra("pageTarget", "apl_settle_menu");
							setResult(Activity.RESULT_OK, resultIntent);
						}
						else
						{
							Intent intent = new Intent(getBaseContext(), App.class);
							intent.putExtra("pageTarget", "apl_settle_menu");
							startActivity(intent);
						}
						finish();
					}
					else if (DialogMsg.equals(getString(R.string.chat_confirm_713)) || DialogMsg.equals(getString(R.string.chat_confirm_714)) || DialogMsg.equals(getString(R.string.chat_confirm_715)))
					{
						Logger.d(Tag ,"713~715 OK");
						if (DeviceChatID > 0)
						{
							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
						}
						// Mode 2 always opens a new App activity, even when mPageForHTML is set.
						if( mPageForHTML != null && mMode != 2 )
						{
							Intent resultIntent = new Intent();
							resultIntent.putExtra("pageTarget", "apl_settle_menu");
							setResult(Activity.RESULT_OK, resultIntent);
						}
						else
						{
							Intent intent = new Intent(getBaseContext(), App.class);
							intent.putExtra("pageTarget", "apl_settle_menu");
							startActivity(intent);
						}
						finish();
					}
					else
					{
						Logger.d(Tag ,"送信処理を行う");
						//「次回からこの確認メッセージを表示しない」のチェック状態を設定値に保存する
						try
						{
							if (DialogOffType.equals("isShowKakinDialog"))
							{
								Logger.d(Tag ,"udpate-->showalert:" +(isCheckedConfirmCheckbox?0:1));
								// A checked box stores 0, which turns the point alert off; an
								// unchecked box stores 1.
								mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox?0:1);
							}
							else
							{
								// Other dialog types store the opposite of the box, so a checked
								// box saves false under the DialogOffType key.
								mPreferenceEditor.putBoolean(DialogOffType, !isCheckedConfirmCheckbox);
							}
							mPreferenceEditor.commit();

							// For KakinMode 1 or 3 with the alert on, when the message equals
							// KakinStringMsg, the send always passes false for forced.
							if( ( mPreference.getInt("KakinMode", 0) == 1
							  || mPreference.getInt("KakinMode", 0) == 3 )
							  && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1
							  && DialogMsg.equals(mPreference.getString("KakinStringMsg", "")))
							{
								if( mMode == 2)
								{
									// Mode 2 sends the message to every ID in aTargetUserID and
									// waits 100 ms after each send, so 10 targets take about 1 s
									// on this thread.
									for( int i = 0 ; i < aTargetUserID.length ; i++ )
									{
										chatReceiverServiceIf.send(aTargetUserID[i], SendMsg, false, DeviceChatID, ServerChatID , targetSex , mMode);
										try{
										Thread.sleep(100);     // たんにスレッドを100ms眠らせるだけ
										}catch(InterruptedException e){	e.printStackTrace();}
										// mDispAlertFlg is static, so clearing it affects every
										// instance of this activity.
										mDispAlertFlg = false;
									}
								}
								else
								{
									chatReceiverServiceIf.send(mTargetUserID, SendMsg, false, DeviceChatID, ServerChatID , targetSex , mMode);
								}
							}
							else
							{
								if( mMode == 2)
								{
									for( int i = 0 ; i < aTargetUserID.length ; i++ )
									{
										chatReceiverServiceIf.send(aTargetUserID[i], SendMsg, forced, DeviceChatID, ServerChatID , targetSex , mMode);
										try{
										Thread.sleep(100);     // たんにスレッドを100ms眠らせるだけ
										}catch(InterruptedException e){	e.printStackTrace();}
										mDispAlertFlg = false;
									}
								}
								else
								{
									chatReceiverServiceIf.send(mTargetUserID, SendMsg, forced, DeviceChatID, ServerChatID , targetSex , mMode);
								}
							}
							// Mode 1 keeps the typed text; other modes clear it only after the
							// send calls return without an exception.
							if( mMode != 1)
								mEditText.getText().clear();
						}
						catch (android.os.RemoteException e)
						{
							Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
					isCheckedConfirmCheckbox = true;
				}
			}
		})
		.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//送信がキャンセルされた。該当レコードを削除
				Logger.d(Tag ,"Cancel click Of DeviceChatID=" + DeviceChatID);
				// A cancel deletes the pending row only in mode 0.
				if (DeviceChatID > 0 && mMode == 0)
				{
					mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
					new Thread(new Runnable()
					{
						public void run()
						{
							// requery and setSelection run on the thread of mUpdateHandler, not on
							// the new thread.
							mUpdateHandler.post(new Runnable()
							{
								public void run()
								{
									Logger.d(Tag ,"update=" + DeviceChatID);
									mCursor.requery();
									mLogList.setSelection(mLogList.getCount()-1);
								}
							});
						}
					}).start();
				}
				isCheckedConfirmCheckbox = true;
			}
		})
		.setMessage(DialogMsg)
		;
		// There is no checkbox for an empty type or for isShowKakinStringDialog, and that dialog's
		// Yes button does not save the flag.
		if (!DialogOffType.equals("") && !DialogOffType.equals("isShowKakinStringDialog"))
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			TextView textView   = new TextView(this);
			textView.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox checkBox = new CheckBox(this);

			// The default check state comes from resources for each KakinMode. The flag is set
			// along with the box because it changes only when the box is clicked.
			if( mPreference.getInt("KakinMode", 0) == 2 )
			{
				if( getResources().getBoolean(R.bool.default_check_dialog_by_write))
				{
					checkBox.setChecked(true);
				}
				else
				{
					checkBox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			}
			else if( mPreference.getInt("KakinMode", 0) == 1
				  || mPreference.getInt("KakinMode", 0) == 3 )
			{
				if( getResources().getBoolean(R.bool.default_check_dialog_by_time))
				{
					checkBox.setChecked(true);
				}
				else
				{
					checkBox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			}
			else // それ以外 or 設定値確認できなかった場合は、チェックを付ける。
			{
				checkBox.setChecked(true);
			}

			checkBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox)v;
					isCheckedConfirmCheckbox = cb.isChecked();
				}
			});

			layout.addView(checkBox);
			layout.addView(textView);
			ad.setView(layout);
		}

		Logger.d(Tag ,"ad.show()");
		adi = ad.create();
		adi.show();
	}
	/**
	 * Confirms an image send. The buttons follow showDialog, but sending runs on a worker thread,
	 * and deleting a row also deletes its thumbnail.
	 */
	private void showDialogForSendImage(final String DialogMsg, final String DialogOffType
									, final int DeviceChatID , final int ServerChatID, final boolean forced
									, final int AlbumID, final Uri ImageUri, final String ThumbnailFileName)
	{
		Logger.d(Tag ,"showDialogForSendImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

				if ( IsChangeChatState() == true )
				{
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget", "apl_latestuser");
					intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]"); 	//メッセージ有りユーザ一覧へ飛ばす
					startActivity(intent);
				}
				else
				{
					//有料画像送信
					if( mPreference.getInt("KakinSendChatImagePoint", 0) != 0 && DialogMsg.equals(getString(R.string.chat_confirm_709)))
					{
						Logger.d(Tag ,"1709 OK");
						if (DeviceChatID > 0)
						{
							Cursor DBCursor = null;
							//サムネイルファイル名を取得するために、chatlogテーブルを検索する
							DBCursor = mDB.query("chatlog", new String[]{"ThumbnailFileName"}, "(DeviceChatID=?)", new String[]{String.valueOf(DeviceChatID)}, null, null, "");

							String fileName = "";
							// If several rows match, the last row's name is used.
							for( boolean mor = DBCursor.moveToFirst(); mor; mor = DBCursor.moveToNext() )
							{
								fileName = DBCursor.getString(0);
							}
							DBCursor.close();

							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
							//サムネイル画像削除
							ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(fileName));
						}
						if( mPageForHTML != null )
						{
							Intent resultIntent = new Intent();
							resultIntent.putExtra("pageTarget", "apl_settle_menu");
							setResult(Activity.RESULT_OK, resultIntent);
						}
						else
						{
							Intent intent = new Intent(getBaseContext(), App.class);
							intent.putExtra("pageTarget", "apl_settle_menu");
							startActivity(intent);
						}
						finish();
					}
					else
					{
						//「次回からこの確認メッセージを表示しない」のチェック状態を設定値に保存する
						if (DialogOffType.equals("isShowKakinDialog"))
						{
							mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox?0:1);
							mPreferenceEditor.commit();
						}

						// sendImage and the 100 ms waits between targets run here, off the click
						// thread.
						new Thread( new Runnable()
						{
							public void run()
							{
								// Only AlbumID 0 marks the image as the main photo.
								final boolean isMainPhoto = ( AlbumID == 0? true:false );
								try
								{
									if( mMode == 2)
									{
										for( int i = 0 ; i < aTargetUserID.length ; i++ )
										{
											// Each ID is replaced in the shared array, so later
											// sends use the changed ID.
											aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
											chatReceiverServiceIf.sendImage(aTargetUserID[i], ImageUri, ThumbnailFileName, forced, DeviceChatID, ServerChatID, AlbumID, isMainPhoto, mMode);
											try{
											Thread.sleep(100);     // たんにスレッドを100ms眠らせるだけ
											}catch(InterruptedException e){	e.printStackTrace();}
											mDispAlertFlg = false;
										}
									}
									else
									{
										chatReceiverServiceIf.sendImage(mTargetUserID, ImageUri, ThumbnailFileName, forced, DeviceChatID, ServerChatID, AlbumID, isMainPhoto, mMode);
									}
								}
								catch (android.os.RemoteException e)
								{
									e.printStackTrace();
									new Thread(new Runnable()
									{
										public void run()
										{
											// A Toast needs a Looper, so the error message is
											// posted through mDialogHandler.
											mDialogHandler.post(new Runnable()
											{
												public void run()
												{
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
		})
		.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//送信がキャンセルされた。該当レコードを削除,サムネイル画像削除
				Logger.d(Tag ,"Cancel click Of DeviceChatID=" + DeviceChatID);
				// Unlike the text dialog, a cancel deletes the row and its thumbnail in every
				// mode.
				if (DeviceChatID > 0)
				{
					Cursor DBCursor = null;
					//サムネイルファイル名を取得するために、chatlogテーブルを検索する
					DBCursor = mDB.query("chatlog", new String[]{"ThumbnailFileName"}, "(DeviceChatID=?)", new String[]{String.valueOf(DeviceChatID)}, null, null, "");

					String fileName = "";
					for( boolean mor = DBCursor.moveToFirst(); mor; mor = DBCursor.moveToNext() )
					{
						fileName = DBCursor.getString(0);
					}
					DBCursor.close();

					mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
					//サムネイル画像削除
					ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(fileName));
					new Thread(new Runnable()
					{
						public void run()
						{
							mUpdateHandler.post(new Runnable()
							{
								public void run()
								{
									mCursor.requery();
									mLogList.setSelection(mLogList.getCount()-1);
								}
							});
						}
					}).start();
				}
				isCheckedConfirmCheckbox = true;
			}
		})
		.setMessage(DialogMsg)
		;

		// The checkbox is added for any non-empty type, isShowKakinStringDialog included.
		if (!DialogOffType.equals(""))
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			TextView textView   = new TextView(this);
			textView.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox checkBox = new CheckBox(this);

			if( mPreference.getInt("KakinMode", 0) == 2 )
			{
				if( getResources().getBoolean(R.bool.default_check_dialog_by_write))
				{
					checkBox.setChecked(true);
				}
				else
				{
					checkBox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			}
			else if( mPreference.getInt("KakinMode", 0) == 1
				  || mPreference.getInt("KakinMode", 0) == 3 )
			{
				if( getResources().getBoolean(R.bool.default_check_dialog_by_time))
				{
					checkBox.setChecked(true);
				}
				else
				{
					checkBox.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			}
			else // それ以外 or 設定値確認できなかった場合は、チェックを付ける。
			{
				checkBox.setChecked(true);
			}

			checkBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CheckBox cb = (CheckBox)v;
					isCheckedConfirmCheckbox = cb.isChecked();
				}
			});

			layout.addView(checkBox);
			layout.addView(textView);
			ad.setView(layout);
		}

		Logger.d(Tag ,"ad.show()");
		adi = ad.create();
		adi.show();
	}
}
