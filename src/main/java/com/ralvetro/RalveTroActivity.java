/*
 * Runs a native game engine from the ralvetro_jni library inside a full-screen GL activity and
 * connects it to Android services. onCreate builds the Java-side state once. When the GL thread
 * creates the surface, RalveTroStart initialises the engine and turns launch extras into start-up
 * events, and each onDrawFrame then drains the queued actions, events and touches into native code
 * before calling RalveTroUpdate. Touch, key, lifecycle and dialog callbacks never call the engine
 * directly: they only append to those queues under the activity's lock, and while the app is in
 * the background a helper thread drains them instead of the renderer. The prefixed service methods
 * (System_, Registry_, Internet_, AudioTrack_ and the wrapper ones) either answer at once or post
 * UI work to mHandler, and several report back only by queueing events.
 */
package com.ralvetro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adfonic.android.AdfonicAdListener;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity is its own GL renderer and its own touch, gesture, ad and sensor listener, so every
 * callback lands on this one object and shares its queues and flags.
 */
public class RalveTroActivity extends Activity implements GLSurfaceView.Renderer, View.OnTouchListener, View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, AdfonicAdListener, SensorEventListener {
	
	/**
	 * The alignment values are distinct bits (1 through 32), so combining them with | loses
	 * nothing, e.g. ALIGN_RIGHT | ALIGN_BOTTOM = 12. The TYPE values below are plain ordinals, not
	 * bits.
	 */
	final static int ADBANNER_ALIGN_LEFT = 1;
    final static int ADBANNER_ALIGN_TOP = 2;
    final static int ADBANNER_ALIGN_RIGHT = 4;
    final static int ADBANNER_ALIGN_BOTTOM = 8;
    final static int ADBANNER_ALIGN_HCENTER = 16;
    final static int ADBANNER_ALIGN_VCENTER = 32;
    final static int ADBANNER_TYPE_BANNER = 1;
    final static int ADBANNER_TYPE_LEADERBOARD = 2;
    final static int ADBANNER_TYPE_FULLSCREEN = 3;
	
    // Configuration Constants
    /**
     * DEBUG_MODE and EXTRACT_PAK_ENABLED are also passed to RalveTroInit.
     */
    static int DEBUG_MODE = 0;						// 0 = NO DEBUG / != 0 = DEBUG LOGS + GL DEBUG
    /**
     * Only the value 4 has an effect: onCreate then calls setEGLConfigChooser(true). Any other
     * value keeps the view's default config chooser.
     */
    static int DEFAULT_COLOR_BIT = 8;
    static int EXTRACT_PAK_ENABLED = 1;
    static boolean GOOGLEPLAY_ENABLED = true;		// false = DISABLED / true = ENABLED
    static boolean APSALAR_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean FLURRY_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean ADMOB_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean FACEBOOK_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean TWITTER_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean TTS_ENABLED = true;				// false = DISABLED / true = ENABLED
    static boolean BILLING_ENABLED = true;			// false = DISABLED / true = ENABLED
    static boolean TAPJOY_ENABLED = false;			// false = DISABALED / true = ENABLED
    public static boolean ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION = false;
    public static String ONLY_WITH_BUNDLE_NAME = "com.ralvetro.toymatters";
													// if "" then no bundle name check / If not, activity exits when bundlename don't match
    static boolean OUYA_ENABLED = false;			// false = DISABALED / true = ENABLED

	
	// Dialog Box Flags
	static int MBT_USER = 0;
	/**
	 * Together with MBT_USER above, these select the button set in System_DialogBox; any value not
	 * matched there falls through to the caller's own labels.
	 */
	static int MBT_OK = 1;
	static int MBT_OKCANCEL = 2;
	static int MBT_ABORTRETRYIGNORE = 3;
	static int MBT_YESNOCANCEL = 4;
	static int MBT_YESNO = 5;
	static int MBT_RETRYCANCEL = 6;
	static int MBT_CANCELTRYCONTINUE = 7;

    /**
     * Static handle to the most recently constructed instance, set in the constructor and cleared
     * in a finishing onDestroy; GetPhoneIMEI reaches the content resolver through it.
     */
    static public RalveTroActivity activity = null;
    protected PowerManager.WakeLock wakelock;
    /**
     * When settings is non-null (from onCreate on), the Registry_ methods use these private
     * preferences; before that they fall back to one private file per key.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    /**
     * One client is shared by every Internet_StartQuery call and shut down in a finishing
     * onDestroy.
     */
    private HttpClient httpclient;

    public MyGLSurfaceView mGLSurfaceView;
    /**
     * The GL handle from the latest onDrawFrame; System_SaveScreenshot reads pixels through it,
     * and that capture runs from onDrawFrame on the GL thread.
     */
    private GL10 mGL;
    private GestureDetector gestureDetector;

    /**
     * Holds each copy made by Buffer_Create until Buffer_Destroy removes that same array.
     */
    private ArrayList<byte[]> bufferList;
    /**
     * One entry per track made by AudioTrack_New, with its frame count; pause-all, resume-all,
     * delete and IsPlaying search it.
     */
    private ArrayList<MyAudioTrack> audioTrackList;
    /**
     * Available memory sampled once in onCreate; Memory_GetTotal returns this snapshot.
     */
    private long totalMemory;
	/**
	 * True between a posted keyboard open and a posted close; only onCreate and the runnables
	 * posted to mHandler touch it, so all access is on the UI thread.
	 */
	private boolean bVKOpened;
    public Display mDisplay;
    /**
     * Start as the display size from onCreate and are replaced by every onSurfaceChanged;
     * screenshot size and web view margins use whatever values are current.
     */
    public int resX, resY;
    public int orientation;
    /**
     * A request and its file name wait here until the next onDrawFrame performs the capture.
     */
    private boolean bSaveScreenshot;
    private String saveScreenshotFilename;
    /**
     * True from onPause until the next onResume.
     */
    public boolean isPaused;
    
    // Messagebox constants
    static int MBR_IDOK = 1;
    /**
     * These result codes become the MESSAGEBOX event's params. Custom buttons count up from
     * MBR_IDUSER, so the third custom button reports 12.
     */
    static int MBR_IDCANCEL = 2;
    static int MBR_IDABORT = 3;
    static int MBR_IDRETRY = 4;
    static int MBR_IDIGNORE = 5;
    static int MBR_IDYES = 6;
    static int MBR_IDNO = 7;
    static int MBR_IDTRYAGAIN = 8;
    static int MBR_IDCONTINUE = 9;
    static int MBR_IDUSER = 10;
    
    /**
     * Also keeps RalveTroStart from running its body again when the GL surface is created a second
     * time for the same instance.
     */
    private boolean bInit;
	/**
	 * Set by System_ShowWeb and cleared by System_HideWeb, both on the UI thread.
	 */
	private LinearLayout webviewLayout;
	private WebView webview;

    /**
     * Created in onCreate on the main thread, so runnables posted from the GL thread or any other
     * thread run on the UI thread.
     */
    public Handler mHandler;
    /**
     * True while onDrawFrame is draining queues and stepping the engine; the background thread
     * waits for it to fall before taking over.
     */
    public volatile boolean inRalveTroUpdate;
    /**
     * Non-null exactly while the background drain thread runs: onDrawFrame skips its work then,
     * and onResume waits for it to become null again.
     */
    public volatile Thread backgroundThread;

	/**
	 * Null when GOOGLEPLAY_ENABLED is false or after a finishing onDestroy; every use here checks
	 * for null first.
	 */
	public NLK_GooglePlayGames mGooglePlayGamesActivity;
	/**
	 * Set in onUserLeaveHint and cleared in onResume or a finishing onDestroy; the background
	 * thread keeps looping only while it stays true.
	 */
	public volatile boolean inBackground;
	/**
	 * Overlay inflated over the GL view. RalveTroStart hides it after a successful native init,
	 * and onCreate hides it at once when the launch intent carries movetasktoback.
	 */
	public View mainView;
	
	// Touch event constants
    /**
     * Touch action codes passed to RalveTroInputTouchEvent.
     */
    static int TE_ACTION_TOUCHSTART = 0;
    static int TE_ACTION_TOUCHEND = 1;
    static int TE_ACTION_TOUCHMOVE = 2;
    static int TE_ACTION_DOUBLETAP = 3;
    
	// Events
	class NLKEvent {
		/**
		 * One queued engine event. The shorter DoEvent overloads fill params with "" and handle
		 * with 0.
		 */
		String module;
		String event;
		String params;
		long handle;
	}
	
	// Touch events
	class NLKInputTouchEvent {
		/**
		 * The id is the pointer id plus one, so the first finger reports 1.
		 */
		int action;
		int x, y;
		long time;
		int id;
    }
	
	class MyAudioTrack {
		byte[] buffer;
		AudioTrack track;
		/**
		 * The buffer size in sample frames, not bytes; AudioTrack_IsPlaying compares the playback
		 * head against it.
		 */
		int frames;
		int mode;
	}
	
	// Messagebox
    class DBOXITEM {
    	/**
    	 * Pairs a button label with the MBR_ result code that its click reports.
    	 */
    	DBOXITEM(String _text, int _id) {
    		text = _text;
    		id = _id;
    	}
    	String text;
    	int id;
    };

	NLK_MediaPlayer mMediaPlayer;
    /**
     * Shared counter shown as each notification's number. System_CreateNotification increments it,
     * and onResume resets it to 0 when returning from the background.
     */
    public static int notificationID=0;
    /**
     * Set by Facebook_Init or Twitter_Init and cleared by the matching Exit; onActivityResult
     * forwards results to mFacebook while it is set.
     */
    private NLK_Twitter mTwitter = null;
    private NLK_Facebook mFacebook = null;
    
	/**
	 * Filled from any thread through DoAction, DoEvent and DoTouchEvent and drained by
	 * RalveTroUpdateEvents. They are null before onCreate and after a finishing onDestroy.
	 */
	private ArrayList<NLKEvent> eventList;
	private ArrayList<NLKInputTouchEvent> eventTouchList;
	private ArrayList<String> actionList;
    NLK_Tapjoy _mTapjoy;
    
    /**
     * Publishes this instance in the static activity field before onCreate runs. The collections
     * stay null until onCreate: DoAction and GetNumEvents check for null, but DoEvent and
     * DoTouchEvent do not, so they need onCreate to have run first.
     */
    public RalveTroActivity() {
    	actionList = null;
    	eventList = null;
    	eventTouchList = null;
    	bufferList = null;
    	audioTrackList = null;
    	onPauseResumeListenerList = null;
    	activity = this;
    	mGooglePlayGamesActivity = null;
    	inBackground = false;
    	mMediaPlayer = null;
    	mTwitter = null;
    	mFacebook = null;
    	virtualKeyboardHeight = 0;
    	mSensorManager = null;
    	mClipboard = null;
    }
    
    static {
        // Runs when the class is initialised, before any instance exists, so the library is loaded
        // before any native method below can be called.
        System.loadLibrary("ralvetro_jni");
    }

    /**
     * Logs at verbose level only when DEBUG_MODE is non-zero; callers still build their message
     * strings when nothing is logged.
     */
    static public void DebugLog(String str) {
    	if (DEBUG_MODE != 0)
    		Log.v("ralveTroDebug", str);
    }

