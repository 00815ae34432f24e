package com.jaldetor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.util.Callback;
import com.jaldetor.util.Logger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//---------------------------------------------------
//  タイトル：チャットメインアクティビティ
//  処理概要：
//
/**
 * チャットメインアクティビティクラス.
 * 各画面でのチャットに対する処理が記述されています
 *
 */
public class chatActivity extends Activity implements Callback
	,ActivityCompat.OnRequestPermissionsResultCallback
	,PermissionRequest.PermissionCallbacks
{
	// ログ用タグ
	private String Tag = "chatActivity";

	// ユーザー情報
	protected String mUserID;
	protected String mTargetUserID;
	protected String[] aTargetUserID;
	protected String mQ;
	/**
	 * Mode 0 is the only mode that auto-scrolls on new rows. Mode 2 uses aTargetUserID instead of
	 * mTargetUserID.
	 */
	private int mMode = 0;

	// プリファレンス
	protected SharedPreferences mPreference;

	// カーソル
	private Cursor mCursor;
	
	// チャットログ表示用リストView
	public chatScrollView mLogList;

	// 最後に表示される制御用行ID
	private int mLastRowID = 0;

    // 送信画像/動画ファイル格納用
    private Uri mSendImageUri = Uri.EMPTY;
    /**
     * Uri.EMPTY means no send is pending. A non-empty Uri is consumed once in onServiceConnected.
     */
    private Uri mSendMovieUri = Uri.EMPTY;
    
    // オペレータ送信用のアルバムID/動画ID
    private int mSendOperatorAlbumID = 0;
    /**
     * A value of 0 means no operator album or movie is waiting to be sent.
     */
    private int mSendOperatorMovieID = 0;
	
	// サービスのインターフェース
	public IChatReceiverService chatReceiverServiceIf;
	// サービスのコールバックレシーバー
	public recieverBridge recieverBridge;
	// 未送信用リスト
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	// チェック用タイマ
	private Timer m_CheckUnsendTimer;
	// 送信完了Toastを表示するフラグ(送信完了Toastは１度のみとする)
	public boolean mIsShowToastFinishSendFlg = true;

	/**
	 * These are the three possible results of checking for a movie chat that is still being sent.
	 */
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR	= 1;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_YES	= 2;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_NO		= 3;

	//---------------------------------------------------
	//  タイトル：サービス接続
	//  処理概要：
	//
	private ServiceConnection chatServiceConn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// チャット状態が変わっていればアプリ画面へ移動する
			if(IsChangeChatState())
			{
	            // The IDs are inserted verbatim into a JSON-style array string. For example,
	            // mUserID "12" and mQ "ab" give ["id=12","Q=ab"].
	            Intent intent = new Intent(getBaseContext(), App.class);
	            intent.putExtra("pageTarget", "apl_latestuser");
	            intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
	            startActivity(intent);
	        }
			else
			{
	            try
	            {
					Logger.d(Tag,"onServiceConnected");

					chatReceiverServiceIf =
				 		 IChatReceiverService.Stub.asInterface(service);

                    chatReceiverServiceIf.registerCallback(callback);
                    

            	    // A pending image is handled only once per connection and then reset to EMPTY,
            	    // so a reconnect does not send it again. When MoveApp is 1, the app moves away
            	    // and the image is dropped rather than sent.
            	    if (!Uri.EMPTY.equals(mSendImageUri))
                    {
            	    	if(mPreference.getInt("MoveApp", 0) == 1)
            	    		MovePriorApp();
            	    	else
            	    		(new sendImageProcess(mSendImageUri)).start();
                        mSendImageUri = Uri.EMPTY;
                    }

            	    if (!Uri.EMPTY.equals(mSendMovieUri))
                    {
            	    	if(mPreference.getInt("MoveApp", 0) == 1)
            	    		MovePriorApp();
            	    	else
            	    		(new sendMovieProcess(mSendMovieUri)).start();
                        mSendMovieUri = Uri.EMPTY;
                    }

            	    // A value of 0 in both IDs means nothing is pending. Both are reset after
            	    // handling, whether the data was sent or the app moved away.
            	    if(mSendOperatorAlbumID != 0 || mSendOperatorMovieID != 0)
            	    {
	            	    // アルバムIDと選択した動画IDを送信します
						if(mPreference.getInt("MoveApp", 0) == 1)
		    	    		MovePriorApp();
		    	    	else	            	    
		    	    		(new sendOperatorProcess(mSendOperatorAlbumID, mSendOperatorMovieID)).start();	            	    
		    	    	mSendOperatorAlbumID = 0;
	            	    mSendOperatorMovieID = 0;
            	    }

       				// Mode 2 works on the aTargetUserID array and skips the initial getmsg for a
       				// single target.
       				if(mMode != 2)
    	            {
       					chatReceiverServiceIf.getmsg(mTargetUserID, mUserID, mQ);
    	            }

       				// The service's unsend list is cleared on every connect, and unsend then
       				// refills it.
       				chatReceiverServiceIf.clearUnSendList();

					// 未送信チェックTimerの起動
					m_CheckUnsendTimer = new Timer(true);
					// A daemon Timer, so it never keeps the process alive. The first check runs at
					// once (delay 0) and then repeats every check_unsend_interval minutes: a value
					// of 5 gives 5*1000*60 = 300000 ms. The task runs on the Timer thread, not on
					// the UI thread.
					m_CheckUnsendTimer.schedule(new TimerTask()
					{
						public void run()
						{
							try
							{
								if(mMode == 2)
								{
									int length = aTargetUserID.length;
									for(int i = 0;i < length;i++)
										chatReceiverServiceIf.checkunsend(aTargetUserID[i]);
								}else{
									chatReceiverServiceIf.checkunsend(mTargetUserID);
								}
							}
							catch(RemoteException e)
							{
								Logger.d(Tag, "Error CheckUnsendTimer");
								e.printStackTrace();
							}
						}
					}, 0 ,getResources().getInteger(R.integer.check_unsend_interval)*1000*60);
	            }
	            catch(RemoteException e)
	            {
	            	// Any remote failure before the schedule call means the unsend check timer is
	            	// never started for this connection.
	            	Toast.makeText
		    		(
		        		getApplicationContext(),
		        		R.string.msg_error,
		        		Toast.LENGTH_LONG
		        	).show();
	            }
			}
        }
		
		public void onServiceDisconnected(ComponentName className)
        {
			Logger.d(Tag,"chatServiceConn.onServiceDisconnected");

			try
			{
				// Unregister while the interface is still set. The field is nulled afterwards, so
				// later uses of chatReceiverServiceIf will see null until the next connect.
				chatReceiverServiceIf.unregisterCallback(callback);
			}
			catch(RemoteException er)
			{
				Logger.d(Tag,"err onServiceDisconnected_unregisterCallback");
			}
			chatReceiverServiceIf = null;
        }
	};

    // ダイアログ用ハンドラ
    Handler mDialogHandler = new Handler();
    // トースト用ハンドラ
    Handler mToastHandler = new Handler();

	//---------------------------------------------------
	//  タイトル：サービスコールバック
	//  処理概要：
	//
    private IChatReceiverServiceCallback callback = new IChatReceiverServiceCallback.Stub()
	{
		public void update(final int DeviceChatID,int ServerChatID)
			throws RemoteException
		{
			// Callbacks arrive on a binder thread. Each one starts a short thread that only posts
			// the real work to a Handler created with the activity, so cursor, list and Toast work
			// happens on the activity's own thread.
			new Thread(new Runnable()
			{
				public void run()
				{
					mUpdateHandler.post(new Runnable(){
						public void run(){
							Logger.d(Tag,"update=" + DeviceChatID);
							// The row count is read before requery so that new rows can be
							// detected. The list scrolls to the last row only when the count
							// changed and mMode is 0.
							int count = mCursor.getCount();

							mCursor.requery();		// カーソルのリロード
							if(count != mCursor.getCount() && mMode == 0)
							{
								// listView表示位置調整
								mLogList.setSelection(mLogList.getCount()-1);
							}
						}	
					});
				}
			}).start();
		}
		
		public void updateViewImage(final int DeviceChatID,int ServerChatID,String ImageUri) throws RemoteException
		{
			Logger.d(Tag,"update=" + DeviceChatID + "/mLastRowID=" + mLastRowID);
			// Only positive device chat IDs trigger a reload. A value of 0 or below is logged and
			// ignored.
			if(DeviceChatID > 0)
			{
				Logger.d(Tag,"complite" + DeviceChatID);
				new Thread(new Runnable()
				{
					public void run()
					{
						mUpdateHandler.post(new Runnable(){
							public void run(){
								mCursor.requery();
							}
						});
					}
				}).start();
			}
		}

		public void updateViewMovie(final int DeviceChatID,int ServerChatID,String SnipFileName) throws RemoteException
		{
			Logger.d(Tag,"update=" + DeviceChatID + "/mLastRowID=" + mLastRowID);
			if(DeviceChatID > 0)
			{
				Logger.d(Tag,"complite" + DeviceChatID);
				new Thread(new Runnable()
				{
					public void run()
					{
						mUpdateHandler.post(new Runnable(){
							public void run(){
								mCursor.requery();
							}
						});
					}
				}).start();
			}
		}
		
		public void needConfirmMsg(final String ErrCode,String OffType,final String DeviceChatID,final String ServerChatID,final String Msg)
            	throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String ChatEndPt = "送信しますか？";
                            String DialogOffType = "";
                            // ErrCode, DeviceChatID and ServerChatID must be decimal integer
                            // strings, because parseInt throws NumberFormatException on anything
                            // else. An unknown code keeps the default "送信しますか？" prompt and no
                            // dialog type.
                            switch (Integer.parseInt(ErrCode))
                            {
                                case 708:
                                    // 課金
                                    ChatEndPt = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                case 709:
                                    ChatEndPt = getString(R.string.chat_confirm_709);
                                    break;
                                case 713:
                                    // 送信可能文字数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = mPreference.getString("ChatLimitLengthMsg","");
                                    break;
                                case 714:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 715:
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = getString(R.string.chat_confirm_715);
                                    break;
                                case 716:
                                    // ランダムチャットの送信可能回数オーバー
                                    DialogOffType = "isRandomChatLimitDialog";
                                    ChatEndPt = mPreference.getString("RandomChatLimitCountMsg","");
                                    break;
                                default:
                                    break;
                            }
                            // The chat-limit and random-chat-limit dialogs appear whatever
                            // KakinPoint is. Every other code shows a dialog only when KakinPoint
                            // is above 0; otherwise nothing is shown.
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        ChatEndPt,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if(DialogOffType.equals("isRandomChatLimitDialog")){
                                showDialogForRandomChatLimit(
                                        ChatEndPt,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
								showDialog(
										ChatEndPt,
										DialogOffType,
										Msg,
										Integer.parseInt(DeviceChatID),
										Integer.parseInt(ServerChatID),
										true
								);
                            }
						}	
					});
				}
			}).start();
        }
		
		public void needConfirmMsgForSendImage(final String ErrCode, final String DeviceChatID, final String ServerChatID, final int AlbumID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String ChatEndPt = "送信しますか？";
                            String DialogOffType = "";
                            Boolean isDuplicated = false;
                            // The image codes are the text codes plus 1000: 1714 behaves like 714
                            // and 1709 reuses the 709 string. There is no length-over case and no
                            // random-chat case here.
                            switch (Integer.parseInt(ErrCode))
                            {
                                case 1708:
                                    // 課金
                                    ChatEndPt = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                case 1709:
                                    ChatEndPt = getString(R.string.chat_confirm_709);
                                    break;
                                case 1714:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 1715:
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = getString(R.string.chat_confirm_715);
                                    break;
                                default:
                                    break;
                            }
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        ChatEndPt,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
								showDialogForSendImage(
										ChatEndPt,
										DialogOffType,
										Integer.parseInt(DeviceChatID),
										Integer.parseInt(ServerChatID),
										true
										, AlbumID
										, Uri.EMPTY		// 送信画像Uriは存在しない
                                        , ""
								);
                            }
						}	
					});
				}
			}).start();
        }

		public void needConfirmMsgForSendMovie(final String ErrCode, final String DeviceChatID, final String ServerChatID, final int MovieID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String ChatEndPt = "送信しますか？";
                            String DialogOffType = "";
                            Boolean isDuplicated = false;
                            // The movie codes are the text codes plus 1200: 1914 behaves like 714
                            // and 1909 reuses the 709 string.
                            switch (Integer.parseInt(ErrCode))
                            {
                                case 1908:
                                    // 課金
                                    ChatEndPt = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                case 1909:
                                    ChatEndPt = getString(R.string.chat_confirm_709);
                                    break;
                                case 1914:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 1915:
                                    DialogOffType = "isChatLimitDialog";
                                    ChatEndPt = getString(R.string.chat_confirm_715);
                                    break;
                                default:
                                    break;
                            }
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        ChatEndPt,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
                                showDialogForSendMovie(
                                        ChatEndPt,
                                        DialogOffType,
                                        Integer.parseInt(DeviceChatID),
                                        Integer.parseInt(ServerChatID),
                                        true
                                        , MovieID
                                        , Uri.EMPTY		// 送信動画Uriは存在しない
                                        , ""
                                );
                            }
						}	
					});
				}
			}).start();
        }

		public void needConfirmMsgForViewImage(final String ErrCode, final String DeviceChatID, final String ServerChatID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
				            String DialogOffType  = "";
							String ChatEndPt = "表示しますか？";
				            // There is no default branch, so other codes keep "表示しますか？". The
				            // dialog depends on KakinViewChatImagePoint rather than KakinPoint.
				            switch (Integer.parseInt(ErrCode))
				            {
				                case 1508:
				                    // 課金
				                    ChatEndPt = mPreference.getString("KakinMsg","");
				                    DialogOffType = "isShowKakinDialog";
				                    break;
				                case 1509:
				                    ChatEndPt = getString(R.string.chat_confirm_709);
				                    break;
				            }

							if (mPreference.getInt("KakinViewChatImagePoint", 0) > 0) {
								showDialogForViewImage(
										ChatEndPt,
										DialogOffType,
										Integer.parseInt(DeviceChatID),
										Integer.parseInt(ServerChatID),
										true
								);
							}
						}
					});
				}
			}).start();
		}
		
		public void needConfirmMsgForViewMovie(final String ErrCode,final String DeviceChatID,final String ServerChatID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
				            String DialogOffType  = "";
							String ChatEndPt = "表示しますか？";
							switch (Integer.parseInt(ErrCode))
							{
								case 2008:
									// 課金
									ChatEndPt = mPreference.getString("KakinMsg","");
									DialogOffType = "isShowKakinDialog";
									break;
								case 2009:
									ChatEndPt = getString(R.string.chat_confirm_709);
									break;
							}

							if (mPreference.getInt("KakinViewChatMoviePoint", 0) > 0) {
								showDialogForViewMovie(
										ChatEndPt,
										DialogOffType,
										Integer.parseInt(DeviceChatID),
										Integer.parseInt(ServerChatID),
										true
								);
							}
						}
					});
				}
			}).start();
		}

		public void sendError()
		{
			Logger.d(Tag, "sendError");
            new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
                            Toast.makeText(
                                    getBaseContext(),
                                    getString(R.string.msg_send_error),
                                    Toast.LENGTH_SHORT
                            ).show();
						}	
					});

	       			// The checkunsend calls run on this worker thread rather than on the posted
	       			// Runnable, so the remote calls stay off the Handler's thread. In mode 2 every
	       			// ID in aTargetUserID is checked.
	       			try
	       			{
						if(mMode == 2)
						{
							int length = aTargetUserID.length;
							for(int i = 0;i < length;i++)
								chatReceiverServiceIf.checkunsend(aTargetUserID[i]);
						}else{
							chatReceiverServiceIf.checkunsend(mTargetUserID);
						}
					} catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}

		public void sendImageError(final boolean isServerSuccess, final boolean isFileExists) throws RemoteException
		{
			Logger.d(Tag, "sendImageError");
            new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
                            String message = getString(R.string.msg_view_image_error);
							if(!isFileExists){
                                message = getString(R.string.msg_send_image_no_file_error);
                            }

							// The no-point-consumed note is appended only when the server failed,
							// KakinMode is 2, and sending an image costs points.
							if(!isServerSuccess && (mPreference.getInt("KakinMode", 0) == 2) && (mPreference.getInt("KakinSendChatImagePoint", 0) > 0)){
                                message += getString(R.string.msg_no_consume_point);
                            }

                            Toast.makeText(
                                    getBaseContext(),
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
						}
					});
				}
			}).start();
		}

		public void sendMovieError(final boolean isServerSuccess, final boolean isFileExists, final boolean isFileSizeOver) throws RemoteException
		{
			Logger.d(Tag, "sendMovieError");
			new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
							String message = getString(R.string.msg_view_movie_error);
							// A file that is too large takes precedence over a missing file.
							// Either message replaces the generic error rather than adding to it.
							if(isFileSizeOver){
								message = getString(R.string.msg_send_movie_file_size_error);
							}else if(!isFileExists){
                                message = getString(R.string.msg_send_movie_no_file_error);
                            }

							// This check uses KakinSendChatMoviePoint, the movie counterpart of
							// the image send check.
							if(!isServerSuccess && (mPreference.getInt("KakinMode", 0) == 2) && (mPreference.getInt("KakinSendChatMoviePoint", 0) > 0)){
								message += getString(R.string.msg_no_consume_point);
							}

							Toast.makeText(
									getBaseContext(),
									message,
									Toast.LENGTH_LONG
							).show();
						}
					});
				}
			}).start();
		}

		public void startSendingMovie() throws RemoteException {
			Logger.d(Tag, "sendMovieComplete");
			new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
							Toast.makeText(
									getBaseContext(),
									getString(R.string.msg_start_sending_movie),
									Toast.LENGTH_SHORT
							).show();
						}
					});
				}
			}).start();
		}

		public void viewChatImageError(final boolean isServerSuccess) throws RemoteException {
			Logger.d(Tag, "viewChatImageError");
            new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
                            String message = getString(R.string.msg_view_image_error);

                            // This check uses KakinViewChatImagePoint, so the note depends on the
                            // viewing cost, not the sending cost.
                            if(!isServerSuccess && (mPreference.getInt("KakinMode", 0) == 2) && (mPreference.getInt("KakinViewChatImagePoint", 0) > 0)){
                                message = getString(R.string.msg_view_image_error) + getString(R.string.msg_no_consume_point);
                            }

                            Toast.makeText(
                                    getBaseContext(),
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
						}
					});
				}
			}).start();
		}

		public void viewChatMovieError(final boolean isServerSuccess) throws RemoteException {
			Logger.d(Tag, "viewChatMovieError");
			new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
							String message = getString(R.string.msg_view_movie_error);

							if(!isServerSuccess && (mPreference.getInt("KakinMode", 0) == 2) && (mPreference.getInt("KakinViewChatMoviePoint", 0) > 0)){
								message = getString(R.string.msg_view_movie_error) + getString(R.string.msg_no_consume_point);
							}

							Toast.makeText(
									getBaseContext(),
									message,
									Toast.LENGTH_LONG
							).show();
						}
					});
				}
			}).start();
		}

		public void unsend(int iDeviceChatID)
		{

			Logger.d(Tag,"unsend");

			// The ID goes to the adapter first and the cursor is reloaded, then the service is
			// told. The local list is updated even if the remote call failed.
			chatAdater.addUnsendIDs(iDeviceChatID);
			
			// カーソルのリロード
			new Thread(new Runnable()
			{
				public void run()
				{
					mUpdateHandler.post(new Runnable(){
						public void run(){
							mCursor.requery();
						}	
					});
				}
			}).start();
			
			try {
				chatReceiverServiceIf.addUnSendList(iDeviceChatID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// 未送信IDを追加
			for(Integer i : m_UnSendID)
			{
				// Integer i is unboxed here, so this compares values rather than references. The
				// early return skips only the local add; the adapter and the service have already
				// been given the ID.
				if(i == iDeviceChatID)
					return;
			}
			m_UnSendID.add(iDeviceChatID);
		}

		public void deleteView(int iDeviceChatID) throws RemoteException
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					mUpdateHandler.post(new Runnable(){
						public void run(){
							// Unlike update, this always scrolls to the last row, whatever the
							// mode and whether or not the count changed.
							mCursor.requery();
							
							// listView表示位置調整
							mLogList.setSelection(mLogList.getCount()-1);
						}
					});
				}
			}).start();
		}

		public void showReviewAlert(final String ReviewAlertID) throws RemoteException
		{
			
			Logger.d(Tag,"showReviewAlert");
			
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
							// 決済継続中はレビューダイアログを表示しない
							if(!mPreference.getBoolean("isSettleContinue", false))
							{
								recieverBridge.showDialogForReview(mUserID, mQ,
                                    ReviewAlertID);
							}
						}
					});
				}
			}).start();
		}

		public void sendRandomChat() throws RemoteException
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
                            Toast.makeText(
                                    getBaseContext(),
									getString(R.string.msg_send_random_chat_complete),
									Toast.LENGTH_SHORT
                            ).show();
						}
					});
				}
			}).start();
		}

		public void sendBulkChat() throws RemoteException
		{
			// The first bulk completion turns the flag off, so only one Toast is shown. Nothing
			// here sets it back to true.
			if(mIsShowToastFinishSendFlg)
			{
				mIsShowToastFinishSendFlg = false;
				new Thread(new Runnable()
				{
					public void run()
					{
						mToastHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(
										getBaseContext(),
										getString(R.string.msg_send_bulk_chat_complete),
										Toast.LENGTH_SHORT
								).show();
							}
						});
					}
				}).start();
			}
		}

		
	};
	 
	// ハンドラ
	Handler Progresshandler = new Handler();
	Handler mUpdateHandler = new Handler();
	Handler mUserBlockHandler = new Handler();
	Handler mCheckUnsendHandler = new Handler();
}
