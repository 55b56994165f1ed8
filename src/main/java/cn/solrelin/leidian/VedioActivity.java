/*
 * Shows a full-screen intro video with a skip button on top and closes the screen either when the
 * skip button is tapped or when playback completes. Both paths call finish(), so whoever started
 * this screen gets control back the same way in either case.
 */
package cn.solrelin.leidian;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the intro video R.raw.nb; the skip button or the end of the video closes the screen.
 */
public class VedioActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);

		VideoView video = new VideoView(this);
		// The android.resource URI built from the package name and the raw resource id lets
		// VideoView play the bundled file without copying it.
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nb));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		layout.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		// Being added after the video, the button is drawn above it in the FrameLayout.
		Button skip = new Button(this);
		skip.setText("跳过");
		skip.setBackgroundResource(R.drawable.skip);
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(layout);
		// Playback starts only after the layout is set as content, so the VideoView is attached to
		// the window when it starts.
		video.start();
	}
}
