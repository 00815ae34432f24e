/*
 * Restores chat history from the server into the local chat.db database as a WorkManager job.
 * doWork opens the database and a HandlerThread, then calls getAllChatHistory, which asks the API
 * for the user's chats. Only when the API reports success does getAllChatHistory call
 * deleteAllChatHistory to wipe local rows and thumbnail files, then it inserts each returned chat
 * and fetches thumbnails for album or movie chats. The db, handler and notification fields are set
 * in doWork and must exist before the other methods run. Progress and the final outcome go to both
 * a Toast and, when permitted, a notification.
 */
package com.jaldetor.worker;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaldetor.AppNotification;
import com.jaldetor.R;
import com.jaldetor.Utility;
import com.jaldetor.chatOpenHelper;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//チャット履歴をサーバーから復元するためのクラス
public class restoreChatHistoryWorker extends Worker {
    private static final String TAG = "restoreChatHistoryWorker";
    public static final String WORK_TAG = "RestoreChatHistoryWorkerTag";

    /**
     * Application context, used for resources, the database helper, thumbnail loading and Toasts.
     */
    private final Context context;

    //ユーザーIDとセキュリティクエリ
    private final int userID;
    /**
     * Passed to the API as the "Q" parameter together with the user ID.
     */
    private final String userQ;

    //進捗表示関連
    private final int PROGRESS_STEP = 10 ;
    /**
     * True below API 33, where posting notifications needs no runtime permission, or when
     * POST_NOTIFICATIONS has been granted; every notification call checks it, while Toasts are
     * shown regardless.
     */
    private final boolean canNotify;
    private Handler handler;
    private AppNotification notification;

    //DB関係
    private SQLiteDatabase db;

    public restoreChatHistoryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        Logger.d(TAG, "init");
        this.context = context;

        // A missing "UserID" defaults to 0, which makes doWork skip the restore and return
        // failure.
        userID = getInputData().getInt("UserID", 0);
        userQ = getInputData().getString("UserQ");
        canNotify = Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.d(TAG, "doWork");

        boolean success = false;

        // Toasts need a thread with a Looper and the worker thread has none, so displayMessage
        // posts them to this dedicated thread.
        HandlerThread handlerThread = new HandlerThread(WORK_TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        notification = new AppNotification(context);

        //DBの準備
        chatOpenHelper helper = new chatOpenHelper(context, "chat.db", 1);
        db = helper.getWritableDatabase();

        //APIを利用してチャット履歴をサーバーから取得して更新する
        if (userID > 0) {
            // Starts the progress notification at 0 of PROGRESS_STEP.
            displayMessage(context.getString(R.string.msg_start_restore_chat_history), PROGRESS_STEP, 0);
            // Local history is cleared only once the server has answered with its chat list.
            success = getAllChatHistory();
        }

        // Closed before the final message so the database is released on both the success and
        // failure paths.
        db.close();

        //復元処理の終了を通知する
        Logger.d(TAG, "result: " + success);
        if (success) {
            displayMessage(context.getString(R.string.msg_success_restore_chat_history), 0, 0);
            // quitSafely lets the already posted Toast run before the looper stops.
            handlerThread.quitSafely();
            return Result.success();
        }
        else {
            displayMessage(context.getString(R.string.msg_failure_restore_chat_history), 0, 0);
            handlerThread.quitSafely();
            return Result.failure();
        }
    }

    //この端末のチャット履歴をすべて削除する（サムネイル画像も含む）
    private void deleteAllChatHistory() {
        Logger.d(TAG, "deleteAllChatHistory start");
        List<String> fileList = new ArrayList<>();

        String[] colList = {"ThumbnailFileName"};
        Cursor c = db.query("chatlog", colList, null, null, null, null, null);
        // moveToFirst returns false on an empty table, so the loop body never runs and no files
        // are collected.
        boolean isEof = c.moveToFirst();
        while(isEof) {
            // Rows without a thumbnail hold an empty name and have no file to delete.
            if(!"".equals(c.getString(0))){
                fileList.add(c.getString(0));
            }
            isEof = c.moveToNext();
        }
        c.close();
        db.delete("chatlog", null, null);
        // Removing the chatlog entry from sqlite_sequence restarts AUTOINCREMENT ids after the
        // wipe.
        db.delete("sqlite_sequence","name=?",new String[]{"chatlog"});
        String thumbnailDir = Environment.getExternalStorageDirectory().getAbsolutePath() + context.getString(R.string.storage_thumbnail_path);
        for (int i = 0, n = fileList.size(); i < n; i++) {
            // Each file is handled in its own try, so one failed deletion is logged and the
            // remaining files are still processed.
            try {
                File file = new File(thumbnailDir + "/" + fileList.get(i));
                if(file.exists()){
                    file.delete();
                }
            } catch (Exception e) {
                Logger.d(TAG, "deleteAllChatHistory error");
                e.printStackTrace();
            }
        }
    }

