/*
 * Checks the activity's video calls: a local file or a URL plays in a VideoView laid over the
 * surface at the given rectangle, follows the activity's pause and resume, and is removed when it
 * completes or is stopped; a missing local file is refused.
 */
package com.ralvetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends Host {

	@Test
	public void aLocalFilePlaysOverTheSurfaceUntilItEnds() throws Exception {
		start();
		File movie = new File(act.getCacheDir(), "intro.mp4");
		movie.createNewFile();
		assertTrue(act.Video_Play(movie.getPath(), 10, 20, 300, 200));
		assertTrue(act.Video_IsPlaying());
		// The view is looked up only after idle, since the play call is expected to add it through
		// the main looper.
		idle();
		VideoView video = views(VideoView.class).get(0);
		assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		LinearLayout.LayoutParams at = (LinearLayout.LayoutParams) video.getLayoutParams();
		// Margins for x=10, y=20, width 300, height 200, consistent with an 800x480 surface: right
		// 800-10-300 = 490, bottom 480-20-200 = 260.
		assertArrayEquals(new int[] { 10, 20, 490, 260 }, new int[] { at.leftMargin, at.topMargin, at.rightMargin, at.bottomMargin });
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		controller.resume();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(act.Video_IsPlaying());
		assertTrue(views(VideoView.class).isEmpty());
	}

	@Test
	public void stopAMissingFileAndStreaming() {
		start();
		assertFalse(act.Video_Play(new File(act.getCacheDir(), "none.mp4").getPath(), 0, 0, 10, 10));
		assertTrue(act.Video_Play("https://127.0.0.1/movie.mp4", 0, 0, 10, 10));
		idle();
		VideoView video = views(VideoView.class).get(0);
		assertEquals("https://127.0.0.1/movie.mp4", shadowOf(video).getVideoURIString());
		act.Video_Stop();
		assertFalse(act.Video_IsPlaying());
		idle();
		// After stop the view's parent is expected to be detached from the layout, leaving its
		// grandparent null.
		assertNull(video.getParent().getParent());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
	}
}
