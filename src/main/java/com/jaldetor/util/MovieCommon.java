package com.jaldetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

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
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Movie helpers: thumbnail saving and multipart upload of a content URI. The server size limit is
 * cached in default SharedPreferences under MovieMaxByteSize.
 */
public class MovieCommon {
	/**
	 * This is static, so each new instance overwrites the path for every user of the class.
	 */
	public static  String	mThumbnailDirPath	= "";
	private File            mExternalPath		=
								Environment.getExternalStorageDirectory();

	public int              mUploadAuthSetup	= 1;

	private Context         mContext;

	private static final    String TAG			= "MovieCommon";

	public MovieCommon(Context context) {
		mContext = context;

		// Folder where movie thumbnails are saved.
		mThumbnailDirPath = mExternalPath.getAbsolutePath() +
								mContext.getString(
										R.string.storage_thumbnail_path);
		
		ImageCommon.createFolder(mThumbnailDirPath);
	}

	/**
	 * Save a thumbnail of a movie read from the device
	 */
	public String saveMovieThumbnailFromDevice(Uri movieFileUri) {
		String filePath = "";
		String fileName = ImageCommon.getCurrentTimeForFileName() + ".jpg";

		try {
			MediaMetadataRetriever movieInfoGetter
									= new MediaMetadataRetriever();
			movieInfoGetter.setDataSource(mContext, movieFileUri);
			Bitmap thumbnail = movieInfoGetter.getFrameAtTime();
			if (ImageCommon.saveImage(mThumbnailDirPath + "/" + fileName, thumbnail)) {
				filePath = fileName;
			}
		} catch (Exception e) {
			Logger.d(TAG, "save Thumbnail error");
			e.printStackTrace();
		}

		return filePath;
	}

	/**
	 * Upload the movie files for chat.
	 * The sending method is multipart.
	 */
	public int uploadChatMovieFile(Uri movieFileUri,
                                    String strUrl,
                                    String uploadFileName) {
		
		// Results: the number after "resultOK:" on success; -1 for no video track or no cursor; -2
		// for an oversized file or a server size error; 0 when the limit cannot be fetched or the
		// upload fails otherwise.
		int			r			= 0;
		Boolean bSuccess		= false;
		
		try {
			System.gc();
			
			int         nMaxByteSize = 0;
			Logger.d(TAG, "movieFileUri:" + movieFileUri.toString());
			MediaMetadataRetriever movieInfoGetter
									= new MediaMetadataRetriever();
	        movieInfoGetter.setDataSource(mContext, movieFileUri);

			// A file without a video track is illegal.
			if (movieInfoGetter.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
					== null) {
				return	-1;
			}			
	
			SharedPreferences    pref
					= PreferenceManager.getDefaultSharedPreferences(mContext);

			/* Get the maximum allowed size for a movie (the unit is byte).
			 * First, read from the SharedPreference.
			 */
			nMaxByteSize = pref.getInt("MovieMaxByteSize", 0);

			/* If the maximum allowed size hasn't been cached in the SharedPreference,
			 *		get the size from a server, and save it in the SharedPreference.
			 */
			if (nMaxByteSize == 0) {
    			// Get the maximum size from a server.
	    		nMaxByteSize = getMovieMaxByteSize();
                // The limit is cached only when it is positive, so a failed fetch is retried on
                // the next upload.
                if (nMaxByteSize <= 0) {
                    return 0;	// The maximum size could not be obtained.
                }

		        // Save the information you obtained to the SharedPreference.
	            pref.edit().putInt("MovieMaxByteSize", nMaxByteSize).apply();
			}
			
			// Check the file size.
			Cursor c = mContext.getContentResolver().query(movieFileUri,
					null, null, null, null);
			if (c == null) {
				return	-1;
			}			
			int nIdx = c.getColumnIndex(OpenableColumns.SIZE);
			
			// Only the first row of the provider's result is read.
			c.moveToFirst();
			int      nSize = c.getInt(nIdx);
						
			c.close();
			
			// The size is checked before the file is read, so an oversized movie is never loaded
			// into memory.
			if (nSize > nMaxByteSize) {
				return	-2;
			}
			
			// The whole movie is held in memory, then copied to a cache file because the sender
			// takes a File.
			byte[]		movieByteArray	= convertUriToByteArray(movieFileUri);
					
			HttpURLConnection	conn		= null;
			try {
				URL url = new URL(strUrl);
				conn	= (HttpURLConnection)url.openConnection();

				try {
					HashMap<String, String> map = new HashMap<String, String>();
			
					// The name is a timestamp, an underscore, the upload name and ".mp4". The file
					// is deleted only after a 200 response has been read.
					File	uploadFile = new File(
							mContext.getCacheDir(), 
							ImageCommon.getCurrentTimeForFileName()
							+ "_" + uploadFileName + ".mp4");
			
					// Storing movies as temporary files
					uploadFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(uploadFile);
					fos.write(movieByteArray);
					fos.flush();
					fos.close();
			
					// The file part is named f1, and no text fields are sent.
					HttpMultipartSender.sendMultipart(conn, "f1", uploadFile, map);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream		in	= new BufferedInputStream(
								conn.getInputStream());
		
						BufferedReader bufReader
								= new BufferedReader(new InputStreamReader(in));
						
						StringBuilder sb = new StringBuilder();
						
		                String line = null;
		                while ((line = bufReader.readLine()) != null) {
		                    sb.append(line);
		                }
		                bufReader.close();
		                
		                String strRet = sb.toString();
		                // The body is expected to look like "resultOK:42", which gives r = 42. A
		                // body that does not parse ends in the catch and leaves r at 0.
		                if (strRet.contains("resultOK:") == true) {
		                	bSuccess	= true;
		                	
		                	r	= Integer.parseInt(
		                			strRet.replace("resultOK:", ""));
	                		Logger.d(TAG, "upload file::" + r);
	                	} else if (strRet.contains("resultNG: file size error") == true) {
	                		r	= -2;
	                	}
		                
		                in.close();
		                
		                uploadFile.delete();
					} else {
		                // Any other status goes to the catch below, leaving r at 0.
		                throw new Exception();
	                }
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			} catch (Exception e) {			
			}
        } catch (IOException e) {
			Logger.d(TAG, "[post result error] msg:" + e.getMessage());
		}
		
		return	r;
	}

