/*
 * Loads chat settings from the server, saves them in the default shared preferences, and restyles
 * the chat screen once that is done. In the background, doInBackground makes one settings request,
 * writes every field to preferences and builds the charge-confirmation messages from string
 * templates. It then downloads the design images to external storage when they are needed. Last it
 * makes an init request, whose flags for maintenance, update, age check and user type are kept in
 * fields. onPostExecute reads those fields on the UI thread to choose one redirect or dialog,
 * informs the chat callback, and puts the downloaded images onto the header, footer, buttons and
 * body list.
 */
package com.jaldetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetor.util.Callback;
import com.jaldetor.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

//==================================================
// 設定取得タスク用非同期型クラス
//==================================================
public class getChatSettingsTask extends AsyncTask<Void, Integer, Boolean> {
    private String DialogTitle;
    private String DialogMsg;
    /**
     * Log tag passed to every Logger.d call in this class.
     */
    private String Tag = "getChatSettingsTask";
    // Dialog表示/非表示
    private boolean mIsShowDialog = false;
    // 処理結果
    private boolean mIsOK = true;
    // 画像ファイルダウンロード終了
    private boolean mIsFileDownloaded = false;
    // Chat画面用処理
    private boolean mIsChatActivity = false;
    // 外部ストレージのパスを取得する
    private File mExternalPath = Environment.getExternalStorageDirectory();
    // Chatの背景画像ダウンロード終了
    private boolean mIsCompletedDownloadOfChatImg = false;
    // aplに更新があるかどうか
    private boolean isNeedUpdate = false;
    /**
     * Download address taken from the init response's DLUrl when needUpDate is true. It stays an
     * empty string otherwise, and the update dialog then opens the default download page.
     */
    private String mDLUrl = "";
    // ユーザータイプが停止
    private boolean isStopUser = false;
    // ユーザータイプがオペレータ
    private boolean isOperator = false;
    // クレジット継続決済リダイレクト
    private boolean isCreditContinueRedirect = false;
    // アプリ動作状態
    private boolean isAppOperate = false;
    /**
     * Set from the init response's IsMaintenance flag. In onPostExecute it is the first redirect
     * checked for the chat screen.
     */
    private boolean isMaintenance = false;

    // パラメータ
    private Context mContext;
    /**
     * Sent as the Q query parameter on the settings, init and readchat requests.
     */
    private String mQ;
    /**
     * Sent as the id query parameter on every request this task makes.
     */
    private String mUserID;
    /**
     * Only set by the chat-screen constructor. When it is non-null, Sum_Settle_Count is saved and
     * onPostExecute reports through callbackTask.
     */
    private Callback mChatActivityCallback;

    // Preferences
    private SharedPreferences mPreference;
    /**
     * One editor shared by all writes in doInBackground. Values put on it stay pending until the
     * next commit call, even when they were put inside a block that later threw.
     */
    private SharedPreferences.Editor mPreferenceEditor;

    /**
     * Body list of the chat screen; its background gets Background_Body, or the
     * Color_Background_Body colour as a fallback.
     */
    private ListView mScrollView;

    /**
     * Header title whose text colour comes from the Color_Font_Header preference.
     */
    private TextView mChatHeader;
    // ヘッダーのボタン
    private Button mOption;
    private Button mBtnReturn;

    private Button mBtnSend;
    private Button mBtnImgSend;

    private Button mBtnMoveLeft;
    private Button mBtnMoveCenter;
    private Button mBtnMoveRight;

    /**
     * Header layout that gets the tiled Background_Header image, or the Color_Background_Header
     * colour if the file cannot be opened.
     */
    private LinearLayout mLinerHeader;

    /**
     * Footer layout, restyled the same way as the header but with Background_Footer and
     * Color_Background_Footer.
     */
    private LinearLayout mLinerFooter;
    /**
     * Partner user id, sent as targetid on the settings and readchat requests.
     */
    private String mTargetUserID;
    /**
     * Partner name put into the {TargetName} placeholder of the message templates.
     */
    private String mTargetUserName;
    /**
     * A recieverBridge built from the same context by both constructors.
     */
    public recieverBridge recieverBridge;

    // *** コンストラクタ ***//
    public getChatSettingsTask(Context context, String Q, String userID, Boolean isDialog) {
        // Constructor with no chat views: mIsChatActivity stays false and the callback stays null,
        // so onPostExecute takes none of the chat-only branches.
        Logger.d(Tag, "init");
        // パラメータの受け取り
        this.mContext = context;
        this.mQ = Q;
        this.mUserID = userID;

        // Both constructors use the default shared preferences, so the values written here are the
        // same ones that other screens read through PreferenceManager.
        this.mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        //Preferenceをコンテキストから読み込む

        this.mPreferenceEditor = this.mPreference.edit();
        //mPreferenceEditorも同じく初期化

        mIsCompletedDownloadOfChatImg = mPreference.getBoolean("completedDownloadOfChatImg", false);

        // The target fields get empty strings because Matcher.quoteReplacement, used on
        // mTargetUserName when the templates are filled in, throws on null.
        this.mTargetUserID = "";
        this.mTargetUserName = "";

        // Made here just as in the other constructor, so recieverBridge is never null after either
        // constructor.
        recieverBridge = new recieverBridge(context);

    }

