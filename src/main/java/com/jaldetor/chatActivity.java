package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;

import com.navdrawer.SimpleSideDrawer;
import com.jaldetor.sdk.SDKManager;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.MovieCommon;
import com.jaldetor.util.TwilioCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Permission results arrive both through ActivityCompat and through PermissionRequest callbacks.
 */
public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {

	private String Tag = "chatActivity";

	public static final String PAGE_NAME = "apl_chat";
	public static final String PAGE_NAME_RANDOM = "apl_random_chat";
	public static final String PAGE_NAME_BULK = "apl_send_bulkChat";

	// メニュー
	private static final int CHAT_CONTEXT_MENU_DELETE = 0;
	private static final int CHAT_CONTEXT_MENU_CANCEL = 1;

	// 課金モード
	static final int CHAT_KAKIN_MODE_PER_TIME = 1;
	/**
	 * Values start at 1, so a default int of 0 matches no billing mode.
	 */
	static final int CHAT_KAKIN_MODE_PER_WRITE = 2;
	static final int CHAT_KAKIN_MODE_PER_ALLTIME = 3;

	/**
	 * Request codes must stay distinct from each other so a returned result can be matched to the
	 * screen that produced it.
	 */
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_GALLERY = 110;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_MOVIE_GALLERY = 120;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA = 100;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_VIDEO = 300;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_IMAGE = 400;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_SELECT_MOVIE = 410;

	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW = 200;

	// ActivityModeの種類
	public final static int CHAT_MODE_NORMAL = 0;
	public final static int CHAT_MODE_RANDOM = 1;
	public final static int CHAT_MODE_BULK = 2;

	protected String mUserID;
	protected String mUserName;
	protected String mTargetUserName;
	protected String mTargetUserOriginalName;
	protected String mTargetUserID;

	protected String[] aTargetUserID;
	protected String[] aTargetUserName;
	protected String[] aTargetBoardMsg;

	protected String mQ;

	protected Context mContext;
	protected Activity mActivity;

	public chatScrollView mLogList;

	private Bitmap mTargetProfImg;
	private int mTargetProfImageNumber;

	private EditText mEditText;

	private Cursor mCursor;
	private SQLiteDatabase mDB;
	protected SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;

	private NotificationManager NotificationManager;

	private File mExternalPath;

	private Integer mDeleteMode;

	/**
	 * The initial value 0 equals CHAT_MODE_NORMAL.
	 */
	private int mMode = 0;
	private int targetSex = 0;
	// 確認チェックボックスが選択されているかどうか
	private boolean isCheckedConfirmCheckbox = true;
	private int mLastRowID = 0;

	// スクロール位置
	private int mScrolledPositionY = -1;
	private int mScrollTopPositionY = -1;

	protected SimpleSideDrawer mSlideMenu;
	private int mChatID = 0;
	// コースの変更前と変更後
	private int sumSettleCountBefore, sumSettleCountAfter;

	private PermissionRequest  mPermission;
	protected PermissionRequest.PermissionCallbacks mPermissionCallbacks;

  public  chatAdater chatListAdapter;
    public bulkchatAdater bulkchatListAdapter;

	// 電話回線リストダイアログを表示するためのクラス
	ChatTelMenu tel_menu;

	// オプションメニューを表示するためのクラス
	ChatOptionMenu option_menu;

	// サービスから のインテントを受け取るレシーバー
	public recieverBridge recieverBridge;

	public IChatReceiverService chatReceiverServiceIf;
	private ServiceConnection chatServiceConn;
	private IChatReceiverServiceCallback callback;

	/**
	 * Static, so this and dataList are shared by every instance of this activity and outlive any
	 * one instance.
	 */
	static ArrayAdapter<String> adapter;
	ListView listView;
	static List<String> dataList = new ArrayList<String>();

	// 画像アップロード関連
	private Uri mSendImageUri = Uri.EMPTY;
	/**
	 * Starting as Uri.EMPTY instead of null lets checks compare against Uri.EMPTY without a null
	 * guard.
	 */
	private Uri mSendMovieUri = Uri.EMPTY;

	// 転送関連
	private int mSendOperatorAlbumID = 0;
	private int mSendOperatorMovieID = 0;

	// 未送信処理関連
	private Timer m_CheckUnsendTimer;

	private ImageCommon mImageCommon;
	private MovieCommon mMovieCommon;

	TwilioCommon mTwilioCommon;

	/**
	 * Static flags and lists keep their values across instances of this activity, so they must be
	 * reset explicitly when needed.
	 */
	static boolean mDispAlertFlg = true;

	// 未送信処理関連
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	protected String mErrorMovePage;

	AlertDialog adi = null;

	float mDensity;

	private SDKManager mSDKManager;

	static boolean mIsStartSendingMovie = false;

	static ArrayList<Integer> mFailedGetUnSendID = new ArrayList<Integer>();

	/**
	 * 成功/失敗の時のトースト表示のフラグ
	 */
	public boolean mIsShowToastFinishSendFlg = true;

	private String mURLParamForHTML;
	private String mPageForHTML;
	private ChatUserIdManager mChatUserIdManager;

	/**
	 * These are final with no initializer, so every constructor must assign each of them exactly
	 * once, or the class will not compile.
	 */
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_ERROR;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_YES;
	private final int CHECK_EXIST_SENDING_MOVIE_CHAT_NO;

	Handler mDialogHandler;
	Handler mToastHandler;
	Handler Progresshandler;
	Handler mUpdateHandler;
	Handler mUserBlockHandler;
	/********************************************************************************
	 * 未送信処理メッセージの確認ハンドラ
	 */
	Handler mCheckUnsendHandler;

}
