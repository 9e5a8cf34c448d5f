/*
 * Covers the billing, AdMob, Tapjoy and push paths, using store, ad, Tapjoy and GCM classes that
 * record what the activity does to them. Service calls are checked through engine events after a
 * frame. The last field of each event is the id the game gave when creating that service (3 for
 * billing, 2 for AdMob). Push tests replay Android's delivery by running the last started
 * IntentService by hand through runService.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gsf.PushService;
import com.ralvetro.toymatters.GCMIntentService;
import com.tapjoy.TapjoyConnect;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ralvetro_jni.Engine;

public class ServicesTest extends Host {

	@Test
	public void anUnboundShopCannotSell() {
		start();
		// No store is bound, so init fails and a purchase reports result 4 at once for id 3.
		assertFalse(act.Billing_Init(3));
		act.Billing_PurchaseItem("gold");
		assertEquals(Arrays.asList("event shop PURCHASEITEM gold|@I4 3"), frame("event shop"));
	}

	@Test
	public void purchasesStayUnpaidUntilATestGrantsThem() {
		// The store is bound for the billing BIND intent of its package; own marks an item as
		// bought before launch.
		InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", "InAppBillingService"), store);
		store.own("old");
		start();
		assertTrue(act.Billing_IsItemPurchased("old"));
		assertTrue(act.Billing_Init(3));
		act.Billing_PurchaseItem("gold");
		// Purchasing launches the store's intent sender with the billing request code.
		assertEquals(NLK_Billing.REQUEST_CODE, shadowOf(act).getLastIntentSenderRequest().requestCode);
		// Until grantPurchases is called, ending a purchase reports result 6 and leaves the item
		// unbought; afterwards it reports 0.
		store.endPurchase(act, NLK_Billing.REQUEST_CODE);
		assertFalse(act.Billing_IsItemPurchased("gold"));
		store.grantPurchases();
		act.Billing_PurchaseItem("gold");
		store.endPurchase(act, NLK_Billing.REQUEST_CODE);
		assertTrue(act.Billing_IsItemPurchased("gold"));
		assertTrue(NLK_Billing.ConsumeItem("gold"));
		// A second consume of the same item fails.
		assertFalse(NLK_Billing.ConsumeItem("gold"));
		assertFalse(act.Billing_IsItemInfoReady());
		// Item info becomes ready only after a request, which reports REQUESTITEMINFO with result
		// 0.
		assertTrue(act.Billing_RequestItemInfo("gold"));
		assertTrue(act.Billing_IsItemInfoReady());
		assertEquals(Arrays.asList("event shop PURCHASEITEM gold|@I6 3", "event shop PURCHASEITEM gold|@I0 3", "event shop REQUESTITEMINFO @I0 0"),
			frame("event shop"));
	}

	@Test
	public void adMobBannersAndInterstitialsReportToTheEngine() {
		start();
		NLK_AdMob admob = act.AdMob_New(2);
		assertTrue(act.AdMob_Init(admob));
		// 728 by 90 maps to the leaderboard size, and top with horizontal center maps to the
		// parent layout's gravity.
		act.AdMob_NewAd(admob, "unit", "top", RalveTroActivity.ADBANNER_ALIGN_TOP | RalveTroActivity.ADBANNER_ALIGN_HCENTER, 0, 728, 90);
		// Even an empty unit id is reported as received, with type 1 after the name.
		act.AdMob_NewAd(admob, "", "broken", RalveTroActivity.ADBANNER_ALIGN_BOTTOM, 1, 0, 0);
		// The third ad gets index 2; it is the fullscreen one whose enter, receive, leave and
		// close events appear below.
		assertEquals(2, act.AdMob_NewAd(admob, "unit", "full", 0, RalveTroActivity.ADBANNER_TYPE_FULLSCREEN, 0, 0));
		act.AdMob_DeleteAd(admob, 2);
		idle();
		AdView banner = (AdView) admob.FindAd(0);
		assertEquals(AdSize.LEADERBOARD, banner.getAdSize());
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((RelativeLayout) banner.getParent()).getGravity());
		// The click is recorded as ADBANNER_CLICKED, and the dialog it opens is then dismissed.
		banner.performClick();
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(Arrays.asList("event advertising ADBANNER_RECEIVED top|@I0 2", "event advertising ADBANNER_RECEIVED broken|@I1 2",
			"event advertising ENTER_FULLSCREEN  2", "event advertising ADBANNER_RECEIVED full|@I0 2", "event advertising ADBANNER_CLICKED top 2",
			"event advertising LEAVE_FULLSCREEN  2", "event advertising ADBANNER_CLOSED full 2"), frame("event advertising"));
		act.AdMob_SetVisible(admob, false);
		idle();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// Pause and resume reach the banner, because admob sits in the pause-resume listener list
		// until AdMob_Exit removes it.
		controller.pause();
		assertTrue(banner.paused);
		controller.resume();
		assertFalse(banner.paused);
		act.AdMob_DeleteAd(admob, 0);
		idle();
		assertTrue(admob.FindAd(2) instanceof InterstitialAd);
		act.AdMob_Exit(admob);
		idle();
		assertTrue(banner.destroyed);
		assertFalse(act.onPauseResumeListenerList.contains(admob));
	}

	@Test
	public void tapjoyConnectsWithItsKeysAndShowsAdsAndOffers() {
		RalveTroActivity.TAPJOY_ENABLED = true;
		start();
		// Id 4 selects the advertising4 settings put in below, and without them init fails.
		NLK_Tapjoy tapjoy = act.Tapjoy_New(4);
		assertFalse(act.Tapjoy_Init(tapjoy));
		Engine.settings.put("advertising4.ADVERTISING_ID", "app");
		Engine.settings.put("advertising4.ADVERTISING_KEY", "secret");
		assertTrue(act.Tapjoy_Init(tapjoy));
		idle();
		TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("app secret", connect.appId + " " + connect.secretKey);
		// A Tapjoy leaderboard banner is requested as 768x90 and sits at the bottom of its own
		// layout.
		act.Tapjoy_NewAd(tapjoy, "", RalveTroActivity.ADBANNER_ALIGN_BOTTOM, RalveTroActivity.ADBANNER_TYPE_LEADERBOARD, 0, 0);
		// Action names match regardless of case: the marketplace action opens the offers activity,
		// and the featured app action requests one fullscreen ad.
		act.Tapjoy_DoAction(tapjoy, "OPEN_MARKETPLACE", "");
		act.Tapjoy_DoAction(tapjoy, "open_featured_app", "");
		idle();
		assertEquals("768x90", connect.displayAdSize);
		RelativeLayout layout = views(RelativeLayout.class).get(0);
		assertEquals(Gravity.BOTTOM, layout.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		assertEquals(1, layout.getChildCount());
		assertEquals("com.tapjoy.OFFERS", shadowOf(act).getNextStartedActivity().getAction());
		assertEquals(1, connect.fullScreenAdRequests);
	}

	/** Does Android's part for the service that was started last: runs it, an IntentService of that class. */
	private void runService(Class<? extends IntentService> type) {
		// Idles first so that services started through posts are listed.
		idle();
		List<Intent> started = shadowOf(act.getApplication()).getAllStartedServices();
		// Only the newest started service runs, and an empty list throws.
		Robolectric.buildIntentService(type, started.get(started.size() - 1)).create().handleIntent();
		idle();
	}

	@Test
	public void pushRegistersAtTheFirstStartThenTakesMessages() {
		Engine.settings.put("system.SP_PUSH_NOTIFICATIONS", "1");
		Engine.settings.put("system.SP_PUSH_SENDER_ID", "1234");
		start();
		// PushService handles the registration request, then GCMIntentService takes the reply and
		// stores the id, which is the sender followed by the package.
		runService(PushService.class);
		runService(GCMIntentService.class);
		assertEquals("1234:com.ralvetro.toymatters", GCMRegistrar.getRegistrationId(act));
		// In the foreground, a message goes straight to the engine as an event.
		foreground(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		PushService.send(act, act.getPackageName(), "now");
		runService(GCMIntentService.class);
		// In the background, the message is posted as notification 0 instead, and its tap intent
		// carries the message to the next launch.
		foreground(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		PushService.send(act, act.getPackageName(), "later");
		runService(GCMIntentService.class);
		assertEquals(Arrays.asList("event system PUSH_NOTIFICATION_INIT 1234:com.ralvetro.toymatters 0",
			"event system PUSH_NOTIFICATION_RECEIVED @A|message|now 0"), frame("event system PUSH"));
		Notification posted = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(RalveTroActivity.class.getName(), tap.getComponent().getClassName());
		act.finish();
		controller.destroy();
		// Cleared so only the relaunch's events count; registration is reported again at that
		// launch.
		Engine.calls.clear();
		start("push_message", tap.getStringExtra("push_message"));
		assertEquals(Arrays.asList("event system PUSH_NOTIFICATION_INIT 1234:com.ralvetro.toymatters 0",
			"event system PUSH_NOTIFICATION_RECEIVED @A|message|later 0"), frame("event system PUSH"));
	}

	@Test
	public void aPushRegistrationErrorStoresNoId() {
		// No sender id is set, so registration fails: no id is stored and no push event is sent.
		Engine.settings.put("system.SP_PUSH_NOTIFICATIONS", "1");
		start();
		runService(PushService.class);
		runService(GCMIntentService.class);
		assertEquals("", GCMRegistrar.getRegistrationId(act));
		assertTrue(frame("event system PUSH").isEmpty());
	}
}
