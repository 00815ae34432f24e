/*
 * Checks, requests and re-requests Android runtime permissions, grouped into sets chosen by a
 * request code. requestCheckPermission builds a map from each permission to a display label and
 * collects the permissions not yet granted. When notifications are denied on Android 13+ and
 * description images are bundled, it first shows an illustrated dialog; otherwise it asks the
 * system directly. The host activity must forward its permission results to
 * onRequestPermissionsResult, which reports OK or NG through PermissionCallbacks or offers to ask
 * again. The CheckPermission map is shared state: requestCheckPermission fills it and
 * ReRequestPermission reads labels from it, so the check must run before results are handled.
 */
package com.jaldetor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
パーミッションをリクエストクラス
 */
public class PermissionRequest {
    /**
     * Each code selects a permission set in getRequirePermissions and is also passed to the system
     * request, so the result comes back under the same code. REQUEST_CODE_CHAT has no case there,
     * so its set is empty and the check returns true at once.
     */
    public static final int REQUEST_CODE_DEFAULT = 1;
    public static final int REQUEST_CODE_VOICE = 10;
    public static final int REQUEST_CODE_VIDEO = 20;
    public static final int REQUEST_CODE_CHAT = 30;
    public static final int REQUEST_CODE_CAMERA = 100;
    public static final int REQUEST_CODE_BLUETOOTH = 200;
    public static final int REQUEST_CODE_NOTIFICATION = 300;
    /**
     * Values passed to PermissionCallbacks.PermissionCallback.
     */
    public static final int PERMISSION_RESULT_OK = 0;
    public static final int PERMISSION_RESULT_NG = 1;

    Activity activity;
    /**
     * Used both to choose the permission set and as the system request code.
     */
    public int request_code;
    PermissionCallbacks callback;
    /**
     * Maps a permission name to its label for dialog text. It is rebuilt on every
     * requestCheckPermission call.
     */
    HashMap<String,String> CheckPermission;

    public PermissionRequest(Activity activity, PermissionCallbacks callback, int code){
        this.activity = activity;
        this.callback = callback;
        this.request_code = code;
    }

