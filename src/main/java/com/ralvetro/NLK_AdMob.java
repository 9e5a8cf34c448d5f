/*
 * Creates banner and full-screen ads on the activity's UI handler and keeps them in a synchronized
 * list, using each ad's list index as the handle returned to the caller. NewAd reserves a slot at
 * once and fills it only when the posted runnable builds the ad, so FindAd can see null until
 * then. Each banner is wrapped in a full-screen RelativeLayout whose gravity comes from the align
 * flags, and a full-screen ad is shown by the listener once it loads. Load, open and close
 * callbacks become "advertising" events sent through main.DoEvent with adver. Init registers the
 * object for pause and resume, and Exit tears every banner down and drops the list until Init is
 * called again.
 */
package com.ralvetro;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NLK_AdMob extends OnPauseResumeListener
{

	final boolean TEST_MODE = false; 
	/**
	 * Static, so each new instance replaces the activity that every instance and every listener
	 * uses.
	 */
	private static RalveTroActivity main;
	/**
	 * Passed with every DoEvent call so the receiver can tell which advertising object sent the
	 * event.
	 */
	private long adver;
	/**
	 * Entries are an AdView, an InterstitialAd or null; an entry's index never changes, since
	 * deletes write null instead of removing.
	 */
	private List<Object> adList;
	boolean bInit;
	
	public NLK_AdMob(Activity _main, long _adver)
	{
		main = (RalveTroActivity)_main;
		adver = _adver;
		adList = Collections.synchronizedList(new ArrayList<Object>());
	}

	/**
	 * Recreates the list when Exit has set it to null, so Init after Exit works; adding to
	 * onPauseResumeListenerList is what gets onPause and onResume called.
	 */
	public boolean Init()
	{
		if (adList == null)
			adList = Collections.synchronizedList(new ArrayList<Object>());
		
		main.onPauseResumeListenerList.add(this);
		return true;
	}

	/**
	 * Receives each request builder before build is called; it adds nothing, so requests are built
	 * with no test devices.
	 */
	public void AddTestDevices(AdRequest.Builder adRequestBuilder)
	{
	}
	
	public int NewAd(String id, String name, int align, int type, int w, int h)
	{
		final String _name = name;
		final String _id = id;
		final int _align = align;
		final int _type = type;
		final int _w = w;
		final int _h = h;
		// The slot is taken now, so the returned index finds it at once; it holds null until the
		// ad is created on the UI thread, and again after the ad is deleted.
		final int pRet;
		// Reading the size and adding must happen as one step, or two threads calling at once
		// could get the same index.
		synchronized (adList)
		{
			pRet = adList.size();
			adList.add(null);
		}
		
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				// Create an ad.
				AdSize adSize = AdSize.SMART_BANNER;
				boolean bFullScreen = false;
				
				// Check for predefined type
				if (_type == RalveTroActivity.ADBANNER_TYPE_BANNER)
					adSize = AdSize.SMART_BANNER;
				else if (_type == RalveTroActivity.ADBANNER_TYPE_LEADERBOARD)
					adSize = AdSize.SMART_BANNER;
				else if (_type == RalveTroActivity.ADBANNER_TYPE_FULLSCREEN)
					bFullScreen = true; // fullscreen ad
				else
				{
					// Check provided size
					if (_w == 320 && _h == 50) // Standard Banner
						adSize = AdSize.BANNER;
					else if (_w == 300 && _h == 250) // IAB Medium Rectangle
						adSize = AdSize.MEDIUM_RECTANGLE;  
					else if (_w == 468 && _h == 60) // IAB Full-Size Banner
						adSize = AdSize.FULL_BANNER;
					else if (_w == 728 && _h == 90) // IAB Leaderboard
						adSize = AdSize.LEADERBOARD;
				}
				
				AdView adView_ = null;
				InterstitialAd adInter_ = null;
								
				if (bFullScreen)
				{
					// The full-screen ad is never added to a view; the listener shows it when it
					// loads.
					adInter_ = new InterstitialAd(main);
					adInter_.setAdUnitId(_id);
				}
				else
				{
					adView_ = new AdView(main);
					adView_.setAdUnitId(_id);
					adView_.setAdSize(adSize);
				}
				
				// Create a request for an ad.
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
				AddTestDevices(adRequestBuilder);
				
				Object o = null;
				
				if (bFullScreen)
				{
					// The listener is attached before loadAd so the load result reaches it.
					adInter_.setAdListener(new NLK_AdMobListener(adInter_, _name));
					adInter_.loadAd(adRequestBuilder.build());
					
					o = adInter_;
				}
				else
				{
					// The layout fills the parent; the ad is placed inside it by gravity
					RelativeLayout relativeLayout = new RelativeLayout(main);
					RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					
					// Align flags are OR'd into one gravity, e.g. BOTTOM plus HCENTER gives
					// Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; with no flag set the gravity
					// stays 0.
					int g = 0x0000;
					
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_LEFT) != 0) g |= Gravity.LEFT;
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_TOP) != 0) g |= Gravity.TOP;
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_RIGHT) != 0) g |= Gravity.RIGHT;
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_BOTTOM) != 0) g |= Gravity.BOTTOM;
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_HCENTER) != 0) g |= Gravity.CENTER_HORIZONTAL;
					if ((_align & RalveTroActivity.ADBANNER_ALIGN_VCENTER) != 0) g |= Gravity.CENTER_VERTICAL;
					
					relativeLayout.setGravity(g);
					relativeLayout.addView(adView_);
					
					relativeLayout.invalidate();
					
					main.addContentView(relativeLayout, relativeParams);
					
					adView_.setAdListener(new NLK_AdMobListener(adView_, _name));
					adView_.loadAd(adRequestBuilder.build());
					
					o = adView_;
				}
				
				// Fills the slot reserved before the post, so the index already returned now finds
				// the ad.
				adList.set(pRet, o);
			}
		});
		
		
		return pRet;
	}

	/**
	 * Takes the ad object, such as one from FindAd, not its index; only banners are removed.
	 */
	public void DeleteAd(final Object ad)
	{
		main.mHandler.post(new Runnable()
		{
			public void run() 
			{
				if (adList != null && adList.contains(ad))
				{
					if (ad.getClass() == AdView.class)
					{
						AdView adview = (AdView)ad;
						
						// The banner's parent is the RelativeLayout made in NewAd, so removing
						// that parent from its own parent takes the whole wrapper off the screen.
						adview.setVisibility(View.INVISIBLE);
						adview.destroy();
						((ViewGroup) adview.getParent().getParent()).removeView((View) adview.getParent());
						// Writing null keeps the indices of later ads valid.
						adList.set(adList.indexOf(ad), null);
					}
				}
			}
		});
	}

	/**
	 * Returns null for a slot not yet filled or already deleted, and after Exit; an index outside
	 * the list makes List.get throw.
	 */
	public Object FindAd(int index)
	{
		return adList != null ? adList.get(index) : null;
	}

	/**
	 * Unregisters at once but destroys the banners on the UI thread; after that the list is null,
	 * so FindAd returns null and onPause and onResume do nothing until Init.
	 */
	public void Exit()
	{
		main.onPauseResumeListenerList.remove(this);
		
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < adList.size(); i++) 
				{
					Object ad = adList.get(i);
					if (ad != null && ad.getClass() == AdView.class)
					{
						AdView adview = (AdView)ad;
						
						adview.setVisibility(View.INVISIBLE);
						adview.destroy();
						((ViewGroup) adview.getParent().getParent()).removeView((View) adview.getParent());
					}
				}
				
				adList.clear();
				adList = null;
			}
		});
	}

	/**
	 * Null and full-screen ads are ignored; INVISIBLE hides the banner but keeps its place in the
	 * layout.
	 */
	public void SetAdVisible(final Object ad, final boolean v)
	{
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				if (ad != null)
				{
					if (ad.getClass() == AdView.class)
					{
						AdView adView = (AdView)ad;
						adView.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Pauses each banner; null slots and full-screen ads are skipped.
	 */
	public void onPause()
	{
		if (adList != null)
		{
			for (int i = 0; i < adList.size(); i++) 
			{
				Object ad = adList.get(i);
				if (ad != null && ad.getClass() == AdView.class)
				{
					AdView adview = (AdView)ad;
					adview.pause();
				}
			}
		}
	}

	/**
	 * Resumes each banner, skipping the same entries onPause skips.
	 */
	public void onResume()
	{
		if (adList != null)
		{
			for (int i = 0; i < adList.size(); i++) 
			{
				Object ad = adList.get(i);
				if (ad != null && ad.getClass() == AdView.class)
				{
					AdView adview = (AdView)ad;
					adview.resume();
				}
			}
		}
	}

	/**
	 * Keeps the ad and the name given to NewAd, so every event names the ad it came from.
	 */
	public class NLK_AdMobListener extends AdListener
	{
		public String name;
		public Object ad;

		public NLK_AdMobListener(Object _ad, String _name)
		{
			ad = _ad;
			name = _name;
		}
		
		@Override
		public void onAdLoaded() 
		{
			RalveTroActivity.DebugLog("RalveTro_AdMob :: OnAdLoaded");
			
			if (ad.getClass() == InterstitialAd.class)
			{
				InterstitialAd interstitial = (InterstitialAd)ad;
				interstitial.show();
				
				main.DoEvent("advertising", "ENTER_FULLSCREEN", "", NLK_AdMob.this.adver);
			}

			main.DoEvent("advertising", "ADBANNER_RECEIVED", name + "|@I0", NLK_AdMob.this.adver);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) 
		{
			RalveTroActivity.DebugLog("RalveTro_AdMob :: onAdFailedToLoad: " + String.valueOf(errorCode));
			// The error code is only logged; the event carries "|@I1" after the name.
			main.DoEvent("advertising", "ADBANNER_RECEIVED", name + "|@I1", NLK_AdMob.this.adver);
		}

		@Override
		public void onAdOpened() 
		{
			RalveTroActivity.DebugLog("RalveTro_AdMob :: onAdOpened");
			// Opening the ad is reported as ADBANNER_CLICKED.
			main.DoEvent("advertising", "ADBANNER_CLICKED", name, NLK_AdMob.this.adver);
		}

		@Override
		public void onAdLeftApplication() 
		{
			RalveTroActivity.DebugLog("RalveTro_AdMob :: onAdLeftApplication");
		}
		
		@Override
		public void onAdClosed()
		{
			RalveTroActivity.DebugLog("RalveTro_AdMob :: onAdClosed");

			// Full-screen ads send LEAVE_FULLSCREEN before the ADBANNER_CLOSED that every ad
			// sends.
			if (ad.getClass() == InterstitialAd.class)
				main.DoEvent("advertising", "LEAVE_FULLSCREEN", "", NLK_AdMob.this.adver);

			main.DoEvent("advertising", "ADBANNER_CLOSED", name, NLK_AdMob.this.adver);
		}
		                
	};

	/**
	 * Runs on the UI thread but calls SetAdVisible, which posts again, so each change lands on a
	 * later pass of the handler.
	 */
	public void SetVisible(final boolean v)
	{
		main.mHandler.post(new Runnable()
		{
			public void run()
			{
				if (adList != null)
				{
					for (int i = 0; i < adList.size(); i++) 
					{
						Object ad = adList.get(i);
						SetAdVisible(ad, v);
					}
				}
			}
		});
	}
}
