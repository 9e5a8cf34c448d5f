/*
 * Exercises the activity's device-facing calls, one area per test, under Robolectric: device
 * facts, screenshots, vibration and camera, message boxes, mail and web, the registry, HTTP
 * queries, audio tracks and notifications. Each test prepares the shadows it needs first, then
 * calls start, then drives the activity directly or through call with a method name and arguments;
 * idle lets queued UI work run before views and intents are checked.
 */
package com.ralvetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

public class DeviceTest extends Host {
	/** Its path holds no '.', as a screenshot name without one needs. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deviceFactsByName() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Telephony, accounts and memory are all set before start, so the activity sees them from
		// its first call.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355");
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("nick", "other"));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		start();
		// Both udid and IMEI are expected to be the telephony device id.
		assertEquals("355", act.System_GetParamString("udid"));
		assertEquals("355", act.System_GetParamString("IMEI"));
		assertNotEquals("", act.System_GetParamString("MACADDR"));
		// Of the two accounts, only the one of type com.google is expected in EMAILS and USERNAME.
		assertEquals("player@example.com", act.System_GetParamString("EMAILS"));
		assertEquals("player@example.com", act.System_GetParamString("USERNAME"));
		assertEquals("com.ralvetro.toymatters", act.System_GetParamString("BUNDLE_NAME"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, act.System_GetParamString("MACHINE"));
		// The DCIM path must end with a slash, so callers can append a file name directly.
		assertTrue(act.System_GetParamString("PUBLIC_DIRECTORY_DCIM").endsWith("/DCIM/"));
		assertEquals(act.getApplicationInfo().dataDir, act.System_GetParamString("DATA_DIRECTORY"));
		// An unknown parameter name gives an empty string, not null.
		assertEquals("", act.System_GetParamString("NO_SUCH_PARAM"));
		assertEquals("en", call("System_GetPreferredLang"));
		// The assertion of 400 holds only if Memory_GetFree reads the memory info anew on each
		// call and the shadow hands back this same object.
		memory.availMem = 400;
		assertEquals(400L, call("Memory_GetFree"));
		// Total stays 1000 after the free figure drops to 400, so it doesn't follow later changes
		// of availMem.
		assertEquals(1000L, call("Memory_GetTotal"));
	}

	/** A GL host whose frame holds a red bottom row and a blue top row, as RGBA bytes. */
	static GL10 twoRows() {
		// glReadPixels takes its destination buffer as the seventh argument; the proxy fills it
		// with four ints, two per row of a 2x2 surface, and answers null to every other call, so
		// only methods returning void or an object can be called on it.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
				((IntBuffer) args[6]).put(new int[] { 0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFFFF0000 });
			return null;
		});
	}

	@Test
	public void screenshotIsWrittenUprightOnTheNextFrame() throws Exception {
		start();
		// A 2x2 surface matches the four pixels the proxy writes.
		act.onSurfaceChanged(null, 2, 2);
		File dir = folder.newFolder("shots");
		for (String name : new String[] { "shot.png", "shot.jpeg", "shot.JPG", "shot" }) {
			File file = new File(dir, name);
			assertEquals(true, call("System_SaveScreenshot", file.getPath()));
			// Saving only records the request: the file must not exist until the next onDrawFrame
			// has read the pixels.
			assertFalse(file.exists());
			act.onDrawFrame(twoRows());
			byte[] head = new byte[2];
			new FileInputStream(file).read(head);
			// The first two bytes tell the format: names containing ".jp", case ignored, must come
			// out as JPEG, and every other name, even one without an extension, as PNG.
			assertArrayEquals(name, name.toLowerCase().contains(".jp") ? new byte[] { (byte) 0xFF, (byte) 0xD8 } : new byte[] { (byte) 0x89, 'P' }, head);
		}
		Bitmap shot = BitmapFactory.decodeFile(new File(dir, "shot.png").getPath());
		// The pixel checks tie the written image's top-left and bottom-right corners to the two
		// rows the proxy supplies, so a change in row order or channel order fails here.
		assertEquals(0xFF0000FF, shot.getPixel(0, 0));
		assertEquals(0xFFFF0000, shot.getPixel(1, 1));
	}

	@Test
	public void vibrateCameraClipboardBuffersAndFiles() throws Exception {
		start();
		call("System_Vibrate", 40);
		// The vibration length in milliseconds must reach the vibrator unchanged.
		assertEquals(40, shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// One registered camera info makes the count 1, and capturing with index 0 must open
		// camera 0.
		assertEquals(1, act.Camera_GetNumberOfCameras());
		act.Camera_CaptureImage(0);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(act.String_PasteToClipboard("copied"));
		assertEquals("copied", act.System_CopyFromClipboard());
		byte[] data = { 1, 2 };
		byte[] kept = act.Buffer_Create(data);
		assertArrayEquals(data, kept);
		// Buffer_Create must return a new array with equal contents, not the array it was given.
		assertTrue(kept != data);
		act.Buffer_Destroy(kept);
		String first = act.FileSystem_CreateTempFileName();
		String second = act.FileSystem_CreateTempFileName();
		// Two temp names in a row must differ, and the first must lie inside the temp folder,
		// which must exist.
		assertNotEquals(first, second);
		String folder = act.FileSystem_CreateTempFolderName();
		assertTrue(first.startsWith(folder + "/"));
		assertTrue(act.FileSystem_FolderExists(folder));
		assertFalse(act.FileSystem_FolderExists(folder + "/none"));
	}

	@Test
	public void messageBoxButtonSetsSendTheirIds() throws Exception {
		start();
		// Indexed by the flags value, so set i lists the labels expected for flags i; index 0 is
		// never used because the loop starts at 1.
		String[][] sets = { {}, { "Ok" }, { "Ok", "Cancel" }, { "Abort", "Retry", "Ignore" }, { "Yes", "No", "Cancel" }, { "Yes", "No" },
			{ "Retry", "Cancel" }, { "Cancel", "Try Again", "Continue" } };
		// The i-th label sits on slots[i]: the first on the negative button, the second on the
		// positive, the third on the neutral.
		int[] slots = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int flags = 1; flags < sets.length; flags++) {
			call("System_DialogBox", "Title", "Text", flags, null, 0);
			idle();
			AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
			for (int i = 0; i < sets[flags].length; i++)
				assertEquals(sets[flags][i], box.getButton(slots[i]).getText());
			// Clicking the last button of each set sends one MESSAGEBOX event per box.
			box.getButton(slots[sets[flags].length - 1]).performClick();
		}
		// MBT_USER takes its labels from the array, two of them here.
		call("System_DialogBox", "Title", "Text", RalveTroActivity.MBT_USER, new String[] { "One", "Two" }, 2);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The fourth space-separated word of each MESSAGEBOX event is the clicked button's id; the
		// eight expected ids are one per flags value from 1 to 7, then one for the user box.
		assertEquals(Arrays.asList("1", "2", "5", "2", "7", "2", "9", "11"), frame("event system MESSAGEBOX").stream().map(e -> e.split(" ")[3]).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	public void emailAndWebOpenTheirScreens() throws Exception {
		start();
		// The last argument picks the body type: 1 gives text/html, 0 text/plain.
		call("System_SendEmail", "Send", "to@example.com", "Subject", "<b>Hi</b>", 1);
		call("System_SendEmail", "Send", "to@example.com", "Subject", "Hi", 0);
		act.System_OpenWeb("http://127.0.0.1/page");
		act.System_ShowWeb("http://127.0.0.1/embedded", 10, 20, 300, 200);
		idle();
		// The checks run opposite to the calls: the web page, started last, is expected first, and
		// the HTML mail, started first, is expected last.
		assertEquals("http://127.0.0.1/page", shadowOf(act).getNextStartedActivity().getDataString());
		// Each mail start carries its send intent inside EXTRA_INTENT, as a chooser does.
		Intent plain = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", plain.getType());
		assertArrayEquals(new String[] { "to@example.com" }, plain.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent html = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", html.getType());
		// The HTML body reaches EXTRA_TEXT with its tags gone: "<b>Hi</b>" becomes "Hi".
		assertEquals("Hi", html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		WebView web = views(WebView.class).get(0);
		assertEquals("http://127.0.0.1/embedded", shadowOf(web).getLastLoadedUrl());
		LinearLayout.LayoutParams at = (LinearLayout.LayoutParams) web.getLayoutParams();
		// The right and bottom margins imply an 800x480 screen: 800-300-10 = 490 and 480-200-20 =
		// 260.
		assertArrayEquals(new int[] { 10, 20, 490, 260 }, new int[] { at.leftMargin, at.topMargin, at.rightMargin, at.bottomMargin });
		act.System_HideWeb();
		idle();
		assertTrue(views(WebView.class).isEmpty());
	}

	@Test
	public void registryKeepsKeysAndUsesFilesBeforeCreate() {
		// Built but not created, so onCreate has not run; before it the registry keeps one file
		// per key in the files folder, and after start the same calls leave no such file.
		RalveTroActivity early = org.robolectric.Robolectric.buildActivity(RalveTroActivity.class).get();
		early.Registry_SetKey("level", "café");
		// A non-ASCII value must come back exactly as written.
		assertEquals("café", early.Registry_GetKey("level"));
		assertTrue(new File(early.getFilesDir(), "level").exists());
		early.Registry_DeleteKey("level");
		// A deleted or missing key reads as an empty string.
		assertEquals("", early.Registry_GetKey("level"));
		start();
		act.Registry_SetKey("level", "7");
		assertEquals("7", act.Registry_GetKey("level"));
		assertFalse(new File(act.getFilesDir(), "level").exists());
		act.Registry_DeleteKey("level");
		assertEquals("", act.Registry_GetKey("level"));
	}

	@Test
	public void internetGetAndPostReadTheirBodies() throws Exception {
		// Port 0 lets the system choose a free port, and the loopback address keeps the server
		// local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The server answers with the method, the X-Id and Content-Size headers and the body
			// it received, so the response shows exactly what the query sent; /missing gets a 404
			// with no body.
			byte[] body = exchange.getRequestURI().getPath().equals("/missing") ? new byte[0]
				: (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Id") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Size") + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			// A length of -1 tells the JDK server that no body follows.
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			start();
			// With null headers and body the query is a GET with neither header and an empty body;
			// absent headers print as null, hence "GET null null " with its trailing space.
			assertEquals("GET null null ", read(act.Internet_StartQuery(url + "/", null, null)));
			// A 404 makes Internet_StartQuery return null instead of a stream.
			assertNull(act.Internet_StartQuery(url + "/missing", null, ""));
			// Headers are Name:Value pairs joined by '|', and each is split at its first colon
			// only, so a value that itself contains colons arrives whole; a non-empty body makes
			// the query a POST, and Content-Size 5 is the length of "score".
			assertEquals("POST http://game.example/play 5 score", read(act.Internet_StartQuery(url + "/", "Content-type:text/plain|X-Id:http://game.example/play", "score")));
		} finally {
			server.stop(0);
		}
	}

	private String read(RalveTroActivity.MyInputStream query) {
		StringBuilder text = new StringBuilder();
		// A 3-byte buffer forces many reads: the 14-byte GET answer takes five reads, of 3, 3, 3,
		// 3 and 2 bytes, before a result of 0 or less ends the loop.
		byte[] buffer = new byte[3];
		int n;
		while ((n = act.Internet_NextQuery(query, buffer, buffer.length)) > 0)
			text.append(new String(buffer, 0, n));
		act.Internet_EndQuery(query);
		// Internet_EndQuery must also clear the query's stream field.
		assertNull(query.is);
		return text.toString();
	}

	@Test
	public void audioTracksFollowEveryCall() {
		start();
		byte[] pcm = new byte[8000];
		// A streaming track on the alarm stream must carry alarm usage and be playing as soon as
		// it is created.
		AudioTrack stream = act.AudioTrack_New(AudioManager.STREAM_ALARM, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM, null);
		AudioTrack clip = act.AudioTrack_New(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm.length, AudioTrack.MODE_STATIC, pcm);
		assertEquals(AudioAttributes.USAGE_ALARM, stream.getAudioAttributes().getUsage());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, stream.getPlayState());
		// Writing 8000 bytes is expected to return 1, a success flag rather than a byte count.
		assertEquals(1, act.AudioTrack_Write(stream, pcm, 0, pcm.length));
		act.AudioTrack_Pause(stream);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, stream.getPlayState());
		act.AudioTrack_Resume(stream);
		act.AudioTrack_Stop(stream);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, stream.getPlayState());
		act.AudioTrack_SetStereoVolume(clip, 0.5f, 0.5f);
		act.AudioTrack_SetFreq(clip, 22050);
		AudioTrack low = act.AudioTrack_New(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm.length, AudioTrack.MODE_STATIC, pcm);
		// At 8-bit mono one frame is one byte, so looping frames 0 to 4000 covers the first half
		// of the 8000-byte clip, twice.
		act.AudioTrack_SetLoopPoints(low, 0, 4000, 2);
		act.AudioTrack_Play(clip);
		// The host plays the whole clip at once: still in the playing state, it has run out of data.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, clip.getPlayState());
		// The position 8000 is the whole clip in frames, so AudioTrack_IsPlaying must look at the
		// position and not only at the play state.
		assertEquals(pcm.length, act.AudioTrack_GetCurPos(clip));
		assertFalse(act.AudioTrack_IsPlaying(clip));
		act.AudioTrack_PauseAll();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, clip.getPlayState());
		act.AudioTrack_ResumeAll();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, clip.getPlayState());
		act.AudioTrack_Delete(clip);
		act.AudioTrack_PauseAll();
		// After AudioTrack_Delete the clip is stopped, and PauseAll no longer changes it.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, clip.getPlayState());
	}

	@Test
	public void notificationsCarryTheirExtrasAndCount() {
		start();
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The last argument is a time in milliseconds.
		RalveTroActivity.System_CreateNotification(act, 5, "Title", "Message", "Ticker", 1);
		RalveTroActivity.System_CreateNotification(act, 6, "Title", "Other", "Ticker", 2);
		Notification shown = shadowOf(nm).getNotification(6);
		// Each new notification's number is one more than the previous one's, so the count builds
		// up across calls.
		assertEquals(shadowOf(nm).getNotification(5).number + 1, shown.number);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// The tap intent carries the notification id as a string, together with the message.
		assertEquals("6", tap.getStringExtra("notification_id"));
		assertEquals("Other", tap.getStringExtra("notification_message"));
		RalveTroActivity.System_DestroyNotification(act, 6);
		assertNull(shadowOf(nm).getNotification(6));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.ralvetro.toymatters", 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(process));
		assertTrue(RalveTroActivity.isAppOnForeground(act));
		// Changing the importance after setProcesses must change the answer, so isAppOnForeground
		// reads the process list on each call.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		assertFalse(RalveTroActivity.isAppOnForeground(act));
	}
}
