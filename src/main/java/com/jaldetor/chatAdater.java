/*
 * Binds each row of a chat cursor to a chat_row layout and shows it either as a text balloon or as
 * a thumbnail, placing the sender's own messages on the right and the other user's on the left.
 * newView inflates a row once and stores a ViewHolder as its tag; bindView resets that holder with
 * init, then fills it from the current cursor row. setChatInfo must run before any row is bound,
 * because init and bindView read mPreference and the user IDs that it sets. Thumbnails load off
 * the UI thread through ImageGetTask and the static ImageCache, and a load is dropped if the row's
 * tag has changed. Unsent message IDs live in a static list that every adapter instance shares.
 */
package com.jaldetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import classes.chat.chatScrollView;

import com.jaldetor.util.ChatMessageCommon;
import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * チャット一覧の各行を表示するアダプター
 *
 */
public class chatAdater extends CursorAdapter {

	/**
	 * Also used by the static ImageCache and by ImageGetTask when they log.
	 */
	private static final String TAG = "chatAdapter";

	private Context mContext;

	private LayoutInflater mInflater;
	private String mUserID;
	private String mQ;
	private String mUserName;
	private String mTargetUserID;
	private String mTargetUserName;

	/**
	 * Storage paths from string resources are appended to this directory to build profile image
	 * and thumbnail file paths.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();

	/**
	 * The cursor given to the constructor; getCount and bindView read rows from this object.
	 */
	private Cursor mCursor;

	/**
	 * Decoded once in setChatInfo; when a bitmap stays null, bindView starts a getProfImgTask for
	 * every row that needs it.
	 */
	private Bitmap mTargetProfImg;
	private Bitmap mMyProfImg;
	private SharedPreferences mPreference;
	/**
	 * Shared by all adapter instances and replaced with an empty list by each constructor, so IDs
	 * added before a new adapter is built are dropped. Rows whose device chat ID is listed get the
	 * caution icon and a click listener.
	 */
	private static ArrayList<Integer> mUnsendDeviceIDs;
	/**
	 * Created on the thread that builds the adapter; ImageGetTask posts its view updates here so
	 * they run on that thread.
	 */
	private Handler mUpdateHander = new Handler();
	/**
	 * Width cap for thumbnails, taken from setChatInfo; it stays 0 until that call.
	 */
	private int mMaxThumbnailWidth = 0;

	/**
	 * When nonzero, appended as "_n" to the own profile image path and passed to getProfImgTask
	 * for the own image.
	 */
	private int mTargetProfImageNumber = 0;

	private chatScrollView mChatListView;

	public chatAdater(Context context, Cursor cursor, boolean flag) {
		super(context, cursor, flag);
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mCursor = cursor;
		chatAdater.mUnsendDeviceIDs = new ArrayList<Integer>();

	}

	/**
	 * Both images are read as storagePath + "profimg" + user ID, e.g. target ID "42" gives
	 * storagePath + "profimg42". With targetProfImageNumber 3, the own path ends "_3".
	 */
	public void setChatInfo(String myUserID, String mQ, String myUserName,
			String targetUserID, String targetUserName,
			chatScrollView chatListView, int maxWidth, int targetProfImageNumber) {
		mUserID = myUserID;
		this.mQ = mQ;
		mUserName = myUserName;
		mTargetUserID = targetUserID;
		mTargetUserName = targetUserName;
		mChatListView = chatListView;
		mMaxThumbnailWidth = maxWidth;
		mTargetProfImageNumber = targetProfImageNumber;
		mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		String storagePath = mExternalPath.getAbsolutePath()
				+ mContext.getString(R.string.storage_path);
		String targetProfImgPath = storagePath + "profimg" + mTargetUserID;
		String myProfImgPath = storagePath + "profimg" + mUserID;
		if (mTargetProfImageNumber != 0) {
			myProfImgPath += "_" + mTargetProfImageNumber;
		}
		// Both reads share one try, so if the target file is missing the own image is never read
		// and both bitmaps remain null.
		try {
			File file = new File(targetProfImgPath);
			FileInputStream in = new FileInputStream(file);
			mTargetProfImg = BitmapFactory
					.decodeStream(in);
			in.close();
			file = new File(myProfImgPath);
			in = new FileInputStream(file);
			mMyProfImg = BitmapFactory
					.decodeStream(in);
			in.close();
		} catch (IOException e) {
			Logger.d(TAG, "error get profImage FileNotFoundException");
		}

	}

