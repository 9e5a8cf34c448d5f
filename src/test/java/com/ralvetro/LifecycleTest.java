/*
 * Checks how launch, pause, stop, restart, resume and destroy reach the activity's audio tracks,
 * wake lock, listeners, background thread, notifications and engine events. It also checks which
 * launch extras become engine events. field reads a private field by reflection and is shared with
 * the other tests.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import ralvetro_jni.Engine;

public class LifecycleTest extends Host {

	/**
	 * Looks only among fields declared on the object's runtime class, not on its superclasses.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void startStopPauseAndResumeReachTracksWakeLockAndListeners() {
		start();
		final List<String> heard = new ArrayList<String>();
		act.onPauseResumeListenerList.add(new OnPauseResumeListener() {
			public void onPause() {
				heard.add("pause");
			}

			public void onResume() {
				heard.add("resume");
			}
		});
		AudioTrack track = act.AudioTrack_New(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM, null);
		// The wake lock that the activity holds while it is resumed.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		controller.pause().stop();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		assertFalse(lock.isHeld());
		controller.restart().resume();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertTrue(lock.isHeld());
		assertEquals(Arrays.asList("pause", "resume"), heard);
		// One start action at launch, one stop action at stop and another start at restart.
		assertEquals(Arrays.asList("action start", "action stop", "action start"), frame("action"));
	}

	@Test
	public void backgroundDrainsWithEnvZeroUntilResume() throws Exception {
		start();
		// Notification 0 is posted here and must be gone once the game resumes.
		RalveTroActivity.System_CreateNotification(act, 0, "t", "m", "m", 1);
		act.RalveTroSetENV(5);
		// Leaving, pausing and stopping move the game into the background, where another thread
		// keeps calling the engine.
		controller.userLeaving().pause().stop();
		// A close request from the engine while in the background must not finish the activity.
		Engine.close = true;
		act.onDrawFrame(null);
		assertFalse(act.isFinishing());
		Engine.close = false;
		// The background thread runs on its own, so this polls every 50 ms, for up to five
		// seconds, until three env calls are recorded.
		long end = System.currentTimeMillis() + 5000;
		while (Engine.calls("env").size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// The prefix e matches both env and event calls, which shows env set to 0 around the leave
		// event and back to 5 after it.
		assertEquals(Arrays.asList("env 5", "env 0", "event system APP_LEAVE  0", "env 5"), Engine.calls("e").subList(0, 4));
		controller.restart().resume();
		// Resuming ends the background thread and clears its reference.
		assertNull(act.backgroundThread);
		// Index 1, because APP_LEAVE was recorded first.
		assertEquals("event system APP_ENTER  0", frame("event system APP_").get(1));
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void onlyAFinishingDestroyReleases() throws Exception {
		start();
		// A destroy without finish keeps the activity's lists and client.
		controller.pause().stop().destroy();
		assertNotNull(field(act, "eventList"));
		assertNotNull(field(act, "httpclient"));
		// Billing is exited statically before the activity is launched again.
		NLK_Billing.Exit();
		start();
		act.finish();
		controller.pause().stop().destroy();
		for (String name : new String[] { "eventList", "actionList", "eventTouchList", "audioTrackList", "httpclient", "mMediaPlayer" })
			assertNull(name, field(act, name));
		assertNull(RalveTroActivity.activity);
		assertTrue(shadowOf(act.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void launchExtrasBecomeEvents() {
		// Alarm and notification extras both become ALARM_WAKEUP with an id and a message, and
		// boot becomes SYSTEM_BOOT.
		start("alarm_id", "3", "alarm_message", "wake", "notification_id", "4", "notification_message", "hi", "boot", "1");
		assertEquals(Arrays.asList("event system ALARM_WAKEUP @I3|@@wake 0", "event system ALARM_WAKEUP @I4|@@hi 0", "event system SYSTEM_BOOT  0"),
			frame("event system"));
		assertEquals("hi", act.System_GetParamString("EXTRA_DATA"));
		// The extra data is handed out once and then reads as empty; its name is matched
		// regardless of case.
		assertEquals("", act.System_GetParamString("EXTRA_DATA"));
		// A new intent sets fresh extra data.
		controller.newIntent(new Intent(act, RalveTroActivity.class).putExtra("notification_message", "again"));
		assertEquals("again", act.System_GetParamString("extra_data"));
	}

	@Test
	public void moveTaskToBackStartsHiddenInTheBackground() {
		start("movetasktoback", "1");
		assertEquals(View.INVISIBLE, act.mainView.getVisibility());
		assertTrue(shadowOf(act).isTaskMovedToBack());
		assertTrue(act.inBackground);
	}
}
