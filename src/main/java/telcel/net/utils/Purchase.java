package telcel.net.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;

import telcel.net.ActivityWebview;
import telcel.net.MainActivityTab;
import telcel.net.R;

//##Purchase_of_a_plan 
public class Purchase {
	public static String TAG = "Telcel";
	
	/**
	 * The step is stored in the UsageMeter options under this key and is removed when no request
	 * is pending.
	 */
	public static final String c_RequestTokenStep = "requesttokenstep"; // Long value : value of "c_TokenStep_Xxx"
	public static final long c_TokenStep_Request_New_BuyToken = 1; // User has ask to buy -> waiting for a defined new token
	public static final long c_TokenStep_Request_New_RechargeToken = 2; // User has ask to recharge -> waiting for a defined new token
	public static final long c_TokenStep_Request_ConfigurarToken = 3; // User has ask to modify plan -> waiting for a defined new token
	public static final long c_TokenStep_Open_Html_View = 4; // Token has been defined but the data usage page (buy, recharge or modify) is not yet closed

	private static final String	CompagnyId = "4";
	public static class PurchaseOperation
	{
		public static final int BUY_NEW_TOKEN = 1;
		public static final int RECHARGE_NEW_TOKEN = 2;
		public static final int CONFIGURAR_TOKEN = 3;
	
		private PurchaseOperation()
		{
		}

		/**
		 * Any value other than 1 or 2 prints as CONFIGURAR_TOKEN, so logs show unknown kinds as
		 * configure.
		 */
		public static final String toString(int iKind)
		{
			return ((iKind==BUY_NEW_TOKEN)?"BUY_NEW_TOKEN":(iKind==RECHARGE_NEW_TOKEN)?"RECHARGE_NEW_TOKEN":"CONFIGURAR_TOKEN");
		}

	}
	
	/**
	 * Returns "" for a null or empty token. Otherwise it fills {0} company id, {1} token, {2}
	 * roaming flag. Example: "c={0}&t={1}&r={2}" with token "abc" while roaming gives
	 * "c=4&t=abc&r=1".
	 */
	private static String buildBuyURL(Context context, String tokenValue) {
        String URL = "";
        if(tokenValue != null && tokenValue.isEmpty() == false) { // If a token value is provided
        	String resUrl = context.getString(R.string.usage_buyplanurl);		        		
            String roaming = "0";
            if (Network.IsRoaming(context))
            	roaming = "1";     
        	URL = resUrl.replace("{0}", CompagnyId).replace("{1}", tokenValue).replace("{2}", roaming);
        }
        return URL;
	}
	
	private static String buildConfigurarURL(Context context, String tokenValue) {
        String URL = "";
        if(tokenValue != null && tokenValue.isEmpty() == false) { // If a token value is provided
        	String resUrl = context.getString(R.string.usage_configurarurl);		        		
            String roaming = "0";
            if (Network.IsRoaming(context))
            	roaming = "1";     
        	// Same placeholders as the buy URL, plus a fixed "3.1" for {3}.
        	URL = resUrl.replace("{0}", CompagnyId).replace("{1}", tokenValue).replace("{2}", roaming).replace("{3}", "3.1");
        }
        return URL;
	}
	
