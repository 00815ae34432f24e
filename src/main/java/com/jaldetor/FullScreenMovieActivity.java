/*
 * Plays a video full screen from a URL passed in the launching intent, and returns the intent's
 * listNum and movieID to the caller when the close button is pressed. All setup runs in onStart,
 * so the video is loaded and started again each time the activity becomes visible. A progress bar
 * shows while loading and is hidden once the player is prepared, fails, or the activity pauses.
 */
package com.jaldetor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.jaldetor.util.Logger;

public class FullScreenMovieActivity extends Activity {

	private String TAG = "FullScreenMovieActivity";

	/**
	 * Set in onStart and used by the player listeners and onPause; the lifecycle runs onStart
	 * before onPause, so it is set by then.
	 */
	private ProgressBar mProgressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_movie);
	}

	@Override
	public void onStart() {
		Logger.d(TAG, "onCreate");
		super.onStart();
		mProgressBar = findViewById(R.id.progressBar);
		mProgressBar.setVisibility(ProgressBar.VISIBLE);

		Intent topIntent = getIntent();
		final String listNum = topIntent.getStringExtra("listNum");
		final String movieID = topIntent.getStringExtra("movieID");
		String movieURL = topIntent.getStringExtra("movieURL");
		// The URL's scheme is switched to https by Utility before it is parsed into a Uri.
		movieURL = Utility.replaceUrlSchemeToHttps(movieURL);    // http to https
		Logger.d(TAG, "moviURL:" + movieURL);

		VideoView videoView = findViewById(R.id.videoView);
		videoView.requestFocus();
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(movieURL));
		videoView.start();
		// The progress bar made visible above stays up until one of these two listeners hides it.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mProgressBar.setVisibility(ProgressBar.GONE);
			}
		});
		// エラー時の処理
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mProgressBar.setVisibility(ProgressBar.GONE);
				// Returning false leaves the error unhandled, so VideoView's own error handling
				// still runs.
				return false;
			}
		});

		Button close_btn = findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only extras that were present in the launching intent are copied back, so the
				// caller gets RESULT_OK with whichever of the two it supplied.
				Intent resultIntent = new Intent();

				//結果をセットする
				if(null != listNum) resultIntent.putExtra("listNum", listNum);
				if(null != movieID) resultIntent.putExtra("movieID", movieID);

				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});

	}

	@Override
	public void onRestart() {
		Logger.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onPause() {
		Logger.d(TAG, "onPause");
		super.onPause();
		// Hides the loading indicator when the activity leaves the foreground.
		mProgressBar.setVisibility(ProgressBar.GONE);
	}

	@Override
	public void onStop() {
		Logger.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		Logger.d(TAG, "onResume");
		super.onResume();

	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		super.onDestroy();
	}

}
