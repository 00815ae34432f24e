/*
 * Runs the single-target, random and multi-target chat screens on top of a local SQLite chatlog
 * table and a bound chat receiver service. onCreate picks a layout, styles it and wires buttons
 * according to the mode extra. onResume attaches a list adapter and binds the service;
 * onServiceConnected then registers the callback stub, sends any image, movie or operator item
 * stored by onActivityResult, and starts the periodic unsent check. Sends go to the service, which
 * answers through the stub; the stub posts to main-thread handlers that requery the cursor or show
 * toasts and confirmation dialogs. The check*Condition methods read shared preferences to decide
 * whether a dialog is shown first.
 */
package com.jaldetor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;

import com.navdrawer.SimpleSideDrawer;
import com.jaldetor.sdk.SDKManager;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ChatMessageCommon;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import com.jaldetor.util.MovieCommon;
import com.jaldetor.util.TwilioCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------
//  タイトル：チャットメインアクティビティ
//  処理概要：
//
/**
 * チャットメインアクティビティクラス.
 * 各画面でのチャットに対する処理が記述されています
 *
 */


/**
 * チャット画面を表示するActivity
 */


/**
 * チャット画面
 */

public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {

	// ログ用タグ
	private String Tag = "chatActivity";// ログ出力のフィルタリング用

	/**
	 * Page identifiers for the three modes. onCreate passes the same values to SDKManager.showPage
	 * as string literals: apl_chat for mode 0, apl_send_bulkChat for mode 2 and apl_random_chat
	 * for every other mode.
	 */
	public static final String PAGE_NAME = "apl_chat";
	public static final String PAGE_NAME_RANDOM = "apl_random_chat";
	public static final String PAGE_NAME_BULK = "apl_send_bulkChat";

	// メニュー
	private static final int CHAT_CONTEXT_MENU_DELETE = 0;
	private static final int CHAT_CONTEXT_MENU_CANCEL = 1;

	// 課金モード
	static final int CHAT_KAKIN_MODE_PER_TIME = 1;
	/**
	 * Values that the KakinMode preference is compared with, as literals, elsewhere in this class.
	 * The check*Condition methods and the checkbox setup treat 2 on its own and 1 and 3 together,
	 * so any other stored value falls into their else branches: those return 0 or leave the
	 * checkbox ticked.
	 */
	static final int CHAT_KAKIN_MODE_PER_WRITE = 2;
	static final int CHAT_KAKIN_MODE_PER_ALLTIME = 3;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The camera,
	 * gallery and select codes only store a URI or an ID there. The send itself waits for
	 * onServiceConnected, which runs after onResume has bound the service again.
	 */
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_GALLERY = 110;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_MOVIE_GALLERY = 120;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA = 100;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_VIDEO = 300;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_IMAGE = 400;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_MOVIE = 410;

	/**
	 * Results for this code, for the video code and for the literal 40 all call reload(). reload
	 * restarts the activity with its original intent, so the list is rebuilt from the database
	 * after the other screen returns.
	 */
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW = 200;

	// ActivityModeの種類
	public final static int CHAT_MODE_NORMAL = 0;
	/**
	 * mMode is read from the mode intent extra, with 0 as the default. onCreate has explicit
	 * branches for 0 and 2. Any other value, 1 included, gets the random layout and its listeners.
	 */
	public final static int CHAT_MODE_RANDOM = 1;
	public final static int CHAT_MODE_BULK = 2;

	// ユーザー情報
    // 自分と対象のユーザ
	protected String mUserID;
	/**
	 * Read from the myUserName preference: in onCreate for modes 1 and 2, and in onResume for mode
	 * 0, where it is handed to the list adapter.
	 */
	protected String mUserName;
	protected String mTargetUserName;
	/**
	 * The name exactly as received in the intent. In mode 0, mTargetUserName gets an app-name
	 * prefix, so this copy is what the video call screen receives.
	 */
	protected String mTargetUserOriginalName;
	/**
	 * Starts as the targetUserID extra. onCreate replaces it with the result of
	 * TargetOfChangeChatState before querying, and IsChangeChatState may overwrite it later. It
	 * must parse as a decimal int, for ChatUserIdManager and for the notification ID.
	 */
	protected String mTargetUserID;

	/**
	 * Filled only in mode 2, from string-array extras; index i of each array describes the same
	 * recipient. Send loops write the result of TargetOfChangeChatState back into aTargetUserID,
	 * so the entries can change while the screen is open.
	 */
	protected String[] aTargetUserID; // 送信先利用者IDの配列
	protected String[] aTargetUserName;
	protected String[] aTargetBoardMsg;

	/**
	 * The second comma-separated field of the Q.txt property. It is sent with mUserID in every API
	 * request built in this class.
	 */
	protected String mQ;

    /** Activityのコンテキスト */
	protected Context mContext;
	/**
	 * mContext and mActivity both refer to this activity. Anonymous listeners use them where
	 * `this` would mean the listener itself.
	 */
	protected Activity mActivity;

	// チャットログ表示用リストView
	public chatScrollView mLogList;

	/**
	 * Loaded on first use by showProfileDialog from the file named profimg plus the target ID. The
	 * bitmap is kept for later calls and stays null if that file can't be read.
	 */
	private Bitmap mTargetProfImg;
	/**
	 * The targetProfImageNumber extra, default 0. It is passed to a profile image task and to the
	 * list adapter's setChatInfo.
	 */
	private int mTargetProfImageNumber;

	/**
	 * The InputFilter set in onCreate rejects any edit that would make the Shift_JIS byte length
	 * of the text exceed the ChatMaxLength preference.
	 */
	private EditText mEditText;

	// カーソル
	private Cursor mCursor;
	/**
	 * Obtained from getReadableDatabase, which normally returns the same writable database as
	 * getWritableDatabase. The updates and deletes below depend on that. Closed in onDestroy.
	 */
	private SQLiteDatabase mDB;
	// プリファレンス
    // Preference
	protected SharedPreferences mPreference;
	/**
	 * One shared editor from mPreference.edit(). The dialog handlers put values on it and call
	 * commit, which writes synchronously before the send that follows.
	 */
	private SharedPreferences.Editor mPreferenceEditor;

	/**
	 * Used to cancel a conversation's status-bar notification in onCreate and again in onResume,
	 * using the target ID times 10.
	 */
	private NotificationManager mNotificationManager;

	/**
	 * Root directory for every skin image and profile image read here. Each path is this
	 * directory, then R.string.storage_path, then a fixed file name.
	 */
	private File mExternalPath;

    /** DeleteMode */
	private Integer mDeleteMode;

    /** モード(2:一斉送信) */
	private int mMode = 0; // 通常-0 同報-2
    /** 相手の性別 */
	private int targetSex = 0;
	// 確認チェックボックスが選択されているかどうか
	private boolean isCheckedConfirmCheckbox = true;
	// 最後に表示される制御用行ID
	private int mLastRowID = 0;

	// スクロール位置
	private int mScrolledPositionY = -1;
	/**
	 * Saved in onPause from the first visible row and that row's top offset, and restored in
	 * onResume with setSelectionFromTop. -1 means nothing was saved, and the list then jumps to
	 * its last row.
	 */
	private int mScrollTopPositionY = -1;

	/**
	 * Created only in mode 0, with chat_slide_menu as its right-hand view.
	 */
	protected SimpleSideDrawer mSlideMenu;
    /** チャットID */
	private int mChatID = 0;
	// コースの変更前と変更後
	private int sumSettleCountBefore, sumSettleCountAfter;

	/**
	 * Replaced on each new request: code 30 at startup and 100 for the camera. PermissionCallback
	 * reads request_code from whichever object is current, so a camera request overrides the
	 * startup one.
	 */
	private PermissionRequest  mPermission;
	/**
	 * Set to this activity in onCreate, so that listeners can pass it as the callback when they
	 * create a camera PermissionRequest.
	 */
	protected PermissionRequest.PermissionCallbacks mPermissionCallbacks;

    /** チャット一覧のアダプタ */
  public  chatAdater chatListAdapter;
    /**
     * Mode 2 uses this adapter; mode 0 uses chatListAdapter, which onResume recreates and onPause
     * clears and stops. Mode 1 creates neither adapter.
     */
    public bulkchatAdater bulkchatListAdapter;

	// 電話回線リストダイアログを表示するためのクラス
	ChatTelMenu tel_menu;

	// オプションメニューを表示するためのクラス
	ChatOptionMenu option_menu;

	// サービスから のインテントを受け取るレシーバー
	// サービスのコールバックレシーバー
	public recieverBridge recieverBridge;

	// サービスのインターフェース
    /** 受信サービス */
    /** チャット更新サービス */
	public IChatReceiverService chatReceiverServiceIf;

	static ArrayAdapter<String> adapter;
	ListView listView;
	static List<String> dataList = new ArrayList<String>();

	// 画像アップロード関連
    // 送信画像/動画ファイル格納用
	private Uri mSendImageUri = Uri.EMPTY;
	/**
	 * Uri.EMPTY means nothing is pending. onActivityResult sets these fields, and
	 * onServiceConnected sends and resets them, so a file picked while the service is unbound is
	 * sent once it is bound again.
	 */
	private Uri mSendMovieUri = Uri.EMPTY;

	// 転送関連
    // オペレータ送信用のアルバムID/動画ID
	private int mSendOperatorAlbumID = 0;
	/**
	 * 0 means no operator album or movie is pending. A SendID returned by SelectSendImage is
	 * stored here and consumed by onServiceConnected.
	 */
	private int mSendOperatorMovieID = 0;

	// 未送信処理関連
	// チェック用タイマ
	private Timer m_CheckUnsendTimer;

	/**
	 * Supplies the camera intent and the temp file URI read back in onActivityResult. mMovieCommon
	 * is created only in mode 0.
	 */
	private ImageCommon mImageCommon;
	private MovieCommon mMovieCommon;

	/**
	 * Created at the end of onCreate in every mode that gets that far. It requests a voice access
	 * token using mQ, mUserID and the package name from recieverBridge.
	 */
	TwilioCommon mTwilioCommon;

	/**
	 * Set to true when the mode 2 screen is created, and set to false after each per-recipient
	 * send in every loop. It is static, so the value is shared by all instances.
	 */
	static boolean mDispAlertFlg = true;

	// 未送信処理関連
	// 未送信用リスト
    /** 未送信のチャットID */
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	/**
	 * The redirect page for the call error dialog. It is held in a field so that the dialog's
	 * click handler can read it.
	 */
	protected String mErrorMovePage; // エラー時の遷移先

	/**
	 * Holds the most recently created confirmation dialog; closeDialog dismisses it and sets the
	 * field to null.
	 */
	AlertDialog mAlertDialog = null;

	float mDensity;

	/**
	 * Receives page, lifecycle and settle-count events. callbackTask calls
	 * completeGetChatSettingsTask on it once for each settle-count increase.
	 */
	private SDKManager mSDKManager;

	/**
	 * While true, the image button and taps on unsent rows do nothing. It is static and read here
	 * without being set, so its value comes from elsewhere.
	 */
	static boolean mIsStartSendingMovie = false;

	/**
	 * While this list is non-empty, the send buttons show an error toast and rerun checkunsend
	 * instead of sending.
	 */
    // チャットID取得失敗時のUnSendIDリスト
	static ArrayList<Integer> mFailedGetUnSendID = new ArrayList<Integer>();

	/**
	 * 成功/失敗の時のトースト表示のフラグ
	 */
	// 送信完了Toastを表示するフラグ(送信完了Toastは１度のみとする)
	public boolean mIsShowToastFinishSendFlg = true;

	private String mURLParamForHTML;
	private String mPageForHTML;
	/**
	 * Marks the chat partner's ID as foreground or background for other parts of the app. onPause
	 * and onResume toggle it, and onDestroy resets it.
	 */
	private ChatUserIdManager mChatUserIdManager;

	/**
	 * Results of checkExistSendingMovieChat. ERROR is returned when the query throws, YES when a
	 * matching row exists, and NO otherwise.
	 */
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR	= 1;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_YES	= 2;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_NO		= 3;

    // ダイアログ用ハンドラ
    Handler mDialogHandler = new Handler();
    // トースト用ハンドラ
    Handler mToastHandler = new Handler();
	// ハンドラ
	Handler Progresshandler = new Handler();
	/**
	 * Each handler is created in a field initializer, so it binds to the looper of the thread that
	 * constructs the activity, which is the main thread. Runnables posted from service callbacks
	 * and worker threads therefore run where views may be touched.
	 */
	Handler mUpdateHandler = new Handler();
	Handler mUserBlockHandler = new Handler();
	/********************************************************************************
	 * 未送信処理メッセージの確認ハンドラ
	 */
	Handler mCheckUnsendHandler = new Handler();

	//---------------------------------------------------
	//  タイトル：サービス接続
	//  処理概要：
	//
	private ServiceConnection chatServiceConn = new ServiceConnection()
	{
		// Runs on the main thread after onResume calls bindService. If IsChangeChatState reports a
		// changed partner ID, it opens the latest-user page and returns without registering. In
		// that case no callback, pending send or unsent timer is set up for this binding.
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// チャット状態が変わっていればアプリ画面へ移動する
			if(IsChangeChatState())
			{
	            // Goes to App's apl_latestuser page with the id and Q parameters as a JSON-style
	            // string array. This activity does not finish here.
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

					// Converts the raw binder into the AIDL interface; the send paths and the
					// timer use this field until onPause or onServiceDisconnected sets it to null.
					chatReceiverServiceIf =
				 		 IChatReceiverService.Stub.asInterface(service);

                    // The callback is registered before the pending sends below, so results and
                    // confirmation requests for those sends reach this activity.
                    chatReceiverServiceIf.registerCallback(callback);
                    

            	    // onActivityResult runs before onResume, so a picked or captured file is
            	    // stored first and sent only here, once the interface exists. The URI is reset
            	    // whether it was sent or MovePriorApp was called instead.
            	    if (!Uri.EMPTY.equals(mSendImageUri))
                    {
            	    	// A MoveApp value of 1 takes the user to the other-app page and finishes,
            	    	// instead of sending the file.
            	    	if(mPreference.getInt("MoveApp", 0) == 1)
            	    		MovePriorApp();
            	    	else
            	    		(new sendImageProcess(mSendImageUri)).start();
                        mSendImageUri = Uri.EMPTY;
                    }

            	    // Same flow for a movie picked from the gallery; sendMovieProcess runs its
            	    // condition check and the service calls on its own thread.
            	    if (!Uri.EMPTY.equals(mSendMovieUri))
                    {
            	    	if(mPreference.getInt("MoveApp", 0) == 1)
            	    		MovePriorApp();
            	    	else
            	    		(new sendMovieProcess(mSendMovieUri)).start();
                        mSendMovieUri = Uri.EMPTY;
                    }

            	    // Either ID can be set, and both are passed to one sendOperatorProcess. Both
            	    // are reset afterwards, so the same selection is not sent on the next bind.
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

       				// Message fetch for a single partner; mode 2 has no single mTargetUserID and
       				// skips it.
       				if(mMode != CHAT_MODE_BULK)
    	            {
       					chatReceiverServiceIf.getmsg(mTargetUserID, mUserID, mQ);
    	            }

       				// The service's unsent list is cleared before the timer starts, and the
       				// timer's first run, with zero delay, repopulates it through checkunsend.
       				chatReceiverServiceIf.clearUnSendList();

					// 未送信チェックTimerの起動
					m_CheckUnsendTimer = new Timer(true);
					// The period is check_unsend_interval minutes converted to milliseconds: a
					// value of 5 gives 5*1000*60 = 300000 ms. new Timer(true) makes the timer
					// thread a daemon. onPause cancels the timer and the next bind creates a new
					// one.
					m_CheckUnsendTimer.schedule(new TimerTask()
					{
						public void run()
						{
							try
							{
								// Mode 2 checks each recipient in turn; other modes check only the
								// current partner.
								if(mMode == CHAT_MODE_BULK)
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
				// The interface may already be dead at this point, so a RemoteException from
				// unregistering is only logged.
				chatReceiverServiceIf.unregisterCallback(callback);
			}
			catch(RemoteException er)
			{
				Logger.d(Tag,"err onServiceDisconnected_unregisterCallback");
			}
			// The unsent check needs the interface; the next connect starts it again.
			if (m_CheckUnsendTimer != null) m_CheckUnsendTimer.cancel();
			chatReceiverServiceIf = null;
        }
	};

	//---------------------------------------------------
	//  タイトル：サービスコールバック
	//  処理概要：
	//
    private IChatReceiverServiceCallback callback = new IChatReceiverServiceCallback.Stub()
	{
		// Stub methods can be called off the main thread. Each one starts a short thread whose
		// only job is to post the UI work to a main-thread handler.
		public void update(final int DeviceChatID,int ServerChatID)
			throws RemoteException
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					mUpdateHandler.post(new Runnable(){
						public void run(){
							Logger.d(Tag,"update=" + DeviceChatID);
							// The count is taken before requery, so the list jumps to the bottom
							// only when rows were added or removed. For example, 10 rows becoming
							// 11 scrolls in mode 0, while a status change on an existing row
							// leaves the position alone.
							int count = mCursor.getCount();

							mCursor.requery();		// カーソルのリロード
							if(count != mCursor.getCount() && mMode == CHAT_MODE_NORMAL)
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
			// Non-positive IDs are only logged and cause no redraw. A positive ID triggers a
			// requery, so the row picks up the new image state from the database.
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

		// Movie counterpart of updateViewImage; SnipFileName is not used here, only the database
		// row is reloaded.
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
		
		// Turns a server error code into a confirmation dialog for a text message. The code
		// selects the prompt and a DialogOffType string, and that type decides which dialog opens
		// and whether it carries a checkbox.
		public void needConfirmMsg(final String ErrCode,String OffType,final String DeviceChatID,final String ServerChatID,final String Msg)
            	throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String DialogMsg = "送信しますか？";
                            String DialogOffType = "";
                            // ErrCode arrives as a decimal string. Codes without a case keep the
                            // default prompt and an empty type.
                            switch (Integer.parseInt(ErrCode))
                            {
                                // 708 reads its prompt from the KakinMsg preference and uses the
                                // type isShowKakinDialog, so showDialog adds the checkbox that
                                // writes settings_alert_point.
                                case 708:
                                    // 課金
                                    DialogMsg = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                // 709 leaves the type empty. showDialog recognises this case by
                                // comparing DialogMsg with the chat_confirm_709 string, then
                                // deletes the pending row and opens apl_settle_menu.
                                case 709:
                                    DialogMsg = getString(R.string.chat_confirm_709);
                                    break;
                                // 713, 714 and 715 share the isChatLimitDialog type and go to
                                // showDialogForChatLimit. For example, 714 shows the text of the
                                // ChatLimitCountMsg preference.
                                case 713:
                                    // 送信可能文字数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = mPreference.getString("ChatLimitLengthMsg","");
                                    break;
                                case 714:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 715:
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = getString(R.string.chat_confirm_715);
                                    break;
                                // 716 is the random-mode limit and opens
                                // showDialogForRandomChatLimit with the RandomChatLimitCountMsg
                                // text.
                                case 716:
                                    // ランダムチャットの送信可能回数オーバー
                                    DialogOffType = "isRandomChatLimitDialog";
                                    DialogMsg = mPreference.getString("RandomChatLimitCountMsg","");
                                    break;
                                default:
                                    break;
                            }
                            // The limit types open their dialogs whatever KakinPoint holds. Every
                            // other code, including 708 and 709, needs KakinPoint above 0; with 0,
                            // no dialog appears.
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        DialogMsg,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if(DialogOffType.equals("isRandomChatLimitDialog")){
                                showDialogForRandomChatLimit(
                                        DialogMsg,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
								// The parsed chat IDs and forced true are handed on. Confirming
								// then calls send with these IDs, unless one of showDialog's own
								// message checks takes a navigation route first.
								showDialog(
										DialogMsg,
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
		
		// Same pattern as needConfirmMsg, with codes offset by 1000: 1708, 1709, 1714 and 1715.
		// AlbumID goes to showDialogForSendImage with Uri.EMPTY and an empty thumbnail name.
		public void needConfirmMsgForSendImage(final String ErrCode, final String DeviceChatID, final String ServerChatID, final int AlbumID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String DialogMsg = "送信しますか？";
                            String DialogOffType = "";
                            switch (Integer.parseInt(ErrCode))
                            {
                                case 1708:
                                    // 課金
                                    DialogMsg = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                case 1709:
                                    DialogMsg = getString(R.string.chat_confirm_709);
                                    break;
                                case 1714:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 1715:
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = getString(R.string.chat_confirm_715);
                                    break;
                                default:
                                    break;
                            }
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        DialogMsg,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
								showDialogForSendImage(
										DialogMsg,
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

		// Movie variant using the 1900 codes. MovieID reaches showDialogForSendMovie, where a
		// MovieID of 0 sets the overwrite flag passed to sendMovie.
		public void needConfirmMsgForSendMovie(final String ErrCode, final String DeviceChatID, final String ServerChatID, final int MovieID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
                            String DialogMsg = "送信しますか？";
                            String DialogOffType = "";
                            switch (Integer.parseInt(ErrCode))
                            {
                                case 1908:
                                    // 課金
                                    DialogMsg = mPreference.getString("KakinMsg","");
                                    DialogOffType = "isShowKakinDialog";
                                    break;
                                case 1909:
                                    DialogMsg = getString(R.string.chat_confirm_709);
                                    break;
                                case 1914:
                                    // 送信可能回数オーバー
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = mPreference.getString("ChatLimitCountMsg","");
                                    break;
                                case 1915:
                                    DialogOffType = "isChatLimitDialog";
                                    DialogMsg = getString(R.string.chat_confirm_715);
                                    break;
                                default:
                                    break;
                            }
                            if(DialogOffType.equals("isChatLimitDialog"))
                            {
                                showDialogForChatLimit(
                                        DialogMsg,
                                        Integer.parseInt(DeviceChatID)
                                );
                            }else if (mPreference.getInt("KakinPoint", 0) > 0) {
                                showDialogForSendMovie(
                                        DialogMsg,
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

		// Only 1508 and 1509 are mapped; any other code keeps the default prompt with no checkbox.
		// The dialog opens only when the KakinViewChatImagePoint preference is above 0.
		public void needConfirmMsgForViewImage(final String ErrCode, final String DeviceChatID, final String ServerChatID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
				            String DialogOffType  = "";
							String DialogMsg = "表示しますか？";
				            switch (Integer.parseInt(ErrCode))
				            {
				                case 1508:
				                    // 課金
				                    DialogMsg = mPreference.getString("KakinMsg","");
				                    DialogOffType = "isShowKakinDialog";
				                    break;
				                case 1509:
				                    DialogMsg = getString(R.string.chat_confirm_709);
				                    break;
				            }

							if (mPreference.getInt("KakinViewChatImagePoint", 0) > 0) {
								showDialogForViewImage(
										DialogMsg,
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
		
		// Movie counterpart using 2008 and 2009 and the KakinViewChatMoviePoint preference.
		public void needConfirmMsgForViewMovie(final String ErrCode,final String DeviceChatID,final String ServerChatID) throws RemoteException
		{
            new Thread(new Runnable()
			{
				public void run()
				{
					mDialogHandler.post(new Runnable(){
						public void run(){
				            String DialogOffType  = "";
							String DialogMsg = "表示しますか？";
							switch (Integer.parseInt(ErrCode))
							{
								case 2008:
									// 課金
									DialogMsg = mPreference.getString("KakinMsg","");
									DialogOffType = "isShowKakinDialog";
									break;
								case 2009:
									DialogMsg = getString(R.string.chat_confirm_709);
									break;
							}

							if (mPreference.getInt("KakinViewChatMoviePoint", 0) > 0) {
								showDialogForViewMovie(
										DialogMsg,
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

		// Posts a short error toast to the main thread. Then, from the worker thread itself, it
		// asks the service to recheck unsent rows for the current partner, or for every recipient
		// in mode 2.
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

	       			try
	       			{
						if(mMode == CHAT_MODE_BULK)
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

		// Builds the toast text in steps: the generic image error, replaced by the no-file text
		// when isFileExists is false, then the no-consume note appended when the server call
		// failed, KakinMode is 2 and KakinSendChatImagePoint is above 0. Example: a missing file
		// with a server failure under mode 2 gives the no-file text plus the note.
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

		// Same steps as sendImageError, except that an oversized file takes precedence:
		// isFileSizeOver true selects the size message even when isFileExists is false.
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
							if(isFileSizeOver){
								message = getString(R.string.msg_send_movie_file_size_error);
							}else if(!isFileExists){
                                message = getString(R.string.msg_send_movie_no_file_error);
                            }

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

		// Only shows the msg_start_sending_movie toast; the list is not refreshed here.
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

		// The no-consume note is added only for a failed server call under KakinMode 2 with
		// KakinViewChatImagePoint above 0; otherwise the plain image error is shown.
		public void viewChatImageError(final boolean isServerSuccess) throws RemoteException {
			Logger.d(Tag, "viewChatImageError");
            new Thread(new Runnable()
			{
				public void run()
				{
					mToastHandler.post(new Runnable(){
						public void run(){
                            String message = getString(R.string.msg_view_image_error);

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

		// Records a failed send in three stores: the static chatAdater unsend IDs, the service's
		// list via addUnSendList, and m_UnSendID, which checkExistSendingMovieChat excludes. It
		// also posts a redraw.
		public void unsend(int iDeviceChatID)
		{

			Logger.d(Tag,"unsend");

			// The adapter's ID list is updated before the requery is posted, so the redraw already
			// sees the new ID.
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
				if(i == iDeviceChatID)
					return;
			}
			m_UnSendID.add(iDeviceChatID);
		}

		// Requeries, then jumps to the last row. iDeviceChatID itself is not used.
		public void deleteView(int iDeviceChatID) throws RemoteException
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					mUpdateHandler.post(new Runnable(){
						public void run(){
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
								// isSettleContinue true suppresses the review dialog.
								// recieverBridge builds the dialog from the user ID, Q and the
								// alert ID.
								recieverBridge.showDialogForReview(mUserID, mQ,
                                    ReviewAlertID);
							}
						}
					});
				}
			}).start();
		}

		// Toast only; a random-chat send has no list on this screen to refresh.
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
			// The mode 2 send button sets this flag to true before its loop, and the first
			// completion callback clears it and shows the toast. Sending to five recipients
			// therefore gives one toast, not five.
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

	/**
	 * Sets up one of three screens according to mMode. Each branch loads its layout, opens
	 * chat.db, reads the user ID and Q from Q.txt, sends updateAccess, styles views from skin
	 * images with colour fallbacks, queries the chat log and attaches listeners. Missing target
	 * data, an unreadable Q.txt or an empty user ID finishes the activity and returns early, which
	 * skips the token request at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll turns off StrictMode detection for the main thread, so the synchronous
		// Utility.getAPIResult calls made from onCreate and from click handlers are not flagged,
		// whatever they access.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		Logger.d(Tag, "oncreate");

		super.onCreate(savedInstanceState);

		// Request code 30 marks the startup permission check. If PermissionCallback reports a
		// denial for any code other than 100, the activity finishes.
		mPermission = new PermissionRequest(this, this, 30);
		mPermission.requestCheckPermission();

		// Keeps the keyboard hidden when the chat opens; the random and bulk branches set the same
		// mode again.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;
		mActivity = this;
		mPermissionCallbacks = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
        mDensity = metrics.density;

		final Intent intent = getIntent();

		// A non-null pageTarget means the caller expects a result. Return, move and settle
		// navigation then use setResult and finish, instead of starting App.
		mPageForHTML = intent.getStringExtra("pageTarget");
		mURLParamForHTML = intent.getStringExtra("URLParam");

		mMode = intent.getIntExtra("mode", 0);

		// Mode 2 reads parallel string arrays, and the other modes read single values.
		// aTargetUserID therefore stays null outside mode 2, and every loop over it is guarded by
		// a mode 2 check.
		if (mMode == CHAT_MODE_BULK) {
			aTargetUserID = intent.getStringArrayExtra("targetUserID");
			aTargetUserName = intent.getStringArrayExtra("targetUserName");
			aTargetBoardMsg = intent.getStringArrayExtra("targetBoardMsg");
		} else {
			mTargetUserID = intent.getStringExtra("targetUserID");
			mTargetUserName = intent.getStringExtra("targetUserName");
			mTargetProfImageNumber = intent.getIntExtra("targetProfImageNumber", 0);
		}

		if (mMode == CHAT_MODE_NORMAL) {
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				// The chat_show_subfooter resource chooses between the layout with the three move
				// buttons and the plain one.
				setContentView(R.layout.chat_with_subfooter);
			} else {
				setContentView(R.layout.chat);
			}


			Context context = getApplicationContext();
			// Version 1 of chat.db through chatOpenHelper. The same database backs the message
			// query, the deletes done from dialogs and the ID rewrites in IsChangeChatState.
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();

			// Created before the validity checks. Its getPackageName result is later used by
			// checkCall and by the token request at the end of onCreate.
			recieverBridge = new recieverBridge(context);

			recieverBridge.setActivity(this);

			// finish() does not end onCreate, so each check returns right after calling it.
			// onDestroy still runs afterwards and guards mChatUserIdManager for this path.
			if (mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag, "finish due to targetID is disabled");
				this.finish();
				return;
			}
			this.mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
			// Integer.parseInt throws on a non-numeric ID, so mTargetUserID must be a decimal
			// string by this point.
			this.mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
			this.mChatUserIdManager.setStatus("foreground");

			// Q.txt holds the user ID and Q separated by a comma: "123,abc" gives mUserID 123 and
			// mQ abc. Utility.CODE_ERROR signals a file that could not be read.
			String property = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
			if (property.equals(Utility.CODE_ERROR)) {
				Logger.d(Tag, "onDestroy due to Q is disabled");
				this.finish();
				return;
			} else {
				mUserID = property.split(",")[0];
				mQ = property.split(",")[ 1];
			}

			if (mUserID == null || "".equals(mUserID)) {
				Logger.d(Tag, "return due to userID is disabled");
				this.finish();
				return;
			} else {
                mTargetUserOriginalName = mTargetUserName;
				// getTargetUserAppNameInChat returns an empty string on any failure, which leaves
				// the name unchanged. Otherwise the app name is prepended directly: app name X and
				// user name Y appear as XY in the header.
				mTargetUserName = getTargetUserAppNameInChat() + mTargetUserName;
			}

			/**api*/
			HashMap<String, String> bodyMap = new HashMap<>();
			Logger.d(Tag, "mUserID: " + mUserID);
			bodyMap.put("filename", "api_gateway");
			bodyMap.put("access", "/p/apl_chat.asp");
			bodyMap.put("mode", "updateAccess");
			bodyMap.put("Q", mQ);
			bodyMap.put("id", mUserID);

			JSONObject json_update = Utility.getAPIResult(mContext, bodyMap);
			Logger.d(Tag, "json_update " + json_update);

			Logger.d(Tag, "findviewById");
			mLogList = findViewById(R.id.list_chatlog);
			mEditText = findViewById(R.id.chat_edit);
			LinearLayout linerHeader = findViewById(R.id.LinerHeader);
			TextView chatHeader = findViewById(R.id.chat_header);
			LinearLayout linerFooter = findViewById(R.id.LinerFooter);
			Button btn_return = findViewById(R.id.chat_return);
			Button btn_option = findViewById(R.id.chat_option_btn);
			Button btn_send = findViewById(R.id.chat_send_btn);
			Button btn_send_img = findViewById(R.id.send_image_btn);
			LinearLayout linerBtn_send = findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerBtn_send_img = findViewById(R.id.LinearSendImgBtn);
			// Placeholders made in code, so that the styling and listener code below runs
			// unchanged when the layout has no sub-footer. With a sub-footer, they are replaced by
			// the real views.
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				linerSubFooter = findViewById(R.id.LinerSubFooter);
				btn_move_Left = findViewById(R.id.move_btn_Left);
				btn_move_Center = findViewById(R.id.move_btn_Center);
				btn_move_Right = findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = findViewById(R.id.LinearMoveBtn_Right);
			}

			mPreference = PreferenceManager.getDefaultSharedPreferences(this);
			mPreferenceEditor = mPreference.edit();
			// True only when KakinMode has never been stored (-1), not when it holds 0.
			// getChatSettingsTask receives it as a flag.
			Boolean kakin_mode = mPreference.getInt("KakinMode", -1) == -1;
			// ChatMaxLength is compared with a Shift_JIS byte count, not a character count. The
			// default of 100 allows 100 single-byte characters or 50 double-byte ones.
			Integer maxLength = mPreference.getInt("ChatMaxLength", 100);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new ChatMaxLengthFilter(maxLength);
			mEditText.setFilters(filters);

			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_chat");
			// Sum_Settle_Count before the settings task runs. callbackTask reads it again and
			// reports each increase. -1 means the preference was absent, and then no increase is
			// reported.
			sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
			sumSettleCountAfter = 0;

			mImageCommon = new ImageCommon(getApplicationContext());
			mMovieCommon = new MovieCommon(getApplicationContext());

			// Loads chat settings asynchronously, taking the header, footer, buttons and list it
			// styles. This activity is the Callback, so callbackTask runs when the task finishes.
			new getChatSettingsTask(this, mQ, mUserID, kakin_mode, true, linerHeader, chatHeader, linerFooter,
					btn_return, btn_option, btn_send, btn_move_Left, btn_move_Center, btn_move_Right, mLogList,
					mTargetUserID, mTargetUserName, this).execute();

			//ここはProfをDLしているところ
			mExternalPath = Environment.getExternalStorageDirectory();

			// One profile-image task for the partner and one for this user, each given a throwaway
			// ImageView; they run in the background while the layout is set up.
			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mTargetUserID, true, 0).execute();
			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mUserID, true, mTargetProfImageNumber).execute();
			// A Chat_Delete_Mode of 0 makes deletes set Del=1 and notify the service. Any other
			// value removes the row and its thumbnail file.
			mDeleteMode = mPreference.getInt("Chat_Delete_Mode", 0);

			Logger.d(Tag, "start layout settings");

			// Resolves a changed partner ID before the query, so the cursor and the notification
			// cancel use the current ID. The call also rewrites old IDs in chatlog.
			mTargetUserID = TargetOfChangeChatState(mTargetUserID);

			// Selects messages in both directions between the two users, leaving out rows with
			// Del=1. DeviceChatID is aliased to _id, the column name CursorAdapter requires for
			// row IDs. Rows are sorted by Status descending, then by Date and DeviceChatID
			// ascending.
			mCursor = mDB.query("chatlog", new String[] {"UserID", "DeviceChatID as _id", "ServerChatID", "Date",
							"Status", "Msg", "AlbumID", "MovieID", "ThumbnailFileName", "IsShowThumbnail" , "IsNotBlurredThumbnail", "IsConsumeViewPoint"},
					"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
					new String[] {mTargetUserID, mUserID, mUserID, mTargetUserID, "0"}, null, null,
							"Status DESC, Date ASC, DeviceChatID ASC");

			// Ties the cursor to the activity lifecycle. Callback methods still call requery
			// themselves to pick up rows the service writes.
			startManagingCursor(mCursor);
			mCursor.moveToLast();

			Logger.d(Tag, "listView getCount:" + mCursor.getCount());

			// Taps are routed by the child view's ID and tag in onItemClickForChatList.
			mLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Logger.d(Tag, "onItemClick");
					onItemClickForChatList(parent, view, position, id);
				}
			});


			// A chat's notification ID is the target ID times 10; for example, target 123 cancels
			// notification 1230. The ID must parse as an int, and values above 214748364 wrap when
			// multiplied by 10.
			mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(new Integer(mTargetUserID)*10);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// The colour is applied first, then an optional tiled image from storage replaces it.
			// If the image file is missing, the colour stays.
			linerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			linerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			// Each skin image is read from external storage under a fixed name. Any exception,
			// including a missing file, leaves the colour or text fallback in place.
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Header";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				// REPEAT on both axes tiles the image instead of stretching it. The same drawable
				// is also used for the sub-footer.
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				linerHeader.setBackgroundDrawable(drawable);
				linerSubFooter.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "LinerHeader BGIMG fail");
			}
			try {
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Back";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				// The button takes the bitmap's size and loses its text; the catch restores the
				// chat_btn_return label.
				btn_return.setHeight(bmp.getHeight());
				btn_return.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_return.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				btn_return.setText("");
			} catch (Exception e) {
				Logger.d(Tag, "btn_return's BGIMG fail");
				btn_return.setText(getString(R.string.chat_btn_return));
			}

			chatHeader.setText(mTargetUserName);
			chatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));

			// chat_show_header_button 1 shows the option button with its image or text. Other
			// values load the image and then hide the button; if the image fails to load, the
			// button stays visible with its text label.
			if(getResources().getInteger(R.integer.chat_show_header_button) == 1) {
				try {
					String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Option";
					File file = new File(imgPath);

					InputStream is = new FileInputStream(file);

					Bitmap bmp = BitmapFactory.decodeStream(is);
					btn_option.setHeight(bmp.getHeight());
					btn_option.setWidth(bmp.getWidth());
					Resources resources = this.getResources();

					btn_option.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
					btn_option.setText("");
				} catch (Exception e) {
					Logger.d(Tag, "btn_option's BGIMG fail");
					btn_option.setText(getString(R.string.chat_btn_option));
				}
			} else {
				try {
					String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Option";
					File file = new File(imgPath);

					InputStream is = new FileInputStream(file);

					Bitmap bmp = BitmapFactory.decodeStream(is);
					btn_option.setHeight(bmp.getHeight());
					btn_option.setWidth(bmp.getWidth());
					Resources resources = this.getResources();

					btn_option.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
					btn_option.setText("");
					btn_option.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					Logger.d(Tag, "btn_option's BGIMG fail");
					btn_option.setText(getString(R.string.chat_btn_option));
				}
			}

			// Footer colour, then an optional tiled Background_Footer image, following the same
			// pattern as the header.
			linerFooter.setBackgroundColor(Color.parseColor(
					mPreference.getString("Color_Background_Footer", "#FFFFFF")));
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Footer";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				linerFooter.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "LinerFooter's BGIMG fail");
			}
			try{
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Send";
				File file = new File(imgPath);
				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				// Only the width follows the bitmap. The wrapping LinearLayout gets the same
				// width, so the send area matches the image.
				btn_send.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_send.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				int width = bmp.getWidth();
				linerBtn_send.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
				btn_send.setText("");
			}catch(Exception e){
				Logger.d(Tag, "btn_send BGIMG fail");
				btn_send.setText(getString(R.string.chat_btn_send));
			}

			try{
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_SelectImage";
				File file = new File(imgPath);
				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				btn_send_img.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_send_img.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				int width = bmp.getWidth();
				linerBtn_send_img.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
				btn_send_img.setText("");
			}catch(Exception e){
				Logger.d(Tag, "btn_send_img BGIMG fail");
				btn_send_img.setText(getString(R.string.chat_btn_send_image));
			}

			// Body colour, then an optional Background_Body image set on the list itself. It is
			// not tiled, unlike the header and footer.
			mLogList.setBackgroundColor(Color.parseColor(
					mPreference.getString("Color_Background_Body", "#FFFFFF")));
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Body";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				mLogList.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "mScrollViewBGIMG Exception");
			}

			// Each move button gets a third of the screen width, scaled with the left image's
			// aspect. Example: a 1080 px screen gives 360, and a 300x90 left image becomes
			// 360x108. The centre and right heights are computed from the already scaled left
			// bitmap, so they are 108 too. All three files must load, or none is applied.
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				try {
					WindowManager wm = getWindowManager();
					Display disp = wm.getDefaultDisplay();
					Point size = new Point();
					disp.getSize(size);
					int moveButtonWidth = size.x/3;
					String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Left";
					File file = new File(imgPath);
					InputStream is = new FileInputStream(file);
					Bitmap bmp = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Center";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpCenter = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Right";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpRight = BitmapFactory.decodeStream(is);

					bmp = Bitmap.createScaledBitmap(bmp, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);
					bmpCenter = Bitmap.createScaledBitmap(bmpCenter, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);
					bmpRight = Bitmap.createScaledBitmap(bmpRight, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);

					btn_move_Left.setWidth(moveButtonWidth);
					Resources resources = this.getResources();
					btn_move_Left.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
					linerBtn_move_Left.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Left.setText("");

					btn_move_Center.setWidth(moveButtonWidth);
					btn_move_Center.setBackgroundDrawable(new BitmapDrawable(resources, bmpCenter));
					linerBtn_move_Center.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Center.setText("");

					btn_move_Right.setWidth(moveButtonWidth);
					btn_move_Right.setBackgroundDrawable(new BitmapDrawable(resources, bmpRight));
					linerBtn_move_Right.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Right.setText("");
				} catch (Exception e) {
					Logger.d(Tag, "btn_move BGIMG fail");
				}
			}


			// Losing focus hides the keyboard. In both cases the list jumps to the last row, so
			// the newest message stays visible above the keyboard.
			mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						Logger.d(Tag, "onFocusChange false");
						InputMethodManager imm =
								(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} else {
						Logger.d(Tag, "onFocusChange true");
					}

					mLogList.setSelection(mLogList.getCount()-1);

				}
			});



			// Return button. When the activity was opened for a result, it hands back the caller's
			// page and urlParam through setResult; otherwise it starts App directly. Either way it
			// finishes.
			OnClickListener listener1 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", mPageForHTML);
						intent.putExtra("urlParam", mURLParamForHTML);
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						startActivity(intent);
					}

					finish();

				}
			};

			option_menu = new ChatOptionMenu(this);
			tel_menu = new ChatTelMenu(this);

			mSlideMenu = new SimpleSideDrawer(this);
			mSlideMenu.setRightBehindContentView(R.layout.chat_slide_menu);

			// Left move button. The stored value is parsed as a URI: "apl_mypage?x=1" gives path
			// apl_mypage and query x=1, and urlParam becomes ["id=…","Q=…","x=1"]. Without a
			// query, getQuery returns null, and the third element is the text null.
			OnClickListener listener2 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Left", "apl_mypage"));
					String param = uri.getQuery();

					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};

			// Centre and right buttons follow the same pattern, with their own preference keys and
			// mPageForHTML as the default value.
			OnClickListener listener3 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Center", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};

			OnClickListener listener4 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Right", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};
			// ChatOption_View chooses the menu style. simple passes the tapped view, slide and
			// default take none, and any unknown value falls back to default.
			OnClickListener listener5 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d(Tag, "btn_option.onClick");
					if (mPreference.getString("ChatOption_View", "default").equals("simple")) {
						option_menu.view_option_simple(v);
					} else if (mPreference.getString("ChatOption_View", "default").equals("slide")) {
						option_menu.view_option_slide();


					} else {

						option_menu.view_option_default();



					}
				}
			};

			// Used when chat_show_header_button is 2; shows the phone line list.
			OnClickListener listener6 = new OnClickListener() {

				@Override
				public void onClick(View v) {

				tel_menu.view_Tel_default();





				}
			};


			// Text send for mode 0. The checks run in this order: failed unsent-ID fetches, then a
			// partner-ID change, age certification, MoveApp, empty text, and finally
			// checkSendCondition to pick a dialog or a direct send.
			OnClickListener listener7 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Calls the API on every tap, before any other check. Its ID rewrite can
					// change mTargetUserID before the send below uses it.
					boolean isChatStateChanged = IsChangeChatState();

					String MsgBody = mEditText.getText().toString();

					if (mFailedGetUnSendID.size() > 0) {
						Toast.makeText(getBaseContext(), getString(R.string.msg_get_unsend_chatid_error), Toast.LENGTH_SHORT).show();
						try {
							// Bulkchatだったときに、ID全てに対してcheckunsendが必要になる
							if (mMode == CHAT_MODE_BULK) {
								for (int iCntUnsend = 0; iCntUnsend < aTargetUserID.length; iCntUnsend++) {
									chatReceiverServiceIf.checkunsend(aTargetUserID[iCntUnsend]);
								}
							} else {
								chatReceiverServiceIf.checkunsend(mTargetUserID);
							}
						} catch (RemoteException ex1) {
							// この例外はラッパにより例外が発生し、リモートサービス呼び出しが失敗したのであればシステムによりラップされる
							ex1.printStackTrace();
						}
					} else if (isChatStateChanged) {
						Intent latestUserIntent = new Intent(getBaseContext(),App.class);
						latestUserIntent.putExtra("pageTarget", "apl_latestuser");
						latestUserIntent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
						startActivity(latestUserIntent);
					} else {
						// With isAgeCertify false, a prompt is shown whose Yes opens App. The
						// typed text stays in the field and nothing is sent.
						if (!mPreference.getBoolean("isAgeCertify", false)) {
							new AlertDialog.Builder(mContext)
									.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
											mContext.startActivity(intent);
										}
									}).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
							return;
						}

						// MoveApp 1 goes to the other-app information page and finishes, instead
						// of sending.
						if (mPreference.getInt("MoveApp", 0) == 1) {
							MovePriorApp();
							return;
						}

						try {
							if (MsgBody.equals(""))
								return;

							///// 禁止ワード送信チェック /////
							int iCheckResult = checkSendCondition(MsgBody);
							// checkSendCondition returns 1 for a confirm with KakinStringMsg, 2
							// for a confirm with KakinMsg, 3 for a send with forced false and 0
							// for a send with forced true. The field is cleared in every case
							// before the call, and -1 is passed as DeviceChatID for a new message.
							if (iCheckResult == 1) {
								mEditText.getText().clear();
								showDialog(mPreference.getString("KakinStringMsg", ""), "isShowKakinStringDialog", MsgBody, -1, mChatID, true);
							} else if (iCheckResult == 2) {
								mEditText.getText().clear();
								showDialog(mPreference.getString("KakinMsg", ""), "isShowKakinDialog", MsgBody, -1, mChatID, true);
							} else if (iCheckResult == 3) {
								mEditText.getText().clear();
								chatReceiverServiceIf.send(mTargetUserID, MsgBody, false, -1, mChatID, targetSex, mMode);
							} else {
								mEditText.getText().clear();
								chatReceiverServiceIf.send(mTargetUserID, MsgBody, true, -1, mChatID, targetSex, mMode);
							}
							// Hides the keyboard after a direct send or after a dialog is opened.
							InputMethodManager inputMethodManager =
									(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

						}   catch (RemoteException ex1) {
							//この例外はラッパにより例外が発生し、リモートサービス呼び出しが失敗したのであればシステムによりラップされる
							Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
						}
					}
				}
			};

			// Operator flow: choose album or movie, then SelectSendImage returns a SendID.
			// onActivityResult stores it, and onServiceConnected sends it.
			OnClickListener listener8 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).setItems(getResources().getStringArray(R.array.dialog_list_operator_send_image),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case 0:
										Intent intent = new Intent(chatActivity.this, SelectSendImage.class);
										intent.putExtra("targetName", mTargetUserName);
										intent.putExtra("userID", mUserID);
										intent.putExtra("userQ", mQ);
										intent.putExtra("fileType", "album");
										startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_IMAGE);
										break;

									case 1:
										intent = new Intent(chatActivity.this, SelectSendImage.class);
										intent.putExtra("targetName", mTargetUserName);
										intent.putExtra("userID", mUserID);
										intent.putExtra("userQ", mQ);
										intent.putExtra("fileType", "movie");
										startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_MOVIE);
										break;
								}
							}
						}).setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
				}
			};

			// Blocked while a movie is sending, while unsent-ID fetches have failed, or while the
			// partner has a FileType 1 row with Status 0 that is not in m_UnSendID.
			OnClickListener listener9 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsStartSendingMovie) {
						if (mFailedGetUnSendID.size() > 0) {
							Toast.makeText(getBaseContext(), getString(R.string.msg_get_unsend_chatid_error), Toast.LENGTH_SHORT).show();
							try {
								// Bulkchatだったときに、ID全てに対してcheckunsendが必要になる
								if (mMode == CHAT_MODE_BULK) {
									for (int iCntUnsend = 0; iCntUnsend < aTargetUserID.length; iCntUnsend++) {
										chatReceiverServiceIf.checkunsend(aTargetUserID[iCntUnsend]);
									}
								} else {
									chatReceiverServiceIf.checkunsend(mTargetUserID);
								}
							} catch (RemoteException ex1) {
								// この例外はラッパにより例外が発生し、リモートサービス呼び出しが失敗したのであればシステムによりラップされる
								ex1.printStackTrace();
							}
						} else {
							int sendingMovieState = checkExistSendingMovieChat();
							if (sendingMovieState == CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR) {
								Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
							} else if (sendingMovieState == CHECK_EXIST_SENDING_MOVIE_CHAT_YES) {
								Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
							} else if (sendingMovieState == CHECK_EXIST_SENDING_MOVIE_CHAT_NO) {
								new AlertDialog.Builder(mContext).setItems(getResources().getStringArray(R.array.dialog_list_user_send_image),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent;
												switch (whichButton) {
													case 0:
														// The camera needs its own PermissionRequest with
														// code 100. If permission is already granted,
														// launchCamera runs now; otherwise
														// PermissionCallback starts it after the grant.
														mPermission = new PermissionRequest(mActivity, mPermissionCallbacks, 100);
														if (mPermission.requestCheckPermission()) {
															launchCamera();
														} else {
															return;
														}
														break;

													case 1:
														// The adapter is cleared before leaving for the
														// picker; onResume builds a new one on return.
														chatListAdapter.clear();
														intent = new Intent();
														intent.setType("image/*");
														// On API 30 and above, when the system photo picker
														// is available, it is used; otherwise
														// ACTION_OPEN_DOCUMENT is used. The MIME type set
														// above limits the choice to images here and to
														// videos in the next case.
														if(Build.VERSION.SDK_INT >= 30 && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(mActivity)) {
															intent.setAction(MediaStore.ACTION_PICK_IMAGES);
														} else {
															intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
														}
														chatActivity.this.startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_GALLERY);
														return;

													case 2:
														chatListAdapter.clear();
														intent = new Intent();
														intent.setType("video/*");
														if(Build.VERSION.SDK_INT >= 30 && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(mActivity)) {
															intent.setAction(MediaStore.ACTION_PICK_IMAGES);
														} else {
															intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
														}
														chatActivity.this.startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_MOVIE_GALLERY);
														break;
												}
											}
										}).setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
							}
						}

					}
				}
			};

			// chat_show_header_button 1 makes the option button open the option menu, and 2 makes
			// it open the phone menu. Other values leave it without a listener.
			btn_return.setOnClickListener(listener1);
			int show_header_button = getResources().getInteger(R.integer.chat_show_header_button);
			switch(show_header_button) {
				case 1:
					btn_option.setOnClickListener(listener5);
					break;
				case 2:
					btn_option.setOnClickListener(listener6);
					break;
				default:
			}

			// The value chat_option turns a move button into an option-menu button; any other
			// value is treated as a page URI.
			if (mPreference.getString("ChatMovePage_Left", "").equals("chat_option")) {
				btn_move_Left.setOnClickListener(listener5);
			} else {
				btn_move_Left.setOnClickListener(listener2);
			}
			if (mPreference.getString("ChatMovePage_Center", "").equals("chat_option")) {
				btn_move_Center.setOnClickListener(listener5);
			} else {
				btn_move_Center.setOnClickListener(listener3);
			}
			if (mPreference.getString("ChatMovePage_Right", "").equals("chat_option")) {
				btn_move_Right.setOnClickListener(listener5);
			} else {
				btn_move_Right.setOnClickListener(listener4);
			}
			btn_send.setOnClickListener(listener7);
			// Operators with ChatImageCertify 1 get the album and movie selector. Everyone else
			// gets the camera and gallery menu.
			if (mPreference.getBoolean("isOperator", false) && mPreference.getInt("ChatImageCertify", 0) == 1) {
				btn_send_img.setOnClickListener(listener8);
			} else {
				btn_send_img.setOnClickListener(listener9);
			}
		} else if (mMode == CHAT_MODE_BULK) {
			// Mode 2 branch: a multi-recipient send screen with no message history view of its
			// own.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if (getResources().getBoolean(R.bool.bulkchat_show_subfooter)) {
				setContentView(R.layout.bulk_chat_with_subfooter);
			} else {
				setContentView(R.layout.bulk_chat);
			}
			mDispAlertFlg = true;

			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_send_bulkChat");

			mContext = this;

			metrics = getResources().getDisplayMetrics();
			mDensity = metrics.density;

			Context context = getApplicationContext();
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(context);


			recieverBridge.setActivity(this);

			// Every recipient needs both an ID and a name; one null entry finishes the screen.
			for (int iChkCnt = 0; iChkCnt < aTargetUserID.length; iChkCnt++) {
				if (aTargetUserID[iChkCnt] == null || aTargetUserName[iChkCnt] == null) {
					Logger.d(Tag, "finish due to targetID is disabled");
					this.finish();
					return;
				}
				Logger.d(Tag, "aTargetUserID98: " + aTargetUserID[iChkCnt]);
				// A new ChatUserIdManager is made for each recipient, so after the loop the field
				// holds the one for the last recipient, and each recipient is marked foreground.
				this.mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				this.mChatUserIdManager.setUserId(Integer.parseInt(aTargetUserID[iChkCnt]));
				this.mChatUserIdManager.setStatus("foreground");

			}

			String property = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
			if (property.equals(Utility.CODE_ERROR)) {
				Logger.d(Tag, "onDestroy due to Q is disabled");
				this.finish();
				return;
			} else {
				mUserID = property.split(",")[0];
				mQ = property.split(",")[ 1];
			}

			if (mUserID == null || "".equals(mUserID)) {
				Logger.d(Tag, "return due to userID is disabled");
				this.finish();
				return;
			}

			/**api*/
			HashMap<String, String> bodyMap = new HashMap<>();
			Logger.d(Tag, "mUserID: " + mUserID);
			bodyMap.put("filename", "api_gateway");
			// Same updateAccess request as mode 0, against the apl_chat page.
			bodyMap.put("access", "/p/apl_chat.asp");
			bodyMap.put("mode", "updateAccess");
			bodyMap.put("Q", mQ);
			bodyMap.put("id", mUserID);

			JSONObject json_update = Utility.getAPIResult(mContext, bodyMap);
			Logger.d(Tag, "json_update " + json_update);

			Logger.d(Tag, "findviewById");
			mLogList = findViewById(R.id.list_chatlog);
			mEditText = findViewById(R.id.chat_edit);
			LinearLayout linerHeader = findViewById(R.id.LinerHeader);
			TextView chatHeader = findViewById(R.id.chat_header);
			LinearLayout linerFooter = findViewById(R.id.LinerFooter);
			Button btn_return = findViewById(R.id.chat_return);
			Button btn_option = findViewById(R.id.chat_option_btn);
			Button btn_send = findViewById(R.id.chat_send_btn);
			LinearLayout linerBtn_send = findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center  = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			RelativeLayout relativeSendBulkChat = findViewById(R.id.BulkChatLayout);
			if (getResources().getBoolean(R.bool.bulkchat_show_subfooter)) {
				linerSubFooter = findViewById(R.id.LinerSubFooter);
				btn_move_Left = findViewById(R.id.move_btn_Left);
				btn_move_Center  = findViewById(R.id.move_btn_Center);
				btn_move_Right = findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = findViewById(R.id.LinearMoveBtn_Right);
			}
			mPreference = PreferenceManager.getDefaultSharedPreferences(this);
			mPreferenceEditor = mPreference.edit();
			Boolean kakin_mode = mPreference.getInt("KakinMode", -1) == -1;
			Integer maxLength = mPreference.getInt("ChatMaxLength", 100);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new ChatMaxLengthFilter(maxLength);
			mEditText.setFilters( filters );
			mSDKManager = new SDKManager(this);

			sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
			sumSettleCountAfter = 0;

			mImageCommon = new ImageCommon(getApplicationContext());

			// Ensures this user's own profile image is requested once, with the first recipient.
			Boolean isFirst = true;

			// The bulk settings task receives the whole ID array; mTargetUserID and
			// mTargetUserName are null in this mode.
			new getBulkChatSettingsTask(this,mQ, mUserID, kakin_mode, true,
					linerHeader, chatHeader, linerFooter, btn_return, btn_option, btn_send,btn_move_Left, btn_move_Center, btn_move_Right,mLogList,
					mTargetUserID, mTargetUserName, aTargetUserID,this).execute();

			//ここはProfをDLしているところ
			mExternalPath = Environment.getExternalStorageDirectory();

			for (int iProfCnt = 0; iProfCnt < aTargetUserID.length; iProfCnt++) {

				new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, aTargetUserID[iProfCnt], true, 0).execute();

				if (isFirst) {
					new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mUserID, true, 0).execute();
					isFirst = false;
				}

				getProfImgTask test = new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, aTargetUserID[iProfCnt], true, 0);
				Logger.d(Tag, "prof:" + test.toString() );
			}
			mUserName = mPreference.getString("myUserName", "");
			mDeleteMode = mPreference.getInt("Chat_Delete_Mode", 0);

			Logger.d(Tag, "start layout settings");

			// One query per recipient, with each cursor managed. mCursor ends up holding the last
			// recipient's rows, and every recipient's notification is cancelled.
			for (int iAdapterCnt = 0; iAdapterCnt < aTargetUserID.length; iAdapterCnt++) {
				mCursor = mDB.query("chatlog", new String[] {"UserID", "DeviceChatID as _id", "ServerChatID", "Date",
								"Status", "Msg", "AlbumID", "MovieID", "ThumbnailFileName", "IsShowThumbnail",
								"IsNotBlurredThumbnail", "IsConsumeViewPoint"},
						"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
						new String[] {aTargetUserID[iAdapterCnt], mUserID, mUserID, aTargetUserID[iAdapterCnt], "0"}, null, null,
								"Status DESC, Date ASC, DeviceChatID ASC");

				startManagingCursor(mCursor);
				mCursor.moveToLast();

				Logger.d(Tag, "listView getCount:" + mCursor.getCount());

				mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
				mNotificationManager.cancel(new Integer(aTargetUserID[iAdapterCnt])*10);
			}
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Mode 2 reads its own colour keys and image names, with the BulkChat prefix or
			// suffix, instead of the mode 0 ones.
			linerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));
			linerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));



			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Header_BulkChat";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				linerHeader.setBackgroundDrawable(drawable);
				linerSubFooter.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "LinerHeader BGIMG fail");
			}
			try {

				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Back_BulkChat";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				btn_return.setHeight(bmp.getHeight());
				btn_return.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_return.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				btn_return.setText("");
			} catch (Exception e) {
				Logger.d(Tag, "btn_return's BGIMG fail");
				btn_return.setText(getString(R.string.chat_btn_return));
			}

			// The header shows a fixed title instead of a partner name.
			chatHeader.setText("一斉送信画面");
			chatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_BulkChat_Header", "#000000")));

			linerFooter.setBackgroundColor(Color.parseColor(
					mPreference.getString("Color_BG_BulkChat_Footer", "#FFFFFF")));
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Footer_BulkChat";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				linerFooter.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "LinerFooter's BGIMG fail");
			}
			try{
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Send_BulkChat";
				File file = new File(imgPath);
				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				btn_send.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_send.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				int width = bmp.getWidth();
				linerBtn_send.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
				btn_send.setText("");
			}catch(Exception e){
				Logger.d(Tag, "btn_send BGIMG fail");
				btn_send.setText(getString(R.string.chat_btn_send));
			}

			mLogList.setBackgroundColor(Color.parseColor(
					mPreference.getString("Color_BG_BulkChat_Body", "#FFFFFF")));
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Body_Bulkchat";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				mLogList.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "mScrollViewBGIMG Exception");
			}

			if (getResources().getBoolean(R.bool.bulkchat_show_subfooter)) {
				try {
					WindowManager wm = getWindowManager();
					Display disp = wm.getDefaultDisplay();
					Point size = new Point();
					disp.getSize(size);
					int moveButtonWidth = size.x / 3;
					String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Left";
					File file = new File(imgPath);
					InputStream is = new FileInputStream(file);
					Bitmap bmp = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Center";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpCenter = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Right";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpRight = BitmapFactory.decodeStream(is);

					bmp = Bitmap.createScaledBitmap(bmp, moveButtonWidth, bmp.getHeight() * moveButtonWidth / bmp.getWidth(), true);
					bmpCenter = Bitmap.createScaledBitmap(bmpCenter, moveButtonWidth, bmp.getHeight() * moveButtonWidth / bmp.getWidth(), true);
					bmpRight = Bitmap.createScaledBitmap(bmpRight, moveButtonWidth, bmp.getHeight() * moveButtonWidth / bmp.getWidth(), true);

					btn_move_Left.setWidth(moveButtonWidth);
					Resources resources = this.getResources();
					btn_move_Left.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
					linerBtn_move_Left.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Left.setText("");

					btn_move_Center.setWidth(moveButtonWidth);
					btn_move_Center.setBackgroundDrawable(new BitmapDrawable(resources, bmpCenter));
					linerBtn_move_Center.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Center.setText("");

					btn_move_Right.setWidth(moveButtonWidth);
					btn_move_Right.setBackgroundDrawable(new BitmapDrawable(resources, bmpRight));
					linerBtn_move_Right.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Right.setText("");
				} catch (Exception e) {
					Logger.d(Tag, "btn_move BGIMG fail");
				}
			}

			OnClickListener listener1 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPageForHTML != null) {
						Logger.d(Tag, "mPageForHTML::"+mPageForHTML);
						Logger.d(Tag, "mURLParamForHTML::"+mURLParamForHTML);
						Intent intent = new Intent();
						intent.putExtra("pageTarget", mPageForHTML);
						intent.putExtra("urlParam", mURLParamForHTML);
						setResult(Activity.RESULT_OK, intent);


					} else {
						Logger.d(Tag, "mPageForHTML2::"+mPageForHTML);
						Intent intent= new Intent(getBaseContext(),App.class);
						startActivity(intent);
					}
					finish();
				}
			};
			// The mode 2 return button always starts App and finishes, even when the activity was
			// opened for a result.
			OnClickListener listener2 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent= new Intent(getBaseContext(),App.class);
					startActivity(intent);

					finish();

				}
			};

			// The preference keys are spelled BulkChat_MovePage_Left, BulkChatMovePage_Center and
			// BulkChatMovePage_Right; the checks that assign these listeners use the same
			// spellings.
			OnClickListener listener3 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("BulkChat_MovePage_Left", "apl_mypage"));
					String param = uri.getQuery();

					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};

			OnClickListener listener4 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("BulkChatMovePage_Center", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
						
					}

					finish();

				}
			};

			OnClickListener listener5 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("BulkChatMovePage_Right", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};
			OnClickListener listener6 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d(Tag, "btn_option.onClick");
					if (mPreference.getString("ChatOption_View", "default").equals("simple")) {
						option_menu.view_option_simple(v);
					} else if (mPreference.getString("ChatOption_View", "default").equals("slide")) {
						option_menu.view_option_slide();
					} else {

						option_menu.view_option_default();



					}
				}
			};
			// Mode 2 text send: age check, MoveApp, empty text, then a condition check, and
			// finally one send per recipient.
			OnClickListener listener7 = new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Re-arms the completion toast, so the first sendBulkChat callback of this
					// batch shows it.
					mIsShowToastFinishSendFlg = true;

					if (!mPreference.getBoolean("isAgeCertify", false)) {
						new AlertDialog.Builder(mContext)
								.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
										mContext.startActivity(intent);
									}
								}).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
						return;
					}

					if (mPreference.getInt("MoveApp", 0) == 1) {
						MovePriorApp();
						return;
					}


					try {
						if (mEditText.getText().toString().equals(""))
							return;


						///// 禁止ワード送信チェック /////
						int iCheckResult = checkSendCondition(mEditText.getText().toString());
						// Results 1 and 2 leave the text in the field; showDialog clears it after
						// starting the sends.
						if (iCheckResult == 1) {
							showDialog(mPreference.getString("KakinStringMsg",""), "isShowKakinStringDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 2) {
							showDialog(mPreference.getString("KakinMsg",""), "isShowKakinDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 3) {
							// Runs on the click thread: per recipient, one API lookup, one send
							// and a 100 ms sleep, so 10 recipients hold the UI for at least 1 s.
							// The resolved IDs are written back into aTargetUserID.
							for (int iSendCnt = 0; iSendCnt < aTargetUserID.length; iSendCnt++) {
								aTargetUserID[iSendCnt] = TargetOfChangeChatState(aTargetUserID[iSendCnt]);
								chatReceiverServiceIf.send(aTargetUserID[iSendCnt], mEditText.getText().toString(), false, -1, mChatID, targetSex, mMode);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mDispAlertFlg = false;
							}

							mEditText.getText().clear();

							// After a direct send, the send button stays disabled; no code in this
							// class enables it again.
							v.setEnabled(false);
						} else {
							for (int iSendCnt = 0; iSendCnt < aTargetUserID.length; iSendCnt++) {
								aTargetUserID[iSendCnt] = TargetOfChangeChatState(aTargetUserID[iSendCnt]);
								chatReceiverServiceIf.send(aTargetUserID[iSendCnt], mEditText.getText().toString(), true, -1, mChatID, targetSex, mMode);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mDispAlertFlg = false;
							}

							mEditText.getText().clear();

							v.setEnabled(false);
						}

						InputMethodManager inputMethodManager =
								(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);


					}   catch (RemoteException ex1) {
						//この例外はラッパにより例外が発生し、リモートサービス呼び出しが失敗したのであればシステムによりラップされる
						Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}
			};

			OnClickListener listener8 = new OnClickListener() {

				@Override
				public void onClick(View v) {

					new AlertDialog.Builder(mContext).setItems(getResources().getStringArray(R.array.dialog_list_user_send_image),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent;
									switch(whichButton) {
										case 0:
											mPermission = new PermissionRequest(mActivity, mPermissionCallbacks, 100);
											if (mPermission.requestCheckPermission()) {
												launchCamera();
											}
											break;

										case 1:
											intent = new Intent();
											intent.setType("image/*");
											if(Build.VERSION.SDK_INT >= 30 && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(mActivity)) {
												intent.setAction(MediaStore.ACTION_PICK_IMAGES);
											} else {
												intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
											}
											chatActivity.this.startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_GALLERY);
											return;

										case 2:
											break;
									}
								}
							}).setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();
				}
			};

			// Return goes to App; the move buttons follow the BulkChat preference keys.
			btn_return.setOnClickListener(listener2);
			if (mPreference.getString("BulkChat_MovePage_Left", "").equals("chat_option")) {
				btn_move_Left.setOnClickListener(listener6);
			} else {
				btn_move_Left.setOnClickListener(listener3);
			}
			if (mPreference.getString("BulkChatMovePage_Center", "").equals("chat_option")) {
				btn_move_Center.setOnClickListener(listener6);
			} else {
				btn_move_Center.setOnClickListener(listener4);
			}
			if (mPreference.getString("BulkChatMovePage_Right", "").equals("chat_option")) {
				btn_move_Right.setOnClickListener(listener6);
			} else {
				btn_move_Right.setOnClickListener(listener5);
			}
			btn_send.setOnClickListener(listener7);
		} else {
			// Mode 1 and any other unknown mode: a random-chat send form, with an optional
			// target-sex choice and no message list interaction.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.random_chat_with_subfooter);
			} else {
				setContentView(R.layout.random_chat);
			}
			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_random_chat");

			this.mContext = this;

			metrics = getResources().getDisplayMetrics();
			mDensity = metrics.density;

			Context context = getApplicationContext();
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(context);


			recieverBridge.setActivity(this);
			// The same target checks as mode 0, but the name gets no app-name prefix in this mode.
			if (mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag, "finish due to targetID is disabled");
				this.finish();
				return;
			}
			this.mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
			this.mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
			this.mChatUserIdManager.setStatus("foreground");

			String property = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
			if (property.equals(Utility.CODE_ERROR)) {
				Logger.d(Tag, "onDestroy due to Q is disabled");
				this.finish();
				return;
			} else {
				mUserID = property.split(",")[0];
				mQ = property.split(",")[ 1];
			}

			if (mUserID == null || "".equals(mUserID)) {
				Logger.d(Tag, "return due to userID is disabled");
				this.finish();
				return;
			}

			/**api*/
			HashMap<String, String> bodyMap = new HashMap<>();
			Logger.d(Tag, "mUserID: " + mUserID);
			bodyMap.put("filename", "api_gateway");
			// updateAccess is reported against the random chat page here.
			bodyMap.put("access", "/p/apl_random_chat.asp");
			bodyMap.put("mode", "updateAccess");
			bodyMap.put("Q", mQ);
			bodyMap.put("id", mUserID);

			JSONObject json_update = Utility.getAPIResult(mContext, bodyMap);
			Logger.d(Tag, "json_update " + json_update);

			Logger.d(Tag, "findviewById");
			mLogList = findViewById(R.id.list_chatlog);
			mEditText = findViewById(R.id.chat_edit);
			LinearLayout linerHeader = findViewById(R.id.LinerHeader);
			TextView chatHeader = findViewById(R.id.chat_header);
			LinearLayout linerFooter = findViewById(R.id.LinerFooter);
			Button btn_return = findViewById(R.id.chat_return);
			Button btn_option = findViewById(R.id.chat_option_btn);
			Button btn_send = findViewById(R.id.chat_send_btn);
			LinearLayout linerBtn_send = findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center  = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			// The container whose background receives the Background_Body_Randomchat image.
			RelativeLayout relativeSendRandomChat = findViewById(R.id.RelativeSendRandomChat);
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				linerSubFooter = findViewById(R.id.LinerSubFooter);
				btn_move_Left = findViewById(R.id.move_btn_Left);
				btn_move_Center = findViewById(R.id.move_btn_Center);
				btn_move_Right = findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = findViewById(R.id.LinearMoveBtn_Right);
			}

			mPreference = PreferenceManager.getDefaultSharedPreferences(this);
			mPreferenceEditor = mPreference.edit();
			Boolean kakin_mode = mPreference.getInt("KakinMode", -1) == -1;
			Integer maxLength = mPreference.getInt("ChatMaxLength", 100);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new ChatMaxLengthFilter(maxLength);
			mEditText.setFilters( filters );

			mSDKManager = new SDKManager(this);

			sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
			sumSettleCountAfter = 0;

			mImageCommon = new ImageCommon(getApplicationContext());

			// Mode 1 reuses the mode 0 settings task, with this screen's views.
			new getChatSettingsTask(this,mQ, mUserID, kakin_mode, true, linerHeader, chatHeader, linerFooter,
					btn_return, btn_option, btn_send,btn_move_Left, btn_move_Center, btn_move_Right,mLogList,
					mTargetUserID, mTargetUserName, this).execute();

			//ここはProfをDLしているところ
			this.mExternalPath = Environment.getExternalStorageDirectory();

			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mTargetUserID, true, 0).execute();
			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mUserID, true, 0).execute();
			mUserName = mPreference.getString("myUserName", "");
			mDeleteMode = mPreference.getInt("Chat_Delete_Mode", 0);

			Logger.d(Tag, "start layout settings");


			// The same two-direction query as mode 0; the cursor is managed but no adapter is
			// attached in this mode.
			mCursor = mDB.query("chatlog", new String[] {"UserID", "DeviceChatID as _id", "ServerChatID", "Date",
							"Status", "Msg", "AlbumID", "MovieID", "ThumbnailFileName", "IsShowThumbnail" , "IsNotBlurredThumbnail", "IsConsumeViewPoint"},
					"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
					new String[] {mTargetUserID, mUserID, mUserID, mTargetUserID, "0"}, null, null,
							"Status DESC, Date ASC, DeviceChatID ASC");

			startManagingCursor(mCursor);
			mCursor.moveToLast();

			Logger.d(Tag, "listView getCount:" + mCursor.getCount());


			mNotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(new Integer(mTargetUserID)*10);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			linerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			linerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Header";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				linerHeader.setBackgroundDrawable(drawable);
				linerSubFooter.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "LinerHeader BGIMG fail");
			}
			try {
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Back";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				btn_return.setHeight(bmp.getHeight());
				btn_return.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_return.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				btn_return.setText("");
			} catch (Exception e) {
				Logger.d(Tag, "btn_return's BGIMG fail");
				btn_return.setText(getString(R.string.chat_btn_return));
			}

			chatHeader.setText(mTargetUserName);
			chatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));

			// Only the button width follows the image; unlike mode 0, its parent layout keeps its
			// size.
			try{
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Send_Randomchat";
				File file = new File(imgPath);
				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				btn_send.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_send.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				btn_send.setText("");
			}catch(Exception e){
				Logger.d(Tag, "btn_send BGIMG fail");
				btn_send.setText(getString(R.string.chat_btn_send));
			}

			try {
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Body_Randomchat";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(bmp);
				relativeSendRandomChat.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				Logger.d(Tag, "mScrollViewBGIMG Exception");
			}

			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				try {
					WindowManager wm = getWindowManager();
					Display disp = wm.getDefaultDisplay();
					Point size = new Point();
					disp.getSize(size);
					int moveButtonWidth = size.x/3;
					String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Left";
					File file = new File(imgPath);
					InputStream is = new FileInputStream(file);
					Bitmap bmp = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Center";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpCenter = BitmapFactory.decodeStream(is);

					imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Move_Right";
					file = new File(imgPath);
					is = new FileInputStream(file);
					Bitmap bmpRight = BitmapFactory.decodeStream(is);

					bmp = Bitmap.createScaledBitmap(bmp, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);
					bmpCenter = Bitmap.createScaledBitmap(bmpCenter, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);
					bmpRight = Bitmap.createScaledBitmap(bmpRight, moveButtonWidth, bmp.getHeight()*moveButtonWidth/bmp.getWidth(), true);

					btn_move_Left.setWidth(moveButtonWidth);
					Resources resources = this.getResources();
					btn_move_Left.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
					linerBtn_move_Left.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Left.setText("");

					btn_move_Center.setWidth(moveButtonWidth);
					btn_move_Center.setBackgroundDrawable(new BitmapDrawable(resources, bmpCenter));
					linerBtn_move_Center.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Center.setText("");

					btn_move_Right.setWidth(moveButtonWidth);
					btn_move_Right.setBackgroundDrawable(new BitmapDrawable(resources, bmpRight));
					linerBtn_move_Right.setLayoutParams(new LinearLayout.LayoutParams(moveButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn_move_Right.setText("");
				} catch (Exception e) {
					Logger.d(Tag, "btn_move BGIMG fail");
				}
			}



			OnClickListener listener1 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", mPageForHTML);
						intent.putExtra("urlParam", mURLParamForHTML);
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						startActivity(intent);
					}

					finish();

				}
			};

			OnClickListener listener2 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Left", "apl_mypage"));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};

			OnClickListener listener3 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Center", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};

			OnClickListener listener4 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(mPreference.getString("ChatMovePage_Right", mPageForHTML));
					String param = uri.getQuery();
					if (mPageForHTML != null) {
						Intent intent = new Intent();
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						setResult(Activity.RESULT_OK, intent);
					} else {
						Intent intent= new Intent(getBaseContext(),App.class);
						intent.putExtra("pageTarget", uri.getPath());
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\",\"" + param + "\"]");
						startActivity(intent);
					}

					finish();

				}
			};
			// A move button set to chat_option only logs in this mode; there is no option menu
			// here.
			OnClickListener listener5 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d(Tag, "btn_option.onClick");
				}
			};

			// Random send. It reads the sex choice first, then the condition; result 2 uses the
			// RandomKakinMsg prompt.
			OnClickListener listener6 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mPreference.getBoolean("isAgeCertify", false)) {
						new AlertDialog.Builder(mContext)
								.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
										mContext.startActivity(intent);
									}
								}).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
						return;
					}

					if (mPreference.getInt("MoveApp", 0) == 1) {
						MovePriorApp();
						return;
					}


					try {
						if (mEditText.getText().toString().equals(""))
							return;

						// The man radio gives targetSex 1, woman gives 2, and anything else,
						// including no selection, gives 0. The value is sent with the message.
						RadioGroup radioTargetSex = findViewById(R.id.targetSex);
						if (radioTargetSex.getCheckedRadioButtonId() == R.id.rdo_send_random_target_sex_man ) {
							targetSex = 1;
						} else if(radioTargetSex.getCheckedRadioButtonId() == R.id.rdo_send_random_target_sex_woman ) {
							targetSex = 2;
						} else {
							targetSex = 0;
						}

						///// 禁止ワード送信チェック /////
						int iCheckResult = checkSendCondition(mEditText.getText().toString());
						if (iCheckResult == 1) {
							showDialog(mPreference.getString("KakinStringMsg",""), "isShowKakinStringDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 2) {
							showDialog(mPreference.getString("RandomKakinMsg",""), "isShowKakinDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 3) {
							// The text field is not cleared after a direct send in this mode.
							chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), false, -1, mChatID, targetSex, mMode);
						} else {
							chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), true, -1, mChatID, targetSex, mMode);
						}

						InputMethodManager inputMethodManager =
								(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);


					}   catch (RemoteException ex1) {
						//この例外はラッパにより例外が発生し、リモートサービス呼び出しが失敗したのであればシステムによりラップされる
						Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}
			};

			btn_return.setOnClickListener(listener1);
			if (mPreference.getString("ChatMovePage_Left", "").equals("chat_option")) {
				btn_move_Left.setOnClickListener(listener5);
			} else {
				btn_move_Left.setOnClickListener(listener2);
			}
			if (mPreference.getString("ChatMovePage_Center", "").equals("chat_option")) {
				btn_move_Center.setOnClickListener(listener5);
			} else {
				btn_move_Center.setOnClickListener(listener3);
			}
			if (mPreference.getString("ChatMovePage_Right", "").equals("chat_option")) {
				btn_move_Right.setOnClickListener(listener5);
			} else {
				btn_move_Right.setOnClickListener(listener4);
			}
			btn_send.setOnClickListener(listener6);

			// Unless UseSameSexControl is 1, the sex selector and its titles are removed, and the
			// form is centred vertically.
			if ((mPreference.getInt("UseSameSexControl", 0) == 1)) {

			} else {
				findViewById(R.id.targetSex).setVisibility(View.GONE);
				findViewById(R.id.msg_send_random_target_title).setVisibility(View.GONE);
				findViewById(R.id.msg_send_random_target_sex_title).setVisibility(View.GONE);

				RelativeLayout boardLayout = findViewById(R.id.RelativeSendRandomChat);
				boardLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
			}
		}

		//Twilioのアクセストークン取得
		mTwilioCommon = new TwilioCommon();
		// Requests a voice access token through mTwilioCommon. This is reached only when the
		// chosen branch did not return early.
		mTwilioCommon.getTwilioVoiceAccessToken(this.mContext, this.mQ, this.mUserID, recieverBridge.getPackageName());
	}

