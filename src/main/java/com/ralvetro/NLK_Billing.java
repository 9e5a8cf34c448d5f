/*
 * Drives in-app billing through the store's bound billing service, with all state held in static
 * fields. Init binds once; when the service connects, mService is set and every owned item is
 * recorded in the registry as "SHOP_<sku>" = "1", the key IsItemPurchased reads. PurchaseItem
 * launches the store's buy intent and remembers the item in defaultSKU. The activity must pass the
 * result to onActivityResult, which maps the response to an error number and sends a "shop"
 * PURCHASEITEM event with the handle set by InitShop. RequestItemInfo fills itemInfoList with
 * price and title details from the same service.
 */
package com.ralvetro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NLK_Billing 
{

	final static String TAG = "NLK_Billing";
	
    // GoogleBilling Elements
    private static IInAppBillingService mService;
    /**
     * Non-null while bound; Init binds only when it is null, and Exit sets it back to null.
     */
    private static ServiceConnection mServiceConn;
    
    public static RalveTroActivity main = null;
    /**
     * Sent with each purchase event; it stays 0 until InitShop is called.
     */
    public static long handle;
    
    /**
     * Item id of the last purchase started; onActivityResult uses it when the purchase data gives
     * no product id.
     */
    private static String defaultSKU;
    static final int BILLING_API_VERSION = 3;
    /**
     * onActivityResult ignores results with any other request code.
     */
    static final int REQUEST_CODE = 1001;
    
    static final int	RESULT_OK					= 0;    // Success
    static final int	RESULT_USER_CANCELED		= 1;    // User pressed back or canceled a dialog
    static final int	RESULT_BILLING_UNAVAILABLE	= 3;    // Billing API version is not supported for the type requested
    static final int	RESULT_ITEM_UNAVAILABLE	 	= 4;    // Requested product is not available for purchase
    static final int	RESULT_DEVELOPER_ERROR		= 5;    // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    static final int	RESULT_ERROR				= 6;    // Fatal error during the API action
    static final int	RESULT_ITEM_ALREADY_OWNED	= 7;    // Failure to purchase since item is already owned
    static final int	RESULT_ITEM_NOT_OWNED		= 8;    // Failure to consume since item is not owned
    
    /**
     * Set true on connect and false on disconnect; IsSupported refreshes it from the service.
     */
    private static boolean bSupported;
    
    // GPS BILLING INFO RESULT STRUCTURE
    
    public static class BillingItemInfo
    {
    	String sku;
    	String price;
    	String title;
    	String desc;
    	String type;
    }
    
    private static ArrayList<BillingItemInfo> itemInfoList;
    
    /**
     * Always returns true, whether or not binding succeeds; it resets defaultSKU even when already
     * bound.
     */
    public static boolean Init(RalveTroActivity _main)
    {
    	if (mServiceConn == null)
    	{
	    	main = _main;
	        
	    	// bind to the in-app billing service of the store app (a service intent must be explicit)
	        mServiceConn = new ServiceConnection() 
	        {
	           @Override
	           public void onServiceDisconnected(ComponentName name) 
	           {
	                mService = null;
	                bSupported = false;
	           }
	
	           @Override
	           public void onServiceConnected(ComponentName name, IBinder service) 
	           {
	                mService = IInAppBillingService.Stub.asInterface(service);
	                bSupported = true;
	                
	                // get all purchased items
	                getPurchasedItems();
	           }
	        };
	        
	        main.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
    	}

    	defaultSKU = "@unknown@";
        return true;
    }

    public static void Exit()
    {
        if (mServiceConn != null) 
        {
        	main.unbindService(mServiceConn);
        	mServiceConn = null;
        }
        
    }

    public static void InitShop(long _handle)
    {
    	handle = _handle;
    }
    
    /**
     * Runs from onServiceConnected; any failure, such as a null mService or a missing item list,
     * is only logged. Keys are only ever set to "1" here, never cleared.
     */
    public static void getPurchasedItems() 
    {
    	try
    	{
    		String continuationToken = null;
    	    do {
    	        Bundle ownedItems = mService.getPurchases(3, main.getPackageName(), "inapp", continuationToken);

    	        int response = ownedItems.getInt("RESPONSE_CODE");
    	        if (response == 0) 
    	        {
    	            ArrayList<String> ownedSkus =
    	               ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

    	            for (String sku : ownedSkus) 
    	            	main.Registry_SetKey("SHOP_" + sku, "1");
    	        }
    	        
    	    } while (continuationToken != null);
    	}
    	
    	catch(Exception e)
    	{
    		RalveTroActivity.DebugLog ("NLK_Billing :: getPurchasedItems");
    	}
        
    }

    /**
     * Returns false while no service is connected; if the query throws, the last known value of
     * bSupported is returned.
     */
    public static boolean IsSupported()
    {
    	if (mService != null)
    	{
			int response;
			try 
			{
				response = mService.isBillingSupported(3, main.getPackageName(), "inapp");
				bSupported = (response == 0);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return bSupported;
    	}
    	
    	return false;
    }
    
    public static void onStart()
    {
    }

    public static void onStop()
    {
    }

    public static void PurchaseItem(String itemId)
    {
        if (!IsSupported())
			main.DoEvent ("shop", "PURCHASEITEM", itemId + "|@I4", handle);
        else	
        {
        	try
    		{
        	Bundle buyIntentBundle = null;
     		String itemID = itemId;
     		
     		// In debug builds the static test product is bought, but defaultSKU still gets the
     		// requested id, so the result names the real item.
     		if (RalveTroActivity.DEBUG_MODE > 0)
     			itemID = "android.test.purchased";
     		
    		RalveTroActivity.DebugLog("PACKAGENAME:" + main.getPackageName());
    		RalveTroActivity.DebugLog("ID:" + itemId);
    		RalveTroActivity.DebugLog("PAYLOAD:" + main.GetMACAddress());
    			
     		buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION,main.getPackageName(), itemID, "inapp", main.GetMACAddress());
     		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
     		// Set only once the buy intent is obtained, so a failed request leaves the previous
     		// value.
     		defaultSKU = itemId;
     		
     		main.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 
     				Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    		}
    	
    		catch(Exception e)
    		{
    			RalveTroActivity.DebugLog ("NLK_Billing :: PurchaseItem");
    		}
        }
    }
    
    /**
     * Response codes map to the numbers the host expects, e.g. 1 (user canceled) gives "6" and 4
     * gives "2"; codes 7, 8 and any unknown code fall to "1". A missing RESPONSE_CODE counts as 0.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE) 
        {
        	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        	data.getStringExtra("INAPP_DATA_SIGNATURE");
        	String sku = defaultSKU;
        	
        	String errorID = "0";
        	
        	switch(responseCode)
    		{
    			case RESULT_OK:
    							errorID = "0";
    							break;
    							
    			case RESULT_USER_CANCELED: 
    							errorID = "6";
    							break;
    							
    			case RESULT_BILLING_UNAVAILABLE:
    							errorID = "4";
    							break;
    							
    			case RESULT_ITEM_UNAVAILABLE:
    							errorID = "2";
    							break;
    							
    			case RESULT_DEVELOPER_ERROR:
    							errorID = "3";
    							break;
    			
    			case RESULT_ERROR:
    							errorID = "1";
    							break;
    							
    			default:
    							errorID = "1";
    							break;
    							
    		}
        	
        	// The product id replaces defaultSKU only if the JSON parses and both orderId and
        	// packageName exist, since a missing field throws before productId is read; fields
        	// missing after productId leave the new sku in place.
        	if (purchaseData != null)
        	{
        		JSONObject jo;

        		try 
        		{
        			jo = new JSONObject(purchaseData);
        			jo.getString("orderId");
        			jo.getString("packageName");
        			sku = jo.getString("productId");
        			jo.getString("purchaseTime");
        			jo.getString("developerPayLoad");
        			jo.getString("purchaseToken");
        		} 
        		catch (JSONException e) 
        		{
        			e.printStackTrace();

        		}

        	}
        	
        	// A successful activity result records ownership and forces error "0" whatever the
        	// response code said.
        	if (resultCode == Activity.RESULT_OK)
        	{
                main.Registry_SetKey("SHOP_" + sku, "1");
                errorID = "0";
        	}
            
        	// Maps the test product back to the id that was requested.
        	if ("android.test.purchased".equals(sku))
        		sku = defaultSKU;
        	
        	// E.g. a bought "gems" item sends "gems|@I0".
        	main.DoEvent("shop", "PURCHASEITEM", sku + "|@I" + errorID, handle);
            
         }
    }
    
    /**
     * Reads the key written by completed purchases and by getPurchasedItems.
     */
    public static boolean IsItemPurchased(String _id)
    {
    	return main.Registry_GetKey("SHOP_" + _id).equals("1");
    }
    
    /**
     * Queries the service synchronously; the list is cleared before the response is checked, so a
     * non-OK response leaves it empty and returns false, as does any exception.
     */
    public static boolean RequestItemInfo(ArrayList<String> skuList)
    {
    	Bundle skuDetails = null;
    	
    	try
    	{
    		
    		Bundle querySkus = new Bundle();
        	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        	
        	skuDetails = mService.getSkuDetails(BILLING_API_VERSION, main.getPackageName(), "inapp", querySkus);
        	
        	if (itemInfoList == null)
        		itemInfoList = new ArrayList<BillingItemInfo>();
        	
        	itemInfoList.clear();
        	
        	int response = skuDetails.getInt("RESPONSE_CODE");
        	if (response == RESULT_OK) 
        	{
        	   ArrayList<String> responseList
        	      = skuDetails.getStringArrayList("DETAILS_LIST");
        	   
        	   for (String thisResponse : responseList) 
        	   {
        	     JSONObject object;
				
                 object = new JSONObject(thisResponse);
				
        	     BillingItemInfo itemInfo = new BillingItemInfo();
        	     itemInfo.sku = object.getString("productId");
        	     itemInfo.price = object.getString("price");
        	     itemInfo.title = object.getString("title");
        	     itemInfo.desc = object.getString("description");
        	     itemInfo.type = object.getString("type");
        	     
        	     itemInfoList.add(itemInfo);
        	     
        	   }
        	
        	main.DoEvent("shop", "REQUESTITEMINFO", "@I0");
        	return true;
        	}
    		
        	
    	}
    	catch(Exception e)
    	{
    		RalveTroActivity.DebugLog("NLK_Billing :: RequestItemInfo");
    	}
    	
    	return false;
    }
    
    /**
     * True only when the last request produced at least one item.
     */
    public static boolean IsItemInfoReady()
    {
    	return itemInfoList != null && itemInfoList.size() != 0;
    }
    
    /**
     * True only when the service returns 0; the SHOP_ key is left set, so IsItemPurchased still
     * returns true afterwards.
     */
    public static boolean ConsumeItem(String sku)
    {
    	try
    	{
    		return (mService.consumePurchase(BILLING_API_VERSION, main.getPackageName(), sku) == 0);
    	}
    	
    	catch (Exception e)
    	{
    		RalveTroActivity.DebugLog("NLK_Billing :: ConsumeItem");
    	}
	
    	return false;
    }
    
}