    /**
     * Builds all Java-side state once per instance, while native start-up waits for the GL
     * thread's onSurfaceCreated. The queues exist before any touch or key listener is installed,
     * and the GL view becomes the content before the overlay is added on top of it.
     */
    @SuppressWarnings("deprecation")
	@Override
    @TargetApi(10)
	public void onCreate(Bundle savedInstanceState) {
    	
    	DebugLog("onCreate");
    	
        super.onCreate(savedInstanceState);
        
        // bInit is true only after RalveTroStart has run and is reset when a finishing activity
        // is destroyed.
        if (bInit == false) {

            long _start_time = System.currentTimeMillis();
	        settings = getPreferences(MODE_PRIVATE);
			settingsEditor = settings.edit();
	        httpclient = new DefaultHttpClient();
	        bufferList = new ArrayList<byte[]>();
	        actionList = new ArrayList<String>();
	        eventList = new ArrayList<NLKEvent>();
	        eventTouchList = new ArrayList<NLKInputTouchEvent>();
	        onPauseResumeListenerList = new ArrayList<OnPauseResumeListener>();
	        mClipboard = getSystemService(CLIPBOARD_SERVICE);
	        
	        // Stores the current available memory, not a device total, as the figure
	        // Memory_GetTotal later reports.
	        totalMemory = Memory_GetFree();						// Total Memory
	        // Must come before any AudioTrack_New, which adds to the list inside its try block.
	        AudioTrack_Init();

            // resolution
            WindowManager w = getWindowManager();
            mDisplay = w.getDefaultDisplay();
            // getSize needs API 13; older releases use the deprecated width and height getters.
            // Either way this is the display size, which onSurfaceChanged later replaces with the
            // surface size.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                mDisplay.getSize(size);
                resX = size.x;
                resY = size.y;
            } else {
                resX = mDisplay.getWidth();
                resY = mDisplay.getHeight();
            }
            
	        DebugLog("Resolution ResX:" + String.valueOf(resX) + " ResY:" + String.valueOf(resY));
	        
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            try {
            	// If the wake lock cannot be created, wakelock stays null and onPause/onResume
            	// skip it. It is released in onPause and acquired again in onResume, so it is not
            	// reference counted: the acquire here and the first onResume's make one hold.
            	wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ralveTro");
            	wakelock.setReferenceCounted(false);
            	wakelock.acquire();
            } catch (Exception e) { DebugLog("NewWakeLock exception:" + e.getMessage());}
            
            mGLSurfaceView = new MyGLSurfaceView(this);
            if (DEBUG_MODE != 0)
            	mGLSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
            // Version 1 requests an OpenGL ES 1.x context, matching the GL10 interface the
            // renderer methods receive.
            mGLSurfaceView.setEGLContextClientVersion(1);
            if (DEFAULT_COLOR_BIT==4)
            	mGLSurfaceView.setEGLConfigChooser(true);
            mGLSurfaceView.setRenderer(this);
            // Continuous mode calls onDrawFrame again and again without requests, and each call is
            // what drains the queues and steps the engine.
            mGLSurfaceView.setRenderMode (GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            setContentView(mGLSurfaceView);

            
            // Input Touch
            gestureDetector = new GestureDetector(getApplicationContext(),this);    
            // Routes double taps to onDoubleTap. The touch listener feeds raw events to the engine
            // and to this detector, and the view serves as its own key listener.
            gestureDetector.setOnDoubleTapListener(this); 
            mGLSurfaceView.setOnTouchListener(this);
            mGLSurfaceView.setOnClickListener(this);
            mGLSurfaceView.setOnKeyListener(mGLSurfaceView);

	        // Full-screen window with the soft keyboard hidden at start, matching the false stored
	        // in bVKOpened.
	        Window window = getWindow();
	        if (window != null) {
	        	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        	bVKOpened = false;
	        }
	        
	        DebugLog("BUILD.VERSION.SDK_INT = " + String.valueOf(Build.VERSION.SDK_INT));
	        // Only on API 11 and later; the helper below finds the method by reflection and does
	        // nothing if it is absent.
	        if (Build.VERSION.SDK_INT >= 11)
	        	setPreserveEGLContextOnPause();


	        // Inits
            mHandler = new Handler();
	        if (BILLING_ENABLED)
	        	NLK_Billing.Init(this);
            
	        // View to hide activity when MOVETASKTOBACK is initialized
	        LayoutInflater factory = getLayoutInflater();
	        // The overlay layout is found by name at run time, as the "main" layout of this
	        // package.
	        final String packageName = getPackageName();
	        final int layout = getResources().getIdentifier("main", "layout", packageName);
	        mainView = factory.inflate(layout, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
            addContentView(mainView, params);
	        // ALWAYS_HIDDEN here replaces the STATE_HIDDEN set a few lines above.
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        
	        String _movetask = getIntent().getStringExtra("movetasktoback");
			if (_movetask != null)
				mainView.setVisibility(View.INVISIBLE);

			if (GOOGLEPLAY_ENABLED)
				mGooglePlayGamesActivity = new NLK_GooglePlayGames(this);
			else
				mGooglePlayGamesActivity = null;
			
			mMediaPlayer = new NLK_MediaPlayer(this);
	    	mMediaPlayer.init(this);
	    	
	    	if (OUYA_ENABLED)
	    		NLK_OUYA.Init(this);

	    	// finish() only marks the activity to close and does not return from onCreate, so the
	    	// timing logs below still run.
	    	if (ONLY_WITH_BUNDLE_NAME!="" && !getPackageName().equals(ONLY_WITH_BUNDLE_NAME))
	    		finish();

	        DebugLog("======================================================");
	        DebugLog("TIME_ONCREATE:" + String.valueOf(System.currentTimeMillis()-_start_time));
	        DebugLog("======================================================");
        }
    }

	/**
	 * Calls GLSurfaceView.setPreserveEGLContextOnPause(true) through reflection, asking the view
	 * to keep its GL context across onPause. A missing method is ignored, and a failing call is
	 * only logged, which leaves the default behaviour.
	 */
	@TargetApi(11)
	public void setPreserveEGLContextOnPause() {
		Class[] _mParams = new Class[] { boolean.class };
		Method _m = null;
		
		try { _m = mGLSurfaceView.getClass().getMethod("setPreserveEGLContextOnPause", _mParams); } catch (NoSuchMethodException e) {}
		if (_m != null) {
			Object[] _args = new Object[] { true };
			try { _m.invoke(mGLSurfaceView, _args); } catch (InvocationTargetException e) { Log.w("RalveTro", "Unable to invoke method", e); } catch (IllegalAccessException e) { Log.w("RalveTro", "Unable to invoke method", e); }catch (Exception e) { Log.w("RalveTro","Error:"+e.getMessage()); }
		}
	}
    
    /**
     * Tries the telephony device id first. It falls back to the secure ANDROID_ID when there is no
     * telephony service or the id is null or empty, and the result can still be null if that
     * lookup also gives nothing.
     */
    public String GetPhoneIMEI(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String device_id = null;
        if (tm != null)
        	device_id = tm.getDeviceId();
        
        if (device_id == null || device_id.length() == 0)
        	device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return device_id;
    }
    
    public String GetPhoneUDID() {
    	return GetPhoneIMEI();
    }
    
    /**
     * First formats the hardware address of the interface that holds the local host address as
     * upper-case hex bytes joined by '-', e.g. bytes 0x0A and 0x1B give "0A-1B". If that interface
     * or its address is missing, it asks the Wi-Fi service instead, and host or socket errors give
     * "".
     */
    public String GetMACAddress() {
    	
    	try {
    		InetAddress ip = InetAddress.getLocalHost();
    		DebugLog("Current IP address : " + ip.getHostAddress());
    		NetworkInterface network = NetworkInterface.getByInetAddress(ip);
    		byte[] mac = (network != null) ? network.getHardwareAddress() : null;
    		if (mac != null) {
	    		StringBuilder sb = new StringBuilder();
	    		for (int i = 0; i < mac.length; i++) {
	    			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
	    		}
	    		DebugLog("Current MAC address : " + sb.toString());
	    		return sb.toString();
	    	}
    		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    		WifiInfo wifiInf = wifiMan.getConnectionInfo();
    		return wifiInf.getMacAddress();
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    	} catch (SocketException e) {
    		e.printStackTrace();
    	}
    	return "";
    }
    
    /**
     * Joins every account name that matches the e-mail pattern with ',' and no spaces, e.g. two
     * matching names give "first,second"; no match gives "".
     */
    public String GetUserEmails() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        String ret = "";
        for (Account account : accounts) {
        	if (emailPattern.matcher(account.name).matches()) {
            	if (ret.length() != 0)
            		ret = ret + ",";
            	ret = ret + account.name;
            }
        }
        return ret;
    }
    
    /**
     * Shares the activity lock with the drain. While the list is null, before onCreate or after a
     * finishing onDestroy, the action is dropped silently.
     */
    public synchronized void DoAction(String action) {
    	if (actionList!=null)
    		actionList.add(action);
    }
    
    /**
     * Appends under the activity lock so the entry cannot interleave with a drain running on the
     * GL thread or the background thread.
     */
    public synchronized void DoEvent(String module, String event, String params, long handle) {
    	NLKEvent e = new NLKEvent();
    	e.module = module;
    	e.event = event;
    	e.params = params;
    	e.handle = handle;
		eventList.add(e);
    }
    
    public void DoEvent(String module, String event, String params) {
    	DoEvent(module, event, params, 0);
    }
    
    /**
     * params becomes "" and handle becomes 0.
     */
    public void DoEvent(String module, String event) {
    	DoEvent(module, event, "", 0);
    }
    
    /**
     * Reports 0 when the list is null, which also ends the drain's event loop after teardown.
     */
    public int GetNumEvents() {
    	return ((eventList!=null) ? eventList.size() : 0);
    }
    
    /**
     * Takes no lock of its own; RalveTroUpdateEvents calls it while already holding the activity
     * lock.
     */
    public NLKEvent GetEvent(int i) {
    	return eventList.get(i);
    }
    
    /**
     * Any error, such as an index out of range, is only logged.
     */
    public void RemoveEvent(int i) {
    	try {
    		eventList.remove(i);
    	} catch (Exception e) {
    		DebugLog("Remove Event error:" + e.getMessage());
    	}
    }
	
    /**
     * Queued under the same lock as actions and events; eventTouchList must already exist.
     */
    public synchronized void DoTouchEvent(int action, int x, int y, long time, int id) {
    	NLKInputTouchEvent e = new NLKInputTouchEvent();
    	e.action = action;
    	e.x = x;
    	e.y = y;
    	e.time = time;
    	e.id = id;
		eventTouchList.add(e);
    }
    
	/**
	 * On API 11 and later the GL view is paused first, then audio, the wake lock, the sensor
	 * listener, media and registered listeners, and isPaused is set last.
	 */
	@Override
    public void onPause() {
		super.onPause();

		DebugLog("onPause");

		if (Build.VERSION.SDK_INT >= 11)
			mGLSurfaceView.onPause();
        AudioTrack_PauseAll();
		if (wakelock != null)
			wakelock.release();
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		
		if (mMediaPlayer!=null)
			mMediaPlayer.pause();
		// The list is created in onCreate and nulled only in a finishing onDestroy, which comes
		// after onPause, so it is non-null here.
		for (int i=0; i<onPauseResumeListenerList.size(); i++) {
			OnPauseResumeListener _obj = onPauseResumeListenerList.get(i);
			_obj.onPause();
		}
		isPaused = true;
	}
	
	/**
	 * Acts only on the first hint; a second hint while already in the background does nothing.
	 * APP_LEAVE is queued before the thread starts, so it reaches the engine with the next drain,
	 * whichever thread runs it.
	 */
	@Override
    public void onUserLeaveHint() {
		if (inBackground == false) {
			inBackground = true;
			DebugLog("BACKGROUND APP is ON");
	    	DoEvent("system", "APP_LEAVE");
			// Runs on its own thread while the activity is in the background. onDrawFrame does
			// nothing while backgroundThread is non-null, so this thread is then the only one
			// draining the queues. It first waits for any frame still inside RalveTroUpdate to
			// finish.
			backgroundThread = new Thread(new Runnable() {
				public void run() {
					backgroundThread.setName("backgroundThread");
					while (inRalveTroUpdate) try { Thread.sleep(100); } catch (Exception e) { DebugLog("onUserLeaveHint :: sleep1"); };
					// The native env is read once. Each pass sets it to 0 around the drain and
					// puts the saved value back.
					long oldEnv = RalveTroGetENV();
					while (inBackground) {
						RalveTroSetENV(0);
						RalveTroUpdateEvents();
						RalveTroSetENV(oldEnv);
						// Passes run about once a second, so an event queued in the background can
						// wait up to roughly 1000 ms.
						try { Thread.sleep(1000); } catch(Exception e) { DebugLog("onUserLeaveHint :: sleep2"); }
					}
					// Clearing the field is the signal onResume waits for.
					backgroundThread = null;
				}
			});
			backgroundThread.start();
		}
	}
	
	/**
	 * Runs on the UI thread, and every step here undoes a step of onPause in the same order.
	 */
	@Override
    public void onResume() {
		super.onResume();

		DebugLog("onResume");
		
		// Clearing inBackground ends the drain loop, and this thread then blocks in 100 ms steps
		// until backgroundThread is null; as the thread may be in its 1000 ms sleep, that can take
		// about a second. Only then is APP_ENTER queued, so from here on onDrawFrame alone drains
		// the queues. Notification 0 is cancelled and the counter reset.
		if (inBackground==true) {
			inBackground = false;
			while (backgroundThread!=null)
				try { Thread.sleep(100); } catch(Exception e) { e.printStackTrace(); }
			DebugLog("BACKGROUND APP is OFF");
	    	DoEvent("system", "APP_ENTER");
			notificationID = 0;
			System_DestroyNotification(this, 0);
		}
		

		if (Build.VERSION.SDK_INT >= 11)
			mGLSurfaceView.onResume();
		AudioTrack_ResumeAll();
		if (wakelock != null)
			wakelock.acquire();
		if (mSensorManager != null && mAccelerometer!=null)
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		
		if (mMediaPlayer!=null)
			mMediaPlayer.resume();
		for (int i=0; i<onPauseResumeListenerList.size(); i++) {
			OnPauseResumeListener _obj = onPauseResumeListenerList.get(i);
			_obj.onResume();
		}
		isPaused = false;

    	ScreenOn();
	}
	
	/**
	 * Stops billing, analytics and games first, then queues a "stop" action that the engine
	 * receives at the next drain.
	 */
	@Override
	public void onStop() {
	    super.onStop();
	    if (BILLING_ENABLED)
	    	NLK_Billing.onStop();
	    Flurry_OnStop();
	    if (mGooglePlayGamesActivity != null)
	        mGooglePlayGamesActivity.onStop();
	    // With onStart's "start", this gives the engine a matching start/stop pair through the
	    // action queue.
	    DoAction("stop");
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    if (BILLING_ENABLED)
	    	NLK_Billing.onStart();
	    Flurry_OnStart();
	    if (mGooglePlayGamesActivity != null)
			mGooglePlayGamesActivity.onStart();
	    DoAction("start");
	}
	