	// Opens the buy view, the recharge view or the configure view
	//##Redirection_to_the_buy_or_to_the_recharge_of_data_usage
	public static boolean OpenBuyView(Context context, long iKind)
	{
		boolean bRet = false;
		MainUsageService mainService = MainUsageService.getInstance();
		UsageMeter usage = null; 
		if (mainService != null)
		{
			usage = mainService.getUsage();
		}
		
		if (usage != null)
		{
			//Get the token recieved from a server message
			String strTokenName = "buytokenNational";
			if (Network.IsRoaming(context))
			{
				strTokenName = "buytokenRoaming";
			}
			String buyToken = usage.GetOptionString(strTokenName, "");

			if (buyToken != null && buyToken.isEmpty() == false) { // If a token is provided
				if(iKind == PurchaseOperation.BUY_NEW_TOKEN) { // If the buttun pressed is "Buy plan"
					if(buyToken.startsWith("http://") ) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyToken));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(browserIntent);
						usage.RemoveOption(c_RequestTokenStep);
					}
					else {
						Intent myIntent = new Intent(context, ActivityWebview.class);
						myIntent.putExtra("url", buildBuyURL(context, buyToken));
						myIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(myIntent);
						// The open page step stays set until the web page is closed.
						usage.AddOption(c_RequestTokenStep, c_TokenStep_Open_Html_View);
					}
				}
				else if(iKind == PurchaseOperation.RECHARGE_NEW_TOKEN) { // Recharge Plan
					Intent myIntent = new Intent(context, ActivityWebview.class);
					// Recharge does not use the token in its URL, but still opens only when a
					// token is present.
					myIntent.putExtra("url", context.getString(R.string.usage_rechargeplanurl));
					myIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(myIntent);
					usage.AddOption(c_RequestTokenStep, c_TokenStep_Open_Html_View);
				}
				else{ // Configure Plan
					Intent myIntent = new Intent(context, ActivityWebview.class);
					myIntent.putExtra("url", buildConfigurarURL(context, buyToken));
					myIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(myIntent);
					usage.AddOption(c_RequestTokenStep, c_TokenStep_Open_Html_View);
				}

				bRet = true;
			}
			// Runs whenever the usage meter exists, persisting any step change made above.
			usage.SaveToDB();
		}

		Log.d(TAG, "OpenBuyView() kind= "+PurchaseOperation.toString((int)iKind)+" = "+bRet);
		return bRet;
	}
	
	// Requests to the server a new token to be used for a new plan
	public static boolean RequestNewToken(Context context, int iKind) {
		boolean bSyncStarted = false;
		MainUsageService mainService = MainUsageService.getInstance();
		UsageMeter usage = null; 
		if (mainService != null)
		{
			usage = mainService.getUsage();
		}

		if (usage == null)
		{
			Log.e(TAG, "RequestNewToken(): usageMeter is null");
		}
		else
		{			
			if(iKind == PurchaseOperation.BUY_NEW_TOKEN) { // Buy New Plan
				usage.AddOption(c_RequestTokenStep, c_TokenStep_Request_New_BuyToken);
			}
			else if(iKind == PurchaseOperation.RECHARGE_NEW_TOKEN){ // Recharge plan
				usage.AddOption(c_RequestTokenStep, c_TokenStep_Request_New_RechargeToken);
			}
			else{
				usage.AddOption(c_RequestTokenStep, c_TokenStep_Request_ConfigurarToken);
			}
             
	        // Marks the meter as unsynced before asking the service to sync. mainService is
	        // non-null here because usage came from it.
	        usage.IsSync = false;
	        bSyncStarted = mainService.startSynchro();
	        if (bSyncStarted)
	        {
            	Intent myIntent = new Intent(context, MainActivityTab.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The tab preference is written before the activity starts, so the usage tab is
                // the one opened.
                PreferencesUtils.setGenericPref(context, "OpenTabNumber", "TabUsage");
                context.startActivity(myIntent);
	        }
		    else
		    {
		    	// On failure the step is removed so no pending request is left behind.
		    	usage.RemoveOption(c_RequestTokenStep);
		        Log.e(TAG, "Error when requesting a new token. Start sync failed.");
		    }
		    usage.SaveToDB();

			if (bSyncStarted)
				Log.d(TAG, "RequestNewToken() kind= "+PurchaseOperation.toString(iKind)+" succeeded");
			else
				Log.d(TAG, "RequestNewToken() kind= "+PurchaseOperation.toString(iKind)+" failed");
		}
		
		return bSyncStarted;
	}
}
