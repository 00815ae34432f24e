/*
 * Builds a list adapter with one row per target user, showing a profile image, the user's name and
 * a board message. setChatInfo must run before the adapter is used, because it creates the Memo
 * list and sets mPreference, which getView and ViewHolder.init both read. getView inflates a new
 * chat_row for every position, resets it through ViewHolder.init and fills it from that position's
 * Memo. When no stored image was decoded for a target, getView starts getProfImgTask on the row's
 * image view. Image size, text colors and text sizes come from the default shared preferences,
 * with fallback values when a key is absent.
 */
package com.jaldetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import classes.chat.chatScrollView;

import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class bulkchatAdater extends BaseAdapter{
  private static ArrayList<Integer> mUnsendDeviceIDs;
  private static final String TAG = "bulkchatAdapter";
		private List<Memo> list; //アダプターのリスト
		private LayoutInflater mInflater; //レイアウト
		private Handler mUpdateHander = new Handler();
		private int mMaxThumbnailWidth = 0;
		private SharedPreferences mPreference;
		private String mUserID;
		private String mUserName;
		private File mExternalPath = Environment.getExternalStorageDirectory();
		private chatScrollView mChatListView;
	  private String mQ;
		/**
		 * mTargetProfImg holds the bitmap decoded for the target currently being processed in
		 * setChatInfo; mMyProfImg is never assigned here.
		 */
		private Bitmap mMyProfImg,mTargetProfImg;
		private String mTargetBoardMsg;
		private String mTargetUserID;
		private String mTargetUserName;
		private Context mContext;

		/**
		 * Only the context is kept here; list and mPreference stay null until setChatInfo runs, so
		 * getCount and getView depend on that call.
		 */
		public bulkchatAdater(Context c)
		{
			mContext = c;
		}

		/**
		 * The three target arrays are read in parallel by index, and targetUserID sets the loop
		 * length, so the name and message arrays need at least as many entries. Each call replaces
		 * the whole list, e.g. IDs {"7","9"} give exactly two Memos in that order.
		 */
		public void setChatInfo( String userID
				,String a_Q
				,String userName
				,String[] targetUserID
				,String[] targetUserName
				,String[] targetBoardMsg
				,chatScrollView chatListView
				,int maxThumbnailWidth
				,Context context

				)
		{
			this.list = new ArrayList<Memo>();

			int idLen = targetUserID.length;
			for(int i=0; i<idLen; i++)
			{
	     	// These fields are overwritten on every pass, so after the loop they hold the last
	     	// target's values; getView reads only mPreference, mChatListView, mQ and mUserID from
	     	// them.
	     	mUserID              = userID;
	     	mQ                   = a_Q;
	     	mUserName            = userName;
	     	mTargetUserID        = targetUserID[i];
	     	mTargetUserName      = targetUserName[i];
	     	mTargetBoardMsg      = targetBoardMsg[i];
	     	mChatListView        = chatListView;
	     	mMaxThumbnailWidth   = maxThumbnailWidth;

	     	// Reset on each pass so that a missing file for this target does not reuse the
	     	// previous target's bitmap.
	     	mTargetProfImg = null;
	       mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
	       //　相手のプロフィール画像を取得
	       String profImgPath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path)+ "profimg" + mTargetUserID;
	       // A missing file is only logged and an IOException is ignored; either way
	       // mTargetProfImg stays null for this target.
	       try {
	         FileInputStream profImgStream = new FileInputStream(new File(profImgPath));
	         mTargetProfImg = BitmapFactory.decodeStream(profImgStream);
	         profImgStream.close();
	       } catch (FileNotFoundException e) {
	         Logger.d(TAG, "error get profImage FileNotFoundException");
	       } catch (IOException e) {
	       }
	       // The drawable is created even when the bitmap is null; the null bitmap stored in the
	       // Memo is what later makes getView request the image.
	       Drawable imgs = new BitmapDrawable(mTargetProfImg);

	       Logger.d(TAG, "mTargetProfImg:"+mTargetUserID+"/"+mTargetProfImg);

			 Memo memo = new Memo(imgs, mTargetUserID, mTargetUserName, mTargetBoardMsg, mTargetProfImg);

				// リストに保存する
			 list.add(memo);
			}
		}

		@Override
		public int getCount()
		{
			// リスト件数を返す
			return list.size();
		}

		@Override
		public Memo getItem(int position)
		{
			// リストのアイテムを返す
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// アイテムのＩＤを返す
			return position;
		}

		/**
		 * convertView is not reused; a fresh row is inflated on every call, so each row starts
		 * from the layout's defaults before init adjusts it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// 現在表示するアイテムを取得する
			final Memo item = getItem(position);

			// 毎回新しいビューを生成する
		  	convertView = LayoutInflater.from(mContext).inflate( R.layout.chat_row, null);

			  // ビューホルダーの生成
			  ViewHolder holder = new ViewHolder();
        // レイアウトのIDを取得
			  holder.viewRowLinear      = convertView.findViewById(R.id.chat_list_row);
			  holder.viewBlockLinear    = convertView.findViewById(R.id.chat_list_block_linear);

			  holder.viewUserImage      = convertView.findViewById(R.id.chat_list_userimage);
			  holder.viewInnerLinear    = convertView.findViewById(R.id.chat_list_inner_linear);
        holder.viewUserName       = convertView.findViewById(R.id.chat_list_username);

        holder.viewMessageLinear  = convertView.findViewById(R.id.chat_list_message_linear);

        holder.viewThumbnail      = convertView.findViewById(R.id.chat_list_thumbnail);
        holder.viewProgressLinear = convertView.findViewById(R.id.chat_list_waitBar);

        holder.viewMessage        = convertView.findViewById(R.id.chat_list_message);
        holder.viewCaution        = convertView.findViewById(R.id.chat_list_caution);

        holder.viewRowLinear.setLongClickable(true);

        // ビューホルダーをタグ登録
        convertView.setTag(holder);

			// 一行をセットする
			String targetBoardMsg  = item.getTargetBoardMsg();
			String targetUserID    = item.getTargetID();
			String targetUserNaame = item.getTargetNaame();
			Drawable imgs                  = item.getImgs();
			Bitmap   profImg               = item.getTargetProfImg();

			// init hides the message and sets its size to 0x0, so the next lines must restore it
			// to visible, wrap-content size with margins of 5,5,5,10.
			ViewHolder tag = (ViewHolder)convertView.getTag();
			tag.init();

			tag.viewMessage.setVisibility(View.VISIBLE);
			tag.viewMessage.setText(targetBoardMsg);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(5,5,5,10);
			tag.viewMessage.setLayoutParams(llp);

			tag.viewRowLinear.setGravity(Gravity.LEFT);
			tag.viewBlockLinear.setGravity(Gravity.LEFT);
			tag.viewMessageLinear.setGravity(Gravity.LEFT);
			tag.viewInnerLinear.setGravity(Gravity.LEFT);

			// Clicks on the image view go to mChatListView, and the view carries this fixed string
			// tag.
			tag.viewUserImage.setTag("targetProfImg");
			tag.viewUserImage.setImageDrawable(imgs);
      // Both dimensions default to 200 pixels when the preferences hold no value.
      tag.viewUserImage.setLayoutParams(new LinearLayout.LayoutParams(  //リサイズ
    		    mPreference.getInt("ImgSize_BulkChat_Width", 200)
    		  , mPreference.getInt("ImgSize_BulkChat_Height", 200)
    		  )
    		  );
      tag.viewUserImage.setOnClickListener(mChatListView);

			// The task receives this row's image view and the key "ProfImg" plus the target ID,
			// e.g. "ProfImg42" for target 42.
			if(profImg == null){
				// 端末に画像が無ければプロフィール画像を取得する
        new getProfImgTask(tag.viewUserImage, mContext, mQ, mUserID, targetUserID, false, 0).execute("ProfImg" + targetUserID);
			}

			tag.viewUserName.setText(targetUserNaame);

			tag.viewUserName.setGravity(Gravity.LEFT);

			return convertView;
		}

    /**
     * Declared as an inner class rather than a static one, so init can read the enclosing
     * adapter's mPreference.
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
      public ImageView viewCaution;

      public ImageView iv;
      public TextView tv1;
      public TextView tv2;

      public void init(){
        // These zero-size params collapse the thumbnail, the progress bar and the message until
        // getView gives the message new params.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,0);
        llp.setMargins(0,0,0,0);

        // Clearing and re-adding the views fixes the child order: the user image first, then the
        // inner layout.
        viewBlockLinear.removeAllViews();

        viewBlockLinear.addView(viewUserImage);
        viewBlockLinear.addView(viewInnerLinear);
        viewRowLinear.setPadding(0,5,0,5);
        viewMessageLinear.setPadding(10,5,10,5);
        viewMessageLinear.setAnimation(null);
        // 0x00000000 is fully transparent, which clears any background color.
        viewBlockLinear.setBackgroundColor(0x00000000);
        viewRowLinear.setBackgroundColor(0x00000000);
        viewUserImage.setBackgroundDrawable(null);
        viewUserName.setText("");
        // Color.parseColor throws IllegalArgumentException if the stored string is not a color it
        // can parse.
        viewUserName.setTextColor(Color.parseColor(mPreference.getString("Color_BulkChat_UserName",   "#000000")));
        viewUserName.setTextSize(mPreference.getInt("Size_BulkChat_UserName", 15) );
        viewUserName.setPadding(10,1,10,1);

        viewThumbnail.setImageBitmap(null);
        viewThumbnail.setBackgroundDrawable(null);
        viewThumbnail.setMinimumHeight(0);
        viewThumbnail.setLayoutParams(llp);
        viewThumbnail.setVisibility(View.INVISIBLE);
        viewThumbnail.setTag("");

        viewProgressLinear.setLayoutParams(llp);
        viewProgressLinear.setVisibility(View.GONE);

        viewMessage.setText("");
        viewMessage.setBackgroundDrawable(null);

        viewMessage.setTextSize(mPreference.getInt("Size_BulkChat_Body", 13) );
        viewMessage.setTextColor(Color.parseColor(mPreference.getString("Color_BulkChat_Msg",   "#000000")));
        viewMessage.setLayoutParams(llp);
        viewMessage.setVisibility(View.INVISIBLE);
      }
    }


	}
