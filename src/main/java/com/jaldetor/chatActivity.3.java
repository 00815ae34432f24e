package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import com.jaldetor.util.MovieCommon;
import com.jaldetor.util.TwilioCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Chat screen with three layouts chosen by the "mode" extra: 0 is a one-to-one chat, 2 sends one
 * message to every ID in the "targetUserID" array, and any other value uses the "apl_random_chat"
 * page with a target-sex selector. Every branch ends with the Twilio token request, unless it
 * finishes early.
 */
public class chatActivity extends Activity implements
		Callback, ActivityCompat.OnRequestPermissionsResultCallback,  PermissionRequest.PermissionCallbacks {
	private String Tag = "chatActivity";
	private int mMode = 0;
	ChatOptionMenu option_menu;
	ChatTelMenu tel_menu;

	protected SimpleSideDrawer mSlideMenu;
	protected String[] aTargetUserID;
	protected String[] aTargetUserName;
	protected String mUserID;
	protected String mUserName;
	protected String mQ;
	protected String mTargetUserID;
	protected String mTargetUserName;
	protected String mTargetUserOriginalName;
	private int mTargetProfImageNumber;
	protected String[] aTargetBoardMsg;

	private int targetSex = 0;

	private int mChatID = 0;

	public recieverBridge recieverBridge;

	public IChatReceiverService chatReceiverServiceIf;

	private SDKManager mSDKManager;

	protected SharedPreferences mPreference;

	private SharedPreferences.Editor mPreferenceEditor;

	public chatAdater chatListAdapter;

	public chatScrollView mLogList;
	private EditText mEditText;
	private Integer mDeleteMode;
	private Cursor mCursor;
	private SQLiteDatabase mDB;

	private NotificationManager NotificationManager;

	float mDensity;

	private ImageCommon mImageCommon;

	private MovieCommon mMovieCommon;

	private String mPageForHTML;
	private String mURLParamForHTML;

	public boolean mIsShowToastFinishSendFlg = true;

	private ChatUserIdManager mChatUserIdManager;

	private PermissionRequest mPermission;
	protected PermissionRequest.PermissionCallbacks mPermissionCallbacks;

	private int sumSettleCountBefore;

	private int sumSettleCountAfter;
	private File mExternalPath;

	protected Context mContext;
	protected Activity mActivity;

	TwilioCommon mTwilioCommon;
	
	/**
	 * Set to true each time the bulk screen opens and to false after each bulk send. It is static,
	 * so it is shared by every instance of this activity.
	 */
	static boolean mDispAlertFlg = true;

	/**
	 * While true, the user image-send button ignores taps.
	 */
	static boolean mIsStartSendingMovie = false;

	/**
	 * While this list is non-empty, the send buttons show an error toast and rerun checkunsend
	 * instead of sending.
	 */
	static ArrayList<Integer> mFailedGetUnSendID = new ArrayList<Integer>();

	/**
	 * Input filter that caps the edit field by encoded byte length rather than by character count.
	 */
	class ChatMaxLengthFilter implements InputFilter {
		private int nMaxLength;

		public ChatMaxLengthFilter(int nMaxLength) {
			this.nMaxLength = nMaxLength;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int byteLength = 0;
			try {
				String destText = dest.toString();
				// 入力後の文字列をSJISのバイト数で数える
				byteLength = (destText.substring(0, dstart) + source + destText.substring(dend)).getBytes("SJIS").length;
			} catch (Exception e) {}
			// Returning "" rejects the whole inserted chunk, so a paste that would go past the
			// limit inserts nothing rather than a truncated part. Returning null keeps source as
			// typed. If counting throws, byteLength stays 0 and the edit is accepted.
			return nMaxLength < byteLength ? "" : null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Relaxes the StrictMode thread policy before anything else in onCreate, so the file reads
		// and blocking calls that follow run on the main thread without triggering StrictMode
		// penalties.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		Logger.d(Tag, "oncreate");

		super.onCreate(savedInstanceState);

		// Permission check at startup uses request code 30. The camera items in the image menus
		// use 100.
		mPermission = new PermissionRequest(this, this, 30);
		mPermission.requestCheckPermission();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;
		mActivity = this;
		mPermissionCallbacks = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
        mDensity = metrics.density;

		final Intent intent = getIntent();

		mPageForHTML = intent.getStringExtra("pageTarget");
		mURLParamForHTML = intent.getStringExtra("URLParam");

		mMode = intent.getIntExtra("mode", 0);

		// In mode 2, the target ID and name arrays must be non-null. The length of aTargetUserID
		// bounds every loop below, and aTargetUserName is indexed with the same counter, so it
		// must be at least as long.
		if (mMode == 2) {
			aTargetUserID = intent.getStringArrayExtra("targetUserID");
			aTargetUserName = intent.getStringArrayExtra("targetUserName");
			aTargetBoardMsg = intent.getStringArrayExtra("targetBoardMsg");
		} else {
			mTargetUserID = intent.getStringExtra("targetUserID");
			mTargetUserName = intent.getStringExtra("targetUserName");
			mTargetProfImageNumber = intent.getIntExtra("targetProfImageNumber", 0);
		}

		if (mMode == 0) {
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.strengthenlcotlanlard);
			} else {
				setContentView(R.layout.solarlahrenheit);
			}


			Context context = getApplicationContext();
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
			context = getApplicationContext();

			recieverBridge = new recieverBridge(context);

			recieverBridge.setActivity(this);

			// Both extras are required. Every early finish() and return in onCreate also skips the
			// Twilio token request at the end.
			if (mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag, "finish due to targetID is disabled");
				this.finish();
				return;
			}
			ChatUserIdManager chatUserIdManager;
			chatUserIdManager = new ChatUserIdManager(getApplicationContext());
			this.mChatUserIdManager = chatUserIdManager;
			// The target ID must be a decimal int, or parseInt throws here.
			this.mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
			this.mChatUserIdManager.setStatus("foreground");

			// Q.txt holds "userID,Q"; for example, "A,B" gives mUserID A and mQ B. The content
			// must contain a comma, or index 1 is out of range. CODE_ERROR ends the activity.
			String property = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
			if (property.equals(Utility.CODE_ERROR)) {
				Logger.d(Tag, "onDestroy due to Q is disabled");
				this.finish();
				return;
			} else {
				mUserID = property.split(",")[0];
				mQ = property.split(",")[ 1];
			}

			// An empty user ID ends the activity before any view or network setup.
			if (mUserID == null || "".equals(mUserID)) {
				Logger.d(Tag, "return due to userID is disabled");
				this.finish();
				return;
			} else {
                // The unprefixed name is kept separately; the header shows the prefixed one.
                mTargetUserOriginalName = mTargetUserName;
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

			// The updateAccess call runs synchronously here. Its result is only logged, and setup
			// continues whatever it returns.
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
			Button btn_send_img = (Button) findViewById(R.id.send_image_btn);
			LinearLayout linerBtn_send = findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerBtn_send_img = (LinearLayout) findViewById(R.id.LinearSendImgBtn);
			// Placeholder views that belong to no layout, so the styling and listener code below
			// can run unconditionally. They are replaced by the real views only when the layout
			// has a sub-footer.
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				linerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
				btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
				btn_move_Center = (Button) findViewById(R.id.move_btn_Center);
				btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);
			}

			mPreference = PreferenceManager.getDefaultSharedPreferences(this);
			mPreferenceEditor = mPreference.edit();
			// True when KakinMode is -1, which includes the case where the preference was never
			// stored.
			Boolean kakin_mode = mPreference.getInt("KakinMode", -1) == -1;
			// Byte limit for the filter; the default is 100.
			Integer maxLength = mPreference.getInt("ChatMaxLength", 100);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new ChatMaxLengthFilter(maxLength);
			mEditText.setFilters(filters);

			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_chat");
			// Snapshot taken at open; -1 means the count was never stored. The after-count starts
			// at 0.
			sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
			sumSettleCountAfter = 0;

			mImageCommon = new ImageCommon(getApplicationContext());
			mMovieCommon = new MovieCommon(getApplicationContext());

			new getChatSettingsTask(this, mQ, mUserID, kakin_mode, true, linerHeader, chatHeader, linerFooter,
					btn_return, btn_option, btn_send, btn_move_Left, btn_move_Center, btn_move_Right, mLogList,
					mTargetUserID, mTargetUserName, this).execute();

			//ここはProfをDLしているところ
			mExternalPath = Environment.getExternalStorageDirectory();

			// These ImageViews are never added to a layout. The task is started only for its own
			// work: one for the target and one for mUserID.
			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mTargetUserID, true, 0).execute();
			new getProfImgTask(new ImageView(mContext), mContext, mQ, mUserID, mUserID, true, mTargetProfImageNumber).execute();
			mDeleteMode = mPreference.getInt("Chat_Delete_Mode", 0);

			Logger.d(Tag, "start layout settings");

			// Reassigned before the query and the notification cancel, so both of those use the ID
			// returned by TargetOfChangeChatState. ChatUserIdManager above was given the ID taken
			// from the intent.
			mTargetUserID = TargetOfChangeChatState(mTargetUserID);

			// Selects messages in both directions between the two users with Del 0. Rows with a
			// higher Status sort first, then rows are ordered by Date and DeviceChatID.
			// DeviceChatID is aliased to _id because Android cursor adapters require an _id
			// column.
			mCursor = mDB.query("chatlog", new String[] {"UserID", "DeviceChatID as _id", "ServerChatID", "Date",
							"Status", "Msg", "AlbumID", "MovieID", "ThumbnailFileName", "IsShowThumbnail" , "IsNotBlurredThumbnail", "IsConsumeViewPoint"},
					"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
					new String[] {mTargetUserID, mUserID, mUserID, mTargetUserID, "0"}, null, null,
							"Status DESC, Date ASC, DeviceChatID ASC");

			// The activity manages the cursor's lifecycle. moveToLast positions it on the last row
			// of the sort order above.
			startManagingCursor(mCursor);
			mCursor.moveToLast();

			Logger.d(Tag, "listView getCount:" + mCursor.getCount());

			mLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Logger.d(Tag, "onItemClick");
					onItemClickForChatList(parent, view, position, id);
				}
			});


			// Assigns both the field and the local variable. A chat's notification ID is the
			// target ID times 10; for example, target 123 cancels notification 1230. The ID must
			// parse as an int, and values above 214748364 wrap when multiplied by 10.
			NotificationManager noti_mgr = NotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			noti_mgr.cancel(new Integer(mTargetUserID)*10);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Stored colors must be in a form Color.parseColor accepts, such as #RRGGBB. These
			// calls are outside any try block, so a malformed value throws out of onCreate.
			linerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			linerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
			// Skinning pattern used throughout: the preference color is applied first, then an
			// image file under external storage replaces it if one can be opened and decoded. Any
			// exception keeps the color.
			try {
				Resources resources = getResources();
				String imgPath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Header";
				File file = new File(imgPath);

				InputStream is = new FileInputStream(file);

				Bitmap bmp = BitmapFactory.decodeStream(is);
				BitmapDrawable drawable = new BitmapDrawable(resources, bmp);
				// Tiles in both directions so a small image fills the whole bar.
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
				// A null decode result fails on getHeight, which sends the button to the catch and
				// its text label. On success the button takes the image's pixel size and loses its
				// text.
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

			// Value 1 shows the option button. For any other value the image is still loaded, but
			// the button is made INVISIBLE, which keeps its space in the header.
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
				btn_send.setWidth(bmp.getWidth());
				Resources resources = this.getResources();

				btn_send.setBackgroundDrawable(new BitmapDrawable(resources, bmp));
				int width = bmp.getWidth();
				// The container is given the image's width so the send button is not stretched;
				// the height wraps.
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

			// If any one of the three images is missing or undecodable, none of the move buttons
			// is restyled and all keep their layout defaults.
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

					// Each move button is one third of the display width, with its height scaled
					// by the Left image's aspect ratio and truncated by integer division. Example:
					// a display 1080 px wide gives 360; a 180x60 image becomes 360x120. Center and
					// Right are computed from bmp after bmp has been rescaled, so both get exactly
					// Left's scaled height whatever their own proportions. A zero-width image
					// throws ArithmeticException, which the catch below handles like any other
					// failure.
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


			// Focus loss hides the soft keyboard. Any focus change scrolls to the last item; on an
			// empty list this selects -1.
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



			// Return button. When the screen was opened with pageTarget, the same page and
			// parameter go back to the caller as the result; otherwise App is started. Note that
			// the incoming key is "URLParam" and the outgoing key is "urlParam".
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
			mSlideMenu.setRightBehindContentView(R.layout.revealexpect);

			// Left move button. The preference is parsed as a URI: the path becomes pageTarget and
			// the query becomes the third urlParam element. Example: "apl_mypage?x=1" gives
			// ["id=…","Q=…","x=1"]. Without a query, param is null and the third element reads
			// "null".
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
					// Center and Right fall back to the page this screen was opened with.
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
			// ChatOption_View chooses the menu style: "simple" uses the tapped view, "slide" uses
			// the side drawer, and anything else uses the default.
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

			OnClickListener listener6 = new OnClickListener() {

				@Override
				public void onClick(View v) {

				tel_menu.view_Tel_default();





				}
			};


			// Send path, checked in this order: pending unsend-ID failures, then the changed chat
			// state (which opens apl_latestuser instead of sending), then age certification, then
			// MoveApp, then empty text, then checkSendCondition.
			OnClickListener listener7 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isDeepReceive = IsChangeChatState();

					String MsgBody = mEditText.getText().toString();

					if (mFailedGetUnSendID.size() > 0) {
						Toast.makeText(getBaseContext(), getString(R.string.msg_get_unsend_chatid_error), Toast.LENGTH_SHORT).show();
						try {
							// Bulkchatだったときに、ID全てに対してcheckunsendが必要になる
							if (mMode == 2) {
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
					} else if (isDeepReceive) {
						Intent latus = new Intent(getBaseContext(),App.class);
						latus.putExtra("pageTarget", "apl_latestuser");
						latus.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
						startActivity(latus);
					} else {
						// An uncertified user gets a dialog whose Yes button opens App. Nothing is
						// sent, and the text stays in the field.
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

						// A MoveApp value of 1 diverts to MovePriorApp without sending.
						if (mPreference.getInt("MoveApp", 0) == 1) {
							MovePriorApp();
							return;
						}

						try {
							// Only an exactly empty string is skipped; text made only of spaces is
							// still checked and sent.
							if (MsgBody.equals(""))
								return;

							///// 禁止ワード送信チェック /////
							int iCheckResult = checkSendCondition(MsgBody);
							// Codes 1 and 2 hand the text to a dialog. Code 3 sends with the third
							// argument false, and any other code sends with it true. The field is
							// cleared in every branch before the service call.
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

			// Operator menu: item 0 picks from the album with request 400, and item 1 picks a
			// movie with request 410.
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
										startActivityForResult(intent, 400);
										break;

									case 1:
										intent = new Intent(chatActivity.this, SelectSendImage.class);
										intent.putExtra("targetName", mTargetUserName);
										intent.putExtra("userID", mUserID);
										intent.putExtra("userQ", mQ);
										intent.putExtra("fileType", "movie");
										startActivityForResult(intent, 410);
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

			// User image menu. It does nothing while a movie send is in progress, and it opens
			// only when checkExistSendingMovieChat returns 3. Return value 1 shows a general
			// error, 2 shows the repeat-movie error, and any other value does nothing.
			OnClickListener listener9 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mIsStartSendingMovie) {
						if (mFailedGetUnSendID.size() > 0) {
							Toast.makeText(getBaseContext(), getString(R.string.msg_get_unsend_chatid_error), Toast.LENGTH_SHORT).show();
							try {
								// Bulkchatだったときに、ID全てに対してcheckunsendが必要になる
								if (mMode == 2) {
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
							int isSendingMovieChat = checkExistSendingMovieChat();
							if (isSendingMovieChat == 1) {
								Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
							} else if (isSendingMovieChat == 2) {
								Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
							} else if (isSendingMovieChat == 3) {
								new AlertDialog.Builder(mContext).setItems(getResources().getStringArray(R.array.dialog_list_user_send_image),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent;
												switch (whichButton) {
													case 0:
														// Camera permission uses request code 100. The
														// camera starts here only if the check passes;
														// otherwise the click returns without launching.
														mPermission = new PermissionRequest(mActivity, mPermissionCallbacks, 100);
														if (mPermission.requestCheckPermission()) {
															launchCamera();
														} else {
															return;
														}
														break;

													case 1:
														// The chat list adapter is emptied before the picker
														// opens.
														chatListAdapter.clear();
														intent = new Intent();
														intent.setType("image/*");
														// On API 30 and above, the system photo picker is
														// used when available, otherwise
														// ACTION_OPEN_DOCUMENT. Images return with request
														// 110 and videos with 120.
														if(Build.VERSION.SDK_INT >= 30 && ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(mActivity)) {
															intent.setAction(MediaStore.ACTION_PICK_IMAGES);
														} else {
															intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
														}
														chatActivity.this.startActivityForResult(intent, 110);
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
														chatActivity.this.startActivityForResult(intent, 120);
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

			btn_return.setOnClickListener(listener1);
			// Value 1 attaches the option menu, 2 attaches the call menu, and any other value
			// leaves the button without a listener.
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

			// A move button whose preference is "chat_option" opens the option menu instead of
			// navigating.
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
			// Operators with ChatImageCertify set to 1 get the album/movie menu; everyone else
			// gets the camera/gallery menu.
			if (mPreference.getBoolean("isOperator", false) && mPreference.getInt("ChatImageCertify", 0) == 1) {
				btn_send_img.setOnClickListener(listener8);
			} else {
				btn_send_img.setOnClickListener(listener9);
			}
		} else if (mMode == 2) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if (getResources().getBoolean(R.bool.bulkchat_show_subfooter)) {
				setContentView(R.layout.takeublelbhistoric);
			} else {
				setContentView(R.layout.surrendermightwell);
			}
			mDispAlertFlg = true;

			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_send_bulkChat");

			mContext = this;

			metrics = getResources().getDisplayMetrics();
			mDensity = metrics.density;

			Context context = getApplicationContext();
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
			context = getApplicationContext();

			recieverBridge = new recieverBridge(context);


			recieverBridge.setActivity(this);
			boolean forProfImg = true;

			// Every slot must hold an ID and a name, or the activity finishes. mChatUserIdManager
			// is replaced on each pass, so afterwards it holds the last target, and every target
			// has been marked foreground.
			for (int iChkCnt = 0; iChkCnt < aTargetUserID.length; iChkCnt++) {
				if (aTargetUserID[iChkCnt] == null || aTargetUserName[iChkCnt] == null) {
					Logger.d(Tag, "finish due to targetID is disabled");
					this.finish();
					return;
				}
				Logger.d(Tag, "aTargetUserID98: " + aTargetUserID[iChkCnt]);
				ChatUserIdManager chatUserIdManager;
				chatUserIdManager = new ChatUserIdManager(getApplicationContext());
				this.mChatUserIdManager = chatUserIdManager;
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
			bodyMap.put("access", "/p/apl_chat.asp");
			bodyMap.put("mode", "updateAccess");
			bodyMap.put("Q", mQ);
			bodyMap.put("id", mUserID);

			JSONObject json_update = Utility.getAPIResult(mContext, bodyMap);
			Logger.d(Tag, "json_update " + json_update);

			Logger.d(Tag, "findviewById");
			mLogList = (chatScrollView) findViewById(R.id.list_chatlog);
			mEditText = (EditText)findViewById(R.id.chat_edit);
			LinearLayout linerHeader = (LinearLayout) findViewById(R.id.LinerHeader);
			TextView chatHeader = (TextView) findViewById(R.id.chat_header);
			LinearLayout linerFooter = (LinearLayout) findViewById(R.id.LinerFooter);
			Button btn_return = (Button) findViewById(R.id.chat_return);
			Button btn_option = (Button) findViewById(R.id.chat_option_btn);
			Button btn_send = (Button) findViewById(R.id.chat_send_btn);
			LinearLayout linerBtn_send = (LinearLayout) findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center  = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			RelativeLayout relativeSendBulkChat = (RelativeLayout) findViewById(R.id.BulkChatLayout);
			if (getResources().getBoolean(R.bool.bulkchat_show_subfooter)) {
				linerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
				btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
				btn_move_Center  = (Button) findViewById(R.id.move_btn_Center);
				btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);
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

			Boolean isFirst = true;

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

			// One query per target. Each cursor is managed by the activity, and mCursor is left
			// holding the last target's cursor.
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

				// Cancels each bulk target's notification, keyed as target ID times 10 as in
				// single chat.
				NotificationManager noti_mgr = NotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
				noti_mgr.cancel(new Integer(aTargetUserID[iAdapterCnt])*10);
			}
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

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

			// The bulk header shows fixed text instead of a target name.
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

					// Same sizing as the single-chat sub-footer: one third of the display width
					// each, with Center and Right taking Left's scaled height because bmp is
					// already rescaled when they are computed.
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
			// In bulk mode the return button always opens App and finishes, whatever pageTarget
			// was.
			OnClickListener listener2 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent= new Intent(getBaseContext(),App.class);
					startActivity(intent);

					finish();

				}
			};

			OnClickListener listener3 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The left key is spelled "BulkChat_MovePage_Left", while Center and Right use
					// "BulkChatMovePage_…" without the underscore. Each key is read with the same
					// spelling when its listener is attached below.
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
			OnClickListener listener7 = new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reset on every tap before any check.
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


					// An exactly empty field sends nothing, and no dialog is shown.
					try {
						if (mEditText.getText().toString().equals(""))
							return;


						///// 禁止ワード送信チェック /////
						int iCheckResult = checkSendCondition(mEditText.getText().toString());
						if (iCheckResult == 1) {
							// For codes 1 and 2 the text is passed to the dialog and the field is
							// kept as typed.
							showDialog(mPreference.getString("KakinStringMsg",""), "isShowKakinStringDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 2) {
							showDialog(mPreference.getString("KakinMsg",""), "isShowKakinDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 3) {
							for (int iSendCnt = 0; iSendCnt < aTargetUserID.length; iSendCnt++) {
								// Each entry of aTargetUserID is overwritten in place with the
								// result of TargetOfChangeChatState, so any later pass over the
								// array starts from the rewritten IDs.
								aTargetUserID[iSendCnt] = TargetOfChangeChatState(aTargetUserID[iSendCnt]);
								chatReceiverServiceIf.send(aTargetUserID[iSendCnt], mEditText.getText().toString(), false, -1, mChatID, targetSex, mMode);
								try {
									// Sends run one after another on the UI thread with a 100 ms
									// pause between them, so 20 targets block input for about two
									// seconds. The message text is read from the field again for
									// every target.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Cleared after the first send and set back to true only when the
								// bulk screen is opened again; the flag is static, so every
								// instance sees the change.
								mDispAlertFlg = false;
							}

							mEditText.getText().clear();

							// After a bulk send the field is cleared and the send button is
							// disabled, which allows one message per opening of this screen.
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
											chatActivity.this.startActivityForResult(intent, 110);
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
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.trialbattle);
			} else {
				setContentView(R.layout.inspiredoavor);
			}
			mSDKManager = new SDKManager(this);
			mSDKManager.showPage("apl_random_chat");

			this.mContext = this;

			metrics = getResources().getDisplayMetrics();
			mDensity = metrics.density;

			Context context = getApplicationContext();
			mDB = new chatOpenHelper(context, "chat.db", 1).getReadableDatabase();
			context = getApplicationContext();

			recieverBridge = new recieverBridge(context);


			recieverBridge.setActivity(this);
			if (mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag, "finish due to targetID is disabled");
				this.finish();
				return;
			}
			ChatUserIdManager chatUserIdManager;
			chatUserIdManager = new ChatUserIdManager(getApplicationContext());
			this.mChatUserIdManager = chatUserIdManager;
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
			// The random-chat mode reports access for its own page.
			bodyMap.put("access", "/p/apl_random_chat.asp");
			bodyMap.put("mode", "updateAccess");
			bodyMap.put("Q", mQ);
			bodyMap.put("id", mUserID);

			JSONObject json_update = Utility.getAPIResult(mContext, bodyMap);
			Logger.d(Tag, "json_update " + json_update);

			Logger.d(Tag, "findviewById");
			mLogList = (chatScrollView) findViewById(R.id.list_chatlog);
			mEditText = (EditText)findViewById(R.id.chat_edit);
			LinearLayout linerHeader = (LinearLayout) findViewById(R.id.LinerHeader);
			TextView chatHeader = (TextView) findViewById(R.id.chat_header);
			LinearLayout linerFooter = (LinearLayout) findViewById(R.id.LinerFooter);
			Button btn_return = (Button) findViewById(R.id.chat_return);
			Button btn_option = (Button) findViewById(R.id.chat_option_btn);
			Button btn_send = (Button) findViewById(R.id.chat_send_btn);
			LinearLayout linerBtn_send = (LinearLayout) findViewById(R.id.LinearSendChatBtn);
			LinearLayout linerSubFooter = new LinearLayout(this);
			Button btn_move_Left = new Button(this);
			Button btn_move_Center  = new Button(this);
			Button btn_move_Right = new Button(this);
			LinearLayout linerBtn_move_Left = new LinearLayout(this);
			LinearLayout linerBtn_move_Center = new LinearLayout(this);
			LinearLayout linerBtn_move_Right = new LinearLayout(this);
			RelativeLayout relativeSendRandomChat = (RelativeLayout) findViewById(R.id.RelativeSendRandomChat);
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				linerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
				btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
				btn_move_Center = (Button) findViewById(R.id.move_btn_Center);
				btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
				linerBtn_move_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
				linerBtn_move_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
				linerBtn_move_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);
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


			mCursor = mDB.query("chatlog", new String[] {"UserID", "DeviceChatID as _id", "ServerChatID", "Date",
							"Status", "Msg", "AlbumID", "MovieID", "ThumbnailFileName", "IsShowThumbnail" , "IsNotBlurredThumbnail", "IsConsumeViewPoint"},
					"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
					new String[] {mTargetUserID, mUserID, mUserID, mTargetUserID, "0"}, null, null,
							"Status DESC, Date ASC, DeviceChatID ASC");

			startManagingCursor(mCursor);
			mCursor.moveToLast();

			Logger.d(Tag, "listView getCount:" + mCursor.getCount());


			NotificationManager noti_mgr = NotificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			// Notification ID is the target ID times 10, as in the other modes.
			noti_mgr.cancel(new Integer(mTargetUserID)*10);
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

			// Unlike mode 0, the send button's container keeps its layout width here.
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

			// In this mode the background image goes on the send board, not the chat list.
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

					// Same sizing rule as the other sub-footers: one third of the display width,
					// with every button getting Left's scaled height.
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
			// Move buttons set to "chat_option" only log in this mode.
			OnClickListener listener5 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d(Tag, "btn_option.onClick");
				}
			};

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

						// The target sex is read on every tap: man gives 1, woman gives 2, and no
						// selection or any other selection gives 0. The group is read even when it
						// is hidden below.
						RadioGroup radioTargetSex = (RadioGroup)findViewById(R.id.targetSex);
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
							// The random mode uses its own preference message for code 2. The
							// field is not cleared after sending in this mode.
							showDialog(mPreference.getString("RandomKakinMsg",""), "isShowKakinDialog", mEditText.getText().toString(), -1, mChatID, true);
						} else if (iCheckResult == 3) {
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

			// A UseSameSexControl value of 1 keeps the sex selector. Otherwise the group and both
			// of its titles are hidden and the board is centered vertically.
			if ((mPreference.getInt("UseSameSexControl", 0) == 1)) {

			} else {
				findViewById(R.id.targetSex).setVisibility(View.GONE);
				findViewById(R.id.msg_send_random_target_title).setVisibility(View.GONE);
				findViewById(R.id.msg_send_random_target_sex_title).setVisibility(View.GONE);

				RelativeLayout boardLayout = (RelativeLayout)findViewById(R.id.RelativeSendRandomChat);
				boardLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
			}
		}

		//Twilioのアクセストークン取得
		mTwilioCommon = new TwilioCommon();
		mTwilioCommon.getTwilioVoiceAccessToken(this.mContext, this.mQ, this.mUserID, recieverBridge.getPackageName());
	}
	
}
