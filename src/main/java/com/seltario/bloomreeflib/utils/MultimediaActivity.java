/*
 * An activity that plays the video file named by the "Path" intent extra. A progress dialog that
 * cannot be cancelled is shown while the video prepares, playback starts once it is prepared, and
 * the activity finishes when the video ends. The screen stays on for the whole time.
 */
package com.seltario.bloomreeflib.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.seltario.bloomreeflib.R;

@SuppressWarnings("unused")
public class MultimediaActivity extends Activity {

	VideoView videoview;
	ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multimedia);
		
		// The screen stays on so it does not dim during playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent i = getIntent();
		
		// A missing extra leaves path as null.
		String path = i.getStringExtra("Path");
		
		videoview = (VideoView) findViewById(R.id.videoView);
		
		// The dialog cannot be cancelled, and it is closed when the video is prepared or before the
		// activity finishes.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(getResources().getString(R.string.MutimediaTitle));
		pDialog.setMessage(getResources().getString(R.string.MultimediaBuffering));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
		
		try {
            // Start the MediaController
            MediaController mediacontroller = new MediaController(this);
            mediacontroller.setAnchorView(videoview);
            videoview.setMediaController(mediacontroller);
            videoview.setVideoPath(path);
 
        } catch (Exception e) {
        	// finish() only schedules the close, so the focus and listener setup below still runs
        	// after a failure.
        	pDialog.dismiss();
        	finish();
            Log.e("Error", String.valueOf(e.getMessage()));
            if (e != null){
            	LOG.saveLOG(e);
            }
        }
        
        videoview.requestFocus();
        // The video starts only after the player reports it is prepared, and the buffering dialog
        // closes at the same moment.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                pDialog.dismiss();
                videoview.start();
            }
        });

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                // Dismissing a dialog that is already closed has no effect; it is done again here
                // so the dialog is gone before the activity finishes.
                pDialog.dismiss();
                MultimediaActivity.this.finish();
			}


		});
		
	}


}
