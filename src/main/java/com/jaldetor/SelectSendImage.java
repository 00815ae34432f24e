package com.jaldetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetor.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class SelectSendImage extends Activity {

    static final String TAG = "SelectSendImage";

    private SharedPreferences mPreference;
    private Context mContext;

    private String mTargetUserName = "";
    private String mUserID = "";
    private String mUserQ = "";
    private String mFileType = "";
    /**
     * The list starts at "1" and the movie ID starts empty, so the first URL ends with an empty
     * SendID.
     */
    private String mListNum = "";
    private String mMovieID = "";

    private WebView mWebImageView;

    private String mSelectServerFilePath;
    private String mSelectServerFileName;

    /**
     * The external storage root, read when the instance is constructed and used to find the header
     * image.
     */
    private File mEexternalPath = Environment.getExternalStorageDirectory();

    private View mErrorPage;

    /**
     * The request code for FullScreenMovieActivity, matched in onActivityResult.
     */
    static final int SELECT_SEND_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_send_image);

        mContext = this;

        mPreference = PreferenceManager.getDefaultSharedPreferences(this);

        mSelectServerFilePath =  "https://" + getString(R.string.domain, "") + "/p/";
        mSelectServerFileName =  "apl_select_send_image.asp";

        // Intentから取得
        mTargetUserName = getIntent().getStringExtra("targetName");
        mUserID = getIntent().getStringExtra("userID");
        mUserQ = getIntent().getStringExtra("userQ");
        mFileType = getIntent().getStringExtra("fileType");
        mListNum ="1";

    }

    // onStart
    public void onStart() {
        Logger.d(TAG, "onStart");

        // エラーページ
        mErrorPage = findViewById(R.id.webview_error_page);
        // The error overlay is hidden on every start and shown again only by onReceivedError.
        mErrorPage.setVisibility(View.GONE);

        // ヘッダ背景の描画
        LinearLayout header = findViewById(R.id.select_image_LinerHeader);
        // Tiles the image at external root + storage_path + "Background_Header" as the header
        // background. Any exception, such as a missing file, falls back to the stored header
        // color, which defaults to white.
        try {
            final String fileNameBackGroudHeader = "Background_Header";

            File headerBack = new File(mEexternalPath.getAbsolutePath() + getString(R.string.storage_path) + fileNameBackGroudHeader);
            InputStream imgbackHeader = new FileInputStream(headerBack);

            Bitmap cnvImageBackHeader = BitmapFactory.decodeStream(imgbackHeader);
            imgbackHeader.close();
            BitmapDrawable drawableHeader = new BitmapDrawable(cnvImageBackHeader);
            drawableHeader.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            header.setBackgroundDrawable(drawableHeader);
        }catch(Exception e) {
            // デフォルト色
            header.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
        }

        // ヘッダテキスト
        TextView head_txt = findViewById(R.id.select_image_header);
        head_txt.setText(mTargetUserName);
        head_txt.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));

        mWebImageView = findViewById(R.id.send_image_view);
        mWebImageView.setWebViewClient(new WebViewClient(){

            // On a load error, shows the error overlay and a long toast.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                mErrorPage.setVisibility(View.VISIBLE);
                Toast.makeText(mContext,getString(R.string.msg_loading_page_error), Toast.LENGTH_LONG).show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loads of any scheme other than http or https are stopped. The return value below
                // also stops the WebView from following them.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    view.stopLoading();
                }
                if (url.startsWith("app://select_image?")) {
                    Uri uri = Uri.parse(url);
                    // Only the Mode values "View" and "Send" act; any other value does nothing.
                    final String mode = uri.getQueryParameter("Mode");

                    Intent intent;
                    switch (mode) {
                        case "View":
                                Logger.d(TAG, "get movie url");

                                String listNum = uri.getQueryParameter("listNum");
                                String movieID = uri.getQueryParameter("MovieID");
                                String movieURL = uri.getQueryParameter("MovieURL");

                                // FullScreenMovieActivity gets the list number, movie ID and movie
                                // URL. onActivityResult reads listNum and movieID back from its
                                // result.
                                intent = new Intent(SelectSendImage.this, FullScreenMovieActivity.class);
                                intent.putExtra("listNum",listNum);
                                intent.putExtra("movieID", movieID);
                                intent.putExtra("movieURL", movieURL);

                                startActivityForResult(intent, SELECT_SEND_IMAGE_ACTIVITY_REQUEST_CODE);
                            break;
                        case "Send":
                                String sendID = uri.getQueryParameter("SendID");

                                intent = new Intent();
                                // SendID must be a decimal integer string, because
                                // Integer.parseInt throws on anything else.
                                intent.putExtra("SendID", Integer.parseInt(sendID));
                                setResult(RESULT_OK, intent);
                                finish();
                            break;
                    }
                }
                // Returns true for non-http(s) URLs, so the WebView does not navigate to them;
                // http(s) URLs load inside the WebView.
                return !(url.startsWith("http:") || url.startsWith("https:"));
            }
        });

        super.onStart();
    }

    // onRestart
    public void onRestart() {
        Logger.d(TAG, "onRestart");

        super.onRestart();
    }

    // onPause
    public void onPause() {
        Logger.d(TAG, "onPause");

        super.onPause();
    }

    // onStop
    public void onStop() {
        Logger.d(TAG, "onStop");

        super.onStop();
    }

    //onResume
    public void onResume() {
        Logger.d(TAG, "onResume");
        String url;

        // For example, Q "abc", ID "u1" and fileType "img" on the first load give
        // …apl_select_send_image.asp?Q=abc&ID=u1&fileType=img&listNum=1&SendID=. The values are
        // joined as-is.
        url = mSelectServerFilePath + mSelectServerFileName +
                "?Q=" + mUserQ +
                "&ID=" + mUserID +
                "&fileType=" + mFileType +
                "&listNum=" + mListNum+
                "&SendID=" +  mMovieID;
        mWebImageView.loadUrl(url);

        // Caching is turned off, so later loads fetch fresh pages from the server.
        mWebImageView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        super.onResume();

    }

    // onDestroy
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * This runs before onResume when returning, so the updated page name and values reach the next
     * URL that onResume builds.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case  SELECT_SEND_IMAGE_ACTIVITY_REQUEST_CODE:
                if(resultCode == RESULT_OK){
                    // Once a movie is confirmed, this instance keeps loading the confirm page. A
                    // null extra keeps the previous value.
                    mSelectServerFileName = "apl_select_send_image_confirm.asp";
                    String listNum = intent.getStringExtra("listNum");
                    String movieID = intent.getStringExtra("movieID");
                    if(listNum != null) {
                        mListNum = listNum;
                    }
                    if(movieID != null) {
                        mMovieID = movieID;
                    }
                }
        }

    }
}
