/*
 * Hooks the activity into the OUYA controller library. Init registers a receiver for the
 * menu-appearing broadcast, which takes no action, and the key and motion handlers pass each event
 * to OuyaController so its controller state stays current, returning whether the library handled
 * the event.
 */
package com.ralvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;

import tv.ouya.console.api.OuyaController;

public class NLK_OUYA  {
    
	public static class MyBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		  String action = intent.getAction();
		  if( action.equals("tv.ouya.intent.action.OUYA_MENU_APPEARING") )
		  {
			  // Nothing is done when the OUYA menu appears
		  }
		}
	}
	
	/**
	 * Registers a new receiver instance on each call.
	 */
	public static void Init(RalveTroActivity main)
	{
        main.registerReceiver(new MyBroadcastReceiver(), new IntentFilter("tv.ouya.intent.action.OUYA_MENU_APPEARING"));

        OuyaController controller = OuyaController.getControllerByPlayer(0);
		
		if(controller!=null)
		{
			controller.getDeviceId();
		}
	}

	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// make sure the library receives the event
		return OuyaController.onKeyDown( keyCode, event );
	}
	
	public static boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// make sure the library receives the event
		return OuyaController.onKeyUp( keyCode, event );
	}
	
	public static boolean onGenericMotionEvent( MotionEvent event )
	{
		event.getDeviceId();
		// we must pass MotionEvents onto the library
		return OuyaController.onGenericMotionEvent(event);
	}
}