	/**
	 * Teardown runs only when the activity is really finishing; a destroy without isFinishing
	 * keeps every field.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    DebugLog("onDestroy");
	    
    	// Clearing inBackground first makes a running background thread leave its loop. With the
    	// queues nulled, later DoAction calls do nothing and GetNumEvents reports 0.
    	if (isFinishing()) {
    		
    		DebugLog("Finishing...");

    		inBackground = false;
    		Apsalar_Exit();
    		if (BILLING_ENABLED)
    			NLK_Billing.Exit();
            AudioTrack_Exit();
            actionList = null;
            eventList = null;
            eventTouchList = null;
    		mGLSurfaceView = null;
    		gestureDetector = null;
    		activity = null;
    		onPauseResumeListenerList=null;
    		mGooglePlayGamesActivity=null;
    		if (httpclient!=null) {
    			httpclient.getConnectionManager().shutdown();
    			httpclient = null;
    		}
    		if (mMediaPlayer != null) {
            	mMediaPlayer.destroy();
            	mMediaPlayer = null;
        	}
    	
    		bInit = false;
    		DebugLog("bInit = FALSE");
    	}
	}

	/**
	 * Adds the turn-screen-on and keep-screen-on window flags at every onResume; nothing in this
	 * class clears them.
	 */
	public void ScreenOn() {
    	Window window = getWindow();
        if (window != null) {
        	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle icicle) {
	    DebugLog("onSaveInstanceState");
		super.onSaveInstanceState(icicle);
	}
	
	/**
	 * Each result goes to the Facebook wrapper when one is registered, to billing when enabled,
	 * and to the games wrapper when present, in that order.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (mFacebook != null)
	    	mFacebook.onActivityResult(requestCode, resultCode, data);
	    if (BILLING_ENABLED)
	    	NLK_Billing.onActivityResult(requestCode, resultCode, data);
	    if (mGooglePlayGamesActivity != null)
	        mGooglePlayGamesActivity.onActivityResult(requestCode, resultCode, data);
	    DebugLog("onActivityResult");
	}
	
	/**
	 * Keeps the new intent, e.g. a tapped notification's, so that getIntent() and EXTRA_DATA see
	 * it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    setIntent(intent);
	    DebugLog("onNewIntent");
	}
	
	
	/**
	 * Shares the activity's monitor with DoAction, DoEvent and DoTouchEvent, so an entry added from
	 * the UI thread cannot interleave with this drain. Actions are drained first, then events, then
	 * touches, each in arrival order. Each entry is removed only after its native call returns, so
	 * if a call throws, that entry stays at the head. The rest wait for the next call, which
	 * retries it first.
	 */
	public synchronized void RalveTroUpdateEvents() {
		try {
			// ACTIONS
			
			if (actionList!=null) {
				while (actionList.size()!=0) {
					String action = actionList.get(0);    		
					RalveTroDoAction(action);
					actionList.remove(0);
				}
			}
		
			// EVENTS	
	    	
			while (GetNumEvents()!=0) {
	    		NLKEvent e = GetEvent(0);
	    		RalveTroDoEvent(e.module, e.event, e.params, e.handle);
	    		RemoveEvent(0);
	    	}

			if (eventTouchList!=null) {
				while (eventTouchList.size()!=0) {
					NLKInputTouchEvent e = eventTouchList.get(0);
		    		RalveTroInputTouchEvent(e.action, e.x, e.y, e.time, e.id);
		    		eventTouchList.remove(0);
		    	}
			}
		} catch (Exception e) { DebugLog("RalveTroUpdateEvent :: Exception = " + e.getMessage()); e.printStackTrace(); }
	}
	
	public void RalveTroStart_Init() {
	}
	
	/**
	 * Called from onSurfaceCreated on the GL thread, and bInit makes the body run at most once per
	 * instance. On a successful native init it reads engine settings (orientation, accelerometer,
	 * push), turns launch-intent extras into queued events, starts analytics and hides the
	 * overlay. If RalveTroInit fails, the error is only logged and bInit stays true, so it is not
	 * tried again.
	 */
	public void RalveTroStart() {
		if (bInit == false)	{

			bInit = true;
			ApplicationInfo appInfo;
			PackageInfo pInfo;
			// If the package lookup fails, bInit is reset and the method returns, so a later
			// surface creation tries again.
			try {
				appInfo = getApplicationInfo();
				pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
			} catch (Exception e) { bInit = false; return; }
			String _movetask = getIntent().getStringExtra("movetasktoback");
			if (_movetask != null) {
				DebugLog("================================");
				DebugLog("MOVETASKTOBACK");
				DebugLog("================================");
				moveTaskToBack(true);
			}
			
			int versionCode = pInfo.versionCode;
			// Expected path of the main expansion file, e.g. versionCode 12 in package p gives
			// <external storage>/Android/obb/p/main.12.p.obb; the file may not exist.
			String apkExpansionFile = Environment.getExternalStorageDirectory().getAbsolutePath() +
		            "/Android/obb/" + getPackageName() +
		            "/main." + String.valueOf(versionCode) + "." + getPackageName() + ".obb";
			
			DebugLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");
			DebugLog("APK_PATH:" + appInfo.sourceDir);
			DebugLog("DATA_DIR:" + appInfo.dataDir);
			DebugLog("SOURCE_DIR:" + appInfo.sourceDir);
			DebugLog("PUBLIC_SOURCE_DIR:" + appInfo.publicSourceDir);
			DebugLog("APK_EXPANSION_PATH:" + apkExpansionFile);
			DebugLog(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><");
	        
	        long _start_time = System.currentTimeMillis();
	
	        // Passes the APK path, the data directory with a trailing '/', and the expansion path.
	        // resX and resY still hold the display size here; onSurfaceChanged follows and sends
	        // the surface size.
	        if (RalveTroInit(appInfo.sourceDir, appInfo.dataDir + "/", apkExpansionFile, resX, resY, DEBUG_MODE, EXTRACT_PAK_ENABLED) == false) {
	        	Log.e("ralveTro", "INIT error");
	        } else {
	        	
		        DebugLog("======================================================");
		        DebugLog("TIME_NLKENGINEINIT:" + String.valueOf(System.currentTimeMillis()-_start_time));
		        DebugLog("======================================================");
	        	
	        	// Orientation
	        	
	        	int spScreenRot = RalveTroGetInt("system", "SP_SCREENROT");
	 	    	// An SP_SCREENROT of 0 selects portrait; any other value selects landscape.
	 	    	if (spScreenRot==0)
	 	    		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	 	    	else
	 	    		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    		setRequestedOrientation(orientation);

	    		// Accelerometer
	    		
	    		if (RalveTroGetInt("system", "SP_ACCELEROMETER") != 0) {
	    			// The listener is registered only when the engine asks for it. Otherwise
	    			// mSensorManager stays null, and onPause and onResume then skip the sensor
	    			// work.
	    			DebugLog("Registering ACCELEROMETER...");
	    			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    			if (mSensorManager != null) {
	    				mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    				if (mAccelerometer!=null)
	    					mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	    			}
	    		}
	        	
	        	DebugLog("IMEI:" + GetPhoneIMEI());
	        	
	            // With no stored registration id, registration is started with the engine's sender
	            // id and the id is read back at once, which can still be empty right after
	            // register. Only when an id already exists is PUSH_NOTIFICATION_INIT queued,
	            // together with any push_message extra from the launch intent.
	            if (RalveTroGetInt("system", "SP_PUSH_NOTIFICATIONS") != 0) {
	            	
	            	// Push Notifications
	            	
	            	DebugLog("Registering PUSH NOTIFICATIONS...");
	            	
		            GCMRegistrar.checkDevice(this);
		            GCMRegistrar.checkManifest(this);
		            
		            String _push_id;
		            final String regId = GCMRegistrar.getRegistrationId(this);
		            String _regId;
		            if (regId.equals("")) {
		            	_push_id = RalveTroGetString("system", "SP_PUSH_SENDER_ID");
		            	DebugLog("PUSH SENDER ID = " + _push_id);
		            	GCMRegistrar.register(this, _push_id);
		            	_regId = GCMRegistrar.getRegistrationId(this);
		            	// An empty id is logged as "Error: No token", and no event is queued on
		            	// this path.
		            	if (_regId.length()==0)
		            		_regId = "Error: No token";
		            	DebugLog("PUSH NOTIFICATIONS :: First time registered - RegID:" + _regId);
		            } else {
		            	_regId = GCMRegistrar.getRegistrationId(this);
		            	DebugLog("PUSH NOTIFICATIONS :: Already registered - RegID:" + _regId);
		            	// The params of the following RECEIVED event take the form
		            	// "@A|message|<text>", e.g. "@A|message|hello".
		            	DoEvent("system", "PUSH_NOTIFICATION_INIT", _regId);
		                String _message = getIntent().getStringExtra("push_message");
		                if (_message != null && _message.length()!=0) {
		    				DebugLog("MENSAJE TRAS EL REARRANQUE:" + _message);
		    				String _params = "@A|";
		    				_params += "message|" + _message;
		    				DoEvent("system", "PUSH_NOTIFICATION_RECEIVED", _params);
		                }
		            }
	            }
	            
	            // Alarms
                
    			String _alarm_id = getIntent().getStringExtra("alarm_id");
    			// Reads the same extra names System_SetAlarm puts on its broadcast intent. The
    			// params take the form "@I<id>|@@<message>", e.g. id 3 and "hi" give "@I3|@@hi",
    			// and a missing message is printed as "null".
    			if (_alarm_id != null) {
    				DebugLog("================================");
    				DebugLog("SYSTEM_ALARM");
    				DebugLog("================================");
    				String _alarm_msg = getIntent().getStringExtra("alarm_message");
    				DebugLog("ALARM:" + _alarm_id);
    				DoEvent("system", "ALARM_WAKEUP", "@I" + _alarm_id + "|@@" + _alarm_msg);

    			}
	            
	            // Notifications
                
        		String _notification_id = getIntent().getStringExtra("notification_id");
        		// A notification_id extra, which System_CreateNotification sets, is reported with
        		// the same ALARM_WAKEUP event and params format as an alarm. Only the intent seen
        		// at start-up is checked here; one arriving later through onNewIntent reaches the
        		// engine only through the EXTRA_DATA parameter.
        		if (_notification_id != null) {
        			DebugLog("================================");
        			DebugLog("SYSTEM_NOFITICATION");
        			DebugLog("================================");
        			String _notification_msg = getIntent().getStringExtra("notification_message");
        			DebugLog("NOTIFICATION:" + _notification_id);
        			DoEvent("system", "ALARM_WAKEUP", "@I" + _notification_id + "|@@" + _notification_msg);
        		}
		        
		        // Boot
                
    			String _boot = getIntent().getStringExtra("boot");
    			// An intent carrying a boot extra becomes a SYSTEM_BOOT event with empty params.
    			if (_boot != null) {
    				DebugLog("================================");
    				DebugLog("SYSTEM_BOOT");
    				DebugLog("================================");
    				DoEvent("system", "SYSTEM_BOOT", "");
    			}

		        // Stats
		        
		        Flurry_Init();
		        Apsalar_Init();
		        
	            // Posted because this method runs on the GL thread, while views may only be
	            // changed on the UI thread.
	            mHandler.post(new Runnable() {
	                public void run() {
	                	if (mainView != null)
	            			mainView.setVisibility(View.INVISIBLE);
	            	}
	        	});
	            
    			// When launched with movetasktoback, the background drain is started here, as if
    			// the user had left.
    			if (_movetask != null)
    				onUserLeaveHint();
	    	}
		}
	}
	
    /**
     * Runs on the GL thread once the context exists; the engine start is tied to it so native init
     * has a current GL context.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	DebugLog("onSurfaceCreated");
    	RalveTroStart();
    }
    
    /**
     * Runs on the GL thread after the first creation and after every size change, such as
     * rotation, and replaces the display-size values with the real surface size before passing
     * them to the engine.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	DebugLog("onSurfaceChanged width:" + String.valueOf(width) + " height:" + String.valueOf(height));
    	resX = width;
    	resY = height;
    	RalveTroSetResolution(resX, resY);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog("onConfigurationChanged");
    	
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Does nothing while the background thread owns the queues. Otherwise it records gl for the
     * screenshot code, marks the update as running, drains the queues, then steps the engine.
     */
    public void onDrawFrame(GL10 gl) {
    	if (backgroundThread == null) {
	    	mGL = gl;
	    	inRalveTroUpdate = true;
	    	RalveTroUpdateEvents();
	    	// A true return is treated as a request to close. APP_CLOSE is queued and drained
	    	// before RalveTroExit so the engine still receives it. The isFinishing check keeps
	    	// this to one run even if later frames return true again.
	    	if (RalveTroUpdate() == true) {
	    		if (isFinishing() == false) {
	    			DoEvent("system", "APP_CLOSE");
	    			RalveTroUpdateEvents();
	    			DebugLog("Finishing ralveTro...");
	    			finish();
	    			RalveTroExit();
	    			DebugLog("...Exit done!");
	    		}
	    	}
	    	inRalveTroUpdate = false;

	    	// A pending capture is taken after the engine update, from the frame just drawn, and
	    	// the request is then cleared.
	    	if (bSaveScreenshot) {
	    		System_SaveScreenshot(saveScreenshotFilename);
	    		bSaveScreenshot = false;
	    	}
    	}
    }

    /**
     * Turns a MotionEvent into engine touches. A secondary pointer's down or up is sent once, for
     * the pointer at the action index. Every pointer is then sent for primary down, up, move and
     * cancel (cancel becomes TOUCHEND), and any other action adds nothing in the loop. E.g. a
     * two-finger move queues two TOUCHMOVE entries with ids 1 and 2.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	
    	int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        long time = event.getEventTime();

        // Pointer index bits shifted down, e.g. a second finger's ACTION_POINTER_DOWN yields index
        // 1.
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP ) {							// ActionMasked() - API>8;
        	int i = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT ;	// getActionIndex() - API>8;
        	int pid = event.getPointerId(i);
        	int x = (int) event.getX(i);
        	int y = (int) event.getY(i);
	        switch (actionCode) {
		        case MotionEvent.ACTION_POINTER_DOWN:
		        	action = TE_ACTION_TOUCHSTART;
		        	break;
		        case MotionEvent.ACTION_POINTER_UP:
		        	action = TE_ACTION_TOUCHEND;
		        	break;
	        }
	        DoTouchEvent(action,  x,  y,  time,  pid + 1);
        }
        
        // For the pointer actions handled above, the switch below reaches its default and
        // continues, so those actions are not sent twice.
        for (int i = 0; i < event.getPointerCount(); i++) {
        	int pid = event.getPointerId(i);
        	int x = (int) event.getX(i);
        	int y = (int) event.getY(i);

        	switch (actionCode) {
	        	case MotionEvent.ACTION_DOWN:
	        		action = TE_ACTION_TOUCHSTART;
	        		break;
	        	case MotionEvent.ACTION_UP:
	        		action = TE_ACTION_TOUCHEND;
	        		break;
	        	case MotionEvent.ACTION_MOVE:
	        		action = TE_ACTION_TOUCHMOVE;
	        		break;
				case MotionEvent.ACTION_CANCEL:
					action = TE_ACTION_TOUCHEND;
					break;
				default: continue;
        	}
        	DoTouchEvent(action,  x,  y,  time,  pid + 1);
        }        
        
        // The detector sees every event so it can spot double taps; returning false leaves the
        // event to the view as well.
        gestureDetector.onTouchEvent(event);
    	return false;
    }
    
	// LISTENER FOR TOUCH EVENTS
	
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// Only the first pointer's position is sent, as TE_ACTION_DOUBLETAP.
		int pid = event.getPointerId(0);
		DoTouchEvent(TE_ACTION_DOUBLETAP, (int)event.getX(0), (int)event.getY(0), event.getEventTime(), pid + 1);
		return false;
	}
	/**
	 * The remaining gesture callbacks consume nothing and send nothing, so double taps are the
	 * only gesture that reaches the engine.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent event) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent event) {		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	@Override
	public void onClick(View v) {
	}
	
//------------------------------------------------------------------------------------------------------------
// MEMORY
//------------------------------------------------------------------------------------------------------------
    
    private long Memory_GetTotal() {
		// The free-memory figure from onCreate, not a device total.
		return totalMemory;
    }

    /**
     * availMem in bytes at the moment of the call.
     */
    private long Memory_GetFree() {
    	ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    	activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
    }
    
    public boolean myOnKeyDown(int keyCode, KeyEvent event) {
    	int ascii;
    	int scancode=0;
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			ascii = 4;
    			scancode = 158;
    			
    			System_HideWeb();

    			break;
    		case KeyEvent.KEYCODE_HOME:
    			ascii = 5;
    			break;
    		case KeyEvent.KEYCODE_FORWARD_DEL:
    			ascii = 7;
    			break;
    		case KeyEvent.KEYCODE_DEL:
    			ascii = 8;
    			break;
    		case KeyEvent.KEYCODE_TAB:
    			ascii = 9;
    			break;
    		case KeyEvent.KEYCODE_ENTER:
    			ascii = 13;
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			ascii = 14;
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			ascii = 15;
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			ascii = 16;
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			ascii = 17;
    			break;
    		case KeyEvent.KEYCODE_INSERT:
    			ascii = 10;
    			break;
    		case KeyEvent.KEYCODE_PAGE_UP:
    			ascii = 11;
    			break;
    		case KeyEvent.KEYCODE_PAGE_DOWN:
    			ascii = 12;
    			break;
    		case KeyEvent.KEYCODE_MENU:
    			ascii = 0;
    			break;
    		case KeyEvent.KEYCODE_ESCAPE:
    			ascii = 27;
    			break;
    			
    		default:
    			// getUnicodeChar gives 0 for keys with no character, so those queue no CHAR event.
    			ascii = event.getUnicodeChar();
    	}
    	// Only Back sets a fixed scan code; every other key takes the hardware one.
    	if (scancode==0)
        	scancode = event.getScanCode();
    	
		if (ascii > 0)
			DoEvent("input", "CHAR", "@I"+String.valueOf(ascii));
		if (scancode > 0)
			DoEvent("input", "KEYPRESS", "@I"+String.valueOf(scancode));
        
		return false;
	}

    /**
     * The superclass runs first, and the OUYA code gets the key only if the superclass did not
     * handle it. The engine events are queued either way, and false is always returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = super.onKeyDown(keyCode, event);
    	if (OUYA_ENABLED && !handled)
    		NLK_OUYA.onKeyDown(keyCode, event);
    	myOnKeyDown(keyCode, event);
    	return false;
    }

    /**
     * KEYRELEASE is queued even when the scan code is 0, unlike the press path; Back sends the
     * same fixed code as its press.
     */
    public boolean myOnKeyUp(int keyCode, KeyEvent event) {
    	int scancode;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		scancode = 158;
    	} else {
            scancode = event.getScanCode();
    	}
    	DoEvent("input", "KEYRELEASE", "@I"+String.valueOf(scancode));
        return false;
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = super.onKeyUp(keyCode, event);
    	if (OUYA_ENABLED && !handled)
    		NLK_OUYA.onKeyUp(keyCode, event);
    	myOnKeyUp(keyCode, event);
    	return false;
    }
    
