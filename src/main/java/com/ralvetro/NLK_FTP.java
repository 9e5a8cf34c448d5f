/*
 * Holds the activity and the engine's handle from construction; no method here uses them.
 */
package com.ralvetro;

/**
 * What FTP_New hands over; the FTP_* calls do nothing with it yet.
 */
public class NLK_FTP {
	RalveTroActivity main;
	long handle;

	public NLK_FTP(RalveTroActivity _main, long _handle) {
		main = _main;
		handle = _handle;
	}
}
