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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import classes.chat.chatScrollView;
import com.jaldetor.util.Callback;
import com.jaldetor.util.ChatMessageCommon;
import com.jaldetor.util.ImageCommon;
import com.jaldetor.util.Logger;
import java.util.ArrayList;

/**
 * チャット画面を表示するActivity
 */
public class chatActivity extends Activity implements
        Callback,
        ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionRequest.PermissionCallbacks {

    private String Tag = "chatActivity";

    // チャットID取得失敗時のUnSendIDリスト
    static ArrayList<Integer> mFailedGetUnSendID = new ArrayList<>();
    /**
     * Static, so its value is shared by every instance of this activity.
     */
    static boolean mDispAlertFlg = true;

    public chatScrollView mLogList;

    /**
     * Null or not decides whether a profile tap returns a result or starts App.
     */
    private String mPageForHTML;

    protected SharedPreferences mPreference;

    /**
     * The chatlog table is keyed by DeviceChatID for own messages and looked up by ServerChatID
     * for thumbnails.
     */
    private SQLiteDatabase mDB;

    /**
     * Requeried after every delete or resend so the list redraws.
     */
    private Cursor mCursor;

    /**
     * Static. While true, taps on unsent messages are ignored.
     */
    static boolean mIsStartSendingMovie = false;

    /** 相手の性別 */
    private int targetSex = 0;

    /** チャットID */
    private int mChatID = 0;

    /** 受信サービス */
    public IChatReceiverService chatReceiverServiceIf;

    /** DeleteMode */
    private Integer mDeleteMode;

    /** Activityのコンテキスト */
    protected Context mContext;
    /** 未送信のチャットID */
    private ArrayList<Integer> m_UnSendID = new ArrayList<>();

    protected String mQ;

    // 自分と対象のユーザ
    protected String mUserID;
    protected String mTargetUserID;
    /**
     * Used only when mMode is 2. Each entry gets its own service call.
     */
    protected String aTargetUserID[];
    protected String mTargetUserName;
    protected String mTargetUserOriginalName;

    /** モード(2:一斉送信) */
    private int mMode = 0;

    /**
     * Every list redraw is posted through this handler.
     */
    Handler mUpdateHandler;

    /**
     * チャットメッセージのListを操作するListener
     */
    private void onItemClickForChatList(AdapterView<?> parent, View view, int position, long id) {
        // Handles taps in the chat list by view ID: own messages (delete or resend), thumbnails
        // (fetch, consume or view), the partner's profile image, and video call entries.
        Logger.d(Tag, "click view.getId()=" + view.getId());

        if(view.getId() == R.id.chat_list_block_linear){
            // 自分のチャットメッセージをタッチした場合
            final String tag = (String) view.getTag();
            // The tag holds the DeviceChatID of the message and is later parsed with parseInt, so
            // it must be numeric. A null or empty tag makes the tap do nothing.
            if(tag != null && !"".equals(tag)){
                // Position 1 opens the delete menu. Any other position opens the resend menu for
                // unsent messages.
                if(position == 1){
                    // 削除ボタンを表示する
                    final String[] Selector = getResources().getStringArray(R.array.dialog_chat_selector);
                    new AlertDialog.Builder(mContext)
                            .setTitle(getResources().getString(R.string.dialog_chat_title))
                            .setItems(Selector, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the first item acts. Any other item closes the dialog
                                    // with no effect.
                                    if(which == 0) {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(getResources().getString(R.string.dialog_confirm_delete))
                                                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // mDeleteMode is an Integer and is unboxed here, so
                                                        // it must be set before a delete is confirmed. Mode
                                                        // 0 only marks the row with Del=1 and notifies the
                                                        // service. Any other value removes the row and its
                                                        // thumbnail file.
                                                        if(mDeleteMode==0){
                                                            // 選択したメッセージを削除ステータス
                                                            ContentValues newValues = new ContentValues() ;
                                                            newValues.put("Del", 1 );
                                                            // SQLite matches column names case-insensitively, so
                                                            // "DeviceChatId" here and "DeviceChatID" elsewhere
                                                            // name the same column.
                                                            mDB.update("chatlog", newValues, "DeviceChatId=?", new String[] { tag });

                                                            try {
                                                                // The service is notified after the local update,
                                                                // and a RemoteException is only logged, so the row
                                                                // stays marked deleted.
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
                                                            // If several rows match, the last row's name wins.
                                                            // If none match, the name stays "".
                                                            for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                                                                sThumbnailFileName = cursor.getString(0);
                                                            }
                                                            cursor.close();

                                                            // The thumbnail name is read before this delete
                                                            // because the row is gone afterwards.
                                                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{tag});

                                                            // サムネイルを削除
                                                            ImageCommon.deleteFile(ImageCommon.getThumbnailFilePath(sThumbnailFileName));
                                                        }
                                                        // 保持した未送信IDを削除する
                                                        chatAdater.removeUnsendIDs(Integer.parseInt(tag));
                                                        // リストを再描画する
                                                        new Thread(new Runnable() {
                                                            // The thread only posts to mUpdateHandler, so
                                                            // requery runs on that handler's thread.
                                                            public void run() {
                                                                mUpdateHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mCursor.requery();
                                                                    }
                                                                });
                                                            }
                                                        }).start();
                                                        // This toast is shown right away, before the posted
                                                        // requery has run.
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

                        // While any failed ID remains, a tap asks the service to check unsent
                        // messages again for every target. It does not open the resend menu, and
                        // mFailedGetUnSendID is not cleared here.
                        try {
                            // Mode 2 is the broadcast mode. It repeats the call once per entry of
                            // aTargetUserID, while other modes use mTargetUserID alone.
                            if(mMode == 2){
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
                        // Item 0 resends the message and item 1 discards it. Both remove the
                        // unsent row.
                        new AlertDialog.Builder(mContext)
                                .setTitle(getResources().getString(R.string.dialog_unsend_title))
                                .setItems(Selector, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // クリックされた未送信メッセージを取得する
                                        String sMsg = "";
                                        // These defaults remain when no row matches the tag, so
                                        // sMsg is "" and photoUri is Uri.EMPTY.
                                        boolean bIsStatusImage = false;
                                        Uri photoUri = Uri.EMPTY;
                                        String sFileName = "";
                                        int nFileType = 0;
                                        int nAlbumID = 0;
                                        int nMovieID = 0;
                                        Cursor cursor = mDB.query("chatlog", new String[]{"Msg", "IsShowThumbnail", "LocalFilePath", "ThumbnailFileName", "FileType", "AlbumID", "MovieID"},
                                                "(DeviceChatID=?)", new String[]{tag}, null, null, "");
                                        for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext()) {
                                            sMsg = cursor.getString(0);
                                            // IsShowThumbnail equal to 1 routes the resend to the
                                            // image or movie path. Any other value resends Msg as
                                            // text.
                                            bIsStatusImage = (cursor.getInt(1) == 1) ? true : false;
                                            photoUri = Uri.parse(cursor.getString(2));
                                            sFileName = cursor.getString(3);
                                            nFileType = cursor.getInt(4);
                                            nAlbumID = cursor.getInt(5);
                                            nMovieID = cursor.getInt(6);
                                        }
                                        cursor.close();

                                        if (which == 0) {
                                            // When MoveApp is 1 the method returns before the
                                            // delete and the redraw below, so the unsent row and
                                            // its thumbnail are kept.
                                            if(mPreference.getInt("MoveApp", 0) == 1){
                                                // アプリを退避する
                                                MovePriorApp();
                                                return;
                                            }else if(bIsStatusImage){
                                                boolean isUpload;
                                                int validImage = 0;
                                                int validMovie = 0;
                                                // FileType 0 is sent as an image and every other
                                                // value as a movie.
                                                if(nFileType == 0) {
                                                    // The result of 1 shows an error and 2 means a send
                                                    // is already running. Only 3 continues, and any
                                                    // other value does nothing in this branch.
                                                    validImage = checkExistSendingMovieChat();
                                                    if(validImage == 1){
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                                                    }else if(validImage == 2){
                                                        // すでに送信中
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
                                                    }else if(validImage == 3) {
                                                        // ファイルの送信できるか確認する
                                                        isUpload = (nAlbumID == 0) ? true : false;

                                                        // A result of 1 shows the dialog. A result of 2 and
                                                        // any other value run the same send calls with the
                                                        // same arguments.
                                                        int existState = checkSendImageCondition();
                                                        if (existState == 1) {
                                                            String imgDialogMsg = mPreference.getString("KakinSendImageMsg", "");

                                                            showDialogForSendImage(imgDialogMsg, "isShowKakinDialog", -1, mChatID,true, nAlbumID, photoUri, sFileName);
                                                        } else if (existState == 2) {
                                                            // These final copies exist because the Runnable can
                                                            // only capture effectively final locals, and
                                                            // photoUri, sFileName and the IDs are reassigned
                                                            // inside the cursor loop above.
                                                            final Uri TempFileUri = photoUri;
                                                            final String TempThumbnailFileName = sFileName;
                                                            final int TempAlbumID = nAlbumID;
                                                            final boolean isDoUpload = isUpload;
                                                            // The binder send calls run on a new thread so the
                                                            // dialog click returns at once.
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        if (mMode == 2) {
                                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                                chatReceiverServiceIf.sendImage(aTargetUserID[nIndex], TempFileUri, TempThumbnailFileName, false, -1, 0, TempAlbumID, isDoUpload, mMode);

                                                                                // 一斉送信時は0.1秒待機する
                                                                                try {
                                                                                    // Broadcast sends are spaced by 100 ms per
                                                                                    // recipient. An interrupt is only logged, and the
                                                                                    // loop goes on to the next recipient.
                                                                                    Thread.sleep(100);
                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                                // This is set false after every broadcast recipient,
                                                                                // so from the second recipient on the service call
                                                                                // runs with it false. It is static and nothing here
                                                                                // sets it back to true, so it stays false for later
                                                                                // sends from any instance. Single-target sends leave
                                                                                // it unchanged.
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
                                                                        if (mMode == 2) {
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
                                                    validMovie = checkExistSendingMovieChat();
                                                    if(validMovie == 1){
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                                                    }else if(validMovie == 2){
                                                        // すでに送信中
                                                        Toast.makeText(getBaseContext(), getString(R.string.msg_repeat_send_movie_error), Toast.LENGTH_SHORT).show();
                                                    }else if(validMovie == 3) {
                                                        // ファイルの送信できるか確認する
                                                        isUpload = (nMovieID == 0) ? true : false;

                                                        // This follows the image branch: 1 shows the dialog
                                                        // with the movie message, and every other result
                                                        // starts the same background send.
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
                                                                        if (mMode == 2) {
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
                                                                        if (mMode == 2) {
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
                                                // Text resends make the service calls on the calling
                                                // thread, unlike the image and movie branches. In
                                                // broadcast mode each recipient adds a 100 ms sleep,
                                                // so 10 recipients hold this click handler for about
                                                // one second.
                                                int existState = checkSendCondition(sMsg);
                                                if (existState == 1) {
                                                    String dialogMsg = mPreference.getString("KakinStringMsg", "");
                                                    // Result 1 shows the KakinStringMsg text under the
                                                    // isShowKakinStringDialog key. Result 2 shows
                                                    // KakinMsg under isShowKakinDialog.
                                                    showDialog(dialogMsg, "isShowKakinStringDialog", sMsg, -1, mChatID,true);
                                                } else if (existState == 2) {
                                                    String dialogMsg = mPreference.getString("KakinMsg", "");
                                                    showDialog(dialogMsg, "isShowKakinDialog", sMsg, -1, mChatID,true);
                                                } else if (existState == 3) {
                                                    // Results 3 and any other value differ only in the
                                                    // third argument, false here and true below.
                                                    try {
                                                        if (mMode == 2) {
                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                chatReceiverServiceIf.send(aTargetUserID[nIndex], sMsg, false, -1, mChatID, targetSex, mMode);

                                                                // 一斉送信時は0.1秒待機する
                                                                try {
                                                                    Thread.sleep(100);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                mDispAlertFlg = false;
                                                            }
                                                        } else {
                                                            chatReceiverServiceIf.send(mTargetUserID, sMsg, false, -1, mChatID, targetSex, mMode);
                                                        }
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        if (mMode == 2) {
                                                            for (int nIndex = 0; nIndex < aTargetUserID.length; nIndex++) {
                                                                chatReceiverServiceIf.send(aTargetUserID[nIndex], sMsg, true, -1, mChatID, targetSex, mMode);

                                                                // 一斉送信時は0.1秒待機する
                                                                try {
                                                                    Thread.sleep(100);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                mDispAlertFlg = false;
                                                            }
                                                        } else {
                                                            chatReceiverServiceIf.send(mTargetUserID, sMsg, true, -1, mChatID, targetSex, mMode);
                                                        }
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            // 未送信メッセージを削除
                                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{tag});
                                            // サムネイルを削除
                                            if (!Uri.EMPTY.equals(photoUri) && !"".equals(sFileName)) {
                                                // Every branch above reaches this point except the
                                                // MoveApp return, including the error toasts and the
                                                // dialog branches, so the unsent row has already
                                                // been deleted by here. The thumbnail file is
                                                // removed only when the row had a file URI and a
                                                // thumbnail name; text messages skip it.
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
                                            for (int i = 0; i < m_UnSendID.size(); i++) {
                                                // The Integer from the list is unboxed for this
                                                // comparison, so values are compared numerically,
                                                // not by reference.
                                                if (m_UnSendID.get(i) == Integer.parseInt(tag)) {
                                                    DeleteUnSendID.add(i);
                                                    // removeUnSendList is called once per matching
                                                    // entry, and a RemoteException is ignored without
                                                    // logging.
                                                    try {
                                                        chatReceiverServiceIf.removeUnSendList(Integer.parseInt(tag));
                                                    } catch (RemoteException e) {
                                                    }
                                                }
                                            }
                                            for (int index : DeleteUnSendID) {
                                                // index is an int, so this calls remove(int) and
                                                // removes by position, not by value. Removal is done
                                                // after the scan so the list is not changed while it
                                                // is being walked.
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
            String tag = (String) view.getTag();
            if(tag != null && !"".equals(tag)){
                int nDeviceChatID = 0;
                int nFileType = 0;
                // The tag's prefix selects the action. The rest must be a decimal server chat ID
                // for parseInt, and replace removes every occurrence of the prefix, not only the
                // leading one.
                if(tag.startsWith("getThumbnail:")){
                    int nServerChatID = Integer.parseInt(tag.replace("getThumbnail:", ""));
                    Cursor cursor = mDB.query(
                            "chatlog",
                            new String[]{"DeviceChatID", "FileType"},
                            "(ServerChatID=?)",
                            new String[]{String.valueOf(nServerChatID)},
                            null, null, "");
                    // Only the first matching row is used. IDs and type stay 0 when no row
                    // matches.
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
                    intent.putExtra("targetID", mTargetUserID);
                    intent.putExtra("targetName", mTargetUserName);
                    intent.putExtra("userID", mUserID);
                    intent.putExtra("userQ", mQ);
                    String sServerChatID = "";
                    // Any tag not starting with "moveViewer:My:" is treated as the partner's
                    // image. The ID is passed on as a string and is not parsed.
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
                    // Only FileType 1 opens the viewer as a movie. A missing row leaves 0 and
                    // opens it as an image.
                    intent.putExtra("isMovie", (nFileType == 1) ? true : false);
                    // This path never requires consumption, unlike the moveConsumeViewer path.
                    intent.putExtra("isConsumeRequired", false);
                    Logger.d("DEBUG", "start chatImageView");

                    // Request code 200 marks this viewer launch. The video call uses 300.
                    startActivityForResult(intent, 200);
                }
            }
        }else if(view.getId() == R.id.chat_list_userimage){
            // 相手のプロフィール画像をタッチした場合
            String tag = (String) view.getTag();
            if(tag != null && "targetProfImg".equals(tag)){

                // Resource value 0 opens the profile page and 1 shows the image in a dialog. Any
                // other value makes the tap do nothing.
                int mIsClickProfImage = getResources().getInteger(R.integer.chat_prof_image_click);
                if(mIsClickProfImage == 0) {
                    // In both cases the activity finishes. With mPageForHTML set, the profile page
                    // is handed back to the caller as the result; otherwise App is started
                    // directly.
                    if(mPageForHTML != null) {
                        Intent intent = new Intent();
                        intent.putExtra("pageTarget", "apl_profview");
                        // The parameters form a JSON-style array of strings. For example, id 12, Q
                        // "ab" and target 34 give ["id=12","Q=ab","toid=34"].
                        intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\"toid="+mTargetUserID+"\"]");
                        setResult(Activity.RESULT_OK, intent);
                    }else{
                        Intent intent = new Intent(getBaseContext(), App.class);
                        intent.putExtra("pageTarget", "apl_profview");
                        intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\"toid="+mTargetUserID+"\"]");
                        startActivity(intent);
                    }
                    finish();
                }else if(mIsClickProfImage == 1){
                    // The profile image view is found by its tag in mLogList, and its drawable
                    // must be a BitmapDrawable for this cast.
                    ImageView view_prof_img = (ImageView)mLogList.findViewWithTag("targetProfImg");
                    Bitmap profimg = ((BitmapDrawable) view_prof_img.getDrawable()).getBitmap();
                    showProfImageDialog(profimg);
                }
            }

        }else if(view.getId() == R.id.chat_list_inner_linear){
            String tag = (String) view.getTag();
            if(tag != null && !"".equals(tag)) {
                // ビデオ着信
                String content = tag;
                // String.split treats the specifier as a regular expression. The limit of 2 splits
                // only at the first match, so data[1] keeps any later specifiers for the payload.
                String[] data = content.split(ChatMessageCommon.getCommandSpecifier(), 2);

                String sVideoMsg = data[0];
                String sChatMsg = null;

                // Without a specifier, sChatMsg stays null and the tap does nothing.
                if (data.length > 1) {
                    sChatMsg = ChatMessageCommon.getCommandIdentity(data[1]);
                    sVideoMsg = ChatMessageCommon.getCommandPayload(data[1]);
                }

                if (sChatMsg != null && sChatMsg.equals("video")) {
                    // The video payload must split into at least two parts: list[0] is passed as
                    // the room name and list[1] as the token.
                    String[] list = sVideoMsg.split(ChatMessageCommon.getCommandSpecifier());
                    Intent TalkRoomIntent = new Intent(this, VideoActivity.class);
                    TalkRoomIntent.setAction("ACTION_INCOMING_CALL");
                    TalkRoomIntent.putExtra("targetUserID", mTargetUserID);
                    // The video screen gets the original name, not mTargetUserName.
                    TalkRoomIntent.putExtra("targetUserName", mTargetUserOriginalName);
                    TalkRoomIntent.putExtra("roomName", list[0]);
                    TalkRoomIntent.putExtra("token", list[1]);
                    Logger.d("Tag", "start video Activity");
                    startActivityForResult(TalkRoomIntent, 300);
                }
            }
        }else{
            // Logged when the tapped view matches none of the IDs above.
            Logger.d(Tag, "click not find view");
        }
    }

}