    /**
     * Forwards to the OUYA code only; nothing from generic motion reaches the engine.
     */
    @TargetApi(12)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	boolean handled = super.onGenericMotionEvent(event);
    	if (OUYA_ENABLED && !handled)
    		NLK_OUYA.onGenericMotionEvent(event);
    	return false;
    }
//------------------------------------------------------------------------------------------------------------
// SYSTEM
//------------------------------------------------------------------------------------------------------------
    
    public int virtualKeyboardHeight = 0;
    
    /**
     * Only VIRTUALKEYBOARD_HEIGHT, in any case, is known. It holds the height measured at the last
     * keyboard open and is not reset on close; any other name gives 0.
     */
    public int System_GetParamInt(String _param) {
    	if (_param.equalsIgnoreCase("VIRTUALKEYBOARD_HEIGHT"))
    		return virtualKeyboardHeight;
    	return 0;
    }
    
    /**
     * Names compare ignoring case, and unknown names return "".
     * EXTRA_DATA consumes the notification message: it is blanked in the intent, so a second read
     * returns "".
     */
    public String System_GetParamString(String _param) {
    	if (_param.equalsIgnoreCase("UDID"))
    		return GetPhoneUDID();
    	else if (_param.equalsIgnoreCase("IMEI"))
    		return GetPhoneIMEI();
    	else if (_param.equalsIgnoreCase("MACADDR"))
    		return GetMACAddress();
    	else if (_param.equalsIgnoreCase("EMAILS"))
    		return GetUserEmails();
    	else if (_param.equalsIgnoreCase("BUNDLE_NAME"))
    		return getApplicationContext().getPackageName();
    	else if (_param.equalsIgnoreCase("MACHINE")) {
    		String manufacturer = Build.MANUFACTURER;
    		String model = Build.MODEL;
    		return manufacturer + " " + model;
    	} else if (_param.equalsIgnoreCase("EXTRA_DATA")) {
			Intent i = getIntent();
			if (i != null) {
				String message = i.getStringExtra("notification_message");
				i.putExtra("notification_message", "");
				if (message != null)
					return message;
			}
    	} else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_"))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOCUMENT") || _param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOCUMENTS"))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DCIM"))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_DOWNLOADS"))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_MUSIC"))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_MOVIES"))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";
        else if (_param.equalsIgnoreCase("PUBLIC_DIRECTORY_PICTURES"))
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
    	else if (_param.equalsIgnoreCase("APK_DIRECTORY")) {
    		// Returned without a trailing '/', unlike the public directory paths above.
    		ApplicationInfo appInfo = getApplicationInfo();
    		return appInfo.sourceDir;
    	} else if (_param.equalsIgnoreCase("DATA_DIRECTORY")) {
    		ApplicationInfo appInfo = getApplicationInfo();
    		return appInfo.dataDir;
    	} else if (_param.equalsIgnoreCase("USERNAME")) {
    		// Name of the first com.google account, or "" when there is none.
    		AccountManager manager = AccountManager.get(this);
    		Account[] accounts = manager.getAccountsByType("com.google");
    		if (accounts!=null && accounts.length > 0)
    			return accounts[0].name;
    		else
    			return "";
    	}
    		
    	return "";
    }

    /**
     * Returns true at once; the work runs later on the UI thread and is skipped if the keyboard is
     * already marked open. Type 1 selects signed decimal numbers, 2 plain digits, 3 a phone
     * number, and anything else no input type. VIRTUALKEYBOARD_OPENED is queued after the height
     * is measured.
     */
    private boolean System_OpenVirtualKeyboard(final int type) {
    	mHandler.post( new Runnable() {
    	    public void run() {
    	    	if (!bVKOpened) {
    		    	switch (type) {
	    				case 1:		/* Signed decimal number */
	    					mGLSurfaceView.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	    					break;
	    				case 2:		/* Number */
	    					mGLSurfaceView.inputType = InputType.TYPE_CLASS_NUMBER;
	    					break;
	    				case 3:		/* Phone */
	    					mGLSurfaceView.inputType = InputType.TYPE_CLASS_PHONE;
	    					break;
	    				default:	/* No input type */
	    					mGLSurfaceView.inputType = InputType.TYPE_NULL;
    		    	}
    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    				imm.restartInput(mGLSurfaceView);
    				imm.showSoftInput(mGLSurfaceView, InputMethodManager.SHOW_FORCED);
    				
    				// The overlay fills the content area, which the keyboard shrinks, while its root
    				// view keeps the window's height.
    				virtualKeyboardHeight = mainView.getRootView().getHeight() - mainView.getHeight();
    				DoEvent("system", "VIRTUALKEYBOARD_OPENED");
    				bVKOpened = true;
    	        }
    	    }
    	});
        return true;
    }
    
    /**
     * Hides only when the keyboard is marked open, and queues VIRTUALKEYBOARD_CLOSED even if no
     * InputMethodManager was found.
     */
    private void System_CloseVirtualKeyboard() {
       	mHandler.post( new Runnable() {
    	    public void run() {
    	    	if (bVKOpened) {
        	      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        	      if (imm != null)
        	    	  imm.hideSoftInputFromWindow(mGLSurfaceView.getWindowToken(), 0);
        	      DoEvent("system", "VIRTUALKEYBOARD_CLOSED");
        	      bVKOpened = false;
    	    	}
    	    }
    	});
    }
    
    /**
     * Language code of the default locale without a country part, e.g. "en".
     */
    private String System_GetPreferredLang() {
    	Locale loc = Locale.getDefault();
    	String locale = loc.getLanguage();
    	return locale;
    }
    
    /**
     * Kept as Object because the clipboard methods cast it to the older
     * android.text.ClipboardManager below API 11 and to android.content.ClipboardManager from API
     * 11.
     */
    private Object mClipboard;

    /**
     * Sends the same action name to each enabled analytics wrapper.
     */
    private void System_RegisterStatAction(String actionName) {
    	if (APSALAR_ENABLED) NLK_Apsalar.Event(actionName);
		if (FLURRY_ENABLED) NLK_Flurry.Event(actionName);
    }
    
    /**
     * Works in two phases. Called outside a frame, it only records the name and returns true;
     * onDrawFrame then calls it with bSaveScreenshot set and the capture happens on the GL thread.
     * The first-phase true says nothing about whether the file is later written.
     */
    @SuppressWarnings("deprecation")
	private boolean System_SaveScreenshot(String filename) {
    	
    	if (bSaveScreenshot) {
	    	String ext;
	    	// An empty name writes to DCIM as <current millis>.jpg, so it is saved as JPEG.
	    	if (filename.length() == 0) {
	    		filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	    		ext = ".jpg";
	    		filename+="/"+System.currentTimeMillis()+ext;
	    	} else {
	    		// The extension runs from the last '.' to the end, e.g. "shot.png" gives ".png".
	    		// ".jpg" and ".jpeg", in any case, select JPEG; every other extension, or none (a name
	    		// without '.'), is written as PNG.
	    		ext = (filename.lastIndexOf(".") < 0) ? "" : filename.substring(filename.lastIndexOf("."),filename.length());
	    	}
	    	int w=resX;
	        int h=resY;
	        // Two w*h int arrays, e.g. 1280x720 needs 921,600 ints each, about 3.7 MB apiece.
	        int b[]=new int[w*h];
	        int bt[]=new int[w*h];
	        IntBuffer ib = IntBuffer.wrap(b);
	        ib.position(0);
	        try {
	        	// On failure this only logs; the zero-filled array then gives a fully transparent
	        	// image.
	        	mGL.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
	        } catch (Exception e) { DebugLog("SaveScreenshot exception =" + e.getMessage()); }
	
	        // glReadPixels stores bytes R,G,B,A, which read as ints on a little-endian device are
	        // 0xAABBGGRR. Swapping the lowest and third bytes gives the 0xAARRGGBB order of
	        // ARGB_8888, e.g. opaque red 0xFF0000FF becomes 0xFFFF0000.
	        for(int i=0; i<h; i++) {
	            for(int j=0; j<w; j++) {
	                int pix=b[i*w+j];
	                int pb=(pix>>16)&0xff;
	                int pr=(pix<<16)&0xff0000;
	                int pix1=(pix&0xff00ff00) | pr | pb;
	                bt[i*w+j]=pix1;
	            }
	        }
	        
	        Bitmap final_bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
	        // An offset of w*h-w with a stride of -w starts at the last row and walks upward,
	        // flipping the image vertically because GL rows start at the bottom.
	        final_bitmap.setPixels(bt,w*h-w, -w, 0, 0, w,h);
	
	        try {
	        	// An existing file is overwritten. Quality 100 matters only for JPEG, as PNG is
	        	// lossless.
	        	FileOutputStream fos = new FileOutputStream(filename);
	        	if(fos!= null) {
	        		Bitmap.CompressFormat fmt;
	        		if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg"))
	        			fmt = Bitmap.CompressFormat.JPEG;
	        		else
	        			fmt = Bitmap.CompressFormat.PNG;
	        		if (!final_bitmap.compress(fmt, 100, fos))
	        			DebugLog("SaveScreenshot Compress/Write failed");
	        		fos.flush();
	        		fos.close();
	        	}
	        	return true;
	        } catch(Exception e) {
	        	e.printStackTrace();
	        	return false;                           
	        }
    	} else {
    		bSaveScreenshot = true;
    		saveScreenshotFilename = filename;
    		return true;
    	}
    }
    
    /**
     * Vibrates for ms milliseconds.
     */
    private void System_Vibrate(int ms) {
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(ms);
    }
    
    /**
     * Builds and shows the dialog on the UI thread. The first item takes the negative slot, the
     * second the positive and the third the neutral, and each click queues MESSAGEBOX with that
     * item's id. Custom labels past the third are dropped, and numButtons must not exceed
     * userButtons' length. E.g. MBT_YESNO reports 6 or 7, and custom buttons report 10, 11 and 12.
     */
    private void System_DialogBox(final String title, final String text, final int flags, final String[] userButtons, final int numButtons) {
       	mHandler.post( new Runnable() {
    	    public void run() {
    	    	
    	    	ArrayList<DBOXITEM> sList = new ArrayList<DBOXITEM>();
    	    	
    	    	AlertDialog alertDialog = new AlertDialog.Builder(RalveTroActivity.this).create();
            	alertDialog.setTitle(title);
            	alertDialog.setMessage(text);
            	
            	if (flags == MBT_ABORTRETRYIGNORE) {
            		sList.add(new DBOXITEM("Abort", MBR_IDABORT));
            		sList.add(new DBOXITEM("Retry", MBR_IDRETRY));
            		sList.add(new DBOXITEM("Ignore", MBR_IDIGNORE));
            	} else if (flags == MBT_CANCELTRYCONTINUE) {
            		sList.add(new DBOXITEM("Cancel", MBR_IDCANCEL));
            		sList.add(new DBOXITEM("Try Again", MBR_IDTRYAGAIN));
            		sList.add(new DBOXITEM("Continue", MBR_IDCONTINUE));
            	} else if (flags == MBT_OK) {
            		sList.add(new DBOXITEM("Ok", MBR_IDOK));
            	} else if (flags == MBT_OKCANCEL) {
            		sList.add(new DBOXITEM("Ok", MBR_IDOK));
            		sList.add(new DBOXITEM("Cancel", MBR_IDCANCEL));
            	} else if (flags == MBT_RETRYCANCEL) {
            		sList.add(new DBOXITEM("Retry", MBR_IDRETRY));
            		sList.add(new DBOXITEM("Cancel", MBR_IDCANCEL));
            	} else if (flags == MBT_YESNO) {
            		sList.add(new DBOXITEM("Yes", MBR_IDYES));
            		sList.add(new DBOXITEM("No", MBR_IDNO));
            	} else if (flags == MBT_YESNOCANCEL) {
            		sList.add(new DBOXITEM("Yes", MBR_IDYES));
            		sList.add(new DBOXITEM("No", MBR_IDNO));
            		sList.add(new DBOXITEM("Cancel", MBR_IDCANCEL));
            	} else {
            		for (int i=0; i<numButtons; i++) {
            			sList.add(new DBOXITEM(userButtons[i], MBR_IDUSER+i));
            		}
            	}
            	// Closing the dialog without a button queues nothing, as no cancel listener is
            	// set.
            	if (sList.size()>0)
            		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, sList.get(0).text, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(0).id));
                		}
                	});
            	if (sList.size()>1)
            		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, sList.get(1).text, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(1).id));
                		}
                	});
            	if (sList.size()>2)
            		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, sList.get(2).text, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			DoEvent("system", "MESSAGEBOX", String.valueOf(sList.get(2).id));
                		}
                	});
            	alertDialog.show();
    	      
    	    }
    	});
	}
    
    /**
     * Bit 0 of flags selects an HTML body converted with Html.fromHtml; otherwise the body is
     * plain text. A chooser titled title opens, and if no app can take the intent a short toast
     * appears. Returns true as soon as the work is posted.
     */
    private boolean System_SendEmail(final String title, final String to, final String subject, final String body, final int flags) {
       	final Activity activity = this;
    	this.mHandler.post( new Runnable() {
    	    public void run() {
    	      Intent i = new Intent(Intent.ACTION_SEND);          
  		  	  if ((flags & 1) != 0) {
  		  		  i.setType("text/html");
  		  		  i.putExtra (Intent.EXTRA_TEXT, Html.fromHtml(body));
  		  	  } else {
  		  		  i.setType("text/plain");
  		  		  i.putExtra(Intent.EXTRA_TEXT, body);
  		  	  }
  		  	  i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
  		  	  i.putExtra(Intent.EXTRA_SUBJECT, subject);
  		  	  try {
  		  		  startActivity(Intent.createChooser(i, title));
  		  	  } catch (ActivityNotFoundException ex) {
  		  		  Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
  		  	  }
    	    }
    	});
  	  return true;
	}
    
    /**
     * Hands the URL to whatever app handles ACTION_VIEW. true is returned before the attempt runs,
     * and a failure is only logged.
     */
    public boolean System_OpenWeb(final String url) {
    	this.mHandler.post(new Runnable() {
    		public void run() {
    			try {
	    			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
	    			startActivity(intent);
    			} catch (Exception e) {
    				DebugLog("System_OpenWeb :: " + e.getMessage());
    			}
    		}
    	});
    	return true;
    }
    
    /**
     * Adds a web view on top of the content inside the pixel rectangle x, y, w, h, expressed as
     * margins against the current resX and resY. A spinner shows until a page finishes, and
     * followed links load inside the same view. Each call adds a new view and replaces the stored
     * references.
     */
    public boolean System_ShowWeb(final String url, final int x, final int y, final int w, final int h) {
    	final Activity activity = this;
    	this.mHandler.post( new Runnable() {
    		public void run() {
	    		webview = new WebView(activity);
	    		
	    		webviewLayout = new LinearLayout(activity);
	    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    		// Right and bottom margins are what is left of the screen, e.g. on 1280x720 with
	    		// x=100, y=50, w=800 and h=600 they are 380 and 70.
	    		params.setMargins(x, y, resX-w-x, resY-h-y);
	    		webviewLayout.setLayoutParams(params);
	    		
	    		webview.setLayoutParams(params);
	    		webview.setFocusable(true);
	    		webview.setEnabled(true);
	    		
	    		webview.getSettings().setJavaScriptEnabled(true);
	    		webview.getSettings().setLoadWithOverviewMode(true);
	    		webview.getSettings().setUseWideViewPort(true);
	    		webview.getSettings().setBuiltInZoomControls(true);
	    		// An indeterminate dialog with empty texts, dismissed in onPageFinished.
	    		final ProgressDialog pd = ProgressDialog.show(activity, "", "",true);
	    		
	    		webview.setWebViewClient(new WebViewClient() {
	    			@Override
	    			public boolean shouldOverrideUrlLoading(WebView view, String url)
	    			{
	    				view.loadUrl(url);
	    				return false;
	    			}
	    			@Override
	    			public void onPageFinished(WebView view, String url)
	    			{
	    				if(pd.isShowing() && pd != null){
	    				pd.dismiss();
	    				}
	    			}
	    		});
	    		
	    		webviewLayout.addView(webview);
	    		
	    		
	    		activity.addContentView(webviewLayout, params);
	    		webview.loadUrl(url);
	    		webview.requestFocus(View.FOCUS_DOWN);
    		}
    	});
    	return true;
	}
    
	/**
	 * Posts only while a web view exists. On the UI thread it empties the layout's children and
	 * drops both references; the emptied layout stays in the content view.
	 */
	public void System_HideWeb() {
		if (webview != null) {
	    	this.mHandler.post( new Runnable() {
	    		public void run() {
	    			if (webviewLayout != null) {
	    				webviewLayout.removeAllViews();
	    				webviewLayout = null;
	    			}
	    			if (webview != null) {
	    				webview = null;
	    			}
	    		}
	    	});
		}
    }
