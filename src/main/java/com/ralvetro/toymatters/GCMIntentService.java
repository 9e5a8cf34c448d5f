/*
 * Turns GCM callbacks into engine events or a status-bar notification. A registration id is only
 * forwarded, so it is lost when no activity exists. A message goes straight to a live game in the
 * foreground; otherwise the notification carries it in push_message so the game can receive it
 * once the user opens it.
 */
package com.ralvetro.toymatters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralvetro.RalveTroActivity;

/**
 * The app's GCM service: GCM's receiver hands it the push service's answers. A new registration id
 * reaches a running game as PUSH_NOTIFICATION_INIT. A message reaches the game in the foreground
 * as PUSH_NOTIFICATION_RECEIVED; otherwise it posts a notification whose tap starts the game with
 * push_message, which RalveTroStart replays.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String regId) {
		RalveTroActivity.DebugLog("GCMIntentService :: Registered - RegID:" + regId);
		if (RalveTroActivity.activity != null)
			RalveTroActivity.activity.DoEvent("system", "PUSH_NOTIFICATION_INIT", regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		RalveTroActivity.DebugLog("GCMIntentService :: Message:" + message);
		if (RalveTroActivity.activity != null && RalveTroActivity.isAppOnForeground(context)) {
			// For message "hi" the data is "@A|message|hi".
			RalveTroActivity.activity.DoEvent("system", "PUSH_NOTIFICATION_RECEIVED", "@A|message|" + message);
			return;
		}
		Intent start = new Intent(context, RalveTroActivity.class);
		// CLEAR_TOP with SINGLE_TOP hands the intent to a running game activity instead of
		// stacking a second one.
		start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		start.putExtra("push_message", message);
		// Request code 0 makes every push share one pending intent; UPDATE_CURRENT replaces its
		// extras with this message, and ONE_SHOT lets it be used once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, start, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		Notification notification = new Notification(context.getApplicationInfo().icon, message, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		RalveTroActivity.DebugLog("GCMIntentService :: Error:" + errorId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		RalveTroActivity.DebugLog("GCMIntentService :: Unregistered - RegID:" + regId);
	}
}
