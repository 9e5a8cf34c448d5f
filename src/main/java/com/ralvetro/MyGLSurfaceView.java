/*
 * Routes hardware keys and soft-keyboard input from the GL surface to the activity. Focus is taken
 * in the constructor so that key events arrive here at all; onKey splits them by action, and the
 * text-editor pair below lets a soft keyboard attach with whatever inputType was last stored.
 */
package com.ralvetro;

import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The GL surface. It takes key focus and hands each key press and release to the activity's
 * onKeyDown/onKeyUp (OUYA's controller, then the engine), consuming it so that a key reaches the
 * engine once and Back doesn't finish the activity. It is a text editor whose input connection
 * uses inputType, set by System_OpenVirtualKeyboard.
 */
public class MyGLSurfaceView extends GLSurfaceView implements View.OnKeyListener {

	/**
	 * Read only when an input connection is created, so a new value takes effect the next time a
	 * keyboard connects.
	 */
	public int inputType = InputType.TYPE_NULL;
	private RalveTroActivity main;

	public MyGLSurfaceView(RalveTroActivity context) {
		super(context);
		main = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			main.onKeyDown(keyCode, event);
		else if (event.getAction() == KeyEvent.ACTION_UP)
			main.onKeyUp(keyCode, event);
		// True for every action, even one that matches neither branch, so no other handler ever
		// sees the key.
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = inputType;
		// Keeps the keyboard from taking over the screen with its own full-screen text field in
		// landscape.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// With fullEditor false the connection turns committed text into key events sent to this
		// view.
		return new BaseInputConnection(this, false);
	}
}