	/**
	 * Upload a movie file.
	 * The sending method is multipart.
	 */
	public int uploadMovieFile(Uri movieFileUri,
                                String strUrl,
                                String uploadFileName,
                                String strRequestUser,
                                String strMode) {
		
		// Results: 0 on success; -1 on most failures; -2 for server ErrCode -1; the cached limit
		// when the file is too large; a non-zero Fuka value for ErrCode 1.
		int			r			= 0;
		Boolean bSuccess		= false;
		
		try {
			System.gc();
			
			int         nMaxByteSize = 0;
			Logger.d(TAG, "movieFileUri:" + movieFileUri.toString());
			MediaMetadataRetriever movieInfoGetter
									= new MediaMetadataRetriever();
	        movieInfoGetter.setDataSource(mContext, movieFileUri);

			// A file without a video track is illegal.
			if (movieInfoGetter.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
					== null) {
				return	-1;
			}			
	
			SharedPreferences    pref
					= PreferenceManager.getDefaultSharedPreferences(mContext);

			/* Get the maximum allowed size for a movie (the unit is byte).
			 * First, read from the SharedPreference.
			 */
			nMaxByteSize = pref.getInt("MovieMaxByteSize", 0);

			/* If the maximum allowed size hasn't been cached in the SharedPreference,
			 *		get the size from a server, and save it in the SharedPreference.
			 */
			if (nMaxByteSize == 0) {
    			// Get the maximum size from a server.
	    		nMaxByteSize = getMovieMaxByteSize();
                if (nMaxByteSize <= 0) {
                    // Unlike the chat upload, a missing limit returns -1 here.
                    return -1;	// The maximum size could not be obtained.
                }

		        // Save the information you obtained to the SharedPreference.
	            pref.edit().putInt("MovieMaxByteSize", nMaxByteSize).apply();
			}
			
			// Check the file size.
			Cursor c = mContext.getContentResolver().query(movieFileUri,
					null, null, null, null);
			if (c == null) {
				return	-1;
			}			
			int nIdx = c.getColumnIndex(OpenableColumns.SIZE);
			
			c.moveToFirst();
			int      nSize = c.getInt(nIdx);
						
			c.close();
			
			if (nSize > nMaxByteSize) {
				// Returns the positive limit itself, which is distinct from 0 and from the
				// negative codes.
				return	nMaxByteSize;
			}
			
			byte[]		movieByteArray	= convertUriToByteArray(movieFileUri);		
			HttpURLConnection	conn		= null;
			String              strRet      = null;
			try {
				URL url = new URL(strUrl);
				conn	= (HttpURLConnection)url.openConnection();
				try {
					HashMap<String, String> map = new HashMap<String, String>();
					
					// Q, id and mode are sent as text parts after the file part.
					map.put("Q", strRequestUser);
					map.put("id", uploadFileName);
					map.put("mode", strMode);

					File	uploadFile = new File(
							mContext.getCacheDir(), 
							ImageCommon.getCurrentTimeForFileName()
							+ "_" + uploadFileName + ".mp4");

					// Storing movies as temporary files
					uploadFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(uploadFile);
					fos.write(movieByteArray);
					fos.flush();
					fos.close();

					HttpMultipartSender.sendMultipart(conn, "file", uploadFile, map);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					    InputStream inputStream = new BufferedInputStream(
							                                conn.getInputStream());
		                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		                byte[] bs = new byte[1024];
		                int len;
		                while (true) {
		                    len = inputStream.read(bs);
		                    if (len != -1) {
		                        if (len > 0) {
		                            oStream.write(bs, 0, len);
		                        }
		                    } else {
		                        break;
		                    }
		                }
		
		                // The body is decoded with the platform default charset.
		                strRet = new String(oStream.toByteArray());
		                inputStream.close();
		                oStream.close();

		                uploadFile.delete();
	                } else {
		                throw new Exception();
	                }
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
				}
				}
			} catch (Exception e) {
			}
			
