/*
 * Checks the alarm path against Robolectric's AlarmManager: scheduling and cancelling by id, the
 * three ways a fired alarm reaches the game, and the boot broadcast. fire sets the process
 * importance, schedules a one-shot alarm through the activity, fires the next scheduled one and
 * calls idle so the receiver's work and any started activity can be asserted.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmTest extends Host {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
	}

	private void fire(int id, String message, int importance) {
		foreground(importance);
		// Trigger 1000 and interval 0 give a single alarm, so the next scheduled alarm is always
		// this one.
		act.System_SetAlarm(id, 1000, 0, message);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
	}

	@Test
	public void setIsAndCancelMatchById() {
		start();
		assertTrue(act.System_SetAlarm(1, 5000, 60000, "daily"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// Trigger time and repeat interval must reach AlarmManager unchanged.
		assertEquals(5000, alarm.getTriggerAtMs());
		assertEquals(60000, alarm.getIntervalMs());
		assertTrue(act.System_IsAlarm(1));
		assertFalse(act.System_IsAlarm(2));
		act.System_CancelAlarm(1);
		assertFalse(act.System_IsAlarm(1));
		// Cancelling must also remove the alarm from AlarmManager, not only make System_IsAlarm
		// false.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void aFiredAlarmReachesTheRunningGame() {
		start();
		fire(3, "wake", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Id 3 and message "wake" must arrive joined as "@I3|@@wake" inside a single ALARM event.
		assertEquals(Arrays.asList("event system ALARM_WAKEUP @I3|@@wake 0"), frame("event system ALARM"));
	}

	@Test
	public void aFiredAlarmInTheBackgroundStartsTheGameWhenSetTo() {
		// Set before start so that the background branch starts the game instead of posting a
		// notification.
		RalveTroActivity.ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION = true;
		start();
		fire(4, "up", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		Intent started = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(RalveTroActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("4", started.getStringExtra("alarm_id"));
		assertEquals("up", started.getStringExtra("alarm_message"));
	}

	@Test
	public void aFiredAlarmInTheBackgroundPostsANotification() {
		start();
		fire(5, "later", ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		Notification posted = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		// The notification keeps the alarm id 5, its title is the application's label, asserted
		// here as the package name, and its tap intent carries the message as
		// notification_message.
		assertEquals("com.ralvetro.toymatters", shadowOf(posted).getContentTitle().toString());
		assertEquals("later", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("notification_message"));
	}

	@Test
	public void bootStartsTheGameHiddenInTheBackground() {
		start();
		// No alarm is involved here; only the two hidden-start extras on the started activity are
		// checked.
		act.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals("1", started.getStringExtra("boot"));
		assertEquals("1", started.getStringExtra("movetasktoback"));
	}
}
