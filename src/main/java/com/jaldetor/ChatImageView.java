package com.jaldetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.sdk.SDKManager;
import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;

public class ChatImageView extends Activity {

    /**
     * Used for log output and also passed to SDKManager.onResume.
     */
    static final String TAG = "ChatImageView";
    /**
     * Passed to SDKManager.showPage once in onCreate.
     */
    public static final String PAGE_NAME = "apl_chat_image";
    //webview
    private String mServerFilePath;
    /**
     * These empty defaults are replaced in onCreate by getStringExtra, which gives null for a
     * missing extra; string concatenation then writes "null" into the page URL.
     */
    private String mChatID = "";
    private String mTargetUserID = "";
    private String mTargetUserName = "";
    private String mUserID = "";
    private String mUserQ = "";
    /**
     * Decides the footer: false shows the report button, and mIsMovie shows the full-screen button
     * and makes the page be asked for the movie URL.
     */
    private Boolean mMyImage = true;
    private Boolean mIsMovie = false;
    /**
     * Used only to lengthen the load-error toast message.
     */
    private Boolean mIsConsumeRequired = true;
    /**
     * Set to true once the page reports that the view point was consumed; it then stops the repeat
     * ReturnConsumePointInfo call and is sent as isReload on the next load.
     */
    private Boolean mIsConsumePoint = false;
    private WebView mWebImageView;
    private SharedPreferences mPreference;
    private View mErrorPage;
    private SDKManager mSDKManager;
    //Memory card access
    private File mEexternalPath = Environment.getExternalStorageDirectory();
    //footer
    private Button mBtnBack;
    private Button mBtnFullScreen;
    private Button mBtnReport;
    private Context mContext;
    // database
    private SQLiteDatabase mDB;
    //full screen movie url
    private String mMovieURL = "";

