package com.google.android.gsf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push service, Google's server and the device's services app, which can't be had
 * here. GCMRegistrar.register starts it with a REGISTER request; it answers the app with a
 * REGISTRATION broadcast: an id made from the sender and the package, or the error INVALID_SENDER
 * when no sender is given. send delivers a message to a package, as a RECEIVE broadcast with a
 * message extra.
 */
public class PushService extends IntentService {

	public PushService() {
		super("PushService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String app = request.getStringExtra("app");
		String sender = request.getStringExtra("sender");
		Intent answer = broadcast("com.google.android.c2dm.intent.REGISTRATION", app);
		if (sender.length() == 0)
			answer.putExtra("error", "INVALID_SENDER");
		else
			answer.putExtra("registration_id", sender + ":" + app);
		sendBroadcast(answer);
	}

	public static void send(Context context, String app, String message) {
		context.sendBroadcast(broadcast("com.google.android.c2dm.intent.RECEIVE", app).putExtra("message", message));
	}

	private static Intent broadcast(String action, String app) {
		return new Intent(action).setPackage(app).addCategory(app);
	}
}
