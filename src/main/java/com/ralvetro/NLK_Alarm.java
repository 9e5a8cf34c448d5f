/*
 * Decides, for each broadcast, whether the game gets an alarm at once, through a start, or through
 * a notification. Boot is checked first and returns early; every other broadcast is read as an
 * alarm carrying alarm_id and alarm_message. The immediate path needs both a live activity and a
 * foreground process.
 */
package com.ralvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that System_SetAlarm schedules and the boot broadcast. A fired alarm reaches
 * the engine as ALARM_WAKEUP: queued at once while the game runs in the foreground, else through
 * a start of the activity (ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION) or a notification that opens
 * it. At boot the activity starts hidden, in the background, so the engine can set its alarms
 * again.
 */
public class NLK_Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent start = new Intent(context, RalveTroActivity.class);
		// A receiver's context has no task of its own, so a start from here needs NEW_TASK.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			RalveTroActivity.DebugLog("NLK_Alarm :: BOOT");
			start.putExtra("boot", "1");
			start.putExtra("movetasktoback", "1");
			context.startActivity(start);
			return;
		}
		String id = intent.getStringExtra("alarm_id");
		String message = intent.getStringExtra("alarm_message");
		RalveTroActivity.DebugLog("NLK_Alarm :: ID:" + id + " MSG:" + message);
		if (RalveTroActivity.activity != null && RalveTroActivity.isAppOnForeground(context))
			RalveTroActivity.activity.DoEvent("system", "ALARM_WAKEUP", "@I" + id + "|@@" + message);
		else if (RalveTroActivity.ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION) {
			start.putExtra("alarm_id", id);
			start.putExtra("alarm_message", message);
			context.startActivity(start);
		} else {
			String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			// The alarm id, parsed as an int, becomes the notification id, so a later alarm with
			// the same id replaces its notification.
			RalveTroActivity.System_CreateNotification(context, Integer.parseInt(id), title, message, message, System.currentTimeMillis());
		}
	}
}
