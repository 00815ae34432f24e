/*
 * Turns images into JPEG files on the device and into HTTP uploads. Device images are read from
 * content URIs, turned upright using their EXIF orientation, and decoded at reduced size. Server
 * images are downloaded into a thumbnail folder under external storage. The constructor sets the
 * static mThumbnailDirPath, which the static path helpers and saveThumbnailFromDevice then use, so
 * an instance must be built before those paths mean anything. uploadImageFile writes server flags
 * into mOpenProfImage and mUploadAuthSetup. launchCameraFileProvider stores the camera output URI,
 * which getCameraTempFileUri later returns.
 */
package com.jaldetor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.jaldetor.R;
import com.jaldetor.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// サーバー通信で利用するお客様の写真データをスマホに保存し、サーバーに送信するクラス
public class ImageCommon {
    private static final String TAG = "ImageCommon";

    /**
     * Static and shared by every instance, and each constructor call overwrites it. It stays empty
     * until the first ImageCommon is built, so getThumbnailFilePath before then yields "/" plus
     * the name.
     */
    public static String mThumbnailDirPath = "";
    private File mExternalPath = Environment.getExternalStorageDirectory();

    private Context mContext = null;
    /**
     * Fixed name, so each camera launch points at the same cache file and replaces the previous
     * shot.
     */
    private static final String CAMERA_TEMP_FILENAME = ".Pic.jpg";

    /**
     * Stays null until launchCameraFileProvider gets a URI from FileProvider.
     */
    private Uri mCameraTempFileUri;
    
    /**
     * Starts at 1. It is set to 0 only by uploadImageFile, when upload_mode_ is empty and the
     * response has OpenFlg 0. No shown code sets it back to 1.
     */
    public int mOpenProfImage = 1;
    /**
     * Replaced by UploadAuthSetupFlag on each successful uploadImageFile response that contains
     * that key.
     */
    public int mUploadAuthSetup = 1;