//------------------------------------------------------------------------------------------------------------
// REGISTRY
//------------------------------------------------------------------------------------------------------------
    
    public String Registry_GetKey(String key) {
    	
    	// With settings present, a missing key gives "". Before onCreate it reads a private file
    	// named after the key instead, decoded in the platform default charset, and any error,
    	// including a missing file, gives "". The two stores are separate, so a value written
    	// through one is not seen through the other.
    	String data;
    	if (settings!=null)
    		data = settings.getString(key, "");
    	else {
			try {
				FileInputStream fis = openFileInput(key);
				ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int readed;
				do {
					readed = fis.read(buffer);
					if (readed>0) {
						fileContent.write(buffer, 0, readed);
					}
				} while (readed>0);
		    	data = fileContent.toString();
		        fis.close();
			} catch(Exception e) {
	    		DebugLog("Registry_GetKey exception:" + e.getMessage());
	    		data = "";
			}		    	
    	}
    	
    	DebugLog("Registry_GetKey:" + key + " Data:" + data);

    	return data;
    }
    
    /**
     * With preferences present, commit() writes before returning; otherwise the key's private file
     * is replaced with data's bytes, and errors are only logged.
     */
    public void Registry_SetKey(String key, String data) {
    	
    	DebugLog("Registry_SetKey:" + key + " Data:" + data);

    	if (settings != null) {
			settingsEditor.putString(key, data);
			settingsEditor.commit();
		} else {
			try {
				FileOutputStream fos = openFileOutput(key, Context.MODE_PRIVATE);
				fos.write(data.getBytes());			
				fos.close();
			} catch(Exception e) {
	    		DebugLog("Registry_SetKey exception:" + e.getMessage());
			}
		}
    }

    /**
     * Removes the key from whichever store is active: the preferences when settings exists,
     * otherwise the key's file.
     */
    public void Registry_DeleteKey(String key) {
    	
    	DebugLog("Registry_DeleteKey:" + key);
    	
    	if (settings!=null) {
			settingsEditor.remove(key);
			settingsEditor.commit();
		} else {
			deleteFile(key);
		}
    }
    
//------------------------------------------------------------------------------------------------------------
// BUFFER
//------------------------------------------------------------------------------------------------------------
    
    byte[] Buffer_Create(byte[] buffer) {
        // Returns a fresh copy of the input and keeps it referenced in bufferList until
        // Buffer_Destroy; changes to the copy do not reach the caller's array.
        byte[] buf = new byte[buffer.length];
        System.arraycopy(buffer, 0, buf, 0, buffer.length);
        bufferList.add(buf);
        return buf;
	}
	
    /**
     * Arrays compare by reference, so only the exact array returned by Buffer_Create is removed;
     * an unknown array is simply not found.
     */
    void Buffer_Destroy(byte[] buf) {
        try {
            bufferList.remove(buf);
        } catch (Exception e) {
            DebugLog("Buffer_Destroy :: index overflow");
        }
    }

