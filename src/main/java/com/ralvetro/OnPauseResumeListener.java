/*
 * Lets other code hook the activity's pause and resume without overriding the activity; a listener
 * must implement both methods.
 */
package com.ralvetro;

/**
 * Registered in RalveTroActivity.onPauseResumeListenerList; the activity's onPause and onResume
 * call these on each listener.
 */
public abstract class OnPauseResumeListener {
	public abstract void onPause();

	public abstract void onResume();
}
