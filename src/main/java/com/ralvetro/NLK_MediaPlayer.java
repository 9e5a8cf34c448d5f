/*
 * Shows one video at a time: each playVideo first closes, on the UI thread, whatever view an
 * earlier one left before building the next. playing is set on the calling thread at once, so
 * isPlaying is true before the view exists, and it becomes false on completion, stop or destroy.
 * pause and resume act on the current view only, and resume restarts only a video still marked as
 * playing.
 */
package com.ralvetro;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video in a VideoView laid over the GL surface at x, y, width, height, as System_ShowWeb
 * places its view. The view is added and removed on the UI thread and goes away when the video
 * ends or is stopped.
 */
public class NLK_MediaPlayer implements MediaPlayer.OnCompletionListener {

	private RalveTroActivity main;
	private LinearLayout layout;
	private VideoView videoView;
	private boolean playing;

	public NLK_MediaPlayer(RalveTroActivity _main) {
		main = _main;
	}

	public void init(RalveTroActivity _main) {
		main = _main;
	}

	/**
	 * Returns false for a local file that doesn't exist; an http(s) name is streamed from its URI.
	 */
	public boolean playVideo(final String file, final int x, final int y, final int width, final int height, final boolean isHttp) {
		if (!isHttp && !new File(file).exists()) {
			RalveTroActivity.DebugLog("NLK_MediaPlayer :: file not found:" + file);
			return false;
		}
		playing = true;
		main.mHandler.post(new Runnable() {
			public void run() {
				close();
				videoView = new VideoView(main);
				layout = new LinearLayout(main);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				// Margins turn the box into a fill-parent layout: on an 800x480 screen a 300x200
				// box at 10,20 gets left 10, top 20, right 800-300-10 = 490 and bottom 480-200-20
				// = 260, the numbers DeviceTest checks for System_ShowWeb. resX and resY must
				// already hold the surface size.
				params.setMargins(x, y, main.resX-width-x, main.resY-height-y);
				layout.addView(videoView, params);
				main.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				// Set before playback starts so that even a very short video ends by calling
				// close.
				videoView.setOnCompletionListener(NLK_MediaPlayer.this);
				if (isHttp)
					videoView.setVideoURI(Uri.parse(file));
				else
					videoView.setVideoPath(file);
				videoView.start();
			}
		});
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		playing = false;
		close();
	}

	public void stop() {
		playing = false;
		main.mHandler.post(new Runnable() {
			public void run() {
				close();
			}
		});
	}

	public boolean isPlaying() {
		return playing;
	}

	public void pause() {
		if (videoView != null)
			videoView.pause();
	}

	public void resume() {
		if (videoView != null && playing)
			videoView.start();
	}

	public void destroy() {
		playing = false;
		close();
	}

	/** Stops and releases the player and takes its view away. */
	private void close() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		if (layout != null) {
			((ViewGroup) layout.getParent()).removeView(layout);
			layout = null;
		}
	}
}