//------------------------------------------------------------------------------------------------------------
// INTERNET
//------------------------------------------------------------------------------------------------------------
    
    public class MyInputStream {
    	/**
    	 * Handle returned by Internet_StartQuery: is holds the response body that
    	 * Internet_NextQuery reads and Internet_EndQuery closes.
    	 */
    	public URL urlclass;
        public HttpURLConnection urlConnection;
        public InputStream is;
    }
    
    /**
     * Runs on the calling thread and blocks until the response arrives. Returns null on any
     * exception; otherwise the caller reads through Internet_NextQuery and must end with
     * Internet_EndQuery.
     */
    MyInputStream Internet_StartQuery(String url, String headers, String postData) {
    	
		MyInputStream mis = new MyInputStream();
    	mis.is = null;
    	mis.urlConnection = null;

    	DebugLog("Internet_StartQuery = Starting with url:" + url);
    	
        try { 

        	// Null or empty postData sends a GET, and only a 200 reply returns a stream; any other
        	// status closes the body and returns null.
        	if (postData == null || postData.length() == 0) {
		    	HttpGet httpget = new HttpGet(url); 
	        	HttpResponse response = httpclient.execute(httpget);
		        StatusLine statusLine = response.getStatusLine();
	        	if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
	        		HttpEntity entity = response.getEntity();
	        		mis.is = entity.getContent();
	        		DebugLog("Internet_StartQuery = content_length:" + String.valueOf(entity.getContentLength()));
	        	} else{
	        	    response.getEntity().getContent().close();
	        	    DebugLog(statusLine.getReasonPhrase());
	        	    mis = null;
	        	}
        	} else {
        		
                // Headers come as "key:value" pairs separated by '|'
            	HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new StringEntity(postData));
                
                if (headers == null)
                	headers="Content-type:text/plain";
                // Headers are "key:value" pairs joined by '|', e.g.
                // "Content-type:text/plain|X-Id:7"; a token without ':' is skipped. Null headers
                // default to a plain-text content type.
                String[] tokens = headers.split("\\|");
                for (int i=0; i<tokens.length; i++) {
                	String[] keypair = tokens[i].split(":", 2);
                	if (keypair.length == 2)
                		httppost.setHeader(keypair[0], keypair[1]);
                }
                // POST returns the body stream whatever the status. Content-Size is the number of
                // characters in postData.
                httppost.setHeader("Content-Size", String.valueOf(postData.length()));
                
	        	HttpResponse response = httpclient.execute(httppost);

	        	HttpEntity entity = response.getEntity();
        		mis.is = entity.getContent();
        		DebugLog("Internet_StartQuery = content_length:" + String.valueOf(entity.getContentLength()));
        	}
        	
        } catch (Exception e) { 
            DebugLog("Internet_StartQuery = error: " + e.toString());
        	if (mis.urlConnection != null)
        		mis.urlConnection.disconnect();
        	mis = null;
        }
        DebugLog("SALGO DEL INTERNET_STARTQUERY");
        
        return mis; 
    }

    /**
     * Reads up to len bytes into buffer from offset 0 and returns the count. End of stream becomes
     * 0 and an I/O error -1, so 0 means finished and a negative value means failure. One call may
     * return fewer bytes than asked, e.g. 1,000 of 4,096.
     */
    int Internet_NextQuery(MyInputStream mis, byte[] buffer, int len) {
    	int readed;
        try {
        	readed = mis.is.read(buffer, 0, len);
        	if (readed<0)
        		readed=0;
        } catch (Exception e) {
            Log.e("Internet_NextQuery", e.toString());
            readed=-1;
        }
        return readed; 
    }
    	        
    /**
     * mis must not be null, which is StartQuery's failure result. The fields are cleared
     * afterwards, so a second call throws inside the try and is only logged.
     */
    void Internet_EndQuery(MyInputStream mis) {
    	DebugLog("Internet_EndQuery = Ending...");
        try {
        	if (mis.urlConnection != null) {
        		mis.urlConnection.disconnect();
        	} else {
        		mis.is.close();
        	}
        	mis.urlConnection = null;
        	mis.is = null;
        	mis.urlclass = null;
        } catch (Exception e) {
            Log.e("Internet_EndQuery", e.toString());
        }
    }

//------------------------------------------------------------------------------------------------------------
// GOOGLE PLAY
//------------------------------------------------------------------------------------------------------------

	public boolean GooglePlay_Init() {
		// false when disabled or when no wrapper exists; otherwise the wrapper's own result.
		if (GOOGLEPLAY_ENABLED)
			if (mGooglePlayGamesActivity != null)
				return mGooglePlayGamesActivity.Init();
		return false;
	}
	
	public void GooglePlay_Exit() {
		if (GOOGLEPLAY_ENABLED)
			if (mGooglePlayGamesActivity != null)
				mGooglePlayGamesActivity.Exit();
	}

	public void GooglePlay_Login() {
	}

	/**
	 * true means the score was handed to the wrapper, not that it was published.
	 */
	public boolean GooglePlay_PublishScore(String id, long value) {
		if (GOOGLEPLAY_ENABLED)
			if (mGooglePlayGamesActivity != null) {
				mGooglePlayGamesActivity.PublishScore(id, value);
				return true;
			}
		return false;
	}

	public boolean GooglePlay_PublishAchievement(String id, float value) {
		return false;
	}

	public boolean GooglePlay_ShowScores() {
		if (GOOGLEPLAY_ENABLED) {
			if (mGooglePlayGamesActivity != null) {
				mGooglePlayGamesActivity.ShowScores();
			} else
				return false;
		}
		return true;
	}

	public boolean GooglePlay_ShowAchievements() {
		return false;
	}

//------------------------------------------------------------------------------------------------------------
// BILLING
//------------------------------------------------------------------------------------------------------------

	public boolean Billing_Init(long handle) {
		// Registers the handle with the shop, then reports whether billing is supported.
		if (BILLING_ENABLED) {
			NLK_Billing.InitShop(handle);
			return NLK_Billing.IsSupported();
		}
		return false;
	}
	
	public void Billing_Exit() {
	}

	/**
	 * true means the purchase request was started; its outcome is not known here.
	 */
	public boolean Billing_PurchaseItem(String productID) {
		if (BILLING_ENABLED) {
			DebugLog("BILLING_PURCHASEITEM = " + productID);
			NLK_Billing.PurchaseItem(productID);
			return true;
		}
		return false;
	}

	public boolean Billing_IsItemPurchased(String idName) {
		if (BILLING_ENABLED) {
			return NLK_Billing.IsItemPurchased(idName);
		}
		return false;
	}
	
	/**
	 * The whole list string goes in as a single SKU entry; it is not split.
	 */
	public boolean Billing_RequestItemInfo(String list) {
		if (BILLING_ENABLED) {
	    	ArrayList<String> skuList = new ArrayList<String>();
	        skuList.add(list);
			return NLK_Billing.RequestItemInfo(skuList);
		}
		return false;
	}

	public boolean Billing_IsItemInfoReady() {
		if (BILLING_ENABLED) {
			return NLK_Billing.IsItemInfoReady();
		}
		return false;
	}

	public boolean Billing_GetItemInfoList() {
		return false;
	}
	
//------------------------------------------------------------------------------------------------------------
// ADMOB
//------------------------------------------------------------------------------------------------------------
	
	public NLK_AdMob AdMob_New(long adver) {
		// With ADMOB_ENABLED false, New returns null and the other AdMob_ methods do nothing or
		// return false or -1.
		if (ADMOB_ENABLED)
			return new NLK_AdMob(this, adver);
		else
			return null;
	}
	
	public void AdMob_Delete(NLK_AdMob admob) {}

	public boolean AdMob_Init(NLK_AdMob admob) {
		if (ADMOB_ENABLED)
			return admob.Init();
		else
			return false;
	}
	
	public void AdMob_Exit(NLK_AdMob admob) {
		if (ADMOB_ENABLED)
			admob.Exit();
	}

	public void AdMob_SetVisible(NLK_AdMob admob, boolean v) {
		if (ADMOB_ENABLED)
			admob.SetVisible(v);
	}

	public int AdMob_NewAd(NLK_AdMob admob, String id, String name, int align, int type, int w, int h) {
		if (ADMOB_ENABLED)
			return admob.NewAd(id, name, align, type, w, h);
		else
			return -1;
	}

	/**
	 * Looks the ad up by index and deletes it only if it was found.
	 */
	public void AdMob_DeleteAd(NLK_AdMob admob, int index) {
		if (ADMOB_ENABLED) {
			Object ad = admob.FindAd(index);
			if (ad != null)
				admob.DeleteAd(ad);
		}
	}
	
	public void Admob_DoAction(NLK_AdMob admob, String action, String params) {
	}

	// Adfonic

	@Override
	public void AdfonicAdFailed() {
	    DebugLog("Adfonic Ad failed");
	}

	@Override
	public void AdfonicAdReturned() {
	    DebugLog("Adfonic Ad returned");
	}
	
//------------------------------------------------------------------------------------------------------------
// TAPJOY
//------------------------------------------------------------------------------------------------------------

	public NLK_Tapjoy Tapjoy_New(long adver) {
		// _mTapjoy keeps the most recently created wrapper.
		NLK_Tapjoy tapjoy;
		if (TAPJOY_ENABLED) {
			tapjoy = new NLK_Tapjoy(this, adver);
			_mTapjoy = tapjoy;
		} else
			tapjoy = null;
		return tapjoy;
	}
	
	public void Tapjoy_Delete(NLK_Tapjoy tapjoy) {}

	public boolean Tapjoy_Init(NLK_Tapjoy tapjoy) {
		if (TAPJOY_ENABLED)
			return tapjoy.Init();
		else
			return false;
	}
	
	public void Tapjoy_Exit(NLK_Tapjoy tapjoy) {
		if (TAPJOY_ENABLED)
			tapjoy.Exit();
	}

	public void Tapjoy_SetVisible(NLK_Tapjoy tapjoy, boolean v) {
		if (TAPJOY_ENABLED)
			tapjoy.SetVisible(v);
	}

	public int Tapjoy_NewAd(NLK_Tapjoy tapjoy, String id, int align, int type, int w, int h) {
		if (TAPJOY_ENABLED)
			return tapjoy.NewAd(id, align, type, w, h);
		else
			return -1;
	}

	public void Tapjoy_DeleteAd(NLK_Tapjoy tapjoy, int index) {
		if (TAPJOY_ENABLED)
			tapjoy.DeleteAd(tapjoy.FindAd(index));
	}
	
	public void Tapjoy_DoAction(NLK_Tapjoy tapjoy, String action, String params) {
		if (TAPJOY_ENABLED)
			tapjoy.DoAction(action, params);
	}

//------------------------------------------------------------------------------------------------------------
// APSALAR
//------------------------------------------------------------------------------------------------------------
 
	public boolean Apsalar_Init() {
		// Returns the wrapper's result, or false when APSALAR_ENABLED is false.
		if (APSALAR_ENABLED)
			return NLK_Apsalar.Init(this);
		else
			return false;
	}
	
	public void Apsalar_Exit() {
		if (APSALAR_ENABLED)
			NLK_Apsalar.Exit();
	}

//------------------------------------------------------------------------------------------------------------
// FLURRY
//------------------------------------------------------------------------------------------------------------
 
	public boolean Flurry_Init() {
		if (FLURRY_ENABLED)
			return NLK_Flurry.Init(this);
		else
			return false;
	}
	
	/**
	 * Called from onStart and onStop, so the analytics session follows the activity's visibility.
	 */
	public void Flurry_OnStart() {
		if (FLURRY_ENABLED)
			NLK_Flurry.onStart();
	}
	
	public void Flurry_OnStop() {
		if (FLURRY_ENABLED)
			NLK_Flurry.onStop();
	}

//------------------------------------------------------------------------------------------------------------
// ACCELEROMETER
//------------------------------------------------------------------------------------------------------------

    private SensorManager mSensorManager = null;
	/**
	 * Found in RalveTroStart; onResume registers the listener again only when it is non-null.
	 */
	private Sensor mAccelerometer;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Remaps device axes to the current screen rotation so that x and y follow the screen. Values
	 * are divided by the standard gravity, so a device lying flat sends z = 1.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
        float x, y, z;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        	
        	z = event.values[2];
        	
            // E.g. at ROTATION_90 a reading of values[1] = GRAVITY_EARTH sends x = 1; at
            // ROTATION_0 both axes are negated.
            switch (mDisplay.getRotation()) {
            	case Surface.ROTATION_90: x = event.values[1]; y = -event.values[0]; break;
            	case Surface.ROTATION_180: x = event.values[0]; y = event.values[1]; break;
            	case Surface.ROTATION_270: x = -event.values[1]; y = event.values[0]; break;
            	default: x = -event.values[0]; y = -event.values[1]; break;
            }
        	x=x/SensorManager.GRAVITY_EARTH;
        	y=y/SensorManager.GRAVITY_EARTH;
        	z=z/SensorManager.GRAVITY_EARTH;
        	RalveTroInputAccelerometer(x, y, z);
        }		
	}	
	
//------------------------------------------------------------------------------------------------------------
// CAMERA // TOOLKIT
//------------------------------------------------------------------------------------------------------------
	
	public int Camera_GetNumberOfCameras(){
		// Camera count reported by the platform; valid ids for Camera.open run from 0 to this
		// count minus one.
		return Camera.getNumberOfCameras();
	}
	
	public void Camera_Open(int id){
		
	}
	
	public void Camera_CaptureImage(int id){
		Camera camera = null;
		try 
		{
			camera = Camera.open(id);
		}
		catch (RuntimeException e)
		{
			Log.e("Camera","camera open runtime exception: " + e.getMessage());
		}
		
		if(camera != null){		
			
			Camera.Parameters params= camera.getParameters();
			
			camera.setParameters(params);
			Camera.PictureCallback jpgCallback = new Camera.PictureCallback() {
		        public void onPictureTaken(byte[] data, Camera camera) {
		        	int a=5;
		        	Log.v("",String.valueOf(a));
		        }
		    };
		    
		    camera.takePicture(null, null, jpgCallback);
			camera.release();
		}
	}
	