	@Override
	public int getCount() {
		return this.mCursor.getCount();
	}

	// 画像キャッシュを破棄する
	public void clear() {
		// The cache is static, so this empties it for every adapter; ImageGetTask also calls this
		// when decoding runs out of memory.
		ImageCache.clearCache();
	}

	/**
	 * Holds one chat_row's child views; newView fills it and stores it as the row's tag so
	 * bindView can skip findViewById lookups.
	 */
	class ViewHolder {
		public LinearLayout viewRowLinear;
		public LinearLayout viewBlockLinear;
		public ImageView viewUserImage;
		public LinearLayout viewInnerLinear;
		public TextView viewUserName;
		public LinearLayout viewMessageLinear;
		public ImageView viewThumbnail;
		public LinearLayout viewProgressLinear;
		public TextView viewMessage;
		public TextView viewDate;
		public ImageView viewCaution;

		// 初期化
		public void init() {
			// Rows are recycled, so every child goes back to a neutral state before bindView fills
			// in only what the current row needs. Zero-size params plus INVISIBLE hide both the
			// thumbnail and the text until bindView sizes whichever one it uses. Color.parseColor
			// throws IllegalArgumentException if a stored color string is malformed.
			LinearLayout.LayoutParams initParams = new LinearLayout.LayoutParams(
					0, 0);
			initParams.setMargins(0, 0, 0, 0);
			// Re-adding in a fixed order puts the user image first again, undoing bindView's move
			// of it to the end for own messages.
			viewBlockLinear.removeAllViews();
			viewBlockLinear.addView(viewUserImage);
			viewBlockLinear.addView(viewInnerLinear);
			viewRowLinear.setPadding(0, 5, 0, 5);
			viewMessageLinear.setPadding(10, 5, 10, 5);
			// Clears the half-opacity animation that bindView applies to own unsent messages.
			viewMessageLinear.setAnimation(null);
			viewBlockLinear.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
			viewRowLinear.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));

			viewUserImage.setBackgroundDrawable(null);
			viewUserName.setText("");
			viewUserName.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_UserName", "#000000")));
			viewUserName.setTextSize(mPreference.getInt("Size_Chat_UserName", 15));
			viewUserName.setPadding(10, 1, 10, 1);

			viewThumbnail.setImageBitmap(null);
			viewThumbnail.setBackgroundDrawable(null);
			viewThumbnail.setMinimumHeight(0);
			viewThumbnail.setLayoutParams(initParams);
			viewThumbnail.setVisibility(View.INVISIBLE);
			// An empty tag makes any ImageGetTask still running for the previous binding fail its
			// tag check, so it won't draw into this row.
			viewThumbnail.setTag("");

			viewProgressLinear.setLayoutParams(initParams);
			viewProgressLinear.setVisibility(View.GONE);

			viewMessage.setText("");
			viewMessage.setBackgroundDrawable(null);
			viewMessage.setTextSize(mPreference.getInt("Size_Chat_Body", 13));
			viewMessage.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_Msg", "#000000")));
			viewMessage.setLayoutParams(initParams);
			viewMessage.setVisibility(View.INVISIBLE);

			viewDate.setText("");
			viewDate.setTextSize(mPreference.getInt("Size_Chat_Date", 8));
			viewDate.setTextColor(Color.parseColor(mPreference.getString("Color_Chat_Date", "#000000")));
			viewDate.setPadding(5, 0, 5, 10);
			viewCaution.setVisibility(View.GONE);

