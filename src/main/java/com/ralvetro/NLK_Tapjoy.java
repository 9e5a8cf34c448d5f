/*
 * Wraps the Tapjoy SDK for the host's advertising calls. Init reads the id and key from the host
 * and posts the connect request to the UI handler. NewAd records the alignment, sets the banner
 * size and requests a display ad that MyTapjoyDisplayAdNotifier places on screen when it arrives.
 * DoAction opens the offer wall or a full-screen ad, while the delete, find and visibility calls
 * do nothing.
 */
package com.ralvetro;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyVideoNotifier;

public class NLK_Tapjoy 
{
	final boolean TEST_MODE = false; 
	private RalveTroActivity main;
	private long adver;

	public NLK_Tapjoy(RalveTroActivity _main, long _adver)
	{
		main = _main;
		adver = _adver;
	}

	/**
	 * Returns false without connecting if either value is empty; true only means the connect
	 * request was posted, not that it finished.
	 */
	public boolean Init()
	{
		final String id =  main.RalveTroAdvertisingGetString(adver, "ADVERTISING_ID");
		final String key =  main.RalveTroAdvertisingGetString(adver, "ADVERTISING_KEY");
		
		if (id.length() == 0 || key.length() == 0)
		{
			RalveTroActivity.DebugLog("Tapjoy Advertising ID and/or KEY are empty");
			return false;
		}
		
		main.mHandler.post(new Runnable() 
		{
			public void run() 
			{
				TapjoyConnect.requestTapjoyConnect(main, id, key);
			}
		});
		
		return true;
	}

	public void Exit()
	{
		
	}

	public void OpenMarketPlace()
	{
		
	}

	/**
	 * Expects the connection requested in Init, since every call goes through the shared connect
	 * instance. Always returns 0, as no ad list is kept.
	 */
	public int NewAd(String id, int align, int type, int w, int h)
	{
		adAlign = align;

		// Choose the ad size to display
		String adSize = "320x50"; // default
		
		// Leaderboard gives "768x90"; other types use w and h, e.g. 640 by 100 gives "640x100" and
		// 728 by 90 also gives "768x90", while any other pair keeps "320x50".
		if (type == RalveTroActivity.ADBANNER_TYPE_BANNER)
			adSize = "320x50";
		else if (type == RalveTroActivity.ADBANNER_TYPE_LEADERBOARD)
			adSize = "768x90";
		else
		{
			if (w == 320 && h == 50)
				adSize = "320x50";
			else if (w == 640 && h == 100)
				adSize = "640x100";
			else if (w == 728 && h == 90)
				adSize = "768x90";
		} 

		// Set the banner ad size
		TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize(adSize);  
		// The ad view comes back later through the notifier, which reads adAlign at that point.
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(new MyTapjoyDisplayAdNotifier());
		
		// Enable auto refresh of the banner ads
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		
        // Set video ad notifier. Used to receive callbacks detailing what state the video is in
        TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(new MyTapjoyVideoNotifier());
        
        return 0;
	}

	public void DeleteAd(Object ad)
	{
	}

	/**
	 * Always null, so the host can't look up or delete Tapjoy banners.
	 */
	public Object FindAd(int index)
	{
		return null;
	}

	public void SetAdVisible(Object ad, boolean v)
	{
	}

	public void SetVisible(boolean v)
	{
		
	}

	/**
	 * Runs on the UI thread; the action is matched ignoring case, unknown actions are ignored and
	 * params is unused.
	 */
	public void DoAction(final String action, final String params)
	{
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				if(action.compareToIgnoreCase("OPEN_MARKETPLACE")==0)
				{
					TapjoyConnect.getTapjoyConnectInstance().showOffers();

					// Set Earned Points Listener
					TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new MyTapjoyEarnedPointsNotifier());
				}
				else if(action.compareToIgnoreCase("OPEN_FEATURED_APP")==0)
				{
					// Set Earned Points Listener
					TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new MyTapjoyEarnedPointsNotifier());

					TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(new MyTapjoyFeaturedAppNotifier());
				}
			}
		});
	}	
	
    class MyTapjoyVideoNotifier implements TapjoyVideoNotifier {
   	 
        @Override
        public void videoComplete() {
        }
 
        @Override
        public void videoError(int statusCode) {
        }
 
        @Override
        public void videoStart() {
        }

    }

	/**
	 * Written by NewAd and read when a display ad arrives, so a later NewAd changes the alignment
	 * of ads still pending.
	 */
	private int adAlign;
	
    // Handles the display ad response and failed requests
       class MyTapjoyDisplayAdNotifier implements TapjoyDisplayAdNotifier
       {

           @Override
           public void getDisplayAdResponse(View adView) 
           {
        	   RalveTroActivity.DebugLog("MyTapjoyDisplayAdNotifier :: AdView received!");

        	   // Wraps the ad in a full-screen RelativeLayout whose gravity is built from the
        	   // align flags, then adds it over the activity content.
        	   RelativeLayout relativeLayout = new RelativeLayout(main);
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

				int g = 0x0000;
				
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_LEFT) != 0) g |= Gravity.LEFT;
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_TOP) != 0) g |= Gravity.TOP;
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_RIGHT) != 0) g |= Gravity.RIGHT;
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_BOTTOM) != 0) g |= Gravity.BOTTOM;
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_HCENTER) != 0) g |= Gravity.CENTER_HORIZONTAL;
				if ((adAlign & RalveTroActivity.ADBANNER_ALIGN_VCENTER) != 0) g |= Gravity.CENTER_VERTICAL;
				
				relativeLayout.setGravity(g);
				relativeLayout.addView(adView);
				
				relativeLayout.invalidate();
				
				main.addContentView(relativeLayout, relativeParams);
           }
           
           // This callback method is executed when ad request fails or no ad is found
           @Override
           public void getDisplayAdResponseFailed(String error) 
           {
        	   // Failures are only logged; no event is sent to the host.
        	   RalveTroActivity.DebugLog ("MyTapjoyDisplayAdNotifier :: ResposeFailed!! = " + error);
           }

       }	       
        
             
	class MyTapjoyEarnedPointsNotifier implements TapjoyEarnedPointsNotifier 
	{

	    @Override
	    public void earnedTapPoints(int amount) 
	    {
	   		// Earned points are only logged.
	   		RalveTroActivity.DebugLog ("MyTapjoyEarnedPointsNotifier :: show" + String.valueOf(amount));
	    }
	}

    class MyTapjoyFeaturedAppNotifier implements TapjoyFullScreenAdNotifier
    {

        /**
         * Both callbacks are empty, so full-screen ad results are not reported.
         */
        @Override
        public void getFullScreenAdResponse() 
        {
        }

        // This callback method is executed when ad request fails or no ad is found
        @Override
        public void getFullScreenAdResponseFailed(int error) 
        {
        }
    }
	
}