    // *** コンストラクタ ***//
    public getChatSettingsTask(Context context, String Q, String userID, Boolean isDialog, Boolean isChatActivity, LinearLayout linerheader, TextView header_text, LinearLayout linerfooter, Button btn_return, Button btn_option, Button btn_send, Button btn_move_left, Button btn_move_center, Button btn_move_right, ListView scrollView, String TargetID, String TargetName, Callback callback) {
        // Constructor for the chat screen. It keeps references to the views that onPostExecute
        // restyles, the partner's id and name, and the callback that is told whether to move to
        // the app screen.
        Logger.d(Tag, "init");
        // パラメータの受け取り
        this.mContext = context;
        this.mQ = Q;
        this.mUserID = userID;

        this.mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        //Preferenceをコンテキストから読み込む

        this.mPreferenceEditor = this.mPreference.edit();
        //mPreferenceEditorも同じく初期化

        mIsChatActivity = isChatActivity;
        // These view references are used only when isChatActivity is true; onPostExecute checks
        // mIsChatActivity before it touches most of them.
        mLinerHeader = linerheader;
        mLinerFooter = linerfooter;
        mChatHeader = header_text;
        mBtnReturn = btn_return;
        mOption = btn_option;
        mBtnSend = btn_send;
        mBtnMoveLeft = btn_move_left;
        mBtnMoveCenter = btn_move_center;
        mBtnMoveRight = btn_move_right;
        mScrollView = scrollView;

        // TargetID becomes the targetid query parameter, and TargetName fills {TargetName} in the
        // send-image, send-movie and message templates.
        mTargetUserID = TargetID;
        mTargetUserName = TargetName;

        // A non-null callback also makes doInBackground save Sum_Settle_Count.
        mChatActivityCallback = callback;
        recieverBridge = new recieverBridge(context);

    }