    public Object WebSocketFactory;
    public recieverBridge recieverBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.chat_image_view);

        mContext = this;

        mPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // The page address depends only on the domain resource; the query string is appended in
        // onStart.
        mServerFilePath =
                "https://" + getString(R.string.domain, "") + "/p/apl_chat_view_image.asp";

        Intent intent = getIntent();
        mChatID = intent.getStringExtra("targetChatID");
        mTargetUserID = intent.getStringExtra("targetID");
        mTargetUserName = intent.getStringExtra("targetName");
        mUserID = intent.getStringExtra("userID");
        mUserQ = intent.getStringExtra("userQ");
        // A missing isMyImage extra counts as the user's own image, so the report button stays
        // hidden.
        mMyImage = intent.getBooleanExtra("isMyImage", true);
        mIsMovie = intent.getBooleanExtra("isMovie", false);
        mIsConsumeRequired = intent.getBooleanExtra("isConsumeRequired", true);

        Logger.d(TAG, mChatID);

        // The SDKManager created here is reused by onResume, so onResume relies on onCreate having
        // run first.
        mSDKManager = new SDKManager(this);
        mSDKManager.showPage(PAGE_NAME);

    }


    /**
     * Runs every time the activity becomes visible again, for example after returning from
     * FullScreenMovieActivity, so the footer is rebuilt and the page reloads each time.
     */
    @Override
    public void onStart() {

        mErrorPage = findViewById(R.id.webview_error_page);
        mErrorPage.setVisibility(View.GONE);

        LinearLayout linear_header = findViewById(R.id.chat_image_LinerHeader);

        try {
            // The header image is tiled in both directions. Any failure here, from a missing file
            // to a failed decode, falls back to the saved header color.
            FileInputStream fiCSS = new FileInputStream(
                    new File(mEexternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Background_Header"));
            Bitmap bm = BitmapFactory.decodeStream(fiCSS);
            fiCSS.close();

            BitmapDrawable bitmapDraw = new BitmapDrawable(bm);
            bitmapDraw.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
            linear_header.setBackgroundDrawable(bitmapDraw);
        } catch (Exception e) {
            linear_header.setBackgroundColor(
                    Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
        }

        TextView header = findViewById(R.id.chat_image_header);
        header.setText(mTargetUserName);
        header.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        int width = displaymetrics.widthPixels;
        float dpi = displaymetrics.density;

        // A height of 40 density-independent pixels; at density 2.0 this is 80 pixels.
        int btn_h = (int)(40 * dpi);

        // This caps each button's width so three buttons fit across the screen. With a width of
        // 1080 and btn_h 80, the cap is 360 - 80 = 280.
        int btn_wMax = (width / 3) - btn_h;

        //----------
        //footer
        //----------
        mBtnBack = findViewById(R.id.back_chat_btn);
        try {
            FileInputStream fiCSS = new FileInputStream(
                    new File(mEexternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Back_Viewer"));
            Bitmap bm = BitmapFactory.decodeStream(fiCSS);
            fiCSS.close();

            BitmapDrawable bitmapDraw = new BitmapDrawable(getResources(), bm);
            mBtnBack.setBackgroundDrawable(bitmapDraw);

            // The width keeps the image's aspect ratio at the fixed height, using integer
            // arithmetic. A 120x60 image with btn_h 80 gives 160. A missing file or an undecodable
            // image lands in the catch, which falls back to a plain text button.
            int btn_w_work = btn_h * bm.getWidth() / bm.getHeight();

            // Wide images are clamped, which squeezes their aspect ratio rather than letting the
            // footer overflow.
            if(btn_w_work > btn_wMax){
                btn_w_work = btn_wMax;
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btn_w_work, btn_h);

            mBtnBack.setLayoutParams(lp);
            mBtnBack.setText("");
            mBtnBack.setGravity(Gravity.CENTER |Gravity.BOTTOM);
            // Centering the parent row keeps the sized button in the middle of the footer.
            LinearLayout ll = (LinearLayout)mBtnBack.getParent();
            ll.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            mBtnBack.setBackgroundDrawable(null);
            mBtnBack.setText(getString(R.string.chat_image_view_btn_return));
            mBtnBack.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
            mBtnBack.setBackgroundColor(
                    Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
        }
        // Closing the activity is the only action of the back button, whether it is drawn from an
        // image or as text.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mBtnFullScreen = findViewById(R.id.full_screen_chat_btn);
        // The button is styled here, but its click listener is attached only after the page sends
        // a movie URL, so tapping it earlier does nothing.
        if (mIsMovie) {
            try {
                FileInputStream fiCSS = new FileInputStream(
                        new File(mEexternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Full_Screen"));
                Bitmap bm = BitmapFactory.decodeStream(fiCSS);
                fiCSS.close();

                BitmapDrawable bitmapDraw = new BitmapDrawable(getResources(), bm);
                mBtnFullScreen.setBackgroundDrawable(bitmapDraw);

                mBtnFullScreen.setGravity(Gravity.CENTER | Gravity.BOTTOM);

                int btn_w_work = btn_h * bm.getWidth() / bm.getHeight();

                if(btn_w_work > btn_wMax){
                    btn_w_work = btn_wMax;
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btn_w_work, btn_h);

                // A left margin of half the button height separates it from the back button, for
                // example 40 pixels when btn_h is 80.
                lp.setMargins(btn_h / 2, 0, 0, 0);

                mBtnFullScreen.setLayoutParams(lp);
            } catch (Exception e) {
                mBtnFullScreen.setBackgroundDrawable(null);
                mBtnFullScreen.setText(getString(R.string.chat_image_view_btn_full_screen));
                mBtnFullScreen.setTextColor(
                        Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
                mBtnFullScreen.setBackgroundColor(
                        Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
            }
        } else {
            mBtnFullScreen.setVisibility(View.GONE);
        }

        mBtnReport = findViewById(R.id.report_chat_btn);
        // Reporting is offered only for the other user's images.
        if (!mMyImage) {
            try {
                FileInputStream fiCSS = new FileInputStream(
                        new File(mEexternalPath.getAbsolutePath() + getString(R.string.storage_path) + "Btn_Report"));
                Bitmap bm = BitmapFactory.decodeStream(fiCSS);
                fiCSS.close();

                BitmapDrawable bitmapDraw = new BitmapDrawable(getResources(), bm);
                mBtnReport.setBackgroundDrawable(bitmapDraw);

                mBtnReport.setGravity(Gravity.CENTER | Gravity.BOTTOM);

                int btn_w_work = btn_h * bm.getWidth() / bm.getHeight();

                if(btn_w_work > btn_wMax){
                    btn_w_work = btn_wMax;
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btn_w_work, btn_h);

                lp.setMargins(btn_h / 2, 0, 0, 0);

                mBtnReport.setLayoutParams(lp);
            } catch (Exception e) {
                mBtnReport.setBackgroundDrawable(null);
                mBtnReport.setText(getString(R.string.chat_image_view_btn_report));
                mBtnReport.setTextColor(
                        Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
                mBtnReport.setBackgroundColor(
                        Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
            }
            mBtnReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    show_image_report_dialog();
                }
            });
        } else {
            mBtnReport.setVisibility(View.GONE);
        }

        mWebImageView = findViewById(R.id.chat_img_view);

        mWebImageView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    // Any exception from showing the spinner is ignored so that the page load
                    // continues.
                    showDialog(CUSTOM_DIALOG);
                } catch (Exception e) {
                }
                Logger.d(TAG, "start load webview");
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the error overlay view and keeps the WebView in place; the overlay is
                // hidden again at the start of each onStart.
                mErrorPage.setVisibility(View.VISIBLE);
                String msg = getString(R.string.msg_loading_page_error);
                if(mIsConsumeRequired)
                    msg += getString(R.string.msg_no_consume_point);
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    dismissDialog(CUSTOM_DIALOG);

                    if (!mIsConsumePoint) {
                        mWebImageView.loadUrl("javascript:ReturnConsumePointInfo();");
                    }

                    // Once mMovieURL has been filled, later page loads no longer ask for it again.
                    if(mIsMovie && mMovieURL == ""){
                        mWebImageView.loadUrl("javascript:ReturnMovieURL();");
                    }

                } catch (Exception e) {
                }
                Logger.d(TAG, "end load webview");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    view.stopLoading();
                }
                // The chatlog update happens only when a row for this chat still has
                // IsConsumeViewPoint 0, so a repeat message from the page changes nothing.
                if (url.startsWith("app://view_image?ConsumePoint=true")) {
                    Logger.d(TAG, "consume view point");
                    mIsConsumePoint = true;
                    // A new helper and a writable database are opened each time the page reports
                    // consumption.
                    chatOpenHelper helper = new chatOpenHelper(getApplicationContext(), "chat.db", 1);
                    mDB = helper.getWritableDatabase();
                    Cursor cursor = mDB.query("chatlog", new String[]{"DeviceChatID"}, "ServerChatID=? AND IsConsumeViewPoint=" + 0, new String[]{mChatID}, null, null, "");
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("IsConsumeViewPoint", 1);
                        mDB.update("chatlog", values, "ServerChatId=?", new String[]{mChatID});
                    }
                    cursor.close();
                } else if (url.startsWith("app://view_image?MovieURL=")) {
                    Logger.d(TAG, "get movie url");
                    int start_pos = url.indexOf("=");
                    mMovieURL = url.substring(start_pos + 1);

                    // Clicking the button passes the latest mMovieURL to FullScreenMovieActivity.
                    mBtnFullScreen.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(ChatImageView.this,
                                    FullScreenMovieActivity.class);
                            intent.putExtra("movieURL", mMovieURL);
                            startActivity(intent);
                        }
                    });
                }
                // Returning false leaves http and https navigation to the WebView; the app scheme
                // is handled here.
                return !url.startsWith("http:") && !url.startsWith("https:");
            }
        });

        // The Boolean is written as "true" or "false". The first load sends isReload=false, and a
        // load in a later onStart after consumption sends true.
        String targetURL = mServerFilePath + "?chatID=" + mChatID + "&id=" + mUserID + "&Q=" + mUserQ + "&isReload=" + mIsConsumePoint;
        Logger.d(TAG, "webview display:" + targetURL);

        mWebImageView.loadUrl(targetURL);

        mWebImageView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebImageView.setHorizontalScrollbarOverlay(true);
        // Overview mode and a wide viewport make the page fit the screen width, and zoom controls
        // let the user enlarge the image.
        mWebImageView.getSettings().setLoadWithOverviewMode(true);
        mWebImageView.getSettings().setUseWideViewPort(true);
        // With caching off, every load fetches the page from the server again, so consumption
        // state comes from the server.
        mWebImageView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebImageView.getSettings().setSupportZoom(true);
        mWebImageView.getSettings().setBuiltInZoomControls(true);
        mWebImageView.setVerticalScrollbarOverlay(true);
        // Opaque black (alpha FF) behind the image while it loads and around its edges.
        mWebImageView.setBackgroundColor(0xFF000000);
        // JavaScript is needed for the ReturnConsumePointInfo and ReturnMovieURL calls made in
        // onPageFinished.
        mWebImageView.getSettings().setJavaScriptEnabled(true);
        LinearLayout ll = (LinearLayout)mWebImageView.getParent();
        ll.setGravity(Gravity.CENTER);

        super.onStart();

    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onPause() {
        // dismissDialog throws IllegalArgumentException when no dialog with that id was ever
        // shown, so that case is caught and ignored here.
        try {
            dismissDialog(CUSTOM_DIALOG);
        } catch (Exception e) {
        }
        Logger.d(TAG, "onPause");
        super.onPause();
    }
    @Override
    public void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Lets the SDK track each return to this screen under the same tag used for logging.
        mSDKManager.onResume(TAG);
    }
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public void show_image_report_dialog() {
        // The text the user types becomes the free-form reason sent with the report.
        final EditText editText = new EditText(mContext);
        editText.setHint(R.string.msg_report_danger_contents);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The report names this page and sends the viewer's ids and the target's id; only
                // the Boolean result is used, to pick the success or error toast.
                boolean result = Utility.reportDangerUser(mContext, mUserQ, mUserID, mTargetUserID, "apl_chat_view_image.asp", editText.getText().toString());
                if (result)
                    Toast.makeText(mContext, R.string.msg_success_report_danger_user, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
            }
        };
        new AlertDialog.Builder(mContext)
                .setView(editText)
                .setTitle(R.string.confirm_msg_report_danger_user)
                .setPositiveButton(R.string.confirm_btn_report_danger_user_positive, positiveListener)
                .setNegativeButton(R.string.confirm_btn_report_danger_user_negative, null)
                .show();
    }

    /**
     * showDialog calls this only the first time it sees an id, and later calls reuse the same
     * ProgressDialog. Other ids fall through to the default from super.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case CUSTOM_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // A cancelable spinner can be dismissed with Back while the page keeps loading
                // behind it.
                progressDialog.setCancelable(true);
                break;
        }
        return dialog;
    }

    /**
     * Id of the loading spinner that showDialog and dismissDialog use.
     */
    static final int CUSTOM_DIALOG = 1;
}
