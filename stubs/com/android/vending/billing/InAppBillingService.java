package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the store app's billing service, which the host binds for the intent
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: billing is
 * supported, nothing is owned, and the purchase screen of a buy intent ends cancelled. Only a
 * test's own call to grantPurchases or own makes a purchase go through or an item owned.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();
	private boolean paid;
	private String pendingSku;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** A test's own call: the purchases that follow are paid. */
	public void grantPurchases() {
		paid = true;
	}

	/** A test's own call: the item counts as bought earlier. */
	public void own(String sku) {
		owned.add(sku);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion <= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "")
					.put("title", sku).put("description", "").toString());
		} catch (Exception e) {
			return response(6);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (owned.contains(sku))
			return response(7);
		pendingSku = sku;
		Bundle bundle = response(0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		// Only the item list is filled; the store also sends INAPP_PURCHASE_DATA_LIST and
		// INAPP_DATA_SIGNATURE_LIST.
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return bundle;
	}

	/**
	 * Tokens here are the skus themselves (see endPurchase), so consuming by sku works; the store
	 * issues tokens of its own.
	 */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) ? 0 : 8;
	}

	/**
	 * The end of the purchase screen that the last buy intent opened, handed to the activity as
	 * its result: cancelled, unless a test granted purchases.
	 */
	public void endPurchase(Activity activity, int requestCode) {
		Intent data = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		data.putExtra("RESPONSE_CODE", 1);
		if (paid && pendingSku != null) {
			owned.add(pendingSku);
			resultCode = Activity.RESULT_OK;
			data.putExtra("RESPONSE_CODE", 0);
			try {
				// No INAPP_DATA_SIGNATURE extra is added, unlike the store's purchase result,
				// which signs this data.
				data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", "order." + owned.size())
					.put("packageName", context.getPackageName()).put("productId", pendingSku)
					.put("purchaseTime", System.currentTimeMillis()).put("developerPayLoad", "")
					.put("purchaseToken", pendingSku).toString());
			} catch (Exception e) {
				data.putExtra("RESPONSE_CODE", 6);
			}
		}
		pendingSku = null;
		try {
			java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			result.setAccessible(true);
			result.invoke(activity, requestCode, resultCode, data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