    // *** バックグラウンドで実行する処理 ***//
    @Override
    protected Boolean doInBackground(Void... params) {
        // The background work runs in order: fetch settings, save them and build the messages,
        // download the images if needed, then fetch the init flags. The return value is always
        // true; failures are recorded in mIsOK and in the flag fields instead.
        Logger.d(Tag, "doInBackground");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(mContext.getString(R.string.domain));
        builder.path("/app_gateway.php");
        // filename and mode choose the gateway handler; the other parameters identify the user,
        // the chat partner and the build's design and app ids.
        builder.appendQueryParameter("filename", "api_gateway");
        builder.appendQueryParameter("mode", "getAppActivitySettings");
        builder.appendQueryParameter("Q", mQ);
        builder.appendQueryParameter("id", mUserID);
        builder.appendQueryParameter("targetid", mTargetUserID);
        builder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
        builder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));

        // Uri.Builder percent-encodes each query value, so ids containing reserved characters
        // still produce a valid URL.
        String strRequestUrllocal = builder.toString();
        HttpURLConnection con = null;
        String res = null;
        // APIリクエスト・レスポンス処理
        try {
            URL url = new URL(strRequestUrllocal);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Connect and read each time out after 5000 ms; a timeout is caught below like any
            // other failure.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.connect();
            int responseCode = con.getResponseCode();
            // Any status other than 200 throws a bare Exception, so an HTTP error follows the same
            // path as a network error: mIsOK becomes false and res stays null.
            if (responseCode != 200) {
                throw new Exception();
            }
            InputStream in = con.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Reads in 1024-byte chunks until read returns -1, collecting the whole body in memory
            // before it is decoded.
            while ((len = bin.read(buffer)) != -1) {
                if (len > 0) {
                    bout.write(buffer, 0, len);
                }
            }

            byte[] bytes = bout.toByteArray();
            // new String(bytes) decodes with the platform default charset.
            res = new String(bytes);

        } catch (Exception e) {
            // res is still null here, so the JSON step below also fails and no settings are
            // written from this response.
            mIsOK = false;
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (con != null) {
                con.disconnect();
            }
        }
        // 設定の最終更新日時が変わったかどうか（取得失敗時は変更ありとみなす）
        boolean isSettingModified = true;
        // Every key is read with getInt, getString or getBoolean, which throw JSONException when a
        // key is missing or has the wrong type. One missing key stops all later writes in this
        // block.
        try {
            // 読込レスポンス文字列のJSON変換
            JSONObject jsonObjectSetting = new JSONObject(res);
            JSONObject json = jsonObjectSetting.getJSONObject("data");
            // preferenceに保存
            mPreferenceEditor.putInt("KakinMode", json.getInt("KakinMode"));
            mPreferenceEditor.putString("KakinTime", json.getString("KakinTime"));
            mPreferenceEditor.putInt("KakinType", json.getInt("KakinType"));
            mPreferenceEditor.putInt("KakinPoint", json.getInt("KakinPoint"));
            mPreferenceEditor.putInt("KakinRandomPoint", json.getInt("KakinRandomPoint"));
            mPreferenceEditor.putInt("KakinStringPoint", json.getInt("KakinStringPoint"));
            mPreferenceEditor.putInt("KakinSendChatImagePoint", json.getInt("KakinSendChatImagePoint"));
            mPreferenceEditor.putInt("KakinViewChatImagePoint", json.getInt("KakinViewChatImagePoint"));
            mPreferenceEditor.putInt("KakinSendChatMoviePoint", json.getInt("KakinSendChatMoviePoint"));
            mPreferenceEditor.putInt("KakinViewChatMoviePoint", json.getInt("KakinViewChatMoviePoint"));
            mPreferenceEditor.putString("myUserName", json.getString("myUserName"));
            mPreferenceEditor.putString("RegExp_Kakin", json.getString("RegExp_Kakin"));
            mPreferenceEditor.putString("Color_Background_Header", json.getString("Color_Background_Header"));
            mPreferenceEditor.putString("Color_Font_Header", json.getString("Color_Font_Header"));
            mPreferenceEditor.putString("Color_Background_Body", json.getString("Color_Background_Body"));
            mPreferenceEditor.putString("Color_Background_Footer", json.getString("Color_Background_Footer"));
            mPreferenceEditor.putString("Color_Chat_UserName", json.getString("Color_Chat_UserName"));
            mPreferenceEditor.putString("Color_Chat_Msg", json.getString("Color_Chat_Msg"));
            mPreferenceEditor.putString("Color_Chat_Date", json.getString("Color_Chat_Date"));
            mPreferenceEditor.putInt("Size_Chat_UserName", json.getInt("Size_Chat_UserName"));
            mPreferenceEditor.putInt("Size_Chat_Body", json.getInt("Size_Chat_Body"));
            mPreferenceEditor.putInt("Size_Chat_Date", json.getInt("Size_Chat_Date"));
            mPreferenceEditor.putInt("ImgSize_Chat_Height", json.getInt("ImgSize_Chat_Height"));
            mPreferenceEditor.putInt("ImgSize_Chat_Width", json.getInt("ImgSize_Chat_Width"));
            mPreferenceEditor.putInt("TargetUser_Friend", json.getInt("TargetUser_Friend"));
            mPreferenceEditor.putInt("TargetUser_Block", json.getInt("TargetUser_Block"));
            mPreferenceEditor.putInt("TargetUser_VoiceSetting", json.getInt("TargetUser_VoiceSetting"));
            mPreferenceEditor.putInt("TargetUser_VideoSetting", json.getInt("TargetUser_VideoSetting"));
            mPreferenceEditor.putString("TargetUser_Comment", json.getString("TargetUser_Comment"));
            mPreferenceEditor.putString("TargetUser_ProfileData", json.getString("TargetUser_ProfileData"));
            mPreferenceEditor.putInt("Chat_Delete_Mode", json.getInt("Chat_Delete_Mode"));
            mPreferenceEditor.putInt("ThumbnailImageMaxWidth", json.getInt("ThumbnailImageMaxWidth"));
            mPreferenceEditor.putInt("ThumbnailImageMaxHeight", json.getInt("ThumbnailImageMaxHeight"));
            mPreferenceEditor.putInt("UploadImageWidth", json.getInt("UploadImageWidth"));
            mPreferenceEditor.putInt("PriorTiming", json.getInt("PriorTiming"));
            mPreferenceEditor.putInt("ChatMaxLength", json.getInt("ChatMaxLength"));
            // getBoolean accepts only a JSON boolean or the strings true and false; anything else
            // throws and ends this block.
            mPreferenceEditor.putBoolean("isSettleContinue", json.getBoolean("isSettleContinue"));
            mPreferenceEditor.putInt("UseSameSexControl", json.getInt("UseSameSexControl"));
            mPreferenceEditor.putString("ChatMovePage_Left", json.getString("ChatMovePage_Left"));
            mPreferenceEditor.putString("ChatMovePage_Center", json.getString("ChatMovePage_Center"));
            mPreferenceEditor.putString("ChatMovePage_Right", json.getString("ChatMovePage_Right"));
            mPreferenceEditor.putString("ChatOption_View", json.getString("ChatOption_View"));
            mPreferenceEditor.putInt("ChatImageCertify", json.getInt("ChatImageCertify"));
            mPreferenceEditor.putInt("ImageDuplicationConsumption", json.getInt("ImageDuplicationConsumption"));
            mPreferenceEditor.putInt("MovieDuplicationConsumption", json.getInt("MovieDuplicationConsumption"));
            mPreferenceEditor.putInt("MovieMaxByteSize", json.getInt("MovieMaxByteSize"));
            mPreferenceEditor.putBoolean("isOutputAppDebugLog", json.getBoolean("isOutputAppDebugLog"));

            // getString on an integer field returns its decimal text, so these debug lines print
            // the numbers just saved.
            Logger.d(Tag, "ChatImageCertify : " + json.getString("ChatImageCertify"));
            Logger.d(Tag, "ImageDuplicationConsumption : " + json.getString("ImageDuplicationConsumption"));
            Logger.d(Tag, "MovieDuplicationConsumption : " + json.getString("MovieDuplicationConsumption"));

            // Sum_Settle_Count is read and saved only for the chat-screen constructor with a
            // callback; otherwise the key is neither required in the response nor updated.
            if(mChatActivityCallback != null){
                mPreferenceEditor.putInt("Sum_Settle_Count", json.getInt("Sum_Settle_Count"));
            }
            Logger.d(Tag, "Last Mod   " + mPreference.getString("SettingLastModify", "") + "/" + json.getString("LastModify"));

            // SettingLastModify is still the value from the previous run, because the new
            // LastModify is written only further down. Example: stored 2 and received 3 gives
            // true, which forces the image download.
            isSettingModified = !(mPreference.getString("SettingLastModify", "").equals(json.getString("LastModify")));

            // This commit must come before the templates below are built, because they read
            // KakinMode, KakinTime and the point values back through mPreference instead of from
            // json.
            mPreferenceEditor.commit();

            // 課金確認メッセージ作成
            if (mPreference.getInt("KakinMode", 2) == 1 || mPreference.getInt("KakinMode", 2) == 3) {
                // Modes 1 and 3 use the time template; KakinMode defaults to 2, which takes the
                // else branch. KakinTime goes through quoteReplacement because replaceAll treats $
                // and backslash in a replacement specially, while the point numbers are plain
                // digits.
                mPreferenceEditor.putString("KakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_Time).replaceAll("\\{Time\\}", Matcher.quoteReplacement(mPreference.getString("KakinTime", ""))).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinPoint", 0)).toString()));
            } else {
                // Every other mode builds both the per-message and the random-chat messages from
                // the KakinPoint and KakinRandomPoint values.
                mPreferenceEditor.putString("KakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_Msg).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinPoint", 0)).toString()).replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
                mPreferenceEditor.putString("RandomKakinMsg", mContext.getString(R.string.chat_confirm_kakin_mode_random_Msg).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinRandomPoint", 0)).toString()));
            }

            // KakinStringMsg is rebuilt only when KakinType is 1; otherwise any earlier value is
            // left in preferences unchanged.
            if (mPreference.getInt("KakinType", 0) == 1) {
                mPreferenceEditor.putString("KakinStringMsg", mContext.getString(R.string.chat_confirm_kakin_string).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinStringPoint", 0)).toString()));
            }

            // The send and view messages for images and movies are built on every run. Example: a
            // template with {Point} and KakinSendChatImagePoint 50 gives the text with 50 in place
            // of {Point}.
            mPreferenceEditor.putString("KakinSendImageMsg", mContext.getString(R.string.chat_confirm_send_image).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinSendChatImagePoint", 0)).toString()).replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
            mPreferenceEditor.putString("KakinViewImageMsg", mContext.getString(R.string.chat_confirm_view_image).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinViewChatImagePoint", 0)).toString()));

            mPreferenceEditor.putString("KakinSendMovieMsg", mContext.getString(R.string.chat_confirm_send_movie).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinSendChatMoviePoint", 0)).toString()).replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
            mPreferenceEditor.putString("KakinViewMovieMsg", mContext.getString(R.string.chat_confirm_view_movie).replaceAll("\\{Point\\}", new Integer(mPreference.getInt("KakinViewChatMoviePoint", 0)).toString()));

            // Each limit message is written only for a positive limit. A zero or negative limit
            // leaves any older message in preferences, because the key is not removed.
            if (json.getInt("ChatLimitLength") > 0) {
                mPreferenceEditor.putString("ChatLimitLengthMsg", mContext.getString(R.string.chat_confirm_713).replaceAll("\\{Length\\}", String.valueOf(json.getInt("ChatLimitLength"))));
            }
            if (json.getInt("ChatLimitCount") > 0) {
                mPreferenceEditor.putString("ChatLimitCountMsg", mContext.getString(R.string.chat_confirm_714).replaceAll("\\{Count\\}", String.valueOf(json.getInt("ChatLimitCount"))));
            }
            if (json.getInt("RandomChatLimitCount") > 0) {
                mPreferenceEditor.putString("RandomChatLimitCountMsg", mContext.getString(R.string.chat_confirm_716).replaceAll("\\{Count\\}", String.valueOf(json.getInt("RandomChatLimitCount"))));
            }

            // Saved last, so LastModify is only recorded when every step of this block has
            // succeeded.
            mPreferenceEditor.putString("SettingLastModify", json.getString("LastModify"));

            mPreferenceEditor.commit();

        } catch (NullPointerException e) {
            // Reached when res is null after a failed request, or when a value is null; either way
            // mIsOK is set false and the other steps still run.
            mIsOK = false;
            Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());
        } catch (JSONException e) {
            mIsOK = false;
            Logger.d(Tag, "settngs JSONException:" + e.getMessage());
        }

        // File names are concatenated straight onto this path, so storage_path supplies the
        // separators between the storage root and each name.
        String mExternalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + mContext.getString(R.string.storage_path);
        boolean isExistFile = false;
        // Opening ThumbnailDefaultImage only serves as an existence check. isExistFile is true when
        // the file can be opened.
        try {
            // Opening ThumbnailDefaultImage is used only to test whether the file exists; the
            // stream is not read.
            String imgPath = mExternalRootPath + "ThumbnailDefaultImage";
            File img = new File(imgPath);
            InputStream in = new FileInputStream(img);
            isExistFile = true;
        } catch (FileNotFoundException e) {
        }

        // Images are downloaded when no earlier download finished, when LastModify changed, or
        // when the thumbnail file is missing. isSettingModified starts as true, so a failed
        // settings request also forces a download.
        if (mPreference.getBoolean("completedDownloadOfChatImg", false) == false || isSettingModified || isExistFile == false) {
            Logger.d(Tag, "DL Files");
            // カスタム画像ファイルダウンロード
            Map<String, String> fileUrlMap = new HashMap<String, String>();
            String strDesignId = String.valueOf(mContext.getResources().getInteger(R.integer.design_id));
            // Remote base folder for this design. For example, with design_id 5 it ends in
            // /site_img/appli_chat/5/android, and each entry maps one PNG there to a local file
            // without an extension.
            String LocalpathUrl = "https://" + mContext.getString(R.string.domain) + "/site_img/appli_chat" + "/" + strDesignId + "/android";
            // ヘッダー背景
            fileUrlMap.put(LocalpathUrl + "/Background_Header.png", mExternalRootPath + "Background_Header");
            // フッター背景
            fileUrlMap.put(LocalpathUrl + "/Background_Footer.png", mExternalRootPath + "Background_Footer");
            // 本文エリア背景
            fileUrlMap.put(LocalpathUrl + "/Background_Body.png", mExternalRootPath + "Background_Body");
            //戻るボタン背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Back.png", mExternalRootPath + "Btn_Back");
            //三点リーダボタン背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Option.png", mExternalRootPath + "Btn_Option");
            //ランダムチャット送信ボタン背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Send_Randomchat.png", mExternalRootPath + "Btn_Send_Randomchat");
            //通話ボタン（ON）背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Call_ON.png", mExternalRootPath + "Btn_Call_ON");
            //通話ボタン（OFF）背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Call_OFF.png", mExternalRootPath + "Btn_Call_OFF");
            //送信ボタン背景
            fileUrlMap.put(LocalpathUrl + "/Btn_Send.png", mExternalRootPath + "Btn_Send");
            //画像選択ボタン背景
            fileUrlMap.put(LocalpathUrl + "/Btn_SelectImage.png", mExternalRootPath + "Btn_SelectImage");
            //画像ビューア用ボタン
            fileUrlMap.put(LocalpathUrl + "/Btn_Back_Viewer.png", mExternalRootPath + "Btn_Back_Viewer");
            fileUrlMap.put(LocalpathUrl + "/Btn_Full_Screen.png", mExternalRootPath + "Btn_Full_Screen");
            fileUrlMap.put(LocalpathUrl + "/Btn_Report.png", mExternalRootPath + "Btn_Report");
            //サムネイルデフォルトイメージ
            fileUrlMap.put(LocalpathUrl + "/ThumbnailDefaultImage.png", mExternalRootPath + "ThumbnailDefaultImage");
            //ページ切り替え用ナビゲーションイメージ
            fileUrlMap.put(LocalpathUrl + "/Btn_Move_Left.png", mExternalRootPath + "Btn_Move_Left");
            fileUrlMap.put(LocalpathUrl + "/Btn_Move_Center.png", mExternalRootPath + "Btn_Move_Center");
            fileUrlMap.put(LocalpathUrl + "/Btn_Move_Right.png", mExternalRootPath + "Btn_Move_Right");
            //ランダムチャット本文エリア背景
            fileUrlMap.put(LocalpathUrl + "/Background_Body_Randomchat.png", mExternalRootPath + "Background_Body_Randomchat");

            // Set true before the loop so that onPostExecute restyles the screen. Only an
            // IOException sets it back to false, while a download that returns false does not.
            mIsFileDownloaded = true;

            // 各ファイルをダウンロードし、失敗したファイルは削除する
            Boolean isSuccess = true;
            // HashMap has no set iteration order, so the files download in no fixed order; each
            // entry is independent of the others.
            for (Map.Entry<String, String> fileUrl : fileUrlMap.entrySet()) {
                try {
                    isSuccess = Utility.FileDownload(fileUrl.getKey(), fileUrl.getValue(), true);
                    // A failed download deletes any local file at that path, so a partial file is
                    // not later decoded as an image; the view then uses its colour or text
                    // fallback.
                    if (!(isSuccess)) {
                        File deleteFile = new File(fileUrl.getValue());
                        if (deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
                } catch(IOException e) {
                    // The loop carries on after an IOException, so the remaining files are still
                    // tried.
                    mIsFileDownloaded = false;
                }
            }
            // Marked complete even when some files failed. The thumbnail check above can still
            // start a new download on a later run.
            mPreferenceEditor.putBoolean("completedDownloadOfChatImg", true);
            mPreferenceEditor.commit();
        }

        // 登録初期化処理
        Uri.Builder altbuilder = new Uri.Builder();
        // The second request goes to the alternate gateway with mode init and returns the app
        // state, update, age and user-type flags.
        altbuilder.scheme("https");
        altbuilder.authority(mContext.getString(R.string.domain));
        altbuilder.path("/app_gateway.php");
        altbuilder.appendQueryParameter("filename", "api_alt_gateway");
        altbuilder.appendQueryParameter("mode", "init");
        altbuilder.appendQueryParameter("Q", mQ);
        altbuilder.appendQueryParameter("id", mUserID);
        // os, package, design_id, app_id and appver describe this install to the init handler.
        altbuilder.appendQueryParameter("os", "1");
        altbuilder.appendQueryParameter("package", mContext.getPackageName());
        altbuilder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
        altbuilder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));

        try {
            // If the package info cannot be found, the stack trace is printed and the request is
            // sent without appver.
            altbuilder.appendQueryParameter("appver", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String strRequestUrl = altbuilder.toString();
        // Both are reset so that a failure here leaves res null, and the settings body from the
        // first request is never parsed as the init response.
        con = null;
        res = null;
        // APIリクエスト・レスポンス処理
        try {
            URL url = new URL(strRequestUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.connect();
            int responseCode = con.getResponseCode();
            // As with the first request, a non-200 status makes res stay null, so the parse below
            // throws and sets mIsOK false.
            if (responseCode != 200) {
                throw new Exception();
            }
            InputStream in = con.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bin.read(buffer)) != -1) {
                if (len > 0) {
                    bout.write(buffer, 0, len);
                }
            }

            byte[] bytes = bout.toByteArray();
            res = new String(bytes);
        } catch (Exception e) {
            mIsOK = false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // A failure in this block leaves isAppOperate, isMaintenance and the other flags false, so
        // onPostExecute then takes none of the redirects driven by them.
        try {
            // 読込レスポンス文字列のJSON変換
            JSONObject jsonObject = new JSONObject(res);
            JSONObject json = jsonObject.getJSONObject("data");
            //preferenceに保存
            Logger.d(Tag, "AppOperating::" + json.getBoolean("AppOperating"));
            // isAppOperate only ever goes from false to true here; it stays false when
            // AppOperating is false or the parse fails.
            if (json.getBoolean("AppOperating") == true) {
                isAppOperate = true;
            }

            // MoveApp is cleared on each run and set to 1 only when the app is not operating and
            // PriorTiming is 0. For example, AppOperating false with PriorTiming 0 stores
            // App_Operate 0 and MoveApp 1. With PriorTiming 1, MoveApp stays 0 and onPostExecute
            // starts the App screen itself.
            mPreferenceEditor.putInt("MoveApp", 0);
            if (isAppOperate == false) {
                mPreferenceEditor.putInt("App_Operate", 0);
                if (mPreference.getInt("PriorTiming", 0) == 0) {
                    mPreferenceEditor.putInt("MoveApp", 1);
                }
            } else {
                mPreferenceEditor.putInt("App_Operate", 1);
            }

            mPreferenceEditor.commit();

            // Maintenance comes first in the onPostExecute branch order, ahead of the update and
            // age checks.
            if (json.getBoolean("IsMaintenance") == true) {
                isMaintenance = true;
            }

            if (json.getBoolean("needUpDate") == true) {
                isNeedUpdate = true;
                // The download URL is passed through Utility.replaceUrlSchemeToHttps before it is
                // kept for the update dialog.
                mDLUrl = Utility.replaceUrlSchemeToHttps(json.getString("DLUrl"));
            }
            // certify_age 0 stores false and any other number stores true; onPostExecute shows the
            // age dialog when the stored value is false.
            if (json.getInt("certify_age") == 0) {
                mPreferenceEditor.putBoolean("isAgeCertify", false);
                mPreferenceEditor.commit();
            } else {
                mPreferenceEditor.putBoolean("isAgeCertify", true);
                mPreferenceEditor.commit();
            }
            // CreditContinueRedirect true sends the chat screen to the apl_settle_continue page,
            // unless an earlier branch in onPostExecute matches first.
            if (json.getBoolean("CreditContinueRedirect") == true) {
                isCreditContinueRedirect = true;
            }
            // usertype sets at most one flag: stop or operator. Any other value sets neither.
            if ("stop".equals(json.getString("usertype"))) {
                isStopUser = true;
            }
            else if ("operator".equals(json.getString("usertype"))) {
                isOperator = true;
            }

            // Written on every successful run, so a user who is no longer an operator gets false
            // saved over an older true.
            mPreferenceEditor.putBoolean("isOperator",isOperator);
            mPreferenceEditor.commit();
        } catch (NullPointerException e) {
            mIsOK = false;
            Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());
        } catch (JSONException e) {
            mIsOK = false;
            Logger.d(Tag, "settngs JSONException:" + e.getMessage());
        }

        // Always true; onPostExecute does not use the result and reads the fields set above
        // instead.
        return (true);
    }

    // *** UIスレッドで実行する処理 ***//
    @Override
    protected void onPostExecute(Boolean result) {

        //Chat画面へアプリ画面への移動要否を伝達
        try{
            // The callback is always told first, before any redirect. Exceptions thrown inside it
            // are printed and swallowed so the rest of onPostExecute still runs.
            if(mChatActivityCallback != null){
                HashMap<String, Object> extraData = new HashMap<String, Object>();
                // The flag is the string "true" only when the app is not operating and PriorTiming
                // is 1. This is the case in which doInBackground left MoveApp at 0 and this method
                // starts the App screen.
                if(!isAppOperate && mPreference.getInt("PriorTiming", 0) == 1) {
                    extraData.put("mvoeApp","true");
                }else {
                    extraData.put("mvoeApp","false");
                }
                // The callback gets codes 0 and 0 along with the map holding the mvoeApp key.
                mChatActivityCallback.callbackTask(0,0,extraData);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Logger.d(Tag, "onPostExecute");
        Logger.d(Tag, "isDialog=" + mIsShowDialog);
        Logger.d(Tag, "isMaintenance" + isMaintenance);
        Logger.d(Tag, "isNeedUpdate=" + isNeedUpdate);
        Logger.d(Tag, "isStopUser=" + isStopUser);
        Logger.d(Tag, "isOperator=" + isOperator);
        Logger.d(Tag, "isAppOperate=" + isAppOperate);

        // For the chat screen, at most one branch of this chain runs, in this order: maintenance,
        // PriorTiming 1 with the app not operating, update, age not certified, credit redirect,
        // stop user, and finally the read notice and error dialog.
        if (mIsChatActivity && isMaintenance) {
            Intent intent = new Intent();
            // The explicit class name is the package name followed by .App, so this always starts
            // the App activity in this same package.
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
            intent.putExtra("pageTarget", "apl_maintenance");
            mContext.startActivity(intent);
        } else if (mIsChatActivity && mPreference.getInt("PriorTiming", 0) == 1 && isAppOperate == false) {
            // Same App activity, but without a pageTarget extra.
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
            mContext.startActivity(intent);
        } else if (mIsChatActivity && isNeedUpdate) {
            // The update branch is the only one that returns early, so the image restyling and the
            // call button below are skipped when an update is pending.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Logger.d(Tag, "move download page");
                    // The default download page is opened unless the init response supplied a
                    // DLUrl.
                    Uri url = Uri.parse("https://" + mContext.getString(R.string.domain) + "/p/download.asp");
                    if (mDLUrl != "") {
                        url = Uri.parse(mDLUrl);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    mContext.startActivity(intent);
                }
            });
            builder.setMessage(mContext.getString(R.string.dialog_update)).show();
            // Returning here leaves the header, footer and buttons in their layout defaults.
            return;
        } else if (mIsChatActivity && !mPreference.getBoolean("isAgeCertify", false)) {
            // Shown when the last stored isAgeCertify is false, including when the init request
            // failed and left the earlier stored value in place.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Pressing yes sends the user to the App activity, where the age check is not
                    // repeated by this task.
                    Intent intent = new Intent();
                    intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
                    mContext.startActivity(intent);
                }
            });
            builder.setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
        } else if (mIsChatActivity && isCreditContinueRedirect) {
            // Starts the App activity at the apl_settle_continue page.
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
            intent.putExtra("pageTarget", "apl_settle_continue");
            mContext.startActivity(intent);
        } else if (mIsChatActivity && isStopUser) {
            // A stopped user is sent to the apl_settle_menu page.
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
            intent.putExtra("pageTarget", "apl_settle_menu");
            mContext.startActivity(intent);
        } else if (mIsShowDialog || mIsChatActivity) {
            // Only on the chat screen is the partner's chat marked as read, using the same Q, id
            // and targetid as the settings request.
            if (mIsChatActivity) {
                // チャットが読まれた通知
                HashMap<String, String> getUrlParam = new HashMap<String, String>();
                // パラメータのセット
                getUrlParam.put("filename", "api_gateway");
                // Utility.getAPIResult receives these values as a map and returns a JSONObject,
                // which here is only logged.
                getUrlParam.put("mode", "readchat");
                getUrlParam.put("Q", mQ);
                getUrlParam.put("id", mUserID);
                getUrlParam.put("targetid", mTargetUserID);
                // APIリクエスト
                JSONObject jsonObject = Utility.getAPIResult(mContext, getUrlParam);
                Logger.d(Tag, "update read chat:" + jsonObject);
            } 
            // mIsOK is false if either request, or either JSON block, failed.
            if (!mIsOK) {
                Logger.d(Tag, "mIsOK" + mIsOK);
                // 処理結果にエラーが含まれる場合は、アプリ画面へ戻す
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                // The error dialog's only button sends the user back to the App activity.
                dialog.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent();
                        intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
                        mContext.startActivity(intent);
                    }
                });
                dialog.setMessage(mContext.getString(R.string.msg_error)).show();
            }
        }
        //外部ストレージにDLしてある画像を表示する
        Handler mUpdateHandler = new Handler();
        Logger.d(Tag, mIsCompletedDownloadOfChatImg + "");

        // The Handler above is created on the main thread, so updateTask, posted from the new
        // thread, runs on the main thread after this method returns. Restyling happens only when
        // images were downloaded on this run.
        if (mIsChatActivity && mIsFileDownloaded) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each view has its own try block, so a missing or broken file for one view
                    // does not stop the others from being styled.
                    Runnable updateTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //ヘッダー背景
                                BitmapDrawable headerImg = new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Background_Header"))));
                                // REPEAT on both axes tiles the header image when the layout is
                                // bigger than the bitmap.
                                headerImg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                mLinerHeader.setBackgroundDrawable(headerImg);
                            } catch (FileNotFoundException e) {
                                // A missing file clears the background and uses the saved header
                                // colour. If that colour string cannot be parsed, the layout is
                                // left without a background.
                                Logger.d(Tag, "LinerHeader BGIMG fail");
                                mLinerHeader.setBackgroundDrawable(null);
                                try {
                                    mLinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
                                } catch (Throwable e1) {

                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "LinerHeader Throwable");
                            }

                            try {
                                //戻るボタン
                                mBtnReturn.setText("");
                                Bitmap mBitmap_Return = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Back")));
                                // The button takes the bitmap's own pixel size, so the image is
                                // not stretched.
                                mBtnReturn.setHeight(mBitmap_Return.getHeight());
                                mBtnReturn.setWidth(mBitmap_Return.getWidth());
                                mBtnReturn.setBackgroundDrawable(new BitmapDrawable(mBitmap_Return));
                            } catch (FileNotFoundException e) {
                                // A missing Btn_Back file leaves a text-only button.
                                Logger.d(Tag, "btn_return's BGIMG fail");
                                mBtnReturn.setBackgroundDrawable(null);
                                try {
                                    mBtnReturn.setText(mContext.getString(R.string.chat_btn_return));
                                } catch (Throwable e1) {

                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "btn_return's Throwable");
                            }

                            // Color.parseColor throws for a bad string; that error is logged and
                            // the colour is left unchanged.
                            try {
                                //ヘッダー文字色
                                mChatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
                            } catch (Throwable e) {
                                Logger.d(Tag, "mChatHeader Throwable");
                            }

                            try {
                                //オプションボタン
                                mOption.setText("");
                                // Same steps as the return button: the Btn_Option bitmap sets the
                                // size, and chat_btn_option text is the fallback.
                                Bitmap mBitmap_Option = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Option")));
                                mOption.setHeight(mBitmap_Option.getHeight());
                                mOption.setWidth(mBitmap_Option.getWidth());
                                mOption.setBackgroundDrawable(new BitmapDrawable(mBitmap_Option));
                            } catch (FileNotFoundException e) {
                                Logger.d(Tag, "btn_Option's BGIMG fail");
                                mOption.setBackgroundDrawable(null);
                                try {
                                    mOption.setText(mContext.getString(R.string.chat_btn_option));
                                } catch (Throwable e1) {

                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "btn_Option's Throwable");
                            }

                            try {
                                //フッター背景
                                BitmapDrawable Liner_Footer_IMG = new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Background_Footer"))));
                                // The footer is tiled just like the header, falling back to the
                                // Color_Background_Footer colour.
                                Liner_Footer_IMG.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                mLinerFooter.setBackgroundDrawable(Liner_Footer_IMG);
                            } catch (FileNotFoundException e) {
                                Logger.d(Tag, "LinerFooter's BGIMG fail");
                                mLinerFooter.setBackgroundDrawable(null);
                                try {
                                    mLinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
                                } catch (Throwable e1) {

                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "LinerFooter's Throwable");
                            }

                            try {
                                //送信ボタン背景
                                mBtnSend.setText("");
                                // Only the width follows the Btn_Send bitmap; the height stays as
                                // the layout sets it.
                                Bitmap mBitmap_Send = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Send")));
                                mBtnSend.setWidth(mBitmap_Send.getWidth());
                                mBtnSend.setBackgroundDrawable(new BitmapDrawable(mBitmap_Send));
                            } catch (FileNotFoundException e) {
                                Logger.d(Tag, "btn_send BGIMG fail");
                                mBtnSend.setBackgroundDrawable(null);
                                try {
                                    mBtnSend.setText(mContext.getString(R.string.chat_btn_send));
                                } catch (Throwable e1) {
                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "btn_send Throwable");
                            }

                            try {
                                //画像選択ボタン背景
                                mBtnImgSend.setText("");
                                Bitmap mBitmap_ImgSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_SelectImage")));
                                mBtnImgSend.setWidth(mBitmap_ImgSend.getWidth());
                                mBtnImgSend.setBackgroundDrawable(new BitmapDrawable(mBitmap_ImgSend));
                            } catch (FileNotFoundException e) {
                                Logger.d(Tag, "btn_img_send BGIMG fail");
                                mBtnImgSend.setBackgroundDrawable(null);
                                try {
                                    mBtnImgSend.setText(mContext.getString(R.string.chat_btn_send_image));
                                } catch (Throwable e1) {
                                }
                            } catch (Throwable e) {
                                Logger.d(Tag, "btn_img_send Throwable");
                            }

                            try {
                                //ページ切り替えメニューボタン背景
                                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                                // The three move buttons share the screen width equally, using
                                // integer division. Example: a 1080 px screen gives 360 px for
                                // each button.
                                int buttonWidth = screenWidth / 3;

                                Bitmap mBmLeft = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Move_Left")));
                                Bitmap mBmCenter = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Move_Center")));
                                Bitmap mBmRight = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Move_Right")));

                                // The height keeps the left image's aspect ratio. Example: a
                                // 200x80 bitmap with buttonWidth 360 gives 360*80/200 = 144, so it
                                // is scaled to 360x144.
                                int mBmLeftHeight = buttonWidth * mBmLeft.getHeight() / mBmLeft.getWidth();
                                mBmLeft = Bitmap.createScaledBitmap(mBmLeft, buttonWidth, mBmLeftHeight, true);

                                int mBmCenterHeight = buttonWidth * mBmLeft.getHeight() / mBmLeft.getWidth();
                                mBmCenter = Bitmap.createScaledBitmap(mBmCenter, buttonWidth, mBmCenterHeight, true);

                                int mBmRightHeight = buttonWidth * mBmLeft.getHeight() / mBmLeft.getWidth();
                                mBmRight = Bitmap.createScaledBitmap(mBmRight, buttonWidth, mBmRightHeight, true);

                                // Width, background and empty text are set only after all three
                                // bitmaps decode and scale. A missing file stops the whole block,
                                // and the three buttons keep their defaults.
                                mBtnMoveLeft.setWidth(mBmLeft.getWidth());
                                mBtnMoveLeft.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), mBmLeft));
                                mBtnMoveLeft.setText("");

                                mBtnMoveCenter.setWidth(mBmCenter.getWidth());
                                mBtnMoveCenter.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), mBmCenter));
                                mBtnMoveCenter.setText("");

                                mBtnMoveRight.setWidth(mBmRight.getWidth());
                                mBtnMoveRight.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), mBmRight));
                                mBtnMoveRight.setText("");

                            } catch (Exception e) {
                                Logger.d(Tag, "btn_move BGIMG fail");
                            }

                            // Any Throwable while loading Background_Body, including a missing
                            // file, falls back to the Color_Background_Body colour.
                            try {
                                //本文エリア背景
                                BitmapDrawable Img = new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Background_Body"))));
                                mScrollView.setBackgroundDrawable(Img);
                            } catch (Throwable e) {
                                Logger.d(Tag, "mScrollView Throwable");
                                try {
                                    mScrollView.setBackgroundDrawable(null);
                                    mScrollView.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Body", "#FFFFFF")));
                                } catch (Throwable e1) {

                                }
                            }

                        }
                    };
                    // post queues updateTask on the main thread's message queue, where it runs
                    // after onPostExecute has finished.
                    mUpdateHandler.post(updateTask);
                }
            }).start();
        }
        // When chat_show_header_button is 2, the option button shows a call icon chosen from the
        // partner's voice and video settings. This runs whether or not images were downloaded.
        if ((mContext.getResources().getInteger(R.integer.chat_show_header_button) == 2)) {
            try {
                mOption.setText("");
                mOption.setVisibility(View.VISIBLE);
                String filename = "";

                // OFF when voice is 0 and video is also 0 or video calls are hidden; ON when voice
                // or video is 1. Example: voice 0 and video 1 with Display_Video_Call true gives
                // ON, but with it false gives OFF.
                if (mPreference.getInt("TargetUser_VoiceSetting", 0) == 0 && (mPreference.getInt("TargetUser_VideoSetting", 0) == 0 || !mContext.getResources().getBoolean(R.bool.Display_Video_Call))) {
                    filename = "Btn_Call_OFF";
                } else if (mPreference.getInt("TargetUser_VoiceSetting", 0) == 1 || mPreference.getInt("TargetUser_VideoSetting", 0) == 1) {
                    filename = "Btn_Call_ON";
                }
                // The chosen file name is added to the storage path, and the icon's size becomes
                // the button's size.
                Bitmap mBmOption = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + filename)));
                mOption.setHeight(mBmOption.getHeight());
                mOption.setWidth(mBmOption.getWidth());
                mOption.setBackgroundDrawable(new BitmapDrawable(mBmOption));
            } catch (FileNotFoundException e) {
                Logger.d(Tag, "Btn_Call_ON's BGIMG fail");
                // Without the icon file, the button shows the chat_btn_call text instead.
                mOption.setBackgroundDrawable(null);
                try {
                    mOption.setText(mContext.getString(R.string.chat_btn_call));
                } catch (Throwable e1) {

                }
            } catch (Throwable e) {
                // Other failures, such as a bitmap that fails to decode, are only logged and the
                // button is left as it was.
                Logger.d(Tag, "Btn_Call_ON's Throwable");
            }
        }
    }
}