			// Any failure before a successful result returns -1.
			r = -1;
			try {
				// A null or unparsable body ends in one of the catches below, so r stays -1.
				JSONObject jsonRet = new JSONObject(strRet);
				if (jsonRet.getBoolean("result") == false) {
					// If you receive the maximum allowed size of mp4 on the server. 
					if (jsonRet.getInt("ErrCode") == 1) {
						// A Fuka of 0 leaves r at -1.
						int nFuka = jsonRet.getInt("Fuka");
						if (nFuka != 0) {
							r   = nFuka;
						}
						
						Logger.d(TAG, "upload error size over");						
					// Send error.
					} else if (jsonRet.getInt("ErrCode") == -1) {
						r	= -2;
						Logger.d(TAG, "upload error size over");
					} else {
						Logger.d(TAG, "upload error");
					}
				} else {
					r = 0;
					// This is only updated after a successful result. The field starts at 1.
					mUploadAuthSetup = jsonRet.getInt("UploadAuthSetupFlag");
					Logger.d(TAG, "upload success");
				}
			} catch (JSONException e) {
				Logger.d(TAG, "upload error getJSON");
		    } catch (Exception e) {
			    Logger.d(TAG, "upload error exception");
		    }
		} catch (IOException e) {
			// This is reached for an IOException before the JSON step, for example while reading
			// the URI into memory.
			r = -1;
            Logger.d(TAG, "msg:" + e.getMessage());
        }
		
		return r;
	}

	/*
	 * Read the content of the movie file at the URI into a byte array.
	 */
	public byte[]	convertUriToByteArray(Uri movieFileUri)
			throws IOException {
		// Copies the whole stream into memory in 1024-byte chunks, so memory use grows with the
		// movie size.
		InputStream iStream	= mContext.getContentResolver()
				.openInputStream(movieFileUri);
		ByteArrayOutputStream oStream	= new ByteArrayOutputStream();
		
		byte[] bs = new byte[1024];
		while (true) {
			int len = iStream.read(bs);
			if (len == -1) {
				break;
			}
			oStream.write(bs, 0, len);
		}
		iStream.close();
		
		return oStream.toByteArray();
	}

	/*
	 * Get the maximum allowed size of a movie (the unit is byte).
	 */
	private int getMovieMaxByteSize() {

		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("filename", "api_alt_gateway");
		hashMap.put("mode", "getMovieMaxByteSize");

		JSONObject jsonRet = Utility.getAPIResult(mContext, hashMap);

		// Stays 0 when the API result is null, false or lacks the field. Callers treat 0 or less
		// as no limit known.
		int r = 0;
		try {
			if (jsonRet != null) {
				if (jsonRet.getBoolean("result") == true) {
					r = jsonRet.getInt("MovieMaxByteSize");
				} else {
					r = 0;
				}
			}
		} catch (JSONException e) {
			r = 0;
		}

		return r;
	}

}
