package dorrarix.dayframe.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import dorrarix.util.L;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.utils.Utils;

/**
 * Plays a video of the device on the device itself. The "media" extra is the video's MediaInfo as
 * a bundle (Utils.fromMediaInfo), whose content id is the video's uri; with "shouldStart" it
 * starts playing at once. The activity finishes when the video ends.
 */
public class VideoLocalPlayerActivity extends Activity {
	public static final String TAG = VideoLocalPlayerActivity.class.getSimpleName();

	protected VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mVideoView = new VideoView(this);
		setContentView(mVideoView);

		MediaInfo mediaInfo = Utils.toMediaInfo(getIntent().getBundleExtra("media"));
		L.d("contentId: %s", mediaInfo.getContentId());

		// Gives the user play, pause and seek controls over the video.
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// The content id is used as the video's uri as it is.
		mVideoView.setVideoURI(Uri.parse(mediaInfo.getContentId()));

		// Without "shouldStart" the video is loaded but waits for the user to press play.
		if (getIntent().getBooleanExtra("shouldStart", false)) {
			mVideoView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The video is paused when the activity leaves the screen; nothing resumes it on its own.
		mVideoView.pause();
	}
}