//対話ログ表示

    @Override
    public void onStart() {
        // Lifecycle calls are forwarded to SDKManager.
        Logger.d(Tag, "onStart");
        super.onStart();
        mSDKManager.onStart();
    }

    /**
     * Saves the scroll position, releases the adapter, marks the partner as background, unbinds
     * the service and stops the unsent timer. onResume undoes each of these steps.
     */
    @Override
    public void onPause() {
        Logger.d(Tag, "onPause");
        mSDKManager.onPause("chatActivity");
        if (mMode == CHAT_MODE_NORMAL) {
            // Index of the first visible row plus that row's top offset, so onResume can restore
            // the exact pixel position.
            mScrollTopPositionY = mLogList.getFirstVisiblePosition();
            if (mLogList.getChildCount() > 0) {
                mScrolledPositionY = mLogList.getChildAt(0).getTop();
            } else {
                mScrolledPositionY = -1;
            }
            // The adapter is detached from the list before it is cleared and stopped, so the list
            // does not draw from an emptied adapter.
            mLogList.setAdapter(null);
            chatListAdapter.clear();
            chatListAdapter.stop();
        }
        // ユーザIDのステータスをバックグランドに設定
        mChatUserIdManager.setStatus("background");
        if (chatReceiverServiceIf != null) {
            try {
                chatReceiverServiceIf.unregisterCallback(callback);
            } catch (NullPointerException e) {
                Logger.d(Tag, "NullPointerException unregisterCallback");
            } catch (RemoteException e) {
                Logger.d(Tag, "RemoteException unregisterCallback");
            }
            Logger.d(Tag, "unbindService");
            // Unbinding does not trigger onServiceDisconnected, so the callback is unregistered
            // and the field cleared here.
            unbindService(this.chatServiceConn);
            chatReceiverServiceIf = null;
        }
        // With PushType 2 and GCMReg set, the socket is closed and the receiver service stopped
        // while the screen is paused; onResume starts the service again.
        if (mPreference.getInt("PushType", 0)
                == 2
                && mPreference.getBoolean("GCMReg",false)){
            // 不要なSocketとSerpice終了
            if (WebSocketManager.isOpend()) WebSocketManager.close();
            if(Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)){
                Intent stopIntent = new Intent(getApplicationContext(),ChatReceiverService.class);
                stopService(stopIntent);
            }
        }
        // タイマ停止
        try {
            // The timer is null if the service never connected, and the catch covers that case.
            // onServiceConnected creates a fresh timer on the next bind.
            m_CheckUnsendTimer.cancel();
            m_CheckUnsendTimer.purge();
        } catch (NullPointerException npe) {
        }
        super.onPause();
    }

    /**
     * Rebuilds the adapter, cancels notifications, starts and binds the service, and clears this
     * partner's entries in the GCMReceive preferences.
     */
    @Override
    public void onResume() {
        Logger.d(Tag, "onResume");

        if (mMode == CHAT_MODE_NORMAL) {
            // The adapter is recreated on every resume from the same managed cursor, since onPause
            // stopped the previous one.
            mLogList.removeAllViewsInLayout();
            // チャットListAdapter作成
            chatListAdapter = new chatAdater(mContext, mCursor, true);
            mUserName = mPreference.getString("myUserName","");
            chatListAdapter.setChatInfo(mUserID, mQ,
                    mUserName, mTargetUserID, mTargetUserName,
                    mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100), mTargetProfImageNumber);
            // ListViewに作成したListAdapterを接続
            mLogList.setAdapter(chatListAdapter);

            // Restores the pair saved in onPause; otherwise it shows the last row. For example, a
            // saved 12 and -30 reopens with row 12 scrolled 30 px above the top.
            if (mScrolledPositionY != -1 && mScrollTopPositionY != -1) {
                mLogList.setSelectionFromTop(mScrollTopPositionY, mScrolledPositionY);
            } else {
                mLogList.setSelection(mCursor.getCount() - 1);
            }
        } else if (mMode == CHAT_MODE_BULK) {
            mLogList.removeAllViewsInLayout();
            bulkchatListAdapter = new bulkchatAdater(mContext);
            bulkchatListAdapter.setChatInfo(mUserID, mQ, mUserName,
                    aTargetUserID, aTargetUserName, aTargetBoardMsg,
                    mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100), mContext);
            // ListViewに作成したListAdapterを接続
            mLogList.setAdapter(bulkchatListAdapter);
        }
        // ユーザIDのステータスをフォアグランドに設定
        mChatUserIdManager.setStatus("foreground");

        // ステータスバーに通知されている場合を消す
        if (mMode == CHAT_MODE_BULK) {
            // Cancels the same IDs as onCreate, the target ID times 10, for notifications that
            // arrived while paused.
            for (String id : aTargetUserID) {
                mNotificationManager.cancel(new Integer(id) * 10);
            }
        } else {
            mNotificationManager.cancel(new Integer(mTargetUserID) * 10);
        }

        /* サービス起動・接続*/
        if (!Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
            Logger.d(Tag, "startService");
            Intent startIntent = new Intent(getApplicationContext(), ChatReceiverService.class);
            startService(startIntent);
        }
        // The intent uses the AIDL interface name as its action and sets the package, which makes
        // it explicit. BIND_AUTO_CREATE creates the service if the start above did not.
        Logger.d(Tag, "bindService");
        Intent bindIntent = new Intent(IChatReceiverService.class.getName());
        // explicit intent
        bindIntent.setPackage(getPackageName());
        bindService(bindIntent, chatServiceConn, Context.BIND_AUTO_CREATE);

        Logger.d(Tag, "end onCreate");

        // Entries in GCMReceive are keyed by partner ID. Removing them when the chat is shown
        // clears whatever that store holds for these partners.
        SharedPreferences gcmPrefs = mContext.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = gcmPrefs.edit();
        if (mMode == CHAT_MODE_BULK) {
            for (String id : aTargetUserID) {
                editor.remove(id);
            }
        } else {
            editor.remove(mTargetUserID);
        }
        editor.apply();
        mSDKManager.onResume("chatActivity");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSDKManager.onStop();
    }

    /**
     * The manager is restored to its default ID and status, so later code does not see this chat
     * as open.
     */
    @Override
    public void onDestroy() {
        // onDestroy can run after an early finish in onCreate, before mChatUserIdManager was set.
        if (mChatUserIdManager != null) {
            mChatUserIdManager.setDefaultUserId();
            mChatUserIdManager.resetStatus();
        }
        Logger.d(Tag, "onDestroy");
        super.onDestroy();
        mDB.close();
    }

    /**
     * Reports settle-count growth to SDKManager, one call per unit. With a start of 3 and an end
     * of 5, completeGetChatSettingsTask runs twice and the start becomes 5. A start of -1 skips
     * reporting.
     */
    @Override
    public void callbackTask(int iRetCode, int lRiskRlt, Map<String, Object> mapResult) {
        sumSettleCountAfter = mPreference.getInt("Sum_Settle_Count", 0);
        if (sumSettleCountBefore >= 0) {
            while (sumSettleCountBefore < sumSettleCountAfter) {
                mSDKManager.completeGetChatSettingsTask();
                sumSettleCountBefore++;
            }
        }
        // The map key is spelled mvoeApp; a string value of "true" closes this screen.
        Object objForClose = mapResult.get("mvoeApp");
        if ("true".equals(objForClose.toString())) {
            finish();
        }
    }

    /**
     * チャットメッセージのListを操作するListener
     */
    private void onItemClickForChatList(AdapterView<?> parent, View view, int position, long id) {
        // Routes a list tap by the tapped child's view ID. Message blocks open the delete or
        // resend menus, thumbnails open the viewer or fetch flows, the partner's image opens the
        // profile, and the inner block handles video call taps.
        Logger.d(Tag, "click view.getId()=" + view.getId());

        // The row's DeviceChatID is stored as the view tag; an empty or missing tag means the tap
        // is ignored.
        if(view.getId() == R.id.chat_list_block_linear){
            // 自分のチャットメッセージをタッチした場合
            final String tag = (String) view.getTag();
            if(tag != null && !"".equals(tag)){
                // A position of exactly 1 opens the delete menu; any other position opens the
                // unsent-message menu below.
                if(position == 1){
                    // 削除ボタンを表示する
                    final String[] Selector = getResources().getStringArray(R.array.dialog_chat_selector);
                    new AlertDialog.Builder(mContext)
                            .setTitle(getResources().getString(R.string.dialog_chat_title))
                            .setItems(Selector, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == 0) {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(getResources().getString(R.string.dialog_confirm_delete))
                                                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // Mode 0 keeps the row and sets Del=1, which the
                                                        // cursor's Del=0 filter then hides. Other modes
                                                        // delete the row and its thumbnail file.
                                                        if(mDeleteMode==0){
                                                            // 選択したメッセージを削除ステータス
                                                            ContentValues newValues = new ContentValues() ;
                                                            newValues.put("Del", 1 );
                                                            // The column is written DeviceChatId here; SQLite
                                                            // identifiers are case-insensitive, so this matches
                                                            // DeviceChatID.
                                                            mDB.update("chatlog", newValues, "DeviceChatId=?", new String[] { tag });

                                                            try {
                                                                chatReceiverServiceIf.deleteSend(); /*削除通知を呼び出す*/
                                                            } catch (RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }else{
                                                            // サムネイル削除
                                                            Cursor cursor = mDB.query("chatlog",
                                                                    new String[] {"ThumbnailFileName"},
                                                                    "(DeviceChatID=?)",
                                                                    new String[]{tag},
                                                                    null, null, "");
                                                            String sThumbnailFileName = "";
                                                            // One row per DeviceChatID is expected; the loop
                                                            // keeps the last name it sees, and an empty result
                                                            // leaves the name empty.
                                                            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                                                                sThumbnailFileName = cursor.getString(0);
                                                            }
                                                            cursor.close();

                                                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{tag});

                                                            // サムネイルを削除
                                                            ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(sThumbnailFileName));
                                                        }
                                                        // 保持した未送信IDを削除する
                                                        chatAdater.removeUnsendIDs(Integer.parseInt(tag));
                                                        // リストを再描画する
                                                        new Thread(new Runnable() {
                                                            public void run() {
                                                                mUpdateHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mCursor.requery();
                                                                    }
                                                                });
                                                            }
                                                        }).start();
                                                        // The toast appears right after the requery is
                                                        // posted, before the list has actually redrawn.
                                                        Toast.makeText(mContext, getResources().getString(R.string.dialog_complete_delete), Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                                .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                                    }
                                }
                            }).show();
                }else{
                    /**
                     * 1, 動画送信中は未送信メッセージのタッチ無効
                     * 2, 未送信のチャットIDの取得に失敗したものが残っている場合は再送しない
                     */
                    if(mIsStartSendingMovie){
                        // 無処理
                    }else if(mFailedGetUnSendID.size() > 0){
                        /// 未送信のチャットIDが残っている場合、改めてタッチはできない様にする
                        Toast.makeText(getBaseContext(), getString(R.string.msg_get_unsend_chatid_error), Toast.LENGTH_SHORT).show();

                        try {
                            if(mMode == CHAT_MODE_BULK){
                                for(String target : aTargetUserID) {
                                    chatReceiverServiceIf.checkunsend(target);
                                }
                            }else{
                                chatReceiverServiceIf.checkunsend(mTargetUserID);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // メッセージ再送ボタンを表示する
                        final String[] Selector = getResources().getStringArray(R.array.dialog_unsend_selector);
                        // Resend menu for an unsent row. Item 0 resends through the same condition
                        // checks as a new send, and item 1 discards the row. Both read the row's
                        // stored message and file fields first.
                        new AlertDialog.Builder(mContext)
                                .setTitle(getResources().getString(R.string.dialog_unsend_title))
                                .setItems(Selector, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // クリックされた未送信メッセージを取得する
                                        String sMsg = "";
                                        boolean bIsStatusImage = false;
                                        Uri photoUri = Uri.EMPTY;
                                        String sFileName = "";
                                        int nFileType = 0;
                                        int nAlbumID = 0;
                                        int nMovieID = 0;
                                        // Reads the stored text, the thumbnail flag, the local
                                        // file URI, the thumbnail name, the file type and the
                                        // album and movie IDs for the tapped row.
                                        Cursor cursor = mDB.query("chatlog", new String[]{"Msg", "IsShowThumbnail", "LocalFilePath", "ThumbnailFileName", "FileType", "AlbumID", "MovieID"},
                                                "(DeviceChatID=?)", new String[]{tag}, null, null, "");
                                        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                                            sMsg = cursor.getString(0);
                                            // IsShowThumbnail 1 marks the row as an image or
                                            // movie; 0 sends the row's text through the text
                                            // branch.
                                            bIsStatusImage = (cursor.getInt(1) == 1) ? true : false;
                                            photoUri = Uri.parse(cursor.getString(2));
                                            sFileName = cursor.getString(3);
                                            nFileType = cursor.getInt(4);
                                            nAlbumID = cursor.getInt(5);
                                            nMovieID = cursor.getInt(6);
                                        }
                                        cursor.close();

                                        // The row is deleted after this branch in every case
                                        // except MoveApp and the error returns. A resent message
                                        // gets a new row from the service.
                                        if (which == 0) {
                                            if(mPreference.getInt("MoveApp", 0) == 1){
                                                // アプリを退避する
                                                MovePriorApp();
                                                return;
                                            }else if(bIsStatusImage){
                                                boolean isUpload;
                                                int imageSendCheck = 0;
                                                int movieSendCheck = 0;
                                                // FileType 0 is an image; any other value takes the
                                                // movie branch.
                                                if(nFileType == 0) {
                                                    imageSendCheck = checkExistSendingMovieChat();
                                                    if(imageSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR){
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }else if(imageSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_YES){
                                                        // すでに送信中
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }else if(imageSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_NO) {
                                                        // ファイルの送信できるか確認する
                                                        isUpload = (nAlbumID == 0) ? true : false;

                                                        // isUpload is true only when AlbumID is 0, and it is
                                                        // passed as sendImage's upload flag.
                                                        int existState = checkSendImageCondition();
                                                        if (existState == 1) {
                                                            String imgDialogMsg = mPreference.getString("KakinSendImageMsg", "");

                                                            // The dialog path passes -1 as DeviceChatID, so its
                                                            // No button deletes nothing; the original row is
                                                            // deleted below anyway.
                                                            showDialogForSendImage(imgDialogMsg, "isShowKakinDialog", -1, mChatID,true, nAlbumID, photoUri, sFileName);
                                                        } else if (existState == 2) {
                                                            final Uri TempFileUri = photoUri;
                                                            final String TempThumbnailFileName = sFileName;
                                                            final int TempAlbumID = nAlbumID;
                                                            final boolean isDoUpload = isUpload;
                                                            // Both non-dialog results send with forced false,
                                                            // device ID -1 and server ID 0, on a new thread;
                                                            // mode 2 sleeps 100 ms per recipient.
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        if (mMode == CHAT_MODE_BULK) {
                                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                                chatReceiverServiceIf.sendImage(aTargetUserID[nIndex], TempFileUri, TempThumbnailFileName, false, -1, 0, TempAlbumID, isDoUpload, mMode);

                                                                                // 一斉送信時は0.1秒待機する
                                                                                try {
                                                                                    Thread.sleep(100);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                mDispAlertFlg = false;
                                                                            }
                                                                        } else {
                                                                            chatReceiverServiceIf.sendImage(mTargetUserID, TempFileUri, TempThumbnailFileName, false, -1, 0, TempAlbumID, isDoUpload, mMode);
                                                                        }
                                                                    } catch (RemoteException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }).start();
                                                        } else {
                                                            final Uri TempFileUri = photoUri;
                                                            final String TempThumbnailFileName = sFileName;
                                                            final int TempAlbumID = nAlbumID;
                                                            final boolean isDoUpload = isUpload;
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        if (mMode == CHAT_MODE_BULK) {
                                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                                chatReceiverServiceIf.sendImage(aTargetUserID[nIndex], TempFileUri, TempThumbnailFileName, false, -1, 0, TempAlbumID, isDoUpload, mMode);

                                                                                // 一斉送信時は0.1秒待機する
                                                                                try {
                                                                                    Thread.sleep(100);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                mDispAlertFlg = false;
                                                                            }
                                                                        } else {
                                                                            chatReceiverServiceIf.sendImage(mTargetUserID, TempFileUri, TempThumbnailFileName, false, -1, 0, TempAlbumID, isDoUpload, mMode);
                                                                        }
                                                                    } catch (RemoteException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                }else{
                                                    movieSendCheck = checkExistSendingMovieChat();
                                                    if(movieSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR){
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }else if(movieSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_YES){
                                                        // すでに送信中
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }else if(movieSendCheck == CHECK_EXIST_SENDING_MOVIE_CHAT_NO) {
                                                        // ファイルの送信できるか確認する
                                                        isUpload = (nMovieID == 0) ? true : false;

                                                        // isUpload follows MovieID 0 for movies, as AlbumID
                                                        // 0 does for images.
                                                        int existState = checkSendMovieCondition();
                                                        if (existState == 1) {
                                                            String imgDialogMsg = mPreference.getString("KakinSendMovieMsg", "");

                                                            showDialogForSendMovie(imgDialogMsg, "isShowKakinDialog", -1, mChatID,true, nMovieID, photoUri, sFileName);
                                                        } else if (existState == 2) {
                                                            final Uri TempFileUri = photoUri;
                                                            final String TempThumbnailFileName = sFileName;
                                                            final int TempMovieID = nMovieID;
                                                            final boolean isDoUpload = isUpload;
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        if (mMode == CHAT_MODE_BULK) {
                                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                                chatReceiverServiceIf.sendMovie(aTargetUserID[nIndex], TempFileUri, TempThumbnailFileName, false, -1, 0, TempMovieID, isDoUpload, mMode);

                                                                                // 一斉送信時は0.1秒待機する
                                                                                try {
                                                                                    Thread.sleep(100);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                mDispAlertFlg = false;
                                                                            }
                                                                        } else {
                                                                            chatReceiverServiceIf.sendMovie(mTargetUserID, TempFileUri, TempThumbnailFileName, false, -1, 0, TempMovieID, isDoUpload, mMode);
                                                                        }
                                                                    } catch (RemoteException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }).start();
                                                        } else {
                                                            final Uri TempFileUri = photoUri;
                                                            final String TempThumbnailFileName = sFileName;
                                                            final int TempMovieID = nMovieID;
                                                            final boolean isDoUpload = isUpload;
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        if (mMode == CHAT_MODE_BULK) {
                                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                                chatReceiverServiceIf.sendMovie(aTargetUserID[nIndex], TempFileUri, TempThumbnailFileName, false, -1, 0, TempMovieID, isDoUpload, mMode);

                                                                                // 一斉送信時は0.1秒待機する
                                                                                try {
                                                                                    Thread.sleep(100);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                mDispAlertFlg = false;
                                                                            }
                                                                        } else {
                                                                            chatReceiverServiceIf.sendMovie(mTargetUserID, TempFileUri, TempThumbnailFileName, false, -1, 0, TempMovieID, isDoUpload, mMode);
                                                                        }
                                                                    } catch (RemoteException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                }
                                            }else {
                                                // Text resends make the service calls on a new
                                                // thread, like the image and movie branches. In
                                                // broadcast mode each recipient adds a 100 ms sleep
                                                // there.
                                                int existState = checkSendCondition(sMsg);
                                                if (existState == 1) {
                                                    String dialogMsg = mPreference.getString("KakinStringMsg", "");
                                                    showDialog(dialogMsg, "isShowKakinStringDialog", sMsg, -1, mChatID,true);
                                                } else if (existState == 2) {
                                                    String dialogMsg = mPreference.getString("KakinMsg", "");
                                                    showDialog(dialogMsg, "isShowKakinDialog", sMsg, -1, mChatID,true);
                                                } else if (existState == 3) {
                                                    final String TempMsg = sMsg;
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                if (mMode == CHAT_MODE_BULK) {
                                                                    for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                        chatReceiverServiceIf.send(aTargetUserID[nIndex], TempMsg, false, -1, mChatID, targetSex, mMode);

                                                                        // 一斉送信時は0.1秒待機する
                                                                        try {
                                                                            Thread.sleep(100);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        mDispAlertFlg = false;
                                                                    }
                                                                } else {
                                                                    chatReceiverServiceIf.send(mTargetUserID, TempMsg, false, -1, mChatID, targetSex, mMode);
                                                                }
                                                            } catch (RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                } else {
                                                    final String TempMsg = sMsg;
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                if (mMode == CHAT_MODE_BULK) {
                                                                    for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                        chatReceiverServiceIf.send(aTargetUserID[nIndex], TempMsg, true, -1, mChatID, targetSex, mMode);

                                                                        // 一斉送信時は0.1秒待機する
                                                                        try {
                                                                            Thread.sleep(100);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        mDispAlertFlg = false;
                                                                    }
                                                                } else {
                                                                    chatReceiverServiceIf.send(mTargetUserID, TempMsg, true, -1, mChatID, targetSex, mMode);
                                                                }
                                                            } catch (RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }

                                            // 未送信メッセージを削除
                                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{tag});
                                            // サムネイルを削除
                                            if (!Uri.EMPTY.equals(photoUri) && !"".equals(sFileName)) {
                                                // Every branch above reaches this point except the
                                                // MoveApp return and the returns after the error
                                                // toasts, including the dialog branches, so the
                                                // unsent row has already been deleted by here. The
                                                // thumbnail file is removed only when the row had a
                                                // file URI and a thumbnail name; text messages skip it.
                                                ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(sFileName));
                                            }

                                            // リストを再描画する
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    mUpdateHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mCursor.requery();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        } else if (which == 1) {
                                            // 未送信メッセージを削除
                                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{tag});

                                            //未送信の場合、m_UnSendIDから削除
                                            ArrayList<Integer> DeleteUnSendID = new ArrayList<>();
                                            // Finds every position holding the tapped ID, and
                                            // tells the service to drop it from its unsent list
                                            // for each match.
                                            for (int i = 0; i < m_UnSendID.size(); i++) {
                                                if (m_UnSendID.get(i) == Integer.parseInt(tag)) {
                                                    DeleteUnSendID.add(i);
                                                    try {
                                                        chatReceiverServiceIf.removeUnSendList(Integer.parseInt(tag));
                                                    } catch (RemoteException e) {
                                                    }
                                                }
                                            }
                                            // index is an int, so List.remove(int) removes by
                                            // position, using the positions collected above.
                                            for (int index : DeleteUnSendID) {
                                                m_UnSendID.remove(index);
                                            }

                                            // 保持した未送信IDを削除する
                                            chatAdater.removeUnsendIDs(Integer.parseInt(tag));

                                            // サムネイルを削除
                                            ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(sFileName));

                                            // リストを再描画する
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    mUpdateHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mCursor.requery();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }).show();
                    }
                }
            }
        }else if(view.getId() == R.id.chat_list_thumbnail){
            // Thumbnail tags carry an action and a server chat ID: "getThumbnail:42" fetches the
            // file for server chat 42, "moveConsumeViewer:42" opens the viewer with consumption,
            // and "moveViewer:My:42" or "moveViewer:Target:42" opens it without consumption.
            String tag = (String) view.getTag();
            if(tag != null && !"".equals(tag)){
                int nDeviceChatID = 0;
                int nFileType = 0;
                if(tag.startsWith("getThumbnail:")){
                    int nServerChatID = Integer.parseInt(tag.replace("getThumbnail:", ""));
                    Cursor cursor = mDB.query(
                            "chatlog",
                            new String[]{"DeviceChatID", "FileType"},
                            "(ServerChatID=?)",
                            new String[]{String.valueOf(nServerChatID)},
                            null, null, "");
                    // If no row has this server ID, both values stay 0, and getThumbnailImage then
                    // does nothing because DeviceChatID is 0.
                    if (cursor.moveToFirst()) {
                        nDeviceChatID = cursor.getInt(0);
                        nFileType = cursor.getInt(1);
                    }
                    cursor.close();

                    getThumbnailImage(nDeviceChatID, nServerChatID, nFileType, view);
                }else if(tag.startsWith("moveConsumeViewer:")){
                    int nServerChatID = Integer.parseInt(tag.replace("moveConsumeViewer:", ""));
                    Cursor cursor = mDB.query(
                            "chatlog",
                            new String[]{"DeviceChatID", "FileType"},
                            "(ServerChatID=?)",
                            new String[]{String.valueOf(nServerChatID)},
                            null, null, "");
                    if (cursor.moveToFirst()) {
                        nDeviceChatID = cursor.getInt(0);
                        nFileType = cursor.getInt(1);
                    }
                    cursor.close();

                    consumeDuplicateViewPoint(nDeviceChatID, nServerChatID, nFileType, view);
                }else if(tag.startsWith("moveViewer:")){
                    /** ChatImageView画面遷移 */
                    Intent intent = new Intent(this, ChatImageView.class);
                    // The viewer receives the partner, the user credentials and the server chat
                    // ID, with isMyImage taken from the tag's My or Target part.
                    intent.putExtra("targetID", mTargetUserID);
                    intent.putExtra("targetName", mTargetUserName);
                    intent.putExtra("userID", mUserID);
                    intent.putExtra("userQ", mQ);
                    String sServerChatID = "";
                    if (tag.startsWith("moveViewer:My:")) {
                        sServerChatID = tag.replace("moveViewer:My:", "");
                        intent.putExtra("targetChatID", sServerChatID);
                        intent.putExtra("isMyImage", true);
                    } else {
                        sServerChatID = tag.replace("moveViewer:Target:", "");
                        intent.putExtra("targetChatID", sServerChatID);
                        intent.putExtra("isMyImage", false);
                    }

                    // FileTypeの取得
                    Cursor cursor = mDB.query(
                            "chatlog",
                            new String[]{"FileType"},
                            "(ServerChatID=?)",
                            new String[]{String.valueOf(sServerChatID)},
                            null, null, "");
                    if (cursor.moveToFirst()) {
                        nFileType = cursor.getInt(0);
                    }
                    cursor.close();
                    // FileType 1 opens the viewer in movie mode; a missing row leaves 0, which
                    // means image.
                    intent.putExtra("isMovie", (nFileType == 1) ? true : false);
                    // This path never asks the viewer to consume points; the moveConsumeViewer tag
                    // is the path that does.
                    intent.putExtra("isConsumeRequired", false);
                    Logger.d("DEBUG", "start chatImageView");

                    startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW);
                }
            }
        }else if(view.getId() == R.id.chat_list_userimage){
            // 相手のプロフィール画像をタッチした場合
            String tag = (String) view.getTag();
            if(tag != null && "targetProfImg".equals(tag)){

                // chat_prof_image_click 0 opens the partner's profile page, and 1 enlarges the
                // partner's image already shown in the list. Other values do nothing.
                int profImageClickAction = getResources().getInteger(R.integer.chat_prof_image_click);
                if(profImageClickAction == 0) {
                    if(mPageForHTML != null) {
                        Intent intent = new Intent();
                        intent.putExtra("pageTarget", "apl_profview");
                        intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\"toid="+mTargetUserID+"\"]");
                        setResult(Activity.RESULT_OK, intent);
                    }else{
                        Intent intent = new Intent(getBaseContext(), App.class);
                        intent.putExtra("pageTarget", "apl_profview");
                        intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\"toid="+mTargetUserID+"\"]");
                        startActivity(intent);
                    }
                    finish();
                }else if(profImageClickAction == 1){
                    // The first view in the list tagged targetProfImg supplies the bitmap; its
                    // drawable must be a BitmapDrawable.
                    ImageView view_prof_img = mLogList.findViewWithTag("targetProfImg");
                    Bitmap profimg = ((BitmapDrawable) view_prof_img.getDrawable()).getBitmap();
                    showProfImageDialog(profimg);
                }
            }

        }else if(view.getId() == R.id.chat_list_inner_linear){
            String tag = (String) view.getTag();
            if(tag != null && !"".equals(tag)) {
                // ビデオ着信
                // String.split treats the specifier as a regular expression. The limit of 2 splits
                // only at the first match, so data[1] keeps any later specifiers for the payload.
                String[] data = tag.split(ChatMessageCommon.getCommandSpecifier(), 2);

                String sVideoMsg = data[0];
                String sCommand = null;

                // Without a specifier, sCommand stays null and the tap does nothing.
                if (data.length > 1) {
                    sCommand = ChatMessageCommon.getCommandIdentity(data[1]);
                    sVideoMsg = ChatMessageCommon.getCommandPayload(data[1]);
                }

                if (sCommand != null && sCommand.equals("video")) {
                    // The payload is split again on the same specifier: "room" + specifier +
                    // "token" gives the room name at index 0 and the token at index 1 for the
                    // video screen.
                    String[] list = sVideoMsg.split(ChatMessageCommon.getCommandSpecifier());
                    Intent TalkRoomIntent = new Intent(this, VideoActivity.class);
                    TalkRoomIntent.setAction("ACTION_INCOMING_CALL");
                    TalkRoomIntent.putExtra("targetUserID", mTargetUserID);
                    TalkRoomIntent.putExtra("targetUserName", mTargetUserOriginalName);
                    TalkRoomIntent.putExtra("roomName", list[0]);
                    TalkRoomIntent.putExtra("token", list[1]);
                    Logger.d("Tag", "start video Activity");
                    startActivityForResult(TalkRoomIntent, CHAT_ACTIVITY_REQUEST_CODE_FROM_VIDEO);
                }
            }
        }else{
            Logger.d(Tag, "click not find view");
        }
    }

		/**
		 * Shows the bitmap in a borderless dialog on a transparent background.
		 */
		private void showProfImageDialog(Bitmap bitmap)
	{
		ImageView imageView = new ImageView(mContext);
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		// The overridden onTouchEvent dismisses on any touch that reaches the dialog itself.
		// setCanceledOnTouchOutside covers touches outside it.
		Dialog dialog = new Dialog(mContext)
		{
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
		// requestFeature has to run before setContentView, which is why it comes before the image
		// view is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(imageView);
		// The dialog takes half the screen each way: 1080x1920 gives 540x960, and FIT_XY stretches
		// the image to fill that size.
		dialog.getWindow().setLayout(x/2,y/2);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	


	/**
	 * Mode 2: sends the message to every ID in aTargetUserID on a new thread and waits 100 ms
	 * after each send there, so 10 targets take about 1 s without holding the dialog's click.
	 */
	private void sendToBulkTargets(final String SendMsg, final boolean forced, final int DeviceChatID, final int ServerChatID)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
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
				catch (android.os.RemoteException e)
				{
					e.printStackTrace();
					mDialogHandler.post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Confirmation for a text send. Yes first rechecks the partner ID, then goes either to a
	 * follow-up dialog, to apl_settle_menu for the 709 to 715 messages matched by text, or to the
	 * send. No deletes a pending row in mode 0. A checkbox is added for most types.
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
				// A partner-ID change found on confirm goes to the latest-user page; nothing is
				// sent.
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
					// Mode 1 reads the random-chat point and message keys, so its follow-up
					// dialogs use the random wording.
					int nKakinPoint = mPreference.getInt("KakinPoint", 0);
					String sKakinStringMsg = mPreference.getString("KakinMsg", "");
					if( mMode == 1)
					{
						nKakinPoint = mPreference.getInt("KakinRandomPoint", 0);
						sKakinStringMsg = mPreference.getString("RandomKakinMsg", "");
					}
					//有料文章送信
					if( nKakinPoint != 0 && DialogOffType.equals("isShowKakinStringDialog") && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1 && mPreference.getInt("KakinMode", 0) == 2)
					{
						// With KakinMode 2 and the alert setting at 1, a second dialog opens with
						// the charge message, and its checkbox writes settings_alert_point.
						// mAlertDialog is then replaced by that dialog.
						showDialog(sKakinStringMsg, "isShowKakinDialog" , SendMsg , DeviceChatID , ServerChatID, forced);
					}
					else if( nKakinPoint != 0 && DialogMsg.equals(getString(R.string.chat_confirm_708)) && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1 ) 	// 有料文章を送信しますか？が出ている場合は、この方法でよい
					{
						// Reached when DialogMsg is the chat_confirm_708 text and the alert
						// setting is 1. It opens a follow-up dialog with type Kakin, whose
						// checkbox state is later saved as a boolean preference named Kakin.
						Logger.d(Tag ,"708 OK");
						showDialog(sKakinStringMsg, "Kakin" , SendMsg , DeviceChatID , ServerChatID, forced);
					}
					else if ( nKakinPoint != 0 && DialogMsg.equals(getString(R.string.chat_confirm_709)))	// 有料文章を送信しますか→ポイントが足りない場合は、即決済メニューページへ
					{
						// 709 with points configured: the pending row is dropped and the user goes
						// to the settle menu. A DeviceChatID of -1 for a new message skips the
						// delete.
						Logger.d(Tag ,"709 OK");
						if (DeviceChatID > 0)
						{
							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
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
					else if (DialogMsg.equals(getString(R.string.chat_confirm_713)) || DialogMsg.equals(getString(R.string.chat_confirm_714)) || DialogMsg.equals(getString(R.string.chat_confirm_715)))
					{
						Logger.d(Tag ,"713~715 OK");
						if (DeviceChatID > 0)
						{
							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
						}
						// In mode 2, the settle menu is always started directly, even when the
						// activity was opened for a result.
						if( mPageForHTML != null && mMode != CHAT_MODE_BULK )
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
						// The plain confirm path: save the checkbox state, then send.
						Logger.d(Tag ,"送信処理を行う");
						//「次回からこの確認メッセージを表示しない」のチェック状態を設定値に保存する
						try
						{
							if (DialogOffType.equals("isShowKakinDialog"))
							{
								// A ticked box stores 0 and an unticked box stores 1. The
								// check*Condition methods return dialog codes only when
								// settings_alert_point is 1, so ticking the box stops those
								// dialogs from then on.
								Logger.d(Tag ,"udpate-->showalert:" +(isCheckedConfirmCheckbox?0:1));
								mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox?0:1);
							}
							else
							{
								// Any other type is used as the key of a boolean preference that
								// stores the inverse of the tick.
								mPreferenceEditor.putBoolean(DialogOffType, !isCheckedConfirmCheckbox);
							}
							mPreferenceEditor.commit();

							// Under KakinMode 1 or 3, with alerts still on, a message equal to
							// KakinStringMsg is sent with forced false. Everything else uses the
							// forced value passed in.
							if( ( mPreference.getInt("KakinMode", 0) == 1
							  || mPreference.getInt("KakinMode", 0) == 3 )
							  && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1
							  && DialogMsg.equals(mPreference.getString("KakinStringMsg", "")))
							{
								if( mMode == CHAT_MODE_BULK)
								{
									sendToBulkTargets(SendMsg, false, DeviceChatID, ServerChatID);
								}
								else
								{
									chatReceiverServiceIf.send(mTargetUserID, SendMsg, false, DeviceChatID, ServerChatID , targetSex , mMode);
								}
							}
							else
							{
								if( mMode == CHAT_MODE_BULK)
								{
									sendToBulkTargets(SendMsg, forced, DeviceChatID, ServerChatID);
								}
								else
								{
									chatReceiverServiceIf.send(mTargetUserID, SendMsg, forced, DeviceChatID, ServerChatID , targetSex , mMode);
								}
							}
							// Mode 1 keeps the typed text; other modes clear it once the send
							// calls have returned or, in mode 2, have been started.
							if( mMode != CHAT_MODE_RANDOM)
								mEditText.getText().clear();
						}
						catch (android.os.RemoteException e)
						{
							Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
					// Reset for the next dialog; the checkbox setup below sets it to false again
					// when its default is unticked.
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
				// A cancelled retry removes its pending row only in mode 0, where the list shows
				// it; new messages with ID -1 are skipped.
				if (DeviceChatID > 0 && mMode == CHAT_MODE_NORMAL)
				{
					mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
					new Thread(new Runnable()
					{
						public void run()
						{
							mUpdateHandler.post(new Runnable()
							{
								public void run()
								{
									Logger.d(Tag ,"update=" + DeviceChatID);
									// Requery, then jump to the end so the removal is visible.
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
		// No checkbox for an empty type or for isShowKakinStringDialog; every other type gets the
		// do-not-show-again box.
		if (!DialogOffType.equals("") && !DialogOffType.equals("isShowKakinStringDialog"))
		{
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			TextView textView   = new TextView(this);
			textView.setText(getString(R.string.chat_no_more_dialog_msg));
			CheckBox checkBox = new CheckBox(this);

			// The default tick follows KakinMode: 2 uses default_check_dialog_by_write, 1 and 3
			// use default_check_dialog_by_time, and anything else is ticked. An unticked default
			// also sets the field to false, so an untouched box is read correctly.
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

			// Only clicks update the field; the initial state was already copied above.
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
		// The new dialog replaces the reference held for closeDialog.
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}
	/**
	 * Confirmation for an image send. The 709 text goes to the settle menu after removing the row
	 * and its thumbnail; otherwise the image is sent on a worker thread. No removes the pending
	 * row and its thumbnail in every mode.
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

				// The partner-ID recheck happens on the click, before any send or delete.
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
						// The thumbnail name is read before the row is deleted, so the file can
						// still be located afterwards.
						Logger.d(Tag ,"1709 OK");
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
							// Only isShowKakinDialog saves the checkbox state; other types save
							// nothing here.
							mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox?0:1);
							mPreferenceEditor.commit();
						}

						new Thread( new Runnable()
						{
							public void run()
							{
								// isMainPhoto is true when AlbumID is 0 and is passed as
								// sendImage's upload flag, as in the resend path.
								final boolean isMainPhoto = ( AlbumID == 0? true:false );
								try
								{
									if( mMode == CHAT_MODE_BULK)
									{
										for( int i = 0 ; i < aTargetUserID.length ; i++ )
										{
											// Each recipient is resolved through
											// TargetOfChangeChatState on this worker thread before
											// its send.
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
									// The error toast is posted to the main thread; the extra
									// thread only makes the post.
									new Thread(new Runnable()
									{
										public void run()
										{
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
				// Unlike showDialog, cancelling here removes the pending row and its thumbnail in
				// any mode, when the ID is positive.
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

		// Any non-empty type gets the checkbox, isShowKakinStringDialog included.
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
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}

	/**
	 * Confirmation before downloading a received image. Yes on the 709 text goes to the settle
	 * menu; otherwise it saves the checkbox state and calls getImage with the given IDs. No only
	 * resets the checkbox state.
	 */
	private void showDialogForViewImage(String DialogMsg, String DialogOffType,
	                                    final int DeviceChatID, final int ServerChatID,
	                                    final boolean forced) {
		Logger.d(Tag, "showDialogForViewImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								// Here the 709 branch needs KakinViewChatImagePoint to be
								// non-zero; with 0, the same text falls through to getImage.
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
									if (DialogOffType.equals("isShowKakinDialog")) {
										mPreferenceEditor.putInt("settings_alert_point",
												isCheckedConfirmCheckbox ? 0 : 1);
										mPreferenceEditor.commit();
									}
									// Runs on the click thread; a RemoteException becomes a long
									// error toast.
									try {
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
		// mAlertDialog always holds the most recently created dialog. A new call replaces the
		// reference without dismissing the previous dialog.
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}

	/**
	 * Movie counterpart of showDialogForSendImage. The send runs on a worker thread, with MovieID
	 * 0 setting sendMovie's overwrite flag.
	 */
	private void showDialogForSendMovie(String DialogMsg, String DialogOffType,
	                                    final int DeviceChatID, final int ServerChatID, final boolean forced,
	                                    final int MovieID, final Uri ImageUri, final String ThumbnailFileName) {
		Logger.d(Tag, "showDialogForSendMovie");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The partner-ID check is skipped entirely when the API returns no
								// change data.
								if (IsChangeChatState()) {
									Intent intent = new Intent(getBaseContext(), App.class);
									intent.putExtra("pageTarget", "apl_latestuser");
									intent.putExtra("urlParam",
											"[\"" + "id=" + mUserID + "\""
													+ ",\"" + "Q=" + mQ + "\""
													+ "]");
									startActivity(intent);
								} else {
									// The 709 text with KakinSendChatMoviePoint set removes the
									// row and its thumbnail, then goes to the settle menu.
									if (mPreference.getInt("KakinSendChatMoviePoint", 0) != 0 &&
											DialogMsg.equals(getString(R.string.chat_confirm_709))) {
										Logger.d(Tag, "1909 OK");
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
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// MovieID 0 marks a movie without a server ID, and
													// sendMovie is told to overwrite the database entry.
													boolean overwriteDBEntry = false;
													if (MovieID == 0) {
														overwriteDBEntry = true;
													}
													if (mMode == CHAT_MODE_BULK) {
														int size = aTargetUserID.length;
														for (int i = 0; i < size; i++) {
															aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
															chatReceiverServiceIf.sendMovie(aTargetUserID[i],
																	ImageUri, ThumbnailFileName,
																	forced, DeviceChatID, ServerChatID,
																	MovieID, overwriteDBEntry, mMode);
															try {
																Thread.sleep(100);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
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
							// Cancel removes the pending row and its thumbnail, requeries, and
							// jumps to the last row.
							public void onClick(DialogInterface dialog, int whichButton) {
								Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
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
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}

	/**
	 * Movie counterpart of showDialogForViewImage, keyed on KakinViewChatMoviePoint and calling
	 * getMovie.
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
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}

	/**
	 * Confirmation before opening a media item again with consumption. FileType 0 checks the image
	 * view point and anything else the movie view point; Yes then opens the viewer with
	 * isConsumeRequired true.
	 */
	private void showDialogForConsumeDuplicateViewPoint(String DialogMsg, String DialogOffType,
	                                                    final int DeviceChatID, final int ServerChatID, final boolean forced, final int FileType) {
		Logger.d(Tag, "showDialogForConsumeDuplicateViewPoint");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
				.setPositiveButton(getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								String pointString;
								// Only the preference key differs between image and movie:
								// FileType 0 reads KakinViewChatImagePoint, and 1 or any other
								// value reads KakinViewChatMoviePoint.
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

									// The viewer receives the same extras as the tap path, but
									// with isConsumeRequired true and isMyImage false.
									Intent intent = new Intent(chatActivity.this, ChatImageView.class);
									intent.putExtra("targetID", mTargetUserID);
									intent.putExtra("targetName", mTargetUserName);
									intent.putExtra("userID", mUserID);
									intent.putExtra("userQ", mQ);
									intent.putExtra("targetChatID", String.valueOf(ServerChatID));
									intent.putExtra("isMyImage", false);
									intent.putExtra("isMovie", (FileType == 1)); // 0=画像, 1=動画
									intent.putExtra("isConsumeRequired", true);
									startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW);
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
		mAlertDialog = ad.create();
		mAlertDialog.show();
	}

	/**
	 * Shown for the limit codes. Yes removes the pending row and goes to the settle menu. No in
	 * modes 0 and 1 removes the row, refreshes the list and leaves the chat; in mode 2, No only
	 * closes the dialog.
	 */
	private void showDialogForChatLimit(String DialogMsg, final int DeviceChatID) {

		Logger.d(Tag, "showDialogForChatLimit");

		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.chat_limit_yes_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				
				Logger.d(Tag, "713~715 OK");		
				// Rows are deleted only for positive IDs; new messages carry -1.
				if (DeviceChatID>0) {
					mDB.delete("chatlog", "DeviceChatID=?",
							new String[] { String.valueOf(DeviceChatID) });
				}
				
				// In mode 2, the settle menu is started directly rather than returned through
				// setResult.
				if (mPageForHTML != null
						&& mMode != CHAT_MODE_BULK) {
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
						if (mMode != CHAT_MODE_BULK){
							if (DeviceChatID>0) {
								mDB.delete("chatlog", "DeviceChatID=?",
										new String[] { String.valueOf(DeviceChatID) });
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
								
							
							// No returns to the page that opened the chat, with its original
							// parameters, or starts App when no page was given.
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
		mAlertDialog = ad.setMessage(DialogMsg).create();
		mAlertDialog.show();

	}

	/**
	 * Random-limit notice with a single Yes button; it removes the pending row and keeps the
	 * screen open.
	 */
	private void showDialogForRandomChatLimit(String DialogMsg, final int DeviceChatID) {
		mAlertDialog = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (DeviceChatID>0) {
					mDB.delete("chatlog", "DeviceChatID=?",new String[] { String.valueOf(DeviceChatID) });
				}
			}
		}).setMessage(DialogMsg).create();
		mAlertDialog.show();

	}	
	
	/**
	 * Scans ActivityManager's running-service list for a class name match. The lifecycle methods
	 * here call Utility.isServiceRunning instead.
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
	 * Picks the confirmation needed before sending chatText. It returns 1 when the RegExp_Kakin
	 * pattern matches, KakinStringPoint is non-zero and KakinType is 1; 2 for KakinMode 2; 3 for
	 * KakinMode 1 or 3; and 0 otherwise. Cases 2 and 3 also need settings_alert_point to be 1.
	 * Example: KakinMode 2, KakinPoint 10 and alert 1 with no match gives 2.
	 */
	public int checkSendCondition(String chatText) {
		int KakinPointForCheck;
		if (mMode == 1)
			KakinPointForCheck = mPreference.getInt("KakinRandomPoint", 0);
		else
			KakinPointForCheck = mPreference.getInt("KakinPoint", 0);

		// 文字列参照の有料文字列マッチ
		int return_int;
		// The pattern is compiled even when the preference is empty. An empty pattern matches any
		// text, which is why the condition below checks for an empty preference separately.
		Pattern p1 = Pattern.compile(mPreference.getString(
				"RegExp_Kakin", ""));
		Matcher mt1 = p1.matcher(chatText);

		// find() matches anywhere in the text, so a single matching word selects result 1.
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
			// Case 2 uses the mode-specific point read above; mode 1 reads KakinRandomPoint.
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
			// Case 3 reads KakinPoint in every mode.
			return_int = 3;
		} else {
			return_int = 0;
		}
		// isSettleContinue true overrides every case with 0, so sends go out directly with forced
		// true.
		return !mPreference.getBoolean("isSettleContinue", false) ? return_int
				: 0;
	}


	/**
	 * Returns 1 when KakinViewChatImagePoint is set under KakinMode 2, and 2 when KakinPoint is
	 * set under KakinMode 1 or 3. Both need alerts on, with settings_alert_point at 1; otherwise
	 * it returns 0. isSettleContinue forces 0.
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

	/**
	 * Same rules as checkViewImageCondition, using KakinViewChatMoviePoint for the mode 2 case.
	 */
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
	
	/**
	 * Same rules, keyed on KakinSendChatImagePoint. A result of 1 shows showDialogForSendImage, 2
	 * sends with forced false, and 0 sends with forced true.
	 */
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
	
	/**
	 * Same rules, keyed on KakinSendChatMoviePoint, for the movie send paths.
	 */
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
	
	/**
	 * Builds a profile dialog: the partner's image as a scaled icon, the name as title, and a list
	 * whose first row is the comment, followed by rows parsed from TargetUser_ProfileData.
	 */
	public void showProfileDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		Dialog_ProfileAdapter profileAdapter;

		LayoutInflater inflater = LayoutInflater.from(this);
		// レイアウトを設定
		View layout = inflater.inflate(R.layout.profile_dialog, null);
		ListView profileList = layout.findViewById(R.id.profileList);

		// Falls back to the profimg file only when no bitmap is cached yet. A read failure leaves
		// it null, and the icon step below then skips.
		if (mTargetProfImg == null) {
			// アイコン読み込み
			String file_path = mExternalPath.getAbsolutePath() 
					+ getString(R.string.storage_path) 
					+ "profimg" + mTargetUserID;
			try (FileInputStream in = new FileInputStream(new File(file_path))) {
				mTargetProfImg = BitmapFactory
						.decodeStream(in);
			} catch (IOException e) {

			}
		}

		try {
			int width = mTargetProfImg.getWidth();
			int height = mTargetProfImg.getHeight();
			// Scales to fit 150 px keeping the aspect: 300x600 gives ratios 0.5 and 0.25, the
			// smaller ratio wins, and the icon becomes 75x150.
			float prof_image_size = 150;
			final float scaleWidth = (prof_image_size / width);
			final float scaleHeight = (prof_image_size / height);
			float rate = Math.min(scaleWidth, scaleHeight);

			Matrix matrix = new Matrix();
			matrix.postScale(rate, rate);

			Bitmap icon = Bitmap.createBitmap(mTargetProfImg, 0, 0, width, height,
					matrix, true);

			// A null bitmap throws inside this block, and the catch leaves the dialog without an
			// icon.
			ad.setIcon(new BitmapDrawable(icon));
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		ad.setTitle(mTargetUserName);
		ArrayList<Dialog_ProfileRow> rows = new ArrayList<Dialog_ProfileRow>();
		Dialog_ProfileRow row = new Dialog_ProfileRow();

		row.setTitle(getString(R.string.dialog_list_msg_profile_comment));
		row.setContent(Utility.replaceUnicodeToEmoji(
				mPreference.getString("TargetUser_Comment", "")));
		rows.add(row);

		// The data is tab-separated entries of title,content: "Age,20\tArea,North" gives two rows
		// after the comment row.
		if (!mPreference.getString("TargetUser_ProfileData", "").equals("")) {
			String[] profile_list = mPreference.getString(
					"TargetUser_ProfileData", "").split("\t");
			for (int i = 0; i < profile_list.length; i++) {
				// Only the first comma splits title from content; text after a second comma is
				// dropped.
				String[] profile_item_info = profile_list[i].split(",");
				row = new Dialog_ProfileRow();
				row.setTitle(profile_item_info[0]);
				// An entry with no comma, or nothing after it, has empty content.
				row.setContent(profile_item_info.length > 1 ? profile_item_info[1] : "");
				rows.add(row);
			}

			profileAdapter = new Dialog_ProfileAdapter(this, 0, rows);
			profileList.setAdapter(profileAdapter);

			// Sizes the list to show every row without scrolling inside the dialog. measure(0,0)
			// measures each row with an unspecified size. Example: 3 rows of 40 px and a 1 px
			// divider give 120 + 1*(3-1) = 122.
			ViewGroup.LayoutParams params = profileList.getLayoutParams();
			int totalHeight = 0;
			for (int i = 0; i < profileAdapter.getCount(); i++) {
				View listItem = profileAdapter.getView(i, null, profileList);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			params.height = totalHeight
					+ (profileList.getDividerHeight() * (profileList.getCount() - 1));
			profileList.setLayoutParams(params);

		}

		ad.setPositiveButton(mContext.getString(R.string.dialog_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setView(layout).show();

	}

	/**
	 * Downloads a received image or movie. It first checks for a partner-ID change and for age
	 * certification, then lets the matching check*Condition decide: 1 shows a dialog, 2 fetches
	 * with forced false, and 0 fetches with forced true.
	 */
	private void getThumbnailImage(int DeviceChatID, int ServerChatID,
			int filetype, View v) {
		if (IsChangeChatState()) {
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget", "apl_latestuser");
			intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ
					+ "\"]");
			startActivity(intent);
		} else {
			// Uncertified users get a prompt that opens App; nothing is fetched.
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
				// Both IDs must be known locally and on the server. If either is 0, nothing
				// happens and the keyboard is left as it is.
				if (ServerChatID != 0 && DeviceChatID != 0) {
					if (filetype == 0) {
						{
							// 画像＆動画課金チェック
							int point_exception = checkViewImageCondition();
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
					// The keyboard is hidden after the request or dialog, using the tapped view's
					// window token.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} catch (RemoteException e) {
				Toast.makeText(getApplicationContext(), R.string.msg_error,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens an already viewed item again with consumption. It runs the same partner and age
	 * checks, then either shows a confirm dialog when the condition is 1 or opens the viewer at
	 * once with isConsumeRequired true.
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
			// Any condition other than 1, including 2, opens the viewer directly.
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
							startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW);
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
							startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW);
						}
					}
				}

				// HALT SoftKey
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}	



	/**
	 * Stores what the launched screen returned. Camera, gallery and select results set the pending
	 * fields that onServiceConnected sends after rebinding; viewer and video results reload the
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.d("Resultcode", String.valueOf(resultCode));

		switch (requestCode) {
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA:
				// カメラから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from Camera");
					// The camera writes to a temp file prepared by launchCameraFileProvider, so
					// the URI comes from ImageCommon rather than from data.
					mSendImageUri = mImageCommon.getCameraTempFileUri();
				}
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_GALLERY:
				// ギャラリーから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from image Gallary");
					// A cancelled or empty pick leaves the pending URI as it was.
					Uri imageUri = (data != null ? data.getData() : null);
					if (imageUri != null)
						mSendImageUri = imageUri;
				}
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW:
				reload();
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_VIDEO:
				reload();
				break;
			// Request code 40 also triggers a reload; no launcher in this class uses it.
			case 40:
				reload();
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_MOVIE_GALLERY:
				// ギャラリーから帰ってきた場合の処理
				if (resultCode == RESULT_OK) {
					Logger.d("App", "return from movie Gallary");
					Uri movieUri = (data != null ? data.getData() : null);
					if (movieUri != null)
						mSendMovieUri = movieUri;
				}
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_IMAGE:
				{
					Logger.d("App", "return from select image");
					if (resultCode == RESULT_OK) {
						if (data != null) {
							// A missing SendID extra reads as 0, which onServiceConnected treats
							// as nothing to send.
							mSendOperatorAlbumID = data.getExtras().getInt("SendID");
						}
					}
				}
				break;
			case CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_MOVIE:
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

    /**
     * 別アプリMOVE
     */
    private void MovePriorApp() {
        // Builds the other-app page request. ArrayList.toString joins the quoted items, so Q abc
        // and id 123 give ["Q=abc", "id=123", "os=1"], an array-shaped string used as urlParam.
        List<String> URLQueryParam = new ArrayList<>();
        URLQueryParam.add("\"Q=" + mQ + "\"");
        URLQueryParam.add("\"id=" + mUserID + "\"");

        URLQueryParam.add("\"os=" + "1" + "\"");
        String sPageTarget = "apl_inform_new_app";

        // A stored PriorID adds a fourth item and switches the page to apl_inform_prior_app.
        if (!mPreference.getString("PriorID", "").equals("")) {
            URLQueryParam.add("\"" + "priorid" + "=" + mPreference.getString("PriorID", "") + "\"");
            sPageTarget = "apl_inform_prior_app";
        }
        String sURLQuery = URLQueryParam.toString();

        // Returned through setResult when the activity was opened for a result, otherwise started
        // directly; either way this screen finishes.
        if (mPageForHTML != null) {
            Intent intent = new Intent();
            intent.putExtra("pageTarget", sPageTarget);
            intent.putExtra("urlParam", sURLQuery);
            setResult(RESULT_OK, intent);
        } else {
            Intent intent = new Intent(getBaseContext(), App.class);
            intent.putExtra("pageTarget", sPageTarget);
            intent.putExtra("urlParam", sURLQuery);
            startActivity(intent);
        }
        finish();
    }

    /**
     * ダイアログを閉じる
     */
    public void closeDialog() {
        // Dismisses only the last dialog stored in mAlertDialog; dialogs shown without being
        // stored are unaffected.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * チャットの利用者変更チェック
     *
     * @return true - 利用者IDが変わっている false - 利用者IDが変わっていない
     */
    public boolean IsChangeChatState() {
        // Asks the server whether the partner's ID has changed and rewrites chatlog for each
        // change. It returns true only when the rewritten rows point mTargetUserID at a new ID.
        // When no rows match, mTargetUserID is still updated to the new ID, but false is returned.
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", "GetChangeChatState");
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("FreeUserID", mTargetUserID);
        JSONObject res = Utility.getAPIResult(mContext, pairs);
        JSONArray jsonFreeUsers = null;
        // A null response or a missing data array becomes an empty array, so the method returns
        // false and changes nothing.
        try {
            jsonFreeUsers = res.getJSONArray("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
            jsonFreeUsers = new JSONArray();
        } catch (NullPointerException e) {
            jsonFreeUsers = new JSONArray();
        }

        String sBeforeChangeTargetUserID = mTargetUserID;
        boolean blIsChangeChatState = false;
        for (int cnt = 0; cnt < jsonFreeUsers.length(); cnt++) {
            // チャットテーブルを更新
            ContentValues values = new ContentValues();
            try {
                // TargetUserIDを値変更
                JSONObject user = jsonFreeUsers.getJSONObject(cnt);
                String sBeforeUserID = user.getString("BeforeUserID");
                String sAfterUserID = user.getString("AfterUserID");
                String sTargetUserID = user.getString("TargetUserID");
                // BeforeUserID may list several old IDs. "11,12" with TargetUserID T gives the
                // arguments [11, 12, T, 0] for a where clause with IN(?,?), the UserID test and
                // Del.
                String[] asBeforeUserID = sBeforeUserID.split(",");

                // 最終引数の順番に注意
                String sWhereParams = sBeforeUserID + "," + sTargetUserID + ",0";
                Logger.d(Tag, "sWhereParams:" + sWhereParams);
                // The order matters: the old IDs fill the IN list, then the JSON TargetUserID
                // fills the single ID test, and then 0 fills Del.
                String[] asWhereParams = sWhereParams.split(",");
                values.put("TargetUserID", sAfterUserID);

                // One placeholder per old ID: for two IDs, the string grows to ",?,?" and the
                // substring drops the leading comma.
                String sIn = "";
                for (int i = 0; i < asBeforeUserID.length; i++) {
                    sIn = sIn + "," + "?";
                }
                sIn = sIn.substring(1);

                // The first update rewrites rows sent to an old ID, and the second rewrites rows
                // received from one. Both reuse the same argument array.
                String sParam = "(TargetUserID IN(" + sIn + ") AND UserID =?) AND Del=?";
                mDB.update("chatlog", values, sParam, asWhereParams);

                ContentValues sChangeValues = new ContentValues();
                sChangeValues.put("UserID", sAfterUserID);
                String sChangeParam = "(UserID IN(" + sIn + ") AND TargetUserID =?) AND Del=?";

                mDB.update("chatlog", sChangeValues, sChangeParam, asWhereParams);

                Logger.d(Tag, "sParam:" + sParam);
                Logger.d(Tag, "sChangeParam:" + sChangeParam);

                Logger.d(Tag, "sAfterUserID:" + sAfterUserID);

                // Rows now addressed to the new ID from this user; a match means the rewrite took
                // effect.
                Cursor dbcursor_Target = mDB.query("chatlog",
                        new String[]{"TargetUserID"},
                        "(TargetUserID=? AND UserID=?) AND Del=?",
                        new String[]{sAfterUserID, mUserID, "0",},
                        null,
                        null,
                        "Status DESC, Date ASC, DeviceChatID ASC");

                // カーソルの先頭へ
                boolean hasRow = dbcursor_Target.moveToFirst();
                // Every matching row holds sAfterUserID in TargetUserID, so after the loop
                // mTargetUserID equals the new ID when any row exists.
                while (hasRow) {
                    mTargetUserID = dbcursor_Target.getString(0);
                    hasRow = dbcursor_Target.moveToNext();
                }
                dbcursor_Target.close();
                Logger.d(Tag, "mTargetUserID_tani:" + mTargetUserID);
                Logger.d(Tag, "BeforeChangeTargetUserID_tani:" + sBeforeChangeTargetUserID);

                // Compared with the ID held before this call. With no matching rows, mTargetUserID
                // still equals the old ID, and the else branch sets it to sAfterUserID without
                // reporting a change.
                if (mTargetUserID != null) {
                    if (!mTargetUserID.equals(sBeforeChangeTargetUserID)) {
                        blIsChangeChatState = true;
                    } else {
                        // 変更後の利用者IDに揃える
                        if (!mTargetUserID.equals(sAfterUserID)) {
                            mTargetUserID = sAfterUserID;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return blIsChangeChatState;
    }

    /**
     * チャットの変更対象の利用者IDを返す
     */
    public String TargetOfChangeChatState(String paramTargetUserID) {
        // Same server query and chatlog rewrite as IsChangeChatState, but for an arbitrary ID. It
        // returns the new ID when rows exist for it, and otherwise the ID passed in. mTargetUserID
        // is not touched.
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", "GetChangeChatState");
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("FreeUserID", paramTargetUserID);
        JSONObject res = Utility.getAPIResult(mContext, pairs);
        JSONArray jsonFreeUsers = null;
        // Starts as the input, so an empty reply or an unchanged ID returns it as it was.
        String sFreeUserID = paramTargetUserID;
        try {
            jsonFreeUsers = res.getJSONArray("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
            jsonFreeUsers = new JSONArray();
        } catch (NullPointerException e) {
            jsonFreeUsers = new JSONArray();
        }

        for (int cnt = 0; cnt < jsonFreeUsers.length(); cnt++) {
            // チャットテーブルを更新
            ContentValues values = new ContentValues();
            try {
                // TargetUserIDを値変更
                JSONObject user = jsonFreeUsers.getJSONObject(cnt);
                String sBeforeUserID = user.getString("BeforeUserID");
                String sAfterUserID = user.getString("AfterUserID");
                String sTargetUserID = user.getString("TargetUserID");
                String[] asBeforeUserID = sBeforeUserID.split(",");

                // 最終引数の順番に注意
                String sWhereParams = sBeforeUserID + "," + sTargetUserID + ",0";
                Logger.d(Tag, "sWhereParams:" + sWhereParams);
                String[] asWhereParams = sWhereParams.split(",");
                values.put("TargetUserID", sAfterUserID);

                String sIn = "";
                for (int i = 0; i < asBeforeUserID.length; i++) {
                    sIn = sIn + "," + "?";
                }
                sIn = sIn.substring(1);

                String sParam = "(TargetUserID IN(" + sIn + ") AND UserID =?) AND Del=?";
                mDB.update("chatlog", values, sParam, asWhereParams);

                ContentValues sChangeValues = new ContentValues();
                sChangeValues.put("UserID", sAfterUserID);
                String sChangeParam = "(UserID IN(" + sIn + ") AND TargetUserID =?) AND Del=?";

                mDB.update("chatlog", sChangeValues, sChangeParam, asWhereParams);

                Logger.d(Tag, "sParam:" + sParam);
                Logger.d(Tag, "sChangeParam:" + sChangeParam);

                Logger.d(Tag, "sAfterUserID:" + sAfterUserID);

                Cursor dbcursor_Target = mDB.query("chatlog",
                        new String[]{"TargetUserID"}, "(TargetUserID=? AND UserID=?) AND Del=?",
                        new String[]{sAfterUserID, mUserID, "0",},
                        null,
                        null,
                        "Status DESC, Date ASC, DeviceChatID ASC");

                // カーソルの先頭へ
                boolean hasRow = dbcursor_Target.moveToFirst();
                while (hasRow) {
                    sFreeUserID = dbcursor_Target.getString(0);
                    hasRow = dbcursor_Target.moveToNext();
                }
                dbcursor_Target.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return sFreeUserID;
    }

    /**
     * 画面を再読み込みする
     */
    public void reload() {
        // Restarts the screen with its original intent. overridePendingTransition(0,0) around
        // finish and start, plus FLAG_ACTIVITY_NO_ANIMATION, suppresses both transitions.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * 権限取得の結果を受け取る
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to the current PermissionRequest, which reports back through
        // PermissionCallback.
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 権限取得の結果を受け取る
     *
     * @param result {@link PermissionRequest.PermissionCallbacks}
     */
    @Override
    public void PermissionCallback(int result) {
        // result 1 is a denial. A denied camera request (code 100) keeps the screen open; any
        // other denial, such as the startup code 30, finishes it. A grant for 100 opens the
        // camera.
        if (result == 1) {
            //許可されなかった場合、カメラ以外の要求なら終了する
            if (mPermission.request_code != 100) {
                finish();
            }
        } else if (mPermission.request_code == 100) {
            //カメラの許可ができた場合、カメラを起動する
            launchCamera();
        }
    }

    /**
     * カメラを表示する
     */
    private void launchCamera() {
        // The adapter is cleared only in mode 0, the only mode that creates chatListAdapter.
        if (mMode == CHAT_MODE_NORMAL) {
            chatListAdapter.clear();
        }
        // The returned intent targets a file through the FileProvider; onActivityResult reads that
        // file's URI from ImageCommon.
        Intent intent = mImageCommon.launchCameraFileProvider();
        startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA);
    }

    /**
     * 送信中の動画チャットがあるか調べる
     *
     * @return 2 - ある 3 - ない 1 - エラー
     */
    private int checkExistSendingMovieChat() {
        // Looks for a movie row still at Status 0 for the partner, leaving out rows already known
        // as unsent. Example: m_UnSendID [5,9] gives "FileType=1 AND Status=0 AND TargetUserID=?
        // AND DeviceChatID NOT IN(?,?)" with the arguments [target, "5", "9"].
        String sWhere;
        int nRet = CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR;

        try {
            sWhere = "FileType=1 AND Status=0 AND TargetUserID=?";

            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(String.valueOf(mTargetUserID));
            // Each unsent ID adds one placeholder and one argument, kept in the same order.
            Iterator<Integer> iter = m_UnSendID.iterator();
            String sNotDeviceChatID = "";
            while (iter.hasNext()) {
                int nDeviceChatID = iter.next();

                if (sNotDeviceChatID != "") {
                    sNotDeviceChatID += ",";
                }
                sNotDeviceChatID += "?";
                arrayList.add(String.valueOf(nDeviceChatID));
            }

            if (sNotDeviceChatID != "") {
                sWhere += " AND DeviceChatID NOT IN(" + sNotDeviceChatID + ")";
            }

            Cursor dbcursor = mDB.query(
                    "chatlog", new String[]{"DeviceChatID"}, sWhere,
                    arrayList.toArray(new String[]{}), null, null, "");

            //カーソルの先頭へ
            boolean hasRow = dbcursor.moveToFirst();
            // Only whether a row exists matters, so the cursor is closed right after moveToFirst.
            dbcursor.close();
            if (hasRow)
                nRet = CHECK_EXIST_SENDING_MOVIE_CHAT_YES;
            else
                nRet = CHECK_EXIST_SENDING_MOVIE_CHAT_NO;
        } catch (Exception e) {
        }
        return nRet;
    }

    /**
     * API実行の結果
     *
     * @param mode APIのモード
     * @return boolean true - 成功 false - 失敗
     */
    public boolean checkCall(String mode) {
        // Posts mode with the caller and partner IDs, the package and os 1. It returns Result; a
        // false or missing Result shows the error dialog with Message and RedirectTo.
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", mode);
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("From", mUserID);
        pairs.put("TargetUserId", mTargetUserID);
        pairs.put("package", recieverBridge.getPackageName());
        pairs.put("os", "1");

        JSONObject msg = Utility.getAPIResult(mContext, pairs);

        boolean Result = false;
        String Message = "";
        String RedirectTo = "";
        // A null response leaves Result false, so the error dialog opens with an empty message.
        if (msg != null) {
            try {
                Result = msg.getBoolean("Result");
                Message = msg.getString("Message");
                RedirectTo = msg.getString("RedirectTo");
            } catch (JSONException e) {
                Logger.d(Tag, "finish due to failure get acceccToken");
                // A reply missing a field finishes the screen, and still shows the error dialog,
                // because Result stays false unless it was already parsed.
                finish();
            }
        }

        if (!Result) {
            showCallErrorDialog(Message, RedirectTo);
            return false;
        }
        return true;
    }


    /**
     * 通話エラー時のダイアログ表示
     *
     * @param message     ダイアログに表示するメッセージ
     * @param nextPageTag 移動先のタグ
     */
    private void showCallErrorDialog(String message, String nextPageTag) {
        // Stored in a field because the Yes handler reads it later. An empty page makes Yes do
        // nothing.
        mErrorMovePage = nextPageTag;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens App on the redirect page with the id and Q parameters.
                        if (!"".equals(mErrorMovePage)) {
                            Intent intent = new Intent(getBaseContext(), App.class);
                            intent.putExtra("pageTarget", mErrorMovePage);
                            String sURLQuery = "[\"id="
                                    + mUserID
                                    + "\","
                                    + "\"Q="
                                    + mQ
                                    + "\""
                                    + "]";
                            intent.putExtra("urlParam", sURLQuery);
                            startActivity(intent);
                        }
                    }
                });
        builder.setMessage(message);
        // 次のページが無い場合の、いいえで何もせず終る処理は無し
        if (!"".equals(mErrorMovePage))
            builder.setNegativeButton(R.string.dialog_no, null);
        // The dialog can't be dismissed with back or an outside tap; only a button closes it.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * target user当該アプリ名を取得
     *
     * @return app name
     */
    private String getTargetUserAppNameInChat() {
        // Returns the AppName field, or an empty string when the request fails or the field is
        // missing.
        String appName = "";
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", "getTargetUserAppNameInChat");
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("targetId", mTargetUserID);

        JSONObject msg = Utility.getAPIResult(mContext, pairs);
        if (msg != null) {
            try {
                appName = msg.getString("AppName");
            } catch (JSONException e) {

            }
        }
        return appName;
    }

    /**
     * チャット入力、最大文字数を制限する
     */
    class ChatMaxLengthFilter implements InputFilter {
        /**
         * Limit in Shift_JIS bytes, taken from the ChatMaxLength preference when the filter is
         * created.
         */
        private int nMaxLength;


        public ChatMaxLengthFilter(int nMaxLength) {
            this.nMaxLength = nMaxLength;
        }

        /**
         * Builds the text that would result from the edit and measures it in Shift_JIS bytes.
         * Returning "" rejects the whole insertion, and null accepts it. Example: with a limit of
         * 4, "abc" plus "de" at the end makes "abcde", 5 bytes, and the edit is rejected.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String strInputText;
            int nByteCnt = 0;

            try {
                strInputText = dest.toString();
                String strBefor = strInputText.substring(0, dstart);
                String strBehind = strInputText.substring(dend);
                String strTotal = strBefor + source + strBehind;
                // Any exception leaves the count at 0, which accepts the edit.
                nByteCnt = strTotal.getBytes("SJIS").length;
            } catch (Exception e) {
            }

            if (nMaxLength < nByteCnt) {
                return "";
            }

            return null;
        }
    }

    /**
     * オペレーター画像・動画を送信する
     */
    private class sendOperatorProcess extends Thread {
        /**
         * Album and movie IDs are sent together in one sendOperatorImage call per recipient.
         */
        private int sendAlbumID;
        private int sendMovieID;

        public sendOperatorProcess(int sendAlbumID, int sendMovieID) {
            this.sendAlbumID = sendAlbumID;
            this.sendMovieID = sendMovieID;
        }

        /**
         * Mode 2 resolves each recipient, sends, and waits 100 ms between recipients; other modes
         * make a single call. RemoteException is only logged.
         */
        @Override
        public void run() {
            Logger.d(Tag, "run sendOperatorProcess");
            try {
                if (mMode == CHAT_MODE_BULK) {

                    int UserIdLen = aTargetUserID.length;

                    // 複数人に送る
                    for (int iCount = 0; iCount < UserIdLen; iCount++) {
                        aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);
                        chatReceiverServiceIf.sendOperatorImage(aTargetUserID[iCount],
                                sendAlbumID, sendMovieID, mMode);
                        // 連続送信の間隔を空ける
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mDispAlertFlg = false;
                    }

                } else {

                    chatReceiverServiceIf.sendOperatorImage(mTargetUserID, sendAlbumID, sendMovieID,
                            mMode);

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 動画ファイル送信
     */
    private class sendMovieProcess extends Thread {
        /** 送信する動画のURI */
        private Uri sendFileUri = Uri.EMPTY;

        /**
         * The URI checked by run; Uri.EMPTY makes run do nothing.
         */
        public sendMovieProcess(Uri filePath) {
            sendFileUri = filePath;
        }

        /**
         * Runs checkSendMovieCondition off the main thread. Result 1 posts the confirm dialog, 2
         * sends with forced false, and 0 sends with forced true. Each send passes device ID -1,
         * server ID 0, movie ID 0 and overwrite true.
         */
        @Override
        public void run() {
            Logger.d(Tag, "run sendMovieProcess");

            // 送信ファイルURIが正しいかチェック
            if (!Uri.EMPTY.equals(sendFileUri)) {
                try {

                    // 動画の送信ができるかチェック
                    int condition = checkSendMovieCondition();

                    // Dialogs must be shown on the main thread, so the dialog call is posted to
                    // mDialogHandler, with the URI and an empty thumbnail name.
                    if (condition == 1) {
                        // 確認ダイアログを表示する
                        Thread sendThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mDialogHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogForSendMovie(
                                                mPreference.getString("KakinSendMovieMsg", ""),
                                                "isShowKakinDialog", -1,
                                                mChatID, true, 0, sendFileUri, "");
                                    }
                                });
                            }
                        });
                        sendThread.start();
                    } else if (condition == 2) {

                        // Mode 2 resolves and sends per recipient, with a 100 ms pause; IDs are
                        // written back into aTargetUserID.
                        if (mMode == CHAT_MODE_BULK) {
                            // 複数人に送る
                            int UserIdLen = aTargetUserID.length;

                            for (int iCount = 0; iCount < UserIdLen; iCount++) {
                                aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);

                                chatReceiverServiceIf.sendMovie(aTargetUserID[iCount], sendFileUri, "",
                                        false, -1, 0, 0, true,
                                        mMode);

                                // 連続送信の間隔を空ける
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mDispAlertFlg = false;
                            }

                        } else {

                            chatReceiverServiceIf.sendMovie(mTargetUserID, sendFileUri, "", false, -1,
                                    0, 0, true, mMode);

                        }
                    } else {

                        if (mMode == CHAT_MODE_BULK) {
                            // 複数人に送る
                            int UserIdLen = aTargetUserID.length;

                            for (int iCount = 0; iCount < UserIdLen; iCount++) {
                                aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);

                                chatReceiverServiceIf.sendMovie(aTargetUserID[iCount], sendFileUri, "",
                                        true, -1, 0, 0, true,
                                        mMode);

                                // 連続送信の間隔を空ける
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mDispAlertFlg = false;
                            }

                        } else {

                            chatReceiverServiceIf.sendMovie(mTargetUserID, sendFileUri, "", true, -1, 0,
                                    0, true, mMode);

                        }
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 画像ファイル送信
     */
    private class sendImageProcess extends Thread {
        /** 送信する画像のURI */
        private Uri sendFileUri;

        /**
         * The field is first set to Uri.EMPTY and then assigned the argument.
         */
        public sendImageProcess(Uri filePath) {
            sendFileUri = Uri.EMPTY;

            sendFileUri = filePath;
        }

        /**
         * Image counterpart of sendMovieProcess. It uses checkSendImageCondition and sendImage,
         * passing album ID 0 and upload true.
         */
        @Override
        public void run() {
            Logger.d(Tag, "run sendImageProcess");
            // 送信ファイルURIが正しいかチェック
            if (!Uri.EMPTY.equals(sendFileUri)) {
                try {
                    // 画像の送信ができるかチェック
                    int condition = checkSendImageCondition();

                    // Result 1 posts showDialogForSendImage with KakinSendImageMsg. The dialog's
                    // Yes handler then sends on its own thread.
                    if (condition == 1) {
                        // 確認ダイアログを表示する
                        Thread sendThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mDialogHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialogForSendImage(
                                                mPreference.getString("KakinSendImageMsg", ""),
                                                "isShowKakinDialog", -1,
                                                mChatID, true, 0, sendFileUri, "");
                                    }
                                });
                            }
                        });
                        sendThread.start();
                    } else if (condition == 2) {

                        if (mMode == CHAT_MODE_BULK) {
                            // 複数人に送る
                            int UserIdLen = aTargetUserID.length;

                            for (int iCount = 0; iCount < UserIdLen; iCount++) {
                                aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);
                                chatReceiverServiceIf.sendImage(aTargetUserID[iCount], sendFileUri, "",
                                        false, -1, 0, 0, true,
                                        mMode);

                                // 連続送信の間隔を空ける
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mDispAlertFlg = false;
                            }

                        } else {

                            chatReceiverServiceIf.sendImage(mTargetUserID, sendFileUri, "", false, -1, 0,
                                    0, true, mMode);

                        }
                    } else {

                        if (mMode == CHAT_MODE_BULK) {
                            // 複数人に送る
                            int UserIdLen = aTargetUserID.length;

                            for (int iCount = 0; iCount < UserIdLen; iCount++) {
                                aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);
                                chatReceiverServiceIf.sendImage(aTargetUserID[iCount], sendFileUri, "",
                                        true, -1, 0, 0, true,
                                        mMode);

                                // 連続送信の間隔を空ける
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                mDispAlertFlg = false;
                            }

                        } else {

                            chatReceiverServiceIf.sendImage(mTargetUserID, sendFileUri, "", true, -1, 0,
                                    0, true, mMode);

                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