    public ImageCommon(Context context_) {
        this.mContext = context_;
        // The string resource is appended straight onto the absolute path with no separator added,
        // so it must begin with one itself. createFolder then makes the folder and any missing
        // parents.
        mThumbnailDirPath = mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_thumbnail_path);
        createFolder(mThumbnailDirPath);
    }

    /**
     * サーバーの画像をスマホに保存
     */
    public String getThumbnailFileFromServer(String file_name_) {
        // The name is a millisecond timestamp, so two calls within the same millisecond pick the
        // same file name.
        String save_file_name = "";
        save_file_name = getCurrentTimeForFileName() + ".jpg";
        try {
            Utility.FileDownload(file_name_, getThumbnailFilePath(save_file_name), false);
            Logger.d(TAG, "save success:" + getThumbnailFilePath(save_file_name));
        } catch(MalformedURLException e){
            // Every failure returns "", and getThumbnailFilePath maps "" back to "". Callers can
            // therefore test for an empty result either way.
            save_file_name = "";
            Logger.e("ERROR","ERROR: " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            save_file_name = "";
            Logger.e("ERROR","ERROR: " + e.toString());
            e.printStackTrace();
        } catch (Exception e){
            save_file_name = "";
            e.printStackTrace();
        }

        // Returns the bare file name, not the full path; join it with getThumbnailFilePath.
        return save_file_name;
    }

    /**
     * 端末内の画像をスマホに保存
     * @return 保存画像ファイル名
     */
    public String saveThumbnailFromDevice(Uri resource_path_, int width_, int height_) {
        // Returns the saved JPEG's file name in the thumbnail folder, or "" on any exception or if
        // saveImage reports false.
        String save_file_name = "";
        save_file_name = getCurrentTimeForFileName() + ".jpg";
        try {
            Bitmap original_bmp;
            int rotate = 0;
            //BitmapFactory.Optionsの生成
            BitmapFactory.Options option = new BitmapFactory.Options();
            // With only bounds decoded, decodeStream fills outWidth and outHeight without
            // allocating pixels. That is why the URI is opened separately for EXIF, for bounds and
            // for the real decode: each read uses up its stream.
            option.inJustDecodeBounds = true; // 画像のサイズだけを読み込む

            // サイズ取得
            InputStream exif_stream = null;
            exif_stream = mContext.getContentResolver().openInputStream( resource_path_ );
            rotate = getOrientation(exif_stream); //画像の回転値を取得
            InputStream bounds_stream = mContext.getContentResolver().openInputStream( resource_path_ );
            BitmapFactory.decodeStream(bounds_stream, null, option);
            bounds_stream.close();

            // For 90 and 270 the stored width and height are swapped before sizing. For example, a
            // sideways 4000x3000 file is measured as 3000 wide by 4000 high against width_ and
            // height_.
            if(rotate == 90 || rotate == 270) {
                option.inSampleSize = calculateInSampleSize(option, width_, height_, true); //サイズを縮小
            } else {
                option.inSampleSize = calculateInSampleSize(option, width_, height_, false);
            }
            // Must be cleared again, or the next decode would return only bounds and a null
            // bitmap.
            option.inJustDecodeBounds = false;

            // Bitmapの取得
            InputStream bitmap_stream = null;           
            bitmap_stream = mContext.getContentResolver().openInputStream( resource_path_ );
            original_bmp = BitmapFactory.decodeStream( bitmap_stream , null , option);

            // 回転処理
            if(rotate > 0){
                // rotate is only ever 0, 90, 180 or 270 here, because getOrientation turns mirror
                // and transpose tags into 0.
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                //回転した画像を生成
                original_bmp = Bitmap.createBitmap(original_bmp, 0, 0, original_bmp.getWidth(), original_bmp.getHeight(), matrix, true);

                Logger.d(TAG,"thumbnail rotate:"+rotate);
            }

            // saveImage writes at JPEG quality 100 and rethrows its own errors, which the catch
            // below turns into "".
            if (!saveImage( mThumbnailDirPath  + "/" + save_file_name , original_bmp)) {
                save_file_name = "";
            }

        } catch (Exception e) {
            save_file_name = "";
            Logger.d(TAG, "save Thumbnail error");
            e.printStackTrace();
        }

        return save_file_name;
    }

    /**
     * アルバム写真upload用処理
     */
    public int uploadAlbumImageFile(Uri uri_, String url_, int width_, String ownerid_) {
        // Returns the album id parsed from the server, 0 when the upload or parsing fails, and -1
        // for Uri.EMPTY.
        int album_id = 0;
        HttpURLConnection con = null;
        Boolean isUpload = false;
        HashMap<String, String> map = new HashMap<String, String>();

        Bitmap bmp = null;

        byte[] byte_body = null;

        try {
            // gcで空きテーブル領域
            System.gc();

            // A null uri_ throws here, before the EMPTY check. Only IOException is caught below,
            // so that exception reaches the caller.
            Logger.d(TAG, "imageFileUri:" + uri_.toString());

            //URIが初期値（ＥＭＰＴＹ）なら何もせずに抜ける
            if (Uri.EMPTY.equals(uri_)) {
                return -1;
            }

            InputStream is = null;
            int rotate = 0;

            //BitmapFactory.Optionsの生成
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true; // 画像のサイズだけを読み込む


            // サイズ取得
            InputStream exif_stream = null;
            exif_stream = mContext.getContentResolver().openInputStream(uri_);
            rotate = getOrientation(exif_stream); //画像の回転値を取得
            InputStream bounds_stream = mContext.getContentResolver().openInputStream(uri_);
            BitmapFactory.decodeStream(bounds_stream, null, option);
            bounds_stream.close();

            if (rotate == 90 || rotate == 270) {
                // Passing 0 as the height makes calculateInSampleSize size by width alone. For
                // example, 3000 px wide with width_ 800 gives floor(3.75) = 3.
                option.inSampleSize = calculateInSampleSize(option, width_, 0, true); //サイズを縮小
            } else {
                option.inSampleSize = calculateInSampleSize(option, width_, 0, false); //サイズを縮小
            }
            option.inJustDecodeBounds = false;

            // Bitmapの取得
            is = mContext.getContentResolver().openInputStream(uri_);
            bmp = BitmapFactory.decodeStream(is, null, option);

            // 回転処理
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);

                //回転した画像を生成
                bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            is.close();

            // 画像処理
            byte_body = this.toByteArrayBody(bmp);
            // toByteArrayBody already recycles bmp, so this check normally finds it recycled and
            // skips.
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }

            // Any exception in sending or reading is swallowed here. album_id then stays 0, and
            // the temp file stays in the cache directory.
            try {
                con = (HttpURLConnection) new URL(url_).openConnection();

                // The cache file name combines the timestamp and owner id, so uploads for
                // different owners within the same millisecond do not collide.
                File image_file = new File(mContext.getCacheDir(), getCurrentTimeForFileName()+"_"+ownerid_+".jpg");
                image_file.createNewFile();
                FileOutputStream fos = new FileOutputStream(image_file);
                fos.write(byte_body);
                fos.flush();
                fos.close();
                // The image is sent as multipart field "f1" with an empty parameter map.
                HttpMultipartSender.sendMultipart(con, "f1", image_file, map);  

                // アップロード結果を取得
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                    // Only an HTTP 200 body is read, and the temp file is deleted only in this
                    // branch.
                    BufferedInputStream bis;
                    bis = new BufferedInputStream(con.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder resultBuilder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        resultBuilder.append(line);
                    }
                    br.close();

                    String resultString = resultBuilder.toString();
                    // All lines are joined into one string and the prefix is removed before
                    // parsing. For example, "resultOK:42" gives 42. A non-numeric rest throws,
                    // which the inner catch absorbs, leaving album_id at 0.
                    if (resultString.contains("resultOK:")) {
                        isUpload = true;
                        album_id = Integer.parseInt(resultString.replace("resultOK:", ""));
                        Logger.d(TAG, "upload file::" + album_id);
                    }

                    bis.close();
                    image_file.delete();
                }
            } catch (Exception e) {
                // 送信エラー時は結果なしとして扱う
            } finally {
                // close connection
                if (con != null) {
                    con.disconnect();
                }
            }

        } catch (IOException e) {
            Logger.d(TAG, "[post result error] msg:" + e.getMessage());
        } finally {
            // Recycles the bitmap when an exception cut the path short before toByteArrayBody
            // could recycle it.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return album_id;
    }

    /**
     * upload用処理
     */
    public int uploadImageFile(Uri uri_, String url_, int width_, String ownerid_, String org_id, String upload_mode_) {
        // result is 0 on success, -1 on failure or for Uri.EMPTY, or the server's Fuka value when
        // ErrCode is 1.
        int result = 0;
        HttpURLConnection con = null;
        Boolean isUpload = false;

        Bitmap bmp = null;

        byte[] byte_body = null;
        String response = null;

        try {
            // gcで空きテーブル領域
            System.gc();

            Logger.d(TAG, "imageFileUri:" + uri_.toString());

            //URIが初期値（ＥＭＰＴＹ）なら何もせずに抜ける
            if (Uri.EMPTY.equals(uri_)) {
                return -1;
            }

            InputStream is = null;
            int rotate = 0;

            //BitmapFactory.Optionsの生成
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true; // 画像のサイズだけを読み込む

            // サイズ取得
            InputStream exif_stream = null;
            exif_stream = mContext.getContentResolver().openInputStream(uri_);
            rotate = getOrientation(exif_stream); //画像の回転値を取得
            InputStream bounds_stream = mContext.getContentResolver().openInputStream(uri_);
            BitmapFactory.decodeStream(bounds_stream, null, option);
            bounds_stream.close();

            if (rotate == 90 || rotate == 270) {
                // Same width-only sizing as the album upload; the height bound is 0.
                option.inSampleSize = calculateInSampleSize(option, width_, 0, true); //サイズを縮小
            } else {
                option.inSampleSize = calculateInSampleSize(option, width_, 0, false); //サイズを縮小
            }
            option.inJustDecodeBounds = false;

            // Bitmapの取得
            is = mContext.getContentResolver().openInputStream(uri_);
            bmp = BitmapFactory.decodeStream(is, null, option);

            // 回転処理
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);

                //回転した画像を生成
                bmp = Bitmap.createBitmap(bmp, 0, 0,bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            is.close();

            // 画像処理
            byte_body = this.toByteArrayBody(bmp);
            if (!bmp.isRecycled()) 
            {bmp.recycle();
            bmp = null;}
 

            try {
                con = (HttpURLConnection) new URL(url_).openConnection();

                // QueryParamを作成
                HashMap<String, String> map = new HashMap<String, String>();
                // Query values go with the image in the multipart request under field "file": Q is
                // org_id, id is ownerid_ and mode is upload_mode_.
                map.put("Q", org_id);
                map.put("id", ownerid_);
                map.put("mode", upload_mode_);

                File file = new File(mContext.getCacheDir(), getCurrentTimeForFileName()+"_"+ownerid_+".jpg");
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(byte_body);
                fos.flush();
                fos.close();
                HttpMultipartSender.sendMultipart(con, "file", file, map);

                // アップロード結果を取得
                if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                    BufferedInputStream bis;
                    bis = new BufferedInputStream(con.getInputStream());

                    // JSONデータ取得
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // バッファ
                    int byteReadSize = 0;
                    byte buff[] = new byte[1024];
                    // Reads the whole body into memory in 1024-byte chunks until end of stream.
                    while( (byteReadSize = bis.read(buff)) != -1)
                    {
                        if(byteReadSize > 0)
                        {
                            baos.write(buff, 0, byteReadSize);
                        }
                    }

                    // byteArrayをstringに変換
                    response = new String(baos.toByteArray());
                    // The body was turned into a String with the platform default charset just
                    // above.
                    bis.close();
                    baos.close();
                    file.delete();
                }
            } catch (Exception e) {
                // 送信エラー時はレスポンスなしとして扱う
            } finally {
                // close connection
                if (con != null) {
                    con.disconnect();
                }
            }

            // JSONオブジェクトに変換
            if(response != null) {
                // response stays null when the status was not 200 or sending threw; that case
                // falls through to the -1 branch below.
                try {
                    JSONObject uploadJson = new JSONObject(response);
                    // A missing "result" key throws JSONException, and the outer catch sets -1.
                    if(uploadJson.getBoolean("result") == true) {
                        result = 0;
                        try {
                            // 公開設定
                            if (upload_mode_.equals("")) {
                                // Only an empty upload_mode_ updates the profile flag. A null mode
                                // throws NullPointerException, which the inner catch logs while
                                // result stays 0.
                                if (uploadJson.getInt("OpenFlg") == 0) {mOpenProfImage = 0;}
                            }
                            // If OpenFlg is missing, the JSONException skips this line too, yet
                            // result remains 0.
                            mUploadAuthSetup =uploadJson.getInt("UploadAuthSetupFlag");
                            Logger.d(TAG,"upload success");
                        } catch (JSONException e) {
                            Logger.d(TAG,"upload error getJSON");
                        } catch (Exception e) {
                            Logger.d(TAG,"upload error exception");
                        }
                    } else {
                        if(uploadJson.getInt("ErrCode") == 1) {
                            isUpload = false;
                            // With ErrCode 1 the caller gets the server's Fuka value rather than
                            // -1.
                            result = uploadJson.getInt("Fuka");
                            Logger.d(TAG,"upload error size over");
                        } else {
                            isUpload = false;
                            result = -1;
                            Logger.d(TAG,"upload error");
                        }
                    }

                } catch (JSONException e) {
                    result = -1;
                    Logger.d(TAG,"upload error getJSON");
                } catch (Exception e) {
                    result = -1;
                    Logger.d(TAG,"upload error exception");
                }
            } else {
                result = -1;
                Logger.d(TAG,"upload error exception");
            }

        } catch (IOException e) {
            Logger.d(TAG, "msg:" + e.getMessage());
            result = -1;
        } finally {
            // Frees the bitmap if an exception occurred after decoding but before it was recycled.
            if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;}
            Logger.d(TAG, "post result isUpload：" + isUpload);
        }

        return result;
    }   

    public Uri getCameraTempFileUri() {
        return mCameraTempFileUri;
    }

    /**
     * Reads the EXIF orientation from the stream and maps rotate-90, rotate-180 and rotate-270 to
     * degrees. Every other tag, and an unreadable stream, gives 0. The stream is consumed, so
     * callers open a new one for decoding.
     */
    public int getOrientation(InputStream input_) {
        int rotate = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(input_);            
        } catch (IOException e1) {
            Logger.d(TAG, "get lotate error");
            e1.printStackTrace();
            return 0;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch(orientation){
            case ExifInterface.ORIENTATION_ROTATE_90://6
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180://3
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270://8
                rotate = 270;
                break;
        }

        Logger.d(TAG,"get lotate:"+rotate);

        return rotate;
    }

    /**
     * Returns the integer divisor for BitmapFactory.Options.inSampleSize, derived from outWidth
     * and outHeight, which must already be filled by a bounds-only decode.
     */
    public int calculateInSampleSize (BitmapFactory.Options opt, int resizeWidth, int resizeHeight, Boolean aIsRotated) {
        int resize =1;
        int height = opt.outHeight;
        int width = opt.outWidth;
        // aIsRotated swaps the dimensions so the bounds apply to the upright image.
        if(aIsRotated){
            height = opt.outWidth;
            width = opt.outHeight;
        }

        Logger.d(TAG,"original Image Size [width:" + width +"][height:"+ height +"]");
        // Both bounds positive: size by one axis.
        if ((resizeWidth > 0) && (resizeHeight > 0)){
            if ((height > resizeHeight) && (width > resizeWidth)) {
                // The axis chosen is the one that overshoots by more pixels, not by the larger
                // ratio. For example, 4000x3000 against 1000x1000 overshoots width by 3000 and
                // height by 2000, so floor(4000/1000) = 4. An image smaller than both bounds, such
                // as 500x400, reaches the last else branch and gets floor(0.5) = 0, which
                // BitmapFactory treats like 1.
                if (height - resizeHeight > width - resizeWidth) {
                    // heightがdst_heightになるようなリサイズ
                    resize = (int)Math.floor((double)height / (double)resizeHeight);
                }else {
                    // widthがdst_widthになるようなリサイズ
                    resize = (int)Math.floor((double)width / (double)resizeWidth);
                }
            }else if (height > resizeHeight){
                // heightがdst_heightになるようなリサイズ
                resize = (int)Math.floor((double)height / (double)resizeHeight);
            } else {
                // widthがdst_widthになるようなリサイズ
                resize = (int)Math.floor((double)width / (double)resizeWidth);
            }
        } else {
            // Single-bound mode, used by the uploads with a height of 0. It stays at 1 when the
            // image is already within the bound.
            if ((resizeWidth > 0) && (width > resizeWidth)){
                resize = (int)Math.floor((double)width / (double)resizeWidth);
            }else if ((resizeHeight > 0) && (height > resizeHeight)) {
                resize = (int)Math.floor((double)height / (double)resizeHeight);
            }
        }

        Logger.d(TAG,"resize [width:" + resizeWidth +"][height:"+ resizeHeight +"]"+" resize::"+ resize);

        return resize;
    }

    // 画像保存関数
    public static Boolean saveImage(String filename, Bitmap srcBitmap) throws Exception {

        // Saves srcBitmap as a JPEG at quality 100 to filename. A compress or open failure is
        // rethrown, so false is returned only when closing the stream fails.
        Logger.d(TAG,"saveImage start--" + filename);

        Boolean result = true;
        FileOutputStream fOut = null;
        try {
            File file = new File(filename);
            fOut = new FileOutputStream(file);
            // 画像をJpegに圧縮
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            Logger.d(TAG,"saveImage success");
        } catch (Exception e) {
            result = false;
            Logger.d(TAG,"saveImage error");
            e.printStackTrace();

            throw e;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * サムネイルファイルのフルパスを返す
     */
    public static String getThumbnailFilePath(String fileName) {
        if("".equals(fileName) == true) { return ""; }

        // Joins the name onto the static folder path; the result is only meaningful after the
        // constructor has run.
        return  mThumbnailDirPath + "/" + fileName;
    }

    /**
     * 新規に追加する画像のファイル名の生成
     */
    public static String getCurrentTimeForFileName() {
        long current_time = System.currentTimeMillis();
        Date date = new Date(current_time);
        // Uses the default time zone, giving names such as 20240101_093015_123 that sort in time
        // order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        return sdf.format(date);
    }

    public byte[] toByteArrayBody(Bitmap b) {
        // A null bitmap gives a null array. Writing that array later throws inside the upload's
        // inner try, so the upload counts as failed.
        if(b == null) { return null; }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Quality 50 keeps upload bodies far smaller than saveImage's quality 100 files.
        b.compress(Bitmap.CompressFormat.JPEG, 50, buffer);
        // Recycles the caller's bitmap, so b must not be drawn or compressed after this call.
        b.recycle();
        return buffer.toByteArray();
    }

    /**
     * Creates aPath and any missing parents. Empty paths are ignored, and exceptions are only
     * printed.
     */
    public static void createFolder( final String aPath) {
        try {
            // ディレクトリを作成する
            if("".equals(aPath) == false) {
                // An existing folder is left as it is; mkdirs runs only when nothing exists at the
                // path.
                File storage_folder = new File(aPath);

                if (storage_folder.exists() == false) {
                   // ディレクトリ作成
                   storage_folder.mkdirs();
               }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**ファイルの削除*/
    public static void deleteFile(String folderPath_) {
        // Deletes the single file or empty folder at the given path; an empty path or a missing
        // file does nothing.
        if ("".equals(folderPath_)) return;

        File file = new File(folderPath_);
        if(file.exists()) {
            // ファイルを削除
            file.delete();
            Logger.d(TAG, "file delete");
        }
    }

    /***
     * カメラの起動
     */
    public Intent launchCameraFileProvider() {
        //カメラから画像を取得するためのIntent
        //カメラの呼び出し動作
        String filename = String.format("%s/%s",""+mContext.getCacheDir(),CAMERA_TEMP_FILENAME);
        // Builds an image-capture Intent whose output is the fixed cache file, shared through
        // FileProvider under the package name plus ".fileprovider".
        Logger.d("yuto","filePath:"+filename);
        File file = new File(filename);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try{
            // If getUriForFile throws, mCameraTempFileUri keeps its previous value (null on the
            // first launch), and that value is what the Intent carries.
            mCameraTempFileUri = FileProvider.getUriForFile(this.mContext,this.mContext.getPackageName() + ".fileprovider",file);
        }catch(Exception exception){
            Logger.d(TAG,"error="+exception);
        }
        // After the camera returns, getCameraTempFileUri gives this same URI, which can then be
        // passed to the save and upload methods.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempFileUri);
        return intent;
    }

}