    /**
     * Returns true only when every permission in the set is already granted, which includes an
     * empty set. Otherwise it starts an asynchronous dialog or request and returns false, and the
     * outcome arrives later through onRequestPermissionsResult and the callback.
     */
    public Boolean requestCheckPermission(){
        CheckPermission = getRequirePermissions();
        // 確認するパーミッション
        List<String> missingPermissions = new ArrayList<>();
        for (Map.Entry<String,String> entry : CheckPermission.entrySet()) {
            // 既に許可されているか確認
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(entry.getKey());
            }
        }
        if (missingPermissions.size() > 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The illustrated dialog is used only for the default and notification sets, only
                // while POST_NOTIFICATIONS itself is not granted, and only if at least one
                // description image exists. Its OK button then makes the same system request.
                if((request_code == REQUEST_CODE_DEFAULT || request_code == REQUEST_CODE_NOTIFICATION)
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED && existsPermissionImage()){

                    // 通知許可ダイアログが出ない場合にパーミッション一覧画像を表示
                    displayDescriptionDialog(missingPermissions);
                }else{
                    requestPermissions(missingPermissions);
                }
            }else {
                requestPermissions(missingPermissions);
            }
            return false;
        }else{
            return true;
        }
    }
    /**
     * The system shows its own dialog, and the results go to the activity's
     * onRequestPermissionsResult with request_code.
     */
    private void requestPermissions(List<String> permissions) {
        String[] reqPermmissions = permissions.toArray(new String[permissions.size()]);
        ActivityCompat.requestPermissions(activity,
                reqPermmissions,
                request_code
        );
    }

    /**
     * Replaces the field with a fresh map and returns it. POST_NOTIFICATIONS is added only on API
     * 33+ and BLUETOOTH_CONNECT only on API 31+. On older devices the notification and Bluetooth
     * sets are therefore empty and count as granted.
     */
    private HashMap<String,String> getRequirePermissions(){
        CheckPermission = new HashMap<>();
        switch (request_code) {
            case REQUEST_CODE_CAMERA:
                CheckPermission.put(Manifest.permission.CAMERA, "「カメラ」");
                break;
            case REQUEST_CODE_VOICE:
                CheckPermission.put(Manifest.permission.RECORD_AUDIO, "「音声の録音」");
                break;
            case REQUEST_CODE_VIDEO:
                CheckPermission.put(Manifest.permission.CAMERA, "「カメラ」");
                CheckPermission.put(Manifest.permission.RECORD_AUDIO, "「音声の録音」");
                break;
            case REQUEST_CODE_DEFAULT:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    CheckPermission.put(Manifest.permission.POST_NOTIFICATIONS, "「通知」");
                CheckPermission.put(Manifest.permission.RECORD_AUDIO, "「音声の録音」");
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    CheckPermission.put(Manifest.permission.POST_NOTIFICATIONS, "「通知」");
                break;
            case REQUEST_CODE_BLUETOOTH:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    CheckPermission.put(Manifest.permission.BLUETOOTH_CONNECT, "「Bluetoothの接続」");
                break;
        }
        return CheckPermission;
    }

    /**
     * 許可ダイアログ結果を受け取り権限が取れたか判断
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Request codes not listed here are ignored, and no callback is made for them.
        switch (requestCode) {
            // When the voice, video or chat set is not fully granted, the user is offered a
            // re-request dialog instead of an immediate NG.
            case REQUEST_CODE_VOICE:
            case REQUEST_CODE_VIDEO:
            case REQUEST_CODE_CHAT:
                if(checkGrantedPermission(grantResults)){
                    callback.PermissionCallback(PERMISSION_RESULT_OK);
                }else {
                    ReRequestPermission(permissions, grantResults);
                }
                break;
            // Notifications are removed before judging, so refusing them does not block the
            // default set. If notifications were the only entry, the method returns without
            // calling the callback. For example, [POST_NOTIFICATIONS, RECORD_AUDIO] with [DENIED,
            // GRANTED] becomes [RECORD_AUDIO] with [GRANTED], which gives OK.
            case REQUEST_CODE_DEFAULT:
                // 配列から通知を削除
                if(Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)){
                    if(permissions.length == 1 ) return;
                    // The new arrays are one shorter, on the basis that the notification
                    // permission appears once in the array.
                    String[] new_permissions = new String[permissions.length - 1];
                    int[] new_grantResults = new int[grantResults.length - 1];
                    for( int i = 0,num=0; i < permissions.length; i++ ){
                        if(!permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                            new_permissions[num] = permissions[i];
                            new_grantResults[num] = grantResults[i];
                            num++;
                        }
                    }
                    permissions = new_permissions;
                    grantResults = new_grantResults;
                }

                if(checkGrantedPermission(grantResults)){
                    // 許可
                    callback.PermissionCallback(PERMISSION_RESULT_OK);
                }else {
                    // 許可を取れないとき
                    ReRequestPermission(permissions, grantResults);
                }
                break;
            // These sets never re-request; any denial goes straight to NG.
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_NOTIFICATION:
            case REQUEST_CODE_BLUETOOTH:
                if(checkGrantedPermission(grantResults)){
                    callback.PermissionCallback(PERMISSION_RESULT_OK);
                }else {
                    callback.PermissionCallback(PERMISSION_RESULT_NG);
                }
        }
    }

    /**
     * The array must be non-empty and every entry GRANTED. An empty array, as after a cancelled
     * request, counts as not granted. For example, [GRANTED, DENIED] gives a count of 1 against a
     * length of 2, so the result is false.
     */
    public boolean checkGrantedPermission(int[] grantResults) {
        int NumGrantedPermission = 0;
        for(int result :grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                NumGrantedPermission++;
            }
        }
        return (grantResults.length > 0 && NumGrantedPermission == grantResults.length);
    }

    /**
     * Joins the labels of the denied permissions, for example the camera and audio labels back to
     * back, and puts them in place of {Permission} in the message. If any denied permission
     * reports no rationale, which is the state after "don't ask again", Yes opens the app's
     * settings screen instead of asking again.
     */
    private void ReRequestPermission(String[] permissions, int[] grantResults) {
        String deniedPermissionLabels = "";
        boolean isDenied = false;

        for( int i = 0; i< permissions.length; i++ ) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissionLabels += CheckPermission.get(permissions[i]);

                // 「今後表示しない」が選択されたかどうか確認
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])){
                    isDenied = true;
                }
            }
        }
        String decriptionMessage = activity.getString(R.string.dialog_permission_check).replaceAll("\\{Permission\\}", deniedPermissionLabels);
        DialogInterface.OnClickListener dialog_button;
        dialog_button = isDenied ?
                new DialogInterface.OnClickListener() {
                    //「はい」を選択したらアプリの設定画面を開く
                    public void onClick(DialogInterface select_dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        intent.setData(uri);

                        // The settings screen's result returns to the activity's onActivityResult
                        // under App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST; this class does not
                        // receive it.
                        activity.startActivityForResult(intent, App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST);
                    }
                } :
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface select_dialog, int which) {
                        // Re-runs the whole check, so only the permissions still missing are
                        // requested.
                        requestCheckPermission();
                    }
                };

        new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage(decriptionMessage)
            //はい
            .setPositiveButton(activity.getString(R.string.dialog_yes), dialog_button)
            //いいえ
            .setNegativeButton(activity.getString(R.string.dialog_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface select_dialog, int which) {
                            // Because the dialog is not cancelable, it closes only through Yes or
                            // No.
                            callback.PermissionCallback(PERMISSION_RESULT_NG);
                        }
                    }
            )
            .setCancelable(false)
            .show();
    }

    // 通知許可ダイアログが表示されない場合にパーミッション一覧画像を表示するダイアログ
    private void displayDescriptionDialog(List<String> permissions){
        // Stays empty if the API result is null or lacks a description, and then the images are
        // shown without text.
        String[] descriptions= {};

        // 説明を取得
        HashMap<String, String> hash = new HashMap<>();
        hash.put("filename","api_alt_gateway");
        hash.put("mode","getPermissionDescription");
        hash.put("appId",activity.getString(R.integer.app_id));
        // The description is fetched with Utility.getAPIResult using these parameters. A null
        // result is tolerated.
        JSONObject get_description = Utility.getAPIResult(activity,hash);
        if(get_description != null){
            try {
                String description = Utility.replaceUnicodeToEmoji(get_description.getString("description"));
                // Splits on markers such as "[1]" that may follow a line break. For example,
                // "intro[1]Allow notifications[2]Allow mic" becomes ["intro", "Allow
                // notifications", "Allow mic"].
                Pattern pattern = Pattern.compile("\r?\n?\\[\\d+\\]");
                descriptions = description.split(pattern.pattern());
            } catch (JSONException e) {
                // 無視
            }
        }

        // 画像と説明を画面に配置
        boolean isVertical = activity.getResources().getBoolean(R.bool.permission_description_display_vertical);
        // A bool resource chooses between the vertical and horizontal layouts. Inflating with
        // frame as the root attaches the layout and returns frame, and linearLayout1 is then
        // looked up inside it.
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        FrameLayout frame = new FrameLayout(activity);
        View DescriptionView = isVertical ?
                layoutInflater.inflate(R.layout.permission_description_vertical, frame) :
                layoutInflater.inflate(R.layout.permission_description_horizontal, frame);
        LinearLayout DescriptionFrame = DescriptionView.findViewById(R.id.linearLayout1);

        // A 20-pixel spacer sits before the first image. Each image adds another after it, so
        // spacers frame every image.
        View Space = new Space(activity);
        if(isVertical) {
            Space.setMinimumHeight(20);
        }else{
            Space.setMinimumWidth(20);
        }
        DescriptionFrame.addView(Space);

        int i;
        // Loads drawables permission_description_1, _2 and so on until getIdentifier returns 0. A
        // gap in the numbering ends the list, and i ends as the image count.
        for (i=0; true; i++) {
            String img_name = "permission_description_" + (i+1);
            int img_resource_id = activity.getResources().getIdentifier(img_name, "drawable", activity.getPackageName());
            if (img_resource_id == 0) break;
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);

            // Image i+1 is paired with descriptions[i+1], so the text before the first marker is
            // never shown. Text that is missing or empty is skipped. In vertical mode the text
            // goes above the image directly in the list; in horizontal mode text and image are
            // stacked in one column.
            if (!(i + 1 >= descriptions.length) && !("".equals(descriptions[(i + 1)]))) {
                TextView text = new TextView(activity);
                text.setText(descriptions[(i + 1)]);
                text.setPadding(10, 10, 10, 10);
                if(isVertical) {
                    DescriptionFrame.addView(text);
                }else{
                    container.addView(text);
                }
            }

            ImageView img = new ImageView(activity);
            img.setImageDrawable(activity.getDrawable(img_resource_id));
            img.setPadding(10, 10, 10, 10);
            img.setBackgroundColor(Color.GRAY);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img.setAdjustViewBounds(true);

            if(isVertical) {
                DescriptionFrame.addView(img);
            }else{
                container.addView(img);
                DescriptionFrame.addView(container);
            }

            Space = new Space(activity);
            if(isVertical) {
                Space.setMinimumHeight(20);
            }else{
                Space.setMinimumWidth(20);
            }
            DescriptionFrame.addView(Space);
        }
        // 画像が1枚もない場合はダイアログを表示しない
        if (i > 0) {
            // OK proceeds to the system request for the permissions still missing. The caller
            // checked existsPermissionImage first, so on that path i is at least 1.
            new AlertDialog.Builder(activity)
                    .setView(DescriptionView)
                    .setPositiveButton("OK", (dialog, which) -> requestPermissions(permissions))
                    .setCancelable(false)
                    .show();
        }

    }
    /**
     * getIdentifier returns 0 when no drawable has this name, so only an existing first image
     * gives true.
     */
    private boolean existsPermissionImage(){
        return activity.getResources().getIdentifier("permission_description_1", "drawable", activity.getPackageName()) > 0;
    }

    // Callback
    public interface PermissionCallbacks {
        /**
         * Receives PERMISSION_RESULT_OK or PERMISSION_RESULT_NG.
         */
        void PermissionCallback(int result_code);
    }
}