			// Clears listeners set by an earlier binding, since bindView sets them only for some
			// rows.
			viewBlockLinear.setOnClickListener(null);
			viewBlockLinear.setOnLongClickListener(null);
		}
	}

	// 送信不可IDを保存するしくみ
	public static void addUnsendIDs(int deviceChatID) {
		// Duplicates are ignored; before any adapter has been constructed the list is null and the
		// call does nothing.
		if (mUnsendDeviceIDs != null
				&& mUnsendDeviceIDs.indexOf(deviceChatID) == -1) {
			mUnsendDeviceIDs.add(deviceChatID);
		}
	}

	// 送信不可IDを削除するしくみ
	public static void removeUnsendIDs(int deviceChatID) {
		// Looks up the index and removes by position, so the int ID is never taken as a list
		// position. The list must already exist, i.e. an adapter has been constructed.
		if (mUnsendDeviceIDs.indexOf(deviceChatID) != -1) {
			mUnsendDeviceIDs.remove(mUnsendDeviceIDs.indexOf(deviceChatID));
		}
	}

	/**
	 * 画像キャッシュ保持のクラス
	 *
	 */
	public static class ImageCache {
		/**
		 * Keyed by thumbnail file path and shared by all adapters and tasks; entries are removed
		 * only by clearCache. A failed decode can store a null value.
		 */
		private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

		public static Bitmap getImage(String key) {
			// A key mapped to null also returns null, so a thumbnail that failed to decode is
			// decoded again on the next request.
			if (cache.containsKey(key))
				return cache.get(key);
			else
				return null;
		}

		public static void setImage(String key, Bitmap bmp) {
			cache.put(key, bmp);
		}

		public static void clearCache() {
			// Swaps in a fresh map instead of emptying the old one.
			cache = null;
			cache = new HashMap<String, Bitmap>();
			Logger.d(TAG, "image cache clear");
		}
	}

	// 画像を取得するスレッドの雛形 バックグラウンドで処理を行う
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mImageView;
		private Context mContext;
		private String mTag;
		private String mThumbnailFilePath;
		private LinearLayout mProgress;
		private boolean mIsSending;
		private Boolean mIsSendChat = false;
		private int mDeviceChatID;
		private int mMaxWidth;

		/**
		 * The tag captured here is compared with the view's tag after loading, to detect that the
		 * row was rebound meanwhile. When isSending is true, the thumbnail stays hidden behind the
		 * progress bar after loading.
		 */
		public ImageGetTask(ImageView mImageView, Boolean isSendChat,
				String thumbnailPath, LinearLayout prog, Context context,
				String tag, int maxWidth, boolean isSending, int deviceChatID) {
			this.mImageView = mImageView;
			this.mProgress = prog;
			this.mContext = context;
			this.mTag = tag;
			this.mIsSendChat = isSendChat;
			this.mThumbnailFilePath = thumbnailPath;
			this.mMaxWidth = maxWidth;
			this.mIsSending = isSending;
			this.mDeviceChatID = deviceChatID;
			mImageView.setBackgroundDrawable(null);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;

			// Tasks given the same Context object run their cache lookups and decodes one at a
			// time, so rows sharing a path decode it only once.
			synchronized (mContext) {
				bitmap = ImageCache.getImage(mThumbnailFilePath);
				if (bitmap == null) {
					try (FileInputStream in = new FileInputStream(
								new File(mThumbnailFilePath))) {
						bitmap = BitmapFactory.decodeStream(in);
						ImageCache.setImage(mThumbnailFilePath, bitmap);
					} catch (IOException e) {
						// ファイルがなければnullを返す
					} catch (OutOfMemoryError error) {
						// キャッシュを破棄して再度読み込む
						clear();
						System.gc();
						try (FileInputStream in = new FileInputStream(
									new File(mThumbnailFilePath))) {
							bitmap = BitmapFactory.decodeStream(in);
							ImageCache.setImage(mThumbnailFilePath, bitmap);
						} catch (Exception e) {
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// First stale check on the UI thread; the posted runnable checks again because the row
			// may be rebound before it runs.
			if (mTag.equals(this.mImageView.getTag())) {
				final Bitmap result = bitmap;

				// The new thread only posts to mUpdateHander, so the view changes still run on the
				// handler's thread.
				Thread t = new Thread(new Runnable() {
					public void run() {

						mUpdateHander.post(new Runnable() {

							@Override
							public void run() {
								// タイミングを再度チェックする
								if (mTag.equals(mImageView.getTag())) {
									if (result != null) {
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										// Example: mMaxWidth 200, bitmap 400x300, rate 0.5, giving
										// params 200x150. Bitmaps no wider than the cap keep
										// WRAP_CONTENT.
										if (mMaxWidth < result.getWidth()) {
											float rate = (float) mMaxWidth
													/ (float) result.getWidth();
											params = new LinearLayout.LayoutParams(
													mMaxWidth,
													(int) Math.ceil(result.getHeight() * rate));
											mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										}

										// Own thumbnails get a left margin equal to the profile
										// image width preference (default 50), matching own text
										// bodies in bindView.
										if (mIsSendChat) {
											params.setMargins(
													mPreference.getInt(
															"ImgSize_Chat_Width",
															50), 5, 5, 10);
										} else {
											params.setMargins(5, 5, 5, 10);
										}
										mImageView.setLayoutParams(params);
										mImageView.setImageBitmap(result);
									} else {
										// With no bitmap, a fixed 100x100 box keeps the row's
										// height.
										mImageView.setLayoutParams(new LinearLayout.LayoutParams(
												100, 100));
									}

									try {
										Bitmap bitmap = null;
										if (mIsSendChat) {
											bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msgbaloon_my);
										} else {
											bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.msgbaloon_target);
										}
										// Nine-patch balloon padded 18 left and right and 5 top
										// and bottom; if decodeResource returns null,
										// getNinePatchChunk throws, the error is logged and the
										// image shows without a balloon.
										NinePatchDrawable balloon = new NinePatchDrawable(
												mContext.getResources(),
												bitmap,
												bitmap.getNinePatchChunk(),
												new Rect(18, 5, 18, 5),
												null);
										mImageView.setBackgroundDrawable(balloon);
									} catch (NullPointerException e) {
										Logger.d(TAG, "9patch NullPointerException");
									}

									// Pending own uploads keep the progress bar and the thumbnail
									// stays INVISIBLE from init.
									if (!mIsSending) {
										mProgress.setVisibility(View.GONE);
										mImageView.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}
				});
				t.start();
			}
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns by index: 0 sender, 1 device chat ID, 2 chat ID, 3 date, 4 send flag, 5 body, 6
		// image count, 7 movie count, 8 thumbnail name, 9 type, 10 complete, 11 consume flag.
		final String senderUserID = mCursor.getString(0);
		final String deviceChatID = mCursor.getString(1);
		final String chatID = mCursor.getString(2);
		String sendFlag;
		String date = mCursor.getString(3);
		final String imageCount = mCursor.getString(6);
		final String movieCount = mCursor.getString(7);
		String thumbnail = mCursor.getString(8);
		sendFlag = mCursor.getString(4);
		String chatBody = mCursor.getString(5);
		String chatType = mCursor.getString(9);
		String chatComplete = mCursor.getString(10);
		String consumeFlag = mCursor.getString(11);

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Must run before anything below, which only sets what differs from the reset state.
		viewHolder.init();

		// For device chat ID 17 the tags become "17", "Inner17" and "Msg17", so each layout's tag
		// is distinct.
		viewHolder.viewBlockLinear.setTag(deviceChatID);
		viewHolder.viewInnerLinear.setTag("Inner" + deviceChatID);
		viewHolder.viewMessageLinear.setTag("Msg" + deviceChatID);

		boolean unsendMessageFlag = false;
		// Integer.parseInt throws NumberFormatException if the device chat ID column is not
		// numeric.
		if (mUnsendDeviceIDs.indexOf(Integer.parseInt(deviceChatID)) != -1) {
			unsendMessageFlag = true;
		} else {
			unsendMessageFlag = false;
		}

		// ここで画像かメッセージかを振り分ける
		if ("0".equals(imageCount) && "0".equals(movieCount)
				&& "".equals(thumbnail)) {
			viewHolder.viewMessage.setVisibility(View.VISIBLE);
			viewHolder.viewMessage.setText(ChatMessageCommon.getMessagePart(chatBody));

			LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (senderUserID.equals(mUserID)) {
				// Own messages are pushed right by a left margin equal to the profile image width
				// preference.
				bodyParams.setMargins(
						mPreference.getInt("ImgSize_Chat_Width", 50), 5, 5, 10); // 左・上・右・下
			} else {
				bodyParams.setMargins(5, 5, 5, 10); // 左・上・右・下
			}
			viewHolder.viewMessage.setLayoutParams(bodyParams);

			// チャットバルーンの背景設定
			try {
				Bitmap bitmap = null;
				if (senderUserID.equals(mUserID)) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msgbaloon_my);
				} else {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.msgbaloon_target);
				}
				NinePatchDrawable balloon = new NinePatchDrawable(context.getResources(),
						bitmap, bitmap.getNinePatchChunk(), new Rect(18, 5, 18, 5), null);
				viewHolder.viewMessage.setBackgroundDrawable(balloon);

			} catch (NullPointerException e) {
				Logger.d(TAG, "9patch NullPointerException");
			}
		} else {
			String thumbFilePath;
			// Without a thumbnail name the shared default image in the storage path is used;
			// otherwise it is the thumbnail directory plus "/" plus the name.
			if ("".equals(thumbnail)) {
				thumbFilePath = mExternalPath.getAbsolutePath()
						+ mContext.getString(R.string.storage_path)
						+ "ThumbnailDefaultImage";
			} else {
				thumbFilePath = mExternalPath.getAbsolutePath()
						+ mContext.getString(R.string.storage_thumbnail_path)
						+ "/" + thumbnail;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reads only the dimensions, without allocating pixels. If decoding fails, outWidth
			// and outHeight are -1 and the default size below is kept.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(thumbFilePath, opt);

			// Preference size (default 100x100) is used when the bounds read fails and outWidth
			// stays -1.
			LinearLayout.LayoutParams thumnailParams = new LinearLayout.LayoutParams(
					mPreference.getInt("ThumbnailImageMaxWidth", 100),
					mPreference.getInt("ThumbnailImageMaxHeight", 100));

			// Example with cap 300: a 200x150 image keeps 200x150; a 600x400 image gives rate 0.5
			// and 300x200. Width equal to the cap takes the second branch with rate 1.
			if (opt.outWidth > 0 && mMaxThumbnailWidth > opt.outWidth) {
				thumnailParams = new LinearLayout.LayoutParams(opt.outWidth,
						opt.outHeight);
			} else if (opt.outWidth > 0) {
				float rate = (float) mMaxThumbnailWidth
						/ (float) opt.outWidth;
				thumnailParams = new LinearLayout.LayoutParams(
						mMaxThumbnailWidth, (int) Math.ceil(opt.outHeight
								* rate));
			}
			if (senderUserID.equals(mUserID)) {
				thumnailParams.setMargins(100, 5, 5, 10);
			} else {
				thumnailParams.setMargins(5, 5, 5, 10);
			}
			// Progress bar and thumbnail share params, so the placeholder takes the same spot the
			// image will.
			viewHolder.viewProgressLinear.setLayoutParams(thumnailParams);
			viewHolder.viewProgressLinear.setVisibility(View.VISIBLE);
			viewHolder.viewThumbnail.setLayoutParams(thumnailParams);

			// The same string is set as the thumbnail's tag and passed to ImageGetTask as its
			// expected tag.
			String thumbTag = chatID;

			// Sent and completed media with a thumbnail: tag "moveViewer:My:" or
			// "moveViewer:Target:" plus chat ID; the long press is consumed and does nothing.
			if (!"".equals(thumbnail) && sendFlag.equals("1")
					&& chatComplete.equals("1")) {
				if (senderUserID.equals(mUserID)) {
					thumbTag = "moveViewer:My:" + chatID;
				} else {
					thumbTag = "moveViewer:Target:" + chatID;
				}
				viewHolder.viewThumbnail
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {

								return true;
							}
						});
				viewHolder.viewThumbnail.setOnClickListener(mChatListView);
			} else {
				// Otherwise only the other user's thumbnails are clickable; own pending media keep
				// the plain chat ID tag and no listener.
				if (!senderUserID.equals(mUserID)) {
					if (mPreference.getBoolean("isOperator", false)) {
						thumbTag = "getThumbnail:" + chatID;
					} else if (Integer.parseInt(imageCount) > 0
							&& mPreference.getInt(
									"ImageDuplicationConsumption", 1) == 1
							|| Integer.parseInt(movieCount) > 0
							&& mPreference.getInt(
									"MovieDuplicationConsumption", 1) == 1
							|| consumeFlag.equals("0")) {
						thumbTag = "moveConsumeViewer:" + chatID;
					} else {
						thumbTag = "moveViewer:Target:" + chatID;
					}
					viewHolder.viewThumbnail.setOnClickListener(mChatListView);
				} else {
					viewHolder.viewThumbnail.setOnClickListener(null);
				}
			}
			viewHolder.viewThumbnail.setTag(thumbTag);

			// サムネイル取得の実行
			boolean isSendTag = false;
			// Unsent rows that are not in the unsend list keep the progress bar; listed ones show
			// the image with the caution icon instead.
			if (Integer.parseInt(sendFlag) == 0
					&& unsendMessageFlag == false) {
				isSendTag = true;
			}
			new ImageGetTask(viewHolder.viewThumbnail,
					senderUserID.equals(mUserID), thumbFilePath,
					viewHolder.viewProgressLinear, context, thumbTag,
					mMaxThumbnailWidth, isSendTag, Integer.parseInt(deviceChatID))
					.execute();
		}

		// Drops the first five characters and keeps the next eleven; throws
		// StringIndexOutOfBoundsException for strings shorter than 16 characters.
		viewHolder.viewDate.setText(date.substring(5, 16));
		if (senderUserID.equals(mUserID)) {
			viewHolder.viewRowLinear.setGravity(Gravity.RIGHT);
			viewHolder.viewBlockLinear.setGravity(Gravity.RIGHT);
			viewHolder.viewMessageLinear.setGravity(Gravity.RIGHT);
			viewHolder.viewInnerLinear.setGravity(Gravity.RIGHT);
			// Moving the image to the end of the block puts it on the right; init restores the
			// order on the next binding.
			viewHolder.viewBlockLinear.removeView(viewHolder.viewUserImage);
			viewHolder.viewBlockLinear.addView(viewHolder.viewUserImage);
			viewHolder.viewUserImage.setTag("myProfImg");
			viewHolder.viewUserImage.setImageBitmap(mMyProfImg);
			viewHolder.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(
					mPreference.getInt("ImgSize_Chat_Width", 50),
					mPreference.getInt("ImgSize_Chat_Height", 50)));
			// Falls back to getProfImgTask, keyed by "ProfImg" plus device chat ID, when
			// setChatInfo could not load the image.
			if (mMyProfImg == null) {
				new getProfImgTask(viewHolder.viewUserImage, mContext, mQ,
						mUserID, mUserID, false, mTargetProfImageNumber)
						.execute("ProfImg" + deviceChatID);
			}
			viewHolder.viewUserName.setText(mUserName);
			viewHolder.viewUserName.setGravity(Gravity.RIGHT);
			viewHolder.viewDate.setGravity(Gravity.RIGHT);
			if (sendFlag.equals("0")) {
				// A zero-duration animation with fillAfter keeps unsent own messages at half
				// opacity until init clears it.
				AlphaAnimation anime = new AlphaAnimation(0.5f, 0.5f);
				anime.setDuration(0);
				anime.setFillAfter(true);
				viewHolder.viewMessageLinear.startAnimation(anime);
			}
			if (unsendMessageFlag) {
				viewHolder.viewCaution.setVisibility(View.VISIBLE);
				viewHolder.viewCaution.setMaxHeight(20);
				viewHolder.viewCaution.setMaxWidth(20);
				viewHolder.viewCaution
						.setScaleType(ImageView.ScaleType.FIT_END);
				// Only rows in the unsend list make the whole block clickable.
				viewHolder.viewBlockLinear.setOnClickListener(mChatListView);
			}
			viewHolder.viewBlockLinear.setOnLongClickListener(mChatListView);

		} else {
			viewHolder.viewRowLinear.setGravity(Gravity.LEFT);
			viewHolder.viewBlockLinear.setGravity(Gravity.LEFT);
			viewHolder.viewMessageLinear.setGravity(Gravity.LEFT);
			viewHolder.viewInnerLinear.setGravity(Gravity.LEFT);
			viewHolder.viewUserImage.setTag("targetProfImg");
			viewHolder.viewUserImage.setImageBitmap(mTargetProfImg);
			viewHolder.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(
					mPreference.getInt("ImgSize_Chat_Width", 50),
					mPreference.getInt("ImgSize_Chat_Height", 50)));
			viewHolder.viewUserImage.setOnClickListener(mChatListView);
			if (mTargetProfImg == null) {
				new getProfImgTask(viewHolder.viewUserImage, mContext, mQ,
						mUserID, mTargetUserID, false, 0).execute("ProfImg"
						+ deviceChatID);
			}
			viewHolder.viewUserName.setText(mTargetUserName);
			viewHolder.viewUserName.setGravity(Gravity.LEFT);
			viewHolder.viewDate.setGravity(Gravity.LEFT);

			// Of the other user's messages, only those with a "video" command get a clickable
			// inner layout; its tag becomes device chat ID plus the specifier plus the command,
			// replacing "Inner" plus ID.
			String actionCommand = ChatMessageCommon.getCommandPart(chatBody);
			// コマンド付きのメッセージの時
			if (actionCommand != null) {
				String command = ChatMessageCommon.getCommandIdentity(actionCommand);
				if ("video".equals(command)) {
					viewHolder.viewInnerLinear.setOnClickListener(mChatListView);
					viewHolder.viewInnerLinear.setTag(deviceChatID + ChatMessageCommon.getCommandSpecifier() + actionCommand);
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
		// Child views are looked up once here; bindView reuses the holder from the tag for every
		// later binding of this row.
		View view = mInflater.inflate(R.layout.chat_row, null);
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.viewRowLinear = view.findViewById(R.id.chat_list_row);
		viewHolder.viewBlockLinear = view.findViewById(R.id.chat_list_block_linear);
		viewHolder.viewUserImage = view.findViewById(R.id.chat_list_userimage);
		viewHolder.viewInnerLinear = view.findViewById(R.id.chat_list_inner_linear);
		viewHolder.viewUserName = view.findViewById(R.id.chat_list_username);
		viewHolder.viewMessageLinear = view.findViewById(R.id.chat_list_message_linear);
		viewHolder.viewThumbnail = view.findViewById(R.id.chat_list_thumbnail);
		viewHolder.viewProgressLinear = view.findViewById(R.id.chat_list_waitBar);
		viewHolder.viewMessage = view.findViewById(R.id.chat_list_message);
		viewHolder.viewDate = view.findViewById(R.id.chat_list_date);
		viewHolder.viewCaution = view.findViewById(R.id.chat_list_caution);
		// Set once per inflated row; bindView adds click listeners only to sub-layouts.
		viewHolder.viewRowLinear.setLongClickable(true);
		view.setTag(viewHolder);
		return view;
	}

	public void stop() {

	}

}
