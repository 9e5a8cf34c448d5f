package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCM's client service (no registry serves GCM's client library). A REGISTRATION with
 * an error calls onError, one with registration_id stores the id and calls onRegistered; a RECEIVE
 * calls onMessage. Nothing here unregisters, so onUnregistered is not called.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// The message_type extra is not read, so a deleted-messages notice also reaches onMessage,
		// where the library calls onDeletedMessages.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			onMessage(context, intent);
		else if (intent.getStringExtra("error") != null)
			onError(context, intent.getStringExtra("error"));
		else {
			GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
			onRegistered(context, intent.getStringExtra("registration_id"));
		}
	}
}
