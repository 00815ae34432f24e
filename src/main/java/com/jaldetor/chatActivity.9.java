package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.Spanned;
import androidx.core.app.ActivityCompat;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャット画面
 */
public class chatActivity extends Activity
        implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {
    private ImageCommon mImageCommon;
    private PermissionRequest mPermission;

    private String Tag = "chatActivity";
    protected String mQ;
    protected String mUserID;
    protected String mTargetUserID;
    protected String[] aTargetUserID; // 送信先利用者IDの配列
    protected Context mContext;
    protected SharedPreferences mPreference;

    protected String mErrorMovePage; // エラー時の遷移先
    private String mPageForHTML;

    private SQLiteDatabase mDB;
    /**
     * Only 0 and 2 are tested in this class. 2 sends to every ID in aTargetUserID.
     */
    private int mMode = 0; // 通常-0 同報-2
    private int mChatID = 0;

    /**
     * DeviceChatIDs that checkExistSendingMovieChat leaves out when it looks for movies still
     * being sent.
     */
    private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
    static boolean mDispAlertFlg = true;
    AlertDialog adi = null;

    /** チャット一覧のアダプタ */
    public chatAdater chatListAdapter;
    /** チャット更新サービス */
    public IChatReceiverService chatReceiverServiceIf;
    public recieverBridge recieverBridge;

    Handler mDialogHandler;

    /**
     * 別アプリMOVE
     */
    private void MovePriorApp() {
        List<String> URLQueryParam = new ArrayList<>();
        URLQueryParam.add("\"Q=" + mQ + "\"");
        URLQueryParam.add("\"id=" + mUserID + "\"");

        URLQueryParam.add("\"os=" + "1" + "\"");
        String sPageTarget = "apl_inform_new_app";

        // A stored PriorID switches the target page and adds a priorid parameter.
        if (!mPreference.getString("PriorID", "").equals("")) {
            URLQueryParam.add("\"" + "priorid" + "=" + mPreference.getString("PriorID", "") + "\"");
            sPageTarget = "apl_inform_prior_app";
        }
        // List.toString() gives the form ["Q=q", "id=u", "os=1"], because each element already
        // carries its own quotes.
        String sURLQuery = URLQueryParam.toString();

        // When mPageForHTML is set, the page and parameters go back to the caller as the activity
        // result instead of starting App.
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
        // Clears the reference so a second call does nothing.
        if (adi != null) {
            adi.dismiss();
            adi = null;
        }
    }

    /**
     * チャットの利用者変更チェック
     *
     * @return true - 利用者IDが変わっている false - 利用者IDが変わっていない
     */
    public boolean IsChangeChatState() {
        // A null response, or one without "data", leaves the list empty. Then no rows are touched
        // and false is returned.
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", "GetChangeChatState");
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("FreeUserID", mTargetUserID);
        JSONObject res = Utility.getAPIResult(mContext, pairs);
        JSONArray jsonFreeUsers = null;
        try {
            jsonFreeUsers = res.getJSONArray("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
            jsonFreeUsers = new JSONArray();
        } catch (NullPointerException e) {
            jsonFreeUsers = new JSONArray();
        }

        // mTargetUserID is updated as a side effect, so keep this snapshot to tell whether the
        // partner ID actually changed.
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
                String[] asBeforeUserID = sBeforeUserID.split(",");

                // 最終引数の順番に注意
                String sWhereParams = sBeforeUserID + "," + sTargetUserID + ",0";
                Logger.d(Tag, "sWhereParams:" + sWhereParams);
                // The argument order must match the placeholders: one value per old ID for the IN
                // list, then the single ID compared with "=?", then "0" for Del. For example,
                // BeforeUserID "a,b" and TargetUserID "t" give ["a","b","t","0"] for "IN(?,?) AND
                // UserID =?) AND Del=?". Both updates below reuse this array because their
                // placeholders follow the same order. No ID may contain a comma, or the argument
                // count stops matching the placeholders.
                String[] asWhereParams = sWhereParams.split(",");
                values.put("TargetUserID", sAfterUserID);

                // Builds one "?" per old ID, e.g. "?,?" for two IDs. split() always returns at
                // least one element, so substring(1) always has a leading comma to drop.
                String sIn = "";
                for (int i = 0; i < asBeforeUserID.length; i++) {
                    sIn = sIn + "," + "?";
                }
                sIn = sIn.substring(1);

                // First rewrites rows where an old ID is the chat partner. The second update
                // rewrites rows where an old ID is the owner. Both are limited to rows that are
                // not deleted.
                String sParam = "(TargetUserID IN(" + sIn + ") AND UserID =?) AND Del=?";
                mDB.update("chatlog", values, sParam, asWhereParams);

                ContentValues sChangeValues = new ContentValues();
                sChangeValues.put("UserID", sAfterUserID);
                String sChangeParam = "(UserID IN(" + sIn + ") AND TargetUserID =?) AND Del=?";

                mDB.update("chatlog", sChangeValues, sChangeParam, asWhereParams);

                Logger.d(Tag, "sParam:" + sParam);
                Logger.d(Tag, "sChangeParam:" + sChangeParam);

                Logger.d(Tag, "sAfterUserID:" + sAfterUserID);

                // The filter fixes TargetUserID to sAfterUserID, so the loop leaves mTargetUserID
                // equal to sAfterUserID when at least one matching local row exists. With no rows
                // it keeps its previous value.
                Cursor dbcursor_Target = mDB.query("chatlog",
                        new String[]{"TargetUserID"},
                        "(TargetUserID=? AND UserID=?) AND Del=?",
                        new String[]{sAfterUserID, mUserID, "0",},
                        null,
                        null,
                        "Status DESC, Date ASC, DeviceChatID ASC");

                // カーソルの先頭へ
                boolean isEol = dbcursor_Target.moveToFirst();
                while (isEol) {
                    mTargetUserID = dbcursor_Target.getString(0);
                    isEol = dbcursor_Target.moveToNext();
                }
                dbcursor_Target.close();
                Logger.d(Tag, "mTargetUserID_tani:" + mTargetUserID);
                Logger.d(Tag, "BeforeChangeTargetUserID_tani:" + sBeforeChangeTargetUserID);

                // Compares against the value captured before the loop. So once any entry moves the
                // partner ID, the result stays true for the rest of the loop.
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
        HashMap<String, String> pairs = new HashMap<String, String>();
        pairs.put("filename", "api_gateway");
        pairs.put("mode", "GetChangeChatState");
        pairs.put("Q", mQ);
        pairs.put("id", mUserID);
        pairs.put("FreeUserID", paramTargetUserID);
        JSONObject res = Utility.getAPIResult(mContext, pairs);
        JSONArray jsonFreeUsers = null;
        // Falls back to the given ID when the server reports no change or no local row matches.
        // Unlike IsChangeChatState, this never touches mTargetUserID.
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
                boolean isEol = dbcursor_Target.moveToFirst();
                // Every row has TargetUserID == sAfterUserID, so the last row read gives the same
                // value as the first.
                while (isEol) {
                    sFreeUserID = dbcursor_Target.getString(0);
                    isEol = dbcursor_Target.moveToNext();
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
        // Restarts with the same launching Intent. Transitions are set to 0 on both finish and
        // start, so the screen swaps without animation.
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
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 権限取得の結果を受け取る
     *
     * @param result {@link PermissionRequest.PermissionCallbacks}
     */
    @Override
    public void PermissionCallback(int result) {
        // 1 means denied. Denying the camera request (code 100, the one launchCamera uses) keeps
        // the screen open. Any other denial closes it.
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
        // In normal mode the chat list is cleared before the camera opens. Broadcast mode keeps
        // it.
        if (mMode == 0) {
            chatListAdapter.clear();
        }
        Intent intent = mImageCommon.launchCameraFileProvider();
        // 100 must match the request code checked in PermissionCallback.
        startActivityForResult(intent, 100);
    }

    /**
     * 送信中の動画チャットがあるか調べる
     *
     * @return 2 - ある 3 - ない 1 - エラー
     */
    private int checkExistSendingMovieChat() {
        String sWhere;
        int nRet = 1;

        try {
            sWhere = "FileType=1 AND Status=0 AND TargetUserID=?";

            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(String.valueOf(mTargetUserID));
            // The NOT IN clause is added only when m_UnSendID has entries, because "NOT IN()" is
            // not valid SQL. For example, IDs [5,7] give "... AND DeviceChatID NOT IN(?,?)" with
            // arguments [target,"5","7"].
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
            boolean isEol = dbcursor.moveToFirst();
            if (isEol)
                nRet = 2;
            else
                nRet = 3;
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
        if (msg != null) {
            // Result is read first, so a missing Message or RedirectTo after a true Result still
            // returns true. finish() does not stop this method: the dialog or the return value
            // still follows it.
            try {
                Result = msg.getBoolean("Result");
                Message = msg.getString("Message");
                RedirectTo = msg.getString("RedirectTo");
            } catch (JSONException e) {
                Logger.d(Tag, "finish due to failure get acceccToken");
                finish();
            }
        }

        // A null response also reaches here. It shows a dialog with an empty message and an empty
        // redirect.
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
        // Kept in a field because the click listener reads it later, when the button is pressed.
        mErrorMovePage = nextPageTag;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!"".equals(mErrorMovePage)) {
                            Intent intent = new Intent(getBaseContext(), App.class);
                            intent.putExtra("pageTarget", mErrorMovePage);
                            // Same urlParam form as in MovePriorApp: a bracketed list of quoted
                            // "key=value" strings, e.g. ["id=u1","Q=abc"].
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
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * target user当該アプリ名を取得
     *
     * @return app name
     */
    private String getTargetUserAppNameInChat() {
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
        private int nMaxLength;


        public ChatMaxLengthFilter(int nMaxLength) {
            this.nMaxLength = nMaxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Counts Shift_JIS bytes of the text as it would be after the edit, not characters.
            // With a limit of 10 and 8 bytes already present, one full-width character (2 bytes)
            // is accepted and the next one is rejected. Returning "" drops the whole insertion and
            // null accepts it unchanged. If encoding fails, the count stays 0 and the input is
            // accepted.
            String strInputText;
            int nByteCnt = 0;

            try {
                strInputText = dest.toString();
                String strBefor = strInputText.substring(0, dstart);
                String strBehind = strInputText.substring(dend);
                String strTotal = strBefor + source + strBehind;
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
        private int sendAlbumID;
        private int sendMovieID;

        public sendOperatorProcess(int sendAlbumID, int sendMovieID) {
            this.sendAlbumID = sendAlbumID;
            this.sendMovieID = sendMovieID;
        }

        @Override
        public void run() {
            Logger.d(Tag, "run sendOperatorProcess");
            try {
                if (mMode == 2) {

                    // Each recipient ID is resolved through TargetOfChangeChatState on this worker
                    // thread before sending. It is written back into aTargetUserID, so later sends
                    // use the updated ID.
                    int UserIdLen = aTargetUserID.length;

                    // 複数人に送る
                    for (int iCount = 0; iCount < UserIdLen; iCount++) {
                        aTargetUserID[iCount] = TargetOfChangeChatState(aTargetUserID[iCount]);
                        chatReceiverServiceIf.sendOperatorImage(aTargetUserID[iCount],
                                sendAlbumID, sendMovieID, mMode);
                        // 連続送信の間隔を空ける
                        try {
                            // Leaves 100 ms between consecutive sends.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Cleared after every broadcast send. The field is static, so the value
                        // carries over to other instances of this activity.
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

        public sendMovieProcess(Uri filePath) {
            sendFileUri = filePath;
        }

        @Override
        public void run() {
            Logger.d(Tag, "run sendMovieProcess");

            // 送信ファイルURIが正しいかチェック
            if (!Uri.EMPTY.equals(sendFileUri)) {
                try {

                    // 動画の送信ができるかチェック
                    int condition = checkSendMovieCondition();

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

                        if (mMode == 2) {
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

                        if (mMode == 2) {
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

        public sendImageProcess(Uri filePath) {
            // The constructor argument overwrites this default right away.
            sendFileUri = Uri.EMPTY;

            sendFileUri = filePath;
        }

        @Override
        public void run() {
            Logger.d(Tag, "run sendImageProcess");
            // 送信ファイルURIが正しいかチェック
            if (!Uri.EMPTY.equals(sendFileUri)) {
                try {
                    // 画像の送信ができるかチェック
                    int condition = checkSendImageCondition();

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

                        if (mMode == 2) {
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

                        if (mMode == 2) {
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