//------------------------------------------------------------------------------------------------------------
// TEXT TO SPEECH (TTS) (NLK_TTS.java)
//------------------------------------------------------------------------------------------------------------
	
	public NLK_TTS TTS_New(long handle) {
		// Returns null when TTS_ENABLED is false. Every other TTS_ method ignores a null wrapper,
		// so the disabled case needs no extra checks.
		if (TTS_ENABLED)
			return new NLK_TTS(this, handle);
		else
			return null;
	}
	
	public void TTS_Delete(NLK_TTS tts) {}
	
	public boolean TTS_Init(NLK_TTS tts) {
		if (tts != null)
			return tts.Init();
		return false;
	}
	
	public void TTS_Exit(NLK_TTS tts) {
		if (tts != null)
			tts.Exit();
	}
	
	public void TTS_Play(NLK_TTS tts, String text, String event, boolean flush) {
		if (tts != null)
			tts.Play(text, event, flush);
	}
	
	public void TTS_Stop(NLK_TTS tts) {
		if (tts != null)
			tts.Stop();
	}
	
	public void TTS_SetPitch(NLK_TTS tts, float pitch) {
		if (tts != null)
			tts.setPitch(pitch);
	}
	public void TTS_SetSpeed(NLK_TTS tts, float speed) {
		if (tts != null)
			tts.setSpeed(speed);
	}
	public void TTS_SetVariance(NLK_TTS tts, float variance) {
		if (tts != null)
			tts.setVariance(variance);
	}
	public void TTS_SetVoice(NLK_TTS tts, String voice) {
		if (tts != null)
			tts.setVoice(voice);
	}
	public void TTS_SetLanguage(NLK_TTS tts, String lang) {
		if (tts != null)
			tts.setLanguage(lang);
	}
	
//------------------------------------------------------------------------------------------------------------
// ALARM
//------------------------------------------------------------------------------------------------------------
    
	public boolean System_SetAlarm(int _id, long _start, long _repeat, String _message) {
		// Schedules a wake-up broadcast to NLK_Alarm at wall-clock time _start in milliseconds,
		// repeating every _repeat ms when that is non-zero, e.g. _start = now + 60000 fires in a
		// minute. Always returns true.
		long _ms = System.currentTimeMillis();
		DebugLog("SYSTEM_SETALARM => ID:" + String.valueOf(_id) + " MS:" + String.valueOf(_ms) + " START:" + String.valueOf(_start) + " REPEAT:" + String.valueOf(_repeat) + " MSG:" + _message);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, NLK_Alarm.class);
		intent.putExtra("alarm_id", String.valueOf(_id));
		intent.putExtra("alarm_message", _message);
		intent.setAction("com.ralvetro.alarm");
		// The request code is _id and the action is fixed, so setting the same id again replaces
		// that alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
		PendingIntent pi = PendingIntent.getBroadcast(this, _id, intent, flags);
		if (_repeat!=0)
			am.setRepeating(AlarmManager.RTC_WAKEUP, _start, _repeat, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, _start, pi);
		return true;
	}

	/**
	 * Finds the pending intent by the same class, action and request code _id that System_SetAlarm
	 * used (extras do not count in the match), then cancels both the alarm and the pending intent.
	 */
	public void System_CancelAlarm(int _id) {
		DebugLog("SYSTEM_CANCELALARM => ID:" + String.valueOf(_id));
		Intent intent = new Intent(this, NLK_Alarm.class);
		intent.setAction("com.ralvetro.alarm");
		PendingIntent sender = PendingIntent.getBroadcast(this, _id, intent, 0);
		if (sender != null) {
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(sender);
		    sender.cancel();
		}
	}
    
	/**
	 * FLAG_NO_CREATE returns null when no matching pending intent exists, so this reports whether
	 * one for _id is still registered; System_CancelAlarm removes it.
	 */
	public boolean System_IsAlarm(int _id) {
		Intent intent = new Intent(this, NLK_Alarm.class);
		intent.setAction("com.ralvetro.alarm");
		PendingIntent pending = PendingIntent.getBroadcast(this, _id, intent, PendingIntent.FLAG_NO_CREATE);
		return (pending != null);
	}
	
//------------------------------------------------------------------------------------------------------------
// FACEBOOK + TWITTER
//------------------------------------------------------------------------------------------------------------
	
	//FACEBOOK
	
	public NLK_Facebook Facebook_New(long handle) {
		if (FACEBOOK_ENABLED)
			return new NLK_Facebook(this, handle);
		else
			return null;
	}
	
	/**
	 * Also records the wrapper for onActivityResult forwarding until Facebook_Exit clears it.
	 */
	public boolean Facebook_Init(NLK_Facebook facebook) {
		if (FACEBOOK_ENABLED) {
			mFacebook = facebook;
			return facebook.Init();
		} else
			return false;
	}
	
	public void Facebook_Login(NLK_Facebook facebook) {
		if (FACEBOOK_ENABLED)
			facebook.Login();
	}
	
	public void Facebook_Logout(NLK_Facebook facebook) {
		if (FACEBOOK_ENABLED)
			facebook.Logout();
	}
	
	public boolean Facebook_IsLogged(NLK_Facebook facebook) {
		if (FACEBOOK_ENABLED)
			return facebook.IsLogged();
		else
			return false;
	}
	
	public void Facebook_Publish(NLK_Facebook facebook, String title, String message, String link_title, String link_game, String description, String picture) {
		if (FACEBOOK_ENABLED)
			facebook.FeedDialog(title, message, link_title, link_game, description, picture);
	}
	
	public void Facebook_Cheer(NLK_Facebook facebook, String title, String message) {
		if (FACEBOOK_ENABLED)
			facebook.RequestDialog(title, message, "");
	}
	
	public void Facebook_Follow(NLK_Facebook facebook, String friendId) {
		if (FACEBOOK_ENABLED)
			facebook.FollowDialog(friendId);
	}
	
	/**
	 * After this, onActivityResult no longer forwards to any Facebook wrapper.
	 */
	public void Facebook_Exit(NLK_Facebook facebook) {
		if (FACEBOOK_ENABLED) {
			facebook.Exit();
			mFacebook = null;
		}
	}

	public void Facebook_Delete(NLK_Facebook facebook) {}
	
	public void Facebook_SetProperty(NLK_Facebook facebook, int pID, String value) {
		if (FACEBOOK_ENABLED)
			facebook.SetProperty(pID, value);
	}
	
	public String Facebook_GetProperty(NLK_Facebook facebook, int pID) {
		if (FACEBOOK_ENABLED)
			return facebook.GetProperty(pID);
		else
			return "";
	}
	
	public void Facebook_DoAction(NLK_Facebook facebook, String action, String params, String value) {
	}
	
	//TWITTER
	
	public NLK_Twitter Twitter_New(long handle) {
		if (TWITTER_ENABLED)
			return new NLK_Twitter(this, handle);
		else
			return null;
	}
	
	public boolean Twitter_Init(NLK_Twitter twitter) {
		if (TWITTER_ENABLED) {
			mTwitter = twitter;
			return twitter.Init();
		} else
			return false;
	}
	
	public void Twitter_Login(NLK_Twitter twitter) {
		if (TWITTER_ENABLED)
			twitter.Login();
	}
	
	public void Twitter_Logout(NLK_Twitter twitter) {
		if (TWITTER_ENABLED)
			twitter.Logout();
	}
	
	public boolean Twitter_IsLogged(NLK_Twitter twitter) {
		if (TWITTER_ENABLED)
			return twitter.IsLogged();
		else
			return false;
	}
	
	/**
	 * Sends message and url joined by one space, e.g. "Hi" and "page" give "Hi page".
	 */
	public void Twitter_Publish(NLK_Twitter twitter, String message, String url, String texture) {
		if (TWITTER_ENABLED)
			twitter.SendTweet(message + " " + url);
	}
	
	public void Twitter_Exit(NLK_Twitter twitter) {
		if (TWITTER_ENABLED) {
			twitter.Exit();
			mTwitter = null;
		}
	}

	public void Twitter_Delete(NLK_Twitter twitter) {}
	
	public void Twitter_SetProperty(NLK_Twitter twitter, int pID, String value) {}
	
	public String Twitter_GetProperty(NLK_Twitter twitter, int pID) {
			return "";
	}
	
//------------------------------------------------------------------------------------------------------------
// NOTIFICATIONS
//------------------------------------------------------------------------------------------------------------
	
	public static void System_CreateNotification(Context context, int id, String title, String messageText, String tickerText, long when) {
		
		// Needs only a Context, no activity instance. Tapping the notification reopens
		// RalveTroActivity with CLEAR_TOP and SINGLE_TOP, so a running instance receives it
		// through onNewIntent, with title, message and id as extras.
		Log.v("System_CreateNotification", "title: " + title + " message: " + messageText + " ticker: " + tickerText);
		
		// The launcher icon is looked up by name; a missing drawable gives 0.
		final int icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
	
	    @SuppressWarnings("static-access")
		Intent notificationIntent = new Intent(context, RalveTroActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    Bundle xtra = new Bundle();
	    xtra.putString("notification_title", title);
	    xtra.putString("notification_message", messageText);
	    xtra.putString("notification_id", String.valueOf(id));
	    notificationIntent.putExtras(xtra);
	
	    // Data built from when makes each intent differ in matching, where extras do not count.
	    // With request code id and UPDATE_CURRENT, the pending intent carries the latest extras,
	    // and ONE_SHOT lets it fire only once.
	    notificationIntent.setData(Uri.parse("foobar://"+when));
	    PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	
	    // E.g. the third notification since the counter was last reset shows the number 3.
	    notificationID++;
	    final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(icon, tickerText, when);
	    notification.setLatestEventInfo(context, title, messageText, contentIntent);
	    notification.number = notificationID;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= 0x10;
	    // Assigned rather than OR-ed, so AUTO_CANCEL is the only flag and a tap removes the
	    // notification.
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    mNotificationManager.notify(id, notification);
	}
	
	/**
	 * Cancels the notification posted with this id.
	 */
	public static void System_DestroyNotification(Context context, int id) {
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancel(id);
	}
	
	/**
	 * true only when a running process named exactly like the package has foreground importance; a
	 * null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return false;
	    final String packageName = context.getPackageName();
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
	            return true;
	    }
	    return false;
	}

//------------------------------------------------------------------------------------------------------------
// FTP
//------------------------------------------------------------------------------------------------------------
	
	public NLK_FTP FTP_New(long handle) {
		return new NLK_FTP(this, handle);
	}

	public void FTP_Delete(NLK_FTP ftp) {}
	
	public boolean FTP_Open(String server, String user, String pwd, int port) {
		return false;
	}
	public boolean FTP_Close(NLK_FTP ftp) {
		return false;
	}
	public boolean FTP_PutFile(NLK_FTP ftp, String localFile, String remoteFile) {
		return false;
	}
	public boolean FTP_GetFile(NLK_FTP ftp, String remoteFile, String localFile) {
		return false;
	}
	public boolean FTP_DeleteFile(NLK_FTP ftp, String remoteFile) {
		return false;
	}
	public boolean FTP_RenameFile(NLK_FTP ftp, String remoteFile, String newFile) {
		return false;
	}
	public boolean FTP_CreateDirectory(NLK_FTP ftp, String dir) {
		return false;
	}
	public boolean FTP_RemoveDirectory(NLK_FTP ftp, String dir) {
		return false;
	}
	public boolean FTP_SetDirectory(NLK_FTP ftp, String dir) {
		return false;
	}
	public boolean FTP_GetDirectory(NLK_FTP ftp) {
		return false;
	}
	
//------------------------------------------------------------------------------------------------------------
// FILE SYSTEM
//------------------------------------------------------------------------------------------------------------
	
	public String FileSystem_CreateTempFileName() {
		// Each call creates and names a new file in app_~temp, so no two calls name the same one.
		File file = getDir("~temp", Context.MODE_PRIVATE);
		try {
			return File.createTempFile("~temp", null, file).getAbsolutePath();
		} catch (IOException e) {
			DebugLog("FileSystem_CreateTempFileName :: " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * Returns the private app_~temp directory itself, created if needed, so every call gives the
	 * same path.
	 */
	public String FileSystem_CreateTempFolderName() {
		File file = getDir("~temp", Context.MODE_PRIVATE);
		return file.getAbsolutePath();
	}
	
	/**
	 * true for files as well as folders, since only existence is checked.
	 */
	public boolean FileSystem_FolderExists(String path) {
		File sddir = new File(path);
        return sddir.exists();
	}
	
//------------------------------------------------------------------------------------------------------------
// VIDEO
//------------------------------------------------------------------------------------------------------------
	
	public boolean Video_Play(String file, int x, int y, int width, int height) {
		if (mMediaPlayer != null) {
			boolean isHttp = false;
			if (file.length() > 4)
				isHttp = file.substring(0, 4).equalsIgnoreCase("http");
			return mMediaPlayer.playVideo(file, x, y, width, height, isHttp);
		} else
			return false;
	}
	
	public void Video_Stop() {
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
	}
	
	public boolean Video_IsPlaying() {
		if (mMediaPlayer != null)
			return mMediaPlayer.isPlaying();
		else
			return false;
	}
	
//------------------------------------------------------------------------------------------------------------
// CLIPBOARD
//------------------------------------------------------------------------------------------------------------
	
	String System_CopyFromClipboard() {
		// Below API 11 the old text clipboard is used. From API 11 the first item of the primary
		// clip is coerced to text, so a URI or intent item also becomes a string; an empty
		// clipboard gives "".
		String text = "";
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) mClipboard;
			CharSequence clipText = clipboard.getText();
			if (clipText != null)
				text = clipText.toString();
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mClipboard;
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null) {
				ClipData.Item item = clip.getItemAt(0);
				text = item.coerceToText(this).toString();
			}
		}
		return text;
	}
	
	/**
	 * Uses a fixed clip label and always returns true.
	 */
	boolean String_PasteToClipboard(String text) {
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) mClipboard;
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mClipboard;
			ClipData clip = ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
		return true;
	}
	