    //取得処理
    private boolean getAllChatHistory() {
        Logger.d(TAG, "getAllChatHistory start");

        ImageCommon ic = new ImageCommon(context);
        int progressStep = 0;
        HashMap<String, String> postData = new HashMap<>();
        postData.put("filename", "api_gateway");
        postData.put("mode", "restoreChatHistory");
        postData.put("Q", userQ);
        postData.put("id", Integer.valueOf(userID).toString());
        postData.put("os", "1");

        // Returns null when no result is obtained; then chatData stays null and the insert loop
        // below fails.
        JSONObject result = Utility.getAPIResult(context, postData, 30000);
        JSONArray chatData = null;
        if (result != null) {
            try {
                if (result.getBoolean("Result")) {
                    Logger.d(TAG, "getAllChatHistory getAPIResult success");

                    // JSONデータ解析
                    chatData = result.getJSONArray("ChatData");
                    // Local history is wiped only after the server returned Result true and a
                    // ChatData array was read.
                    deleteAllChatHistory();
                } else {
                    Logger.d(TAG, "getAllChatHistory getAPIResult failure");
                }
            } catch (JSONException e) {
                Logger.d(TAG, "getAllChatHistory getAPIResult error");
                e.printStackTrace();
            }
        }

        //取得したデータをDB挿入処理
        try {
            int chatID;
            int fromID;
            int toID;
            String msg;
            String date;
            int albumID;
            int movieID;
            boolean isConsumeAlbumPoint;
            boolean isConsumeMoviePoint;
            int fileType;
            String thumbnailFileName;
            String URL = null;
            ContentValues insertValues;
            JSONObject chatInfo;

            // requireNonNull throws when the API failed or lacked ChatData; the
            // NullPointerException is caught below and the method returns false with local history
            // untouched.
            for (int i = 0, n = Objects.requireNonNull(chatData).length(); i < n; i++) {
                // チャット情報取得
                chatInfo = chatData.getJSONObject(i);

                // サーバーに登録されているチャットIDを取得
                chatID = chatInfo.getInt("ChatID");

                // 送信ユーザーIDを取得
                fromID = chatInfo.getInt("FromID");

                // 送信先ユーザーIDを取得
                toID = chatInfo.getInt("ToID");

                // チャットメッセージを取得
                msg = chatInfo.getString(("content"));

                // チャットアルバム情報を取得
                albumID = chatInfo.getInt("AlbumID");
                movieID = chatInfo.getInt("MovieID");
                isConsumeAlbumPoint = chatInfo.getBoolean("IsConsumeAlbumPoint");
                isConsumeMoviePoint = chatInfo.getBoolean("IsConsumeMoviePoint");

                // チャット日時を取得
                date = chatInfo.getString("Date");

                //受け取ったチャットの種別を取得
                fileType = movieID > 0 ? 1 : 0;

                //ファイルパスをhttpsのURLに変換
                URL = Utility.replaceUrlSchemeToHttps(chatInfo.getString("FilePath"));

                //DBに取得したデータを挿入する
                insertValues = new ContentValues();
                insertValues.put("UserID", fromID);
                insertValues.put("TargetUserID", toID);
                insertValues.put("ServerChatID", chatID);
                insertValues.put("Msg", Utility.replaceUnicodeToEmoji(msg));
                insertValues.put("Date", date);
                // Every restored row gets Status 1.
                insertValues.put("Status", 1);
                insertValues.put("AlbumID", albumID);
                insertValues.put("MovieID", movieID);
                insertValues.put("FileType", fileType);

                // Only album or movie chats have a thumbnail to download; plain text chats keep no
                // thumbnail columns.
                if (albumID > 0 || movieID > 0) {
                    //サムネイルファイルを取得して保存する
                    thumbnailFileName = ic.getThumbnailFileFromServer(URL);

                    // An empty name means no thumbnail was saved, so the row is stored without
                    // thumbnail flags.
                    if ((!"".equals(thumbnailFileName))) {
                        //サムネイルファイル名の保存
                        insertValues.put("ThumbnailFileName", thumbnailFileName);
                        insertValues.put("IsShowThumbnail", 1);

                        //送信主の場合のみ、仮想ポイント未加算でも最初からぼかしを解除状態に変更
                        if (userID == fromID)
                            insertValues.put("IsNotBlurredThumbnail", 1);
                        //閲覧者の場合、且つ既にファイルサーバ側でポイントを消化された場合のみ加算処理対象とみなす
                        else if (albumID > 0 && isConsumeAlbumPoint == true || movieID > 0 && isConsumeMoviePoint == true)
                            insertValues.put("IsConsumeViewPoint", 1);
                    }
                }

                // DBに保存
                if (db.insert("chatlog", null, insertValues) >= 0) {
                    // Maps the count of inserted rows onto 0..PROGRESS_STEP by integer division;
                    // with n = 25, rows 3 and 5 give steps 1 and 2, so the notification changes at
                    // most PROGRESS_STEP times.
                    int step = ((i + 1) * PROGRESS_STEP / n);
                    if (step > progressStep) {
                        progressStep = step;
                        if (canNotify) {
                            notification.notificationRestoreChatHistory(context.getString(R.string.msg_start_restore_chat_history), PROGRESS_STEP, progressStep);
                        }
                        Logger.d(TAG, "insert chat progress: " + progressStep + "/" + PROGRESS_STEP);
                    }
                } else {
                    Logger.d(TAG, "insert chat failure: " + (i + 1) + "/" + n);
                }
            }
        } catch (JSONException | NullPointerException e) {
            Logger.d(TAG, "getAllChatHistory insert chat error");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * maxStep and step drive the notification's progress; the final success and failure messages
     * pass 0, 0.
     */
    private void displayMessage(final String message, int maxStep, int step) {
        // 画面上にToastを表示
        handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        // ステータスバー＆ドロワーに表示する
        if (canNotify) {
            notification.notificationRestoreChatHistory(message, maxStep, step);
        }
    }
}