//------------------------------------------------------------------------------------------------------------
// SOUND SYSTEM
//------------------------------------------------------------------------------------------------------------
	
	interface AudioTrackCommandInterface {
		public void Apply();
	}
	
	/**
	 * Base for one operation on one track: subclasses capture their arguments at construction and
	 * Apply performs them.
	 */
	class AudioTrackCommand implements AudioTrackCommandInterface {
		AudioTrack track;
		public void Apply() {}
		int cmd;
	}
	
	/**
	 * Stops and releases the track, then drops its entry from audioTrackList by identity; the
	 * track must not be used afterwards.
	 */
	class AudioTrackCommand_Delete extends AudioTrackCommand {
		AudioTrackCommand_Delete(AudioTrack _track) {
			track = _track;
		}
		public void Apply() {
			track.stop();
			track.release();
			for (int i=0; i<audioTrackList.size(); i++) {
				MyAudioTrack mt = audioTrackList.get(i);
				if (mt.track == track) {
					audioTrackList.remove(mt);
					break;
				}
			}
		}
	}
	class AudioTrackCommand_Play extends AudioTrackCommand {
		AudioTrackCommand_Play(AudioTrack _track) {
			track = _track;
		}
		public void Apply() {
			try {
				track.play();
			} catch (IllegalStateException e) {
				DebugLog("AudioTrack_PlayError:" + e.getMessage());
			}
		}
	}
	/**
	 * pause and flush discard queued data before stop, so a stream track does not play out what
	 * was left in its buffer.
	 */
	class AudioTrackCommand_Stop extends AudioTrackCommand {
		AudioTrackCommand_Stop(AudioTrack _track) {
			track = _track;
		}
		public void Apply() {
			try {
				track.pause();
				track.flush();
				track.stop();
			} catch (IllegalStateException e) {
				DebugLog("AudioTrack_StopError:" + e.getMessage());
			}
		}
	}
	class AudioTrackCommand_Pause extends AudioTrackCommand {
		AudioTrackCommand_Pause(AudioTrack _track) {
			track = _track;
		}
		public void Apply() {
			try {
				track.pause();
			} catch (IllegalStateException e) {
				DebugLog("AudioTrack_PauseError:" + e.getMessage());
			}
		}
	}
	class AudioTrackCommand_Resume extends AudioTrackCommand {
		AudioTrackCommand_Resume(AudioTrack _track) {
			track = _track;
		}
		public void Apply() {
			try {
				track.play();
			} catch (IllegalStateException e) {
				DebugLog("AudioTrack_ResumeError:" + e.getMessage());
			}
		}
	}
	/**
	 * Errors are only logged and the written byte count is not passed back.
	 */
	class AudioTrackCommand_Write extends AudioTrackCommand {
		AudioTrackCommand_Write(AudioTrack _track, byte[] _buffer, int _offset, int _len) {
			track = _track;
			buffer = _buffer;
			offset = _offset;
			len = _len;
		}
		byte[] buffer;
		int offset;
		int len;
		public void Apply() {
			int ret = track.write(buffer, offset, len);
			if (ret==AudioTrack.ERROR_INVALID_OPERATION)
				DebugLog("AudioTrack_WriteError invalid operation");
			else if (ret==AudioTrack.ERROR_BAD_VALUE)
				DebugLog("AudioTrack_WriteError Bad Value");
		}
	}
	/**
	 * Gains run from 0.0 (silent) to 1.0 (full).
	 */
	class AudioTrackCommand_SetStereoVolume extends AudioTrackCommand {
		AudioTrackCommand_SetStereoVolume(AudioTrack _track, float _left, float _right) {
			track = _track;
			leftVol = _left;
			rightVol = _right;
		}
		float leftVol;
		float rightVol;
		public void Apply() {
			track.setStereoVolume(leftVol, rightVol);
		}
	}
	/**
	 * The rate is in Hz, e.g. twice the rate a track was created with plays it twice as fast and
	 * an octave higher.
	 */
	class AudioTrackCommand_SetFreq extends AudioTrackCommand {
		AudioTrackCommand_SetFreq(AudioTrack _track, int _freq) {
			track = _track;
			freq = _freq;
		}
		int freq;
		public void Apply() {
			track.setPlaybackRate(freq);
		}
	}
	class AudioTrackCommand_SetLoopPoints extends AudioTrackCommand {
		AudioTrackCommand_SetLoopPoints(AudioTrack _track, int _start, int _end, int _times) {
			track = _track;
			start = _start;
			end = _end;
			times = _times;
		}
		int start;
		int end;
		int times;
		public void Apply() {
			// Positions are divided by the playback rate over 11025, e.g. 44100 Hz gives a divisor
			// of 4, turning start 8000 into 2000. Rates below 22050 Hz keep a divisor of 1.
			int rate = Math.max(1, track.getPlaybackRate() / 11025);
			start/=rate;
			end/=rate;
			track.setLoopPoints(start, end, times);
		}
	}
	
	void AudioTrack_Init() {
		audioTrackList = new ArrayList<MyAudioTrack>();
	}
	
	/**
	 * Drops the list without stopping or releasing its tracks. Afterwards pause-all and resume-all
	 * skip, and AudioTrack_New fails inside its try and returns null.
	 */
	void AudioTrack_Exit() {
		audioTrackList = null;
	}
	
	/**
	 * Commands run at once on the caller's thread, so each AudioTrack_ call takes effect before it
	 * returns.
	 */
	void AudioTrack_AddCommand(AudioTrackCommand cmd) {
		cmd.Apply();
	}
	
	/**
	 * Called from onPause; onResume's ResumeAll plays every listed track again.
	 */
	void AudioTrack_PauseAll() {
		if (audioTrackList != null)
			for (int i=0; i<audioTrackList.size(); i++) {
				MyAudioTrack at = audioTrackList.get(i);
				AudioTrack_Pause(at.track);
			}
	}
	
	void AudioTrack_ResumeAll() {
		if (audioTrackList != null)
			for (int i=0; i<audioTrackList.size(); i++) {
				MyAudioTrack at = audioTrackList.get(i);
				AudioTrack_Resume(at.track);
			}
	}
	
	/**
	 * Stream mode raises the buffer to the platform minimum; the track plays on streamType. A
	 * stream track starts playing at once, while a static track is filled with the whole buffer
	 * now. Returns null and records nothing if creation fails.
	 */
	AudioTrack AudioTrack_New(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, byte[] buffer) {
		
		// Make sure the buffer size is OK
		if (mode == AudioTrack.MODE_STREAM) {
			// Only stream mode is raised to the platform minimum; a static buffer keeps the size
			// it was given.
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			if (bufferSizeInBytes < minBufferSize)
				bufferSizeInBytes = minBufferSize;
		}

		// Create AudioTrack
		
		AudioTrack track = null;
		try {
			MyAudioTrack mt = new MyAudioTrack();
			mt.track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
			mt.buffer = buffer;
			mt.mode = mode;
			// Frames are bytes divided by bytes per sample times channels, e.g. 16-bit stereo with
			// 8,820 bytes gives 8820/(2*2) = 2205. Any encoding other than 8-bit counts as 2
			// bytes, and any channel config other than mono as 2 channels.
			mt.frames = bufferSizeInBytes / ((audioFormat==AudioFormat.ENCODING_PCM_8BIT ? 1 : 2) * (channelConfig==AudioFormat.CHANNEL_OUT_MONO ? 1 : 2));
			audioTrackList.add(mt);
			track = mt.track;
		} catch (Exception e) {
			Log.e("AudioTrack_New", "Error:" + e.getMessage());
		}

		if (track != null) {
			if (mode == AudioTrack.MODE_STREAM) {
				track.play();
			} else {
				track.write(buffer, 0, buffer.length);
			}
		}
		
		return track;
	}
	
	void AudioTrack_Delete(AudioTrack track) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Delete(track);
		AudioTrack_AddCommand(_cmd);
	}
	
	void AudioTrack_Play(AudioTrack track) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Play(track);
		AudioTrack_AddCommand(_cmd);
	}

	void AudioTrack_Stop(AudioTrack track) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Stop(track);
		AudioTrack_AddCommand(_cmd);
	}
	
	void AudioTrack_Pause(AudioTrack track) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Pause(track);
		AudioTrack_AddCommand(_cmd);
	}

	void AudioTrack_Resume(AudioTrack track) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Resume(track);
		AudioTrack_AddCommand(_cmd);
	}

	/**
	 * Returns 1 whatever the write did.
	 */
	int AudioTrack_Write(AudioTrack track, byte[] buffer, int offset, int len) {
		AudioTrackCommand _cmd = new AudioTrackCommand_Write(track, buffer, offset, len);
		AudioTrack_AddCommand(_cmd);
		return 1;
	}
	
	void AudioTrack_SetStereoVolume(AudioTrack track, float leftVol, float rightVol) {
		AudioTrackCommand _cmd = new AudioTrackCommand_SetStereoVolume(track, leftVol, rightVol);
		AudioTrack_AddCommand(_cmd);
	}
	
	void AudioTrack_SetFreq(AudioTrack track, int freq) {
		AudioTrackCommand _cmd = new AudioTrackCommand_SetFreq(track, freq);
		AudioTrack_AddCommand(_cmd);
	}
	
	/**
	 * A track counts as playing only when its state is PLAYSTATE_PLAYING and its head is below its
	 * recorded frame count, so a static buffer that has reached its end reads as stopped before
	 * stop is called, e.g. 2205 frames with head 2205 gives false. A track not in the list gives
	 * false.
	 */
	boolean AudioTrack_IsPlaying(AudioTrack track) {
		boolean bPlaying = false;
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			for (int i=0; i<audioTrackList.size(); i++) {
				MyAudioTrack mt = audioTrackList.get(i);
				if (mt.track == track) {
					bPlaying = (track.getPlaybackHeadPosition() < mt.frames);
					break;
				}
			}
		return bPlaying;
	}
	
	/**
	 * Position in frames, not bytes.
	 */
	int AudioTrack_GetCurPos(AudioTrack track) {
		return track.getPlaybackHeadPosition();
	}
	
	void AudioTrack_SetLoopPoints(AudioTrack track, int start, int end, int times) {
		AudioTrackCommand _cmd = new AudioTrackCommand_SetLoopPoints(track, start, end, times);
		AudioTrack_AddCommand(_cmd);
	}
	
//------------------------------------------------------------------------------------------------------------
// NATIVE
//------------------------------------------------------------------------------------------------------------
	
    /**
     * Implemented in the ralvetro_jni library loaded by the static initializer.
     */
    public native boolean RalveTroInit(String sourceDir, String dataDir, String dataExpansionFile, int resX, int resY, int debugMode, int extractPakEnabled);
    /**
     * Called once per frame from onDrawFrame; a true return makes the activity queue APP_CLOSE,
     * finish and exit the engine.
     */
    public native boolean RalveTroUpdate();
    public native boolean RalveTroDraw();
    public native boolean RalveTroMove();
    public native void    RalveTroExit();
    public native void	  RalveTroInputTouchEvent(int action, int x, int y, long time, int id);
    public native void	  RalveTroInputAccelerometer(float x, float y, float z);
    public native int	  RalveTroDoAction(String action);
    /**
     * Receives each drained event, with the handle its producer gave or 0.
     */
    public native int	  RalveTroDoEvent(String module, String event, String params, long handle);
    public native String  RalveTroGetString(String module, String key);
    public native int     RalveTroGetInt(String module, String key);
    public native int     RalveTroAdvertisingGetInt(long adver, String key);
    public native String  RalveTroAdvertisingGetString(long adver, String key);
    /**
     * Used only as a pair by the background thread, which swaps in 0 around each drain and
     * restores the saved value.
     */
    public native void    RalveTroSetENV(long env);
    public native long    RalveTroGetENV();
    /**
     * Called from onSurfaceChanged with the surface size.
     */
    public native void    RalveTroSetResolution(int width, int height);

	//------------------------------------------------------------------------------------------------------------
	// INTERFACES
	//------------------------------------------------------------------------------------------------------------
	
	public ArrayList<OnPauseResumeListener> onPauseResumeListenerList = null;
	

}
