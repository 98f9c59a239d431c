/*
 * Syncs the subscriber's mobile data balance from the operator's web service into the shared usage
 * store (m_Usage) and raises usage alerts. StartSync drives each run. It resolves the MSISDN from
 * the customer number, the operator header page, the saved "MSISDN" option or a user prompt, in
 * that order. It then builds the WebServiceManager and calls authenticate, which reuses stored
 * OAuth credentials or runs header enrichment or the full token/register/confirm/authorize chain.
 * Finally getIBalance fetches the usage JSON and ParseResponse writes plan, option and history
 * data. Broadcast receivers hand user input and the registration code back to worker loops that
 * poll instance fields every 200 ms.
 */
package telcel.net;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selsavan.libcommon.network.HTTPRequestHelper;
import com.selsavan.libcommon.utils.UsageMeterUtils;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.libusagemeter.UsagePlanHistory;
import com.selsavan.libusagemeter.UsageSync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telcel.net.authenticator.BrowserUtils;
import telcel.net.authenticator.WebServiceManager;
import telcel.net.utils.Network;

public class UsageSyncTelcelV2 extends UsageSync {

	/**
	 * JSON keys read from the usage reply; several double as m_Usage option keys, so renaming one
	 * changes both the parsed field and the stored option name.
	 */
	public static final String c_usedMb = "usedMb";
	public static final String c_includedMb = "includedMb";
	public static final String c_bonusMb = "bonusMb";
	public static final String c_sharedUsedMb = "sharedUsedMb";
	public static final String c_buyToken = "buyToken";
	public static final String c_updateUrl = "updateUrl";
	public static final String c_msisdn = "msisdn";
	public static final String c_packageName = "packageName";
	public static final String c_subscriberType = "subscriberType";
	public static final String c_activePackageName = "activePackageName";
	public static final String c_activationDate = "activationDate";
	public static final String c_expirationDate = "expirationDate";
	public static final String c_productActivationDate = "productActivationDate";
	public static final String c_productExpirationDate = "productExpirationDate";
	public static final String c_refreshRate = "refreshRate";
	public static final String c_usedPercentage = "usedPercentage";
	public static final String c_hasUpdate = "hasUpdate";
	public static final String c_updateMessage = "updateMessage";
	public static final String c_availableMb = "availableMb";
	public static final String c_showAdminButton = "showAdminButton";
	public static final String c_showBuyButton = "showBuyButton";
	public static final String c_isSharedPackageActive = "isSharedPackageActive";
	public static final String c_isSharedPackage = "isSharedPackage";
	public static final String c_bonusAirTime = "bonusAirTime";
	public static final String c_airTime = "airTime";
	public static final String c_successTimestamp = "successTimeStamp";
	public static final String c_history = "history";
	public static final String c_package = "package";
	public static final String c_startDate = "startDate";
	public static final String c_endDate = "endDate";
	public static final String c_endReason = "endReason";
	public static final String c_datetime = "datetime";
	public static final String c_rollOverBalance = "rollOverBalance";
	public static final String c_mixedInternetBalance = "mixedInternetBalance";
	public static final String c_mixedBalance = "mixedBalance";
	public static final String[] c_Pay_As_You_Go = { "consumo a granel", "sin paquete" };

	public static String TAG = "Telcel";
	public static final String c_ENCODING = "UTF-8";

	/**
	 * m_Usage option keys for the OAuth and buy-token state; ParseResponse removes "finaltoken"
	 * and "finaltokensecret" as literals, so those literals must stay equal to c_FinalToken and
	 * c_FinalTokenSecret.
	 */
	public static final String c_Token = "token";
	public static final String c_TokenSecret = "tokensecret";
	public static final String c_Verifier = "verifier";
	public static final String c_ActivationToken = "activationtoken";
	public static final String c_FinalToken = "finaltoken";
	public static final String c_FinalTokenSecret = "finaltokensecret";
	public static final String c_BuyTokenNational = "buytokenNational";
	public static final String c_BuyTokenRoaming = "buytokenRoaming";
	public static final String c_NeedBuyPlanNational = "NeedBuyPlanNational";
	public static final String c_NeedBuyPlanRoaming = "NeedBuyPlanRoaming";
	
	 /**
	  * Broadcast actions used to ask the UI for the MSISDN, receive it, and publish a buy token to
	  * this app.
	  */
	 public static final String INTENT_EVENT_REQUEST_MSISDN = "com.selsavan.request_input_msisdn";
	 public static final String INTENT_EVENT_MSISDN_RECEIVED = "com.selsavan.msisdn_received";
	 public static final String INTENT_EVENT_ACTIVATION_BUYTOKEN_RECEIVED = "com.telcel.activationBuyToken_received";
	 
	 /**
	  * Written by ActivationTokenReceiver and polled by waitForRegistrationCode; authenticate
	  * resets it to null before each registration attempt.
	  */
	 private String registrationCode = null;
	 /**
	  * Non-null only while GetMsisdnFromInput is waiting for the user's reply.
	  */
	 public MsisdnBroadcastReceiver m_broadcastMsisdn = null;
     /**
      * Set by MsisdnBroadcastReceiver; ends the polling loop in GetMsisdnFromInput.
      */
     private boolean m_bMsisdnReceived = false;
	
   public static final String SWITCH_DOMESTIC_ROAMING = "switchdomesticroaming";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the store has no sync delay set.
    */
   public static final long DEFAULT_SERVER_SYNC_DELAY = 24 * 60 * 60 * 1000; // default is 24 HR

	// My private parms
	private WebServiceManager webServiceManager = null;
	/**
	 * Phone number sent to the web service; may be replaced by MsisdnBroadcastReceiver through
	 * SetMsisdn.
	 */
	String m_Msisdn = "";

	/**
	 * Outcome of an auth or usage step; SUCESS_WITH_REDIRECTION means no balance was read but a
	 * buy token was obtained and stored.
	 */
	private enum RequestResult {
		SUCCESS, SUCESS_WITH_REDIRECTION, FAILED,
	};

	/**
	 * Blocks the calling thread for up to 5 minutes, polling every 200 ms until
	 * ActivationTokenReceiver sets registrationCode. The receiver is registered before the loop
	 * starts so a code arriving early is not lost. Returns true only for a non-empty code.
	 */
	private boolean waitForRegistrationCode() {
		ActivationTokenReceiver m_Activationbroadcast = new ActivationTokenReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telcelNewConcumptionService.activationToken_received");
		m_Context.registerReceiver(m_Activationbroadcast, filter);
		Intent errorIntent;

		long lStartTime = System.currentTimeMillis();
		long lDelta = 0;
		long lduration = 5 * 60 * 1000; // set to 5 min
		
		long ltimeoutAnim = 30000; // set to 30 sec
		// Ensures the authentication-failed broadcast after 30 s goes out at most once per wait.
		boolean bAnimationCanceled = false;

		do {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			lDelta = System.currentTimeMillis() - lStartTime;
			// After 30 s without a code, the UI is told authentication failed, but polling
			// continues until the 5-minute limit; a code arriving between 30 s and 5 min still
			// succeeds.
			if (registrationCode == null && System.currentTimeMillis() - lStartTime >= ltimeoutAnim && bAnimationCanceled == false) {
				errorIntent = new Intent("com.selsavan.authentification_has_failed");
				m_Context.sendBroadcast(errorIntent);
				bAnimationCanceled = true;
			}

		} while (registrationCode == null && lDelta < lduration);

		// Unregister the receiver to avoid leaks
		m_Context.unregisterReceiver(m_Activationbroadcast);

		return registrationCode != null && registrationCode.length() > 0;
	}

	/**
	 * Fallback after any failed auth or usage step: asks BrowserUtils for a buy token from a
	 * redirect. With none, authentication-failed is broadcast and FAILED is returned. With a
	 * token, it is stored under the roaming or national keys (chosen by the current network), the
	 * matching NeedBuyPlan flag is set, and the token is broadcast.
	 */
	private RequestResult testRedirection() {
		RequestResult returnStatus = RequestResult.SUCCESS;
		String buyToken = BrowserUtils.checkRedirectStatus();
		if (buyToken == null) {
			Intent errorIntent = new Intent("com.selsavan.authentification_has_failed");
			m_Context.sendBroadcast(errorIntent);
			returnStatus = RequestResult.FAILED;
		} else {
			if (Network.IsRoaming(m_Context)) {
				m_Usage.AddOption(c_BuyTokenRoaming, buyToken);
				m_Usage.AddOption(c_NeedBuyPlanRoaming, true);
			} else {
				m_Usage.AddOption(c_BuyTokenNational, buyToken);
				m_Usage.AddOption(c_NeedBuyPlanNational, true);
			}

			Log.d(TAG, "Buy token received from url redirection.");

			// Broadcast the buy token
			Intent codeIntent = new Intent(INTENT_EVENT_ACTIVATION_BUYTOKEN_RECEIVED);
			codeIntent.putExtra("buytoken", buyToken);
			// Only this app receives the token
			codeIntent.setPackage(m_Context.getPackageName());
			m_Context.sendBroadcast(codeIntent);

			returnStatus = RequestResult.SUCESS_WITH_REDIRECTION;
		}
		return returnStatus;
	}

	/**
	 * Produces OAuth credentials in three tiers: stored final token and secret, then header
	 * enrichment, then the six-step chain requestToken, register, registration code wait, confirm,
	 * authorize, accessToken. The first failing step in the chain hands the outcome to
	 * testRedirection. Credentials are persisted only on success, so the next run takes the first
	 * tier.
	 */
	public RequestResult authenticate() {
		RequestResult returnStatus = RequestResult.SUCCESS;
		String oAuthToken = m_Usage.GetOptionString(c_FinalToken, "");
		String oAuthTokenSecret = m_Usage.GetOptionString(c_FinalTokenSecret, "");

		// Verify if the oAuth token has been reloaded
		if (!oAuthToken.isEmpty() && !oAuthTokenSecret.isEmpty()) {
			webServiceManager.setOAuthToken(oAuthToken);
			webServiceManager.setOAuthTokenSecret(oAuthTokenSecret);
			returnStatus = RequestResult.SUCCESS;
		}
		else
		{
			boolean status = webServiceManager.headerEnrichment();
			if (status)
			{
				m_Usage.AddOption(c_FinalToken, webServiceManager.getOAuthToken());
				m_Usage.AddOption(c_FinalTokenSecret, webServiceManager.getOAuthTokenSecret());
				returnStatus = RequestResult.SUCCESS;
			}
			else
			{
			
				// Request for oAuth token and waits for the SMS
				status = webServiceManager.requestToken();
				// Cleared so a code left over from an earlier attempt cannot satisfy
				// waitForRegistrationCode.
				registrationCode = null;
				if (status == false) {
					returnStatus = testRedirection();
				} else {
					// Create, send, and verify the user registration
					status = webServiceManager.register();
					if (status == false) {
						returnStatus = testRedirection();
					} else {
						status = waitForRegistrationCode();
						if (status == false) {
							returnStatus = testRedirection();
						} else {
							status = webServiceManager.confirm(registrationCode);
							if (status == false) {
								returnStatus = testRedirection();
							} else {
								// The number is stored only once confirm has accepted the
								// registration code.
								m_Usage.AddOption("MSISDN", m_Msisdn);
								status = webServiceManager.authorize();
								if (status == false) {
									returnStatus = testRedirection();
								} else {
									status = webServiceManager.accessToken();
									if (status == false) {
										returnStatus = testRedirection();
									} else {
										// Save the oAuth token and secret in preferences
										m_Usage.AddOption(c_FinalToken, webServiceManager.getOAuthToken());
										m_Usage.AddOption(c_FinalTokenSecret, webServiceManager.getOAuthTokenSecret());
										returnStatus = RequestResult.SUCCESS;
									}
								}
							}
						}
					}
				}
			}
		}
		return returnStatus;
	}

	public UsageSyncTelcelV2(MainUsageService context) {
		super(context);
	}

	@Override
	protected boolean IsEnableAutoNextCycle()
	{
		return true;
	}

	@Override
	protected boolean IsReadyForSync() {
		
		// Zero means no delay has been configured yet, so the 86,400,000 ms default is applied;
		// any non-zero value is kept.
		if (m_Usage.SyncDelay == 0)
		{
			Log.i(TAG, "=-> Server sync sets to default (24 hours).");
    		m_Usage.setCustomSyncDelay(DEFAULT_SERVER_SYNC_DELAY);
		}
		return true;
	}
	
	@Override
	public long GetRetryTime(int retry ) {
		long ltime = 0;

		if ( retry == 1 ) {
			Log.i("UsageMeterService", "Server Response has failed, retry in 30 sec");
			ltime = 30 * 1000; // 30 seconds
		}
		
		return ltime;
	}
	

	/**
	 * Returns false when no MSISDN can be obtained or authentication fails, and true after a
	 * balance sync or a redirect that produced a buy token. A failed balance read after successful
	 * auth also broadcasts synchronization-failed; the FAILED case has already broadcast from
	 * testRedirection.
	 */
	@Override
	protected boolean StartSync() {
		boolean status = false;
		RequestResult requestStatus;
		Intent errorIntent;

		// Device identifiers for the web service auth process
		TelephonyManager tMgr = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
		// Device and SIM identifiers passed to WebServiceManager.getInstance along with the MSISDN
		// and roaming flag.
		String appId = tMgr.getDeviceId();
		String simId = tMgr.getSimSerialNumber();
		
		m_Msisdn = UsageMeterUtils.getCustomerNumber(m_Context);
		
		// customer number might have country code which we dont need, so removing it
		if (m_Msisdn != null
				&& !m_Msisdn.isEmpty())
		{
			// Drops the first three characters, so a value such as "5215512345678" becomes
			// "5512345678".
			m_Msisdn = m_Msisdn.substring(3);
		}
		else
		{
			
			// Fallback order: operator header page, then the saved option, then prompting the
			// user; only the prompt can end the sync early.
			m_Msisdn = GetMsisdn();
			if (m_Msisdn == null || TextUtils.isEmpty(m_Msisdn)) {
				// Load Msisdn if there is any setup
				m_Msisdn = m_Usage.GetOptionString("MSISDN", "");
				if (TextUtils.isEmpty(m_Msisdn)) {
					status = GetMsisdnFromInput(m_Context);
					if (status == false) {
						Log.d(TAG, "Msisdn input has failed");
						errorIntent = new Intent("com.selsavan.msisdn_retrieving_has_failed");
						m_Context.sendBroadcast(errorIntent);
						return status;
					}
				}
			}
	
			// Persists whichever source supplied the number; the customer-number branch above does
			// not store it here.
			m_Usage.AddOption("MSISDN", m_Msisdn);

		}
		
		// The web service receives the roaming state as the string "1" or "0".
		String roaming = "0";
		if (Network.IsRoaming(m_Context)) {
			roaming = "1";
		}
		webServiceManager = WebServiceManager.getInstance(m_Msisdn, appId, simId, roaming);

		requestStatus = authenticate();
		switch (requestStatus) {
		case FAILED:
			status = false;
			break;
		case SUCCESS:
			status = getIBalance();
			if (status == false) {
				errorIntent = new Intent("com.selsavan.synchronization_has_failed");
				m_Context.sendBroadcast(errorIntent);
			}
			break;
		// A redirect that yielded a buy token counts as a successful sync even though no balance
		// was parsed.
		case SUCESS_WITH_REDIRECTION:
			status = true;
			break;
		}
		return status;
	}


	public void SetMsisdn(String msisdn) {
		m_Msisdn = msisdn;
	}

	
	private boolean isMsisdnReceived() {
		return m_bMsisdnReceived;
	}

	
	public void SetMsisdnReceived(boolean b) {
		m_bMsisdnReceived = b;
	}
	
	 /**
	  * Fetches the page at the telcel.header.url system property (or the default) and scrapes the
	  * number from the first div matching either pattern. The unescaped '.' in class. matches any
	  * character, including '='. Results shorter than 2 characters come back as "" so callers can
	  * test with isEmpty.
	  */
	 public String GetMsisdn()
     {
         String strMsisdn = "";

         String s = HTTPRequestHelper.ExecuteRequestGet(System.getProperty("telcel.header.url", "http://www.mobile-operator.example/rs/header.php"));
         Pattern p = Pattern.compile("<div class.\"dato\">([^<]+)</div>");
         Matcher m = p.matcher(s);
         if (m.find() == true)
         {
             strMsisdn = m.group(1);
         }

         if (strMsisdn.length() < 2)
         {
             p = Pattern.compile("<div class.\"celular btn_blanco sin_datos\">([^<]+)</div>");
             m = p.matcher(s);
             if (m.find() == true)
             {
                 strMsisdn = m.group(1);
             }
         }

         if (strMsisdn.length() < 2)
         {
             strMsisdn = "";
         }
         else
         {
             if (strMsisdn.length() == 10)
             {
             }
         }
         return strMsisdn;

     }

	

	/**
	 * Asks the UI for the number and blocks up to 2 minutes (120,000 ms), polling every 200 ms.
	 * The receiver is registered before the request broadcast so a fast reply is not missed.
	 * Returns true only when a reply arrived and m_Msisdn is non-empty afterwards. On timeout the
	 * input activity is told to close. The receiver is unregistered in every case, including after
	 * an exception.
	 */
	private boolean GetMsisdnFromInput(Context context) {

		final long TIMEOUT_MSISDN_FETCHING = 2 * 60 * 1000;
		
		m_bMsisdnReceived = false;
		m_broadcastMsisdn = new MsisdnBroadcastReceiver(this);

		// Listen to the msisdn input response
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_EVENT_MSISDN_RECEIVED);
		m_Context.registerReceiver(m_broadcastMsisdn, filter);

		// Send the intent requesting user input request (1)
		Intent codeIntent = new Intent(INTENT_EVENT_REQUEST_MSISDN);
		context.sendBroadcast(codeIntent);

		boolean bResult = false;

		try {
			// Wait for user input response (return)
			long lStartTime = System.currentTimeMillis();
			long lDelta = 0;
			long lduration = TIMEOUT_MSISDN_FETCHING; // set to 2 min

			do {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				lDelta = System.currentTimeMillis() - lStartTime;

			} while (!isMsisdnReceived() && lDelta < lduration);

			if (isMsisdnReceived()) {
				// A reply without an msisdn extra still marks receipt, but m_Msisdn stays "" from
				// the caller's lookup, so the result is false.
				if (m_Msisdn != null && !m_Msisdn.isEmpty())
				{
					bResult = true;
				}

			} else {

				// Time out: ask the input activity to close
				Log.i(TAG, "Time out on input msisdn, closing activity");
				Intent resIntent = new Intent("com.telcel.close_input_activity");
				m_Context.sendBroadcast(resIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error when reading msisdn: " + e.getMessage());
		}

		m_Context.unregisterReceiver(m_broadcastMsisdn);
		m_broadcastMsisdn = null;

		return bResult;
	}

	
	/**
	 * Posts a notification opening MainActivityTab. The title is looked up by resource name at
	 * runtime, so an "alert_title" string must exist in the app package. The fixed notify id 3
	 * makes each alert replace the previous one rather than stack.
	 */
	@Override
	public void SendAlertUsage(long leftUsagePercent) {		

        int deviceRes = android.R.drawable.ic_menu_info_details;
        
        // Get the title from resource
    	Resources res = m_Context.getResources();
    	String s = res.getString(res.getIdentifier("alert_title", "string", m_Context.getPackageName()));
            
        Intent intent = new Intent();
        intent.setClassName("telcel.net", "telcel.net.MainActivityTab");	    
        
        PendingIntent pi = PendingIntent.getActivity(m_Context, 0, intent, 0);	    
	        
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(m_Context)
	            .setSmallIcon(deviceRes)
	            .setContentTitle(s)
	            .setContentText(UsagePlan.GetDataString(leftUsagePercent, 2, 2))
	            .setContentIntent(pi)
	            .setVibrate(new long[] {1000,1000,1000,1000,1000})
	            .setAutoCancel(true);
	    	
	    	// Gets an instance of the NotificationManager service
	    	NotificationManager mNotificationManager =
	    	    (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	// Builds the notification and issues it.
	    	mNotificationManager.notify(3, mBuilder.build());
	}

	@Override
	protected boolean IsAutoLoadLastKnowSim() {
		return false;
	}



	/**
	 * Copies the "msg" extra into the owning instance's registrationCode, which ends the wait in
	 * waitForRegistrationCode.
	 */
	public class ActivationTokenReceiver extends BroadcastReceiver {

        UsageSyncTelcelV2 m_instance;
        
        
        public ActivationTokenReceiver(UsageSyncTelcelV2 instance) {
            m_instance = instance;                
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("com.telcelNewConcumptionService.activationToken_received")) {
                //get our data here
                m_instance.registrationCode = intent.getStringExtra("msg");
            }
        }

	}

	/**
	 * Stores the "msisdn" extra when present and always flags receipt, so the waiting loop stops
	 * even on a reply with no number.
	 */
	public class MsisdnBroadcastReceiver extends BroadcastReceiver {

        UsageSyncTelcelV2 m_instance;
        
        
        public MsisdnBroadcastReceiver(UsageSyncTelcelV2 instance) {
            m_instance = instance;                
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("com.selsavan.msisdn_received")) {
                //get our data here
                if (intent.hasExtra("msisdn")) {
                  m_instance.SetMsisdn(intent.getStringExtra("msisdn"));
                }
                m_instance.SetMsisdnReceived(true);
            }
        }

	}
	/**
	 * A null reply is routed through testRedirection, where only a redirect with a buy token
	 * counts as success; any other reply goes to ParseResponse.
	 */
	private boolean getIBalance() {
		boolean status = false;

		// Get the user balance
		String jSonResponse = webServiceManager.getUsage();
		
		if (jSonResponse == null) {
			RequestResult returnStatus = testRedirection();
			if (returnStatus == RequestResult.SUCESS_WITH_REDIRECTION) {
				status = true;
			}
		} else {
			status = ParseResponse(jSonResponse);
		}
		return status;
	}
	
	
	/**
	 * Parses a date string, returning null for null/empty input or when both formats fail. " de "
	 * is first replaced by a space, so "5 de marzo de 2020" becomes "5 marzo 2020" for the default
	 * "d MMMM yyyy" pattern in Spanish (Mexico). On failure it retries "dd-MM-yyyy" in the default
	 * locale; with format "dd-MM-yyyy HH:mm:ss", input "05-03-2020" fails the first pattern and
	 * parses in the fallback.
	 */
	private Date GetDate(String dateInString, String format) {
		
		Date d=null;
		
		if (dateInString != null && dateInString.isEmpty()==false) {
		  
	      String tempDateInString = dateInString.replace (" de ", " ");
		  String stringFormat = "d MMMM yyyy";
		  if (format != null && format.isEmpty()==false) {
			  stringFormat = format;
		  }
	        
		  SimpleDateFormat formatter = new SimpleDateFormat(stringFormat, new Locale("es", "MX"));
		  try {
			  d = formatter.parse(tempDateInString);		        
		  } 
		  catch (Exception e) {
		      try {
		    	  formatter = new SimpleDateFormat("dd-MM-yyyy");  
		    	  d = formatter.parse(tempDateInString);
		      }
		      catch (Exception e1) {
		    	  Log.d(TAG, "GetDate failed to parse date : " + e.getMessage());
		      }
		  }
		}
		return d;
	}

	
	/**
	 * Never returns null: a missing key, null arguments, or the text "null"/"nul" (any case) all
	 * yield "", so callers may call String methods on the result directly.
	 */
	private String GetStringFromObject(JSONObject jsonObj, String strObj) {
		
		String ret = "";
		if (jsonObj != null && strObj != null && strObj.isEmpty() == false) {

			try {
				ret = jsonObj.getString(strObj);
				if (ret == null
						|| ret.equalsIgnoreCase("nul") || ret.equalsIgnoreCase("null")) {
					ret = "";
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Parses the usage web service reply and stores the plan data.
	 **/
	private boolean ParseResponse(String jSonResponse) {
		boolean bSucceed = false;
		
		// Buy-token state for the current network is cleared before parsing, so a token survives
		// only if the reply carries a fresh one.
		if (Network.IsRoaming(m_Context)) {
			m_Usage.RemoveOption(c_BuyTokenRoaming);
			m_Usage.RemoveOption(c_NeedBuyPlanRoaming);
		} else {
			m_Usage.RemoveOption(c_BuyTokenNational);
			m_Usage.RemoveOption(c_NeedBuyPlanNational);
		}

		// Roaming selects the DATA_ROAMING plan, otherwise DATA_NATIONAL; the same plan is later
		// updated and passed to AddPlan.
		UsagePlan pRef;
		if (Network.IsRoaming(m_Context)) {
			pRef = m_Usage.GetOrCreatePlan(UsagePlan.PLAN_TYPE.DATA_ROAMING);
		}
		else {
			pRef = m_Usage.GetOrCreatePlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
		}
		
		try {
			JSONObject jsonObj = new JSONObject(jSonResponse);
			// A reply with an msisdn is treated as usage data; otherwise the "error" object is
			// examined.
			if (!jsonObj.isNull(c_msisdn)) {

				// Process the result of the web service response
				double usedMb;
				double includedMb;
				String bonusMb = "";
				String activePackageName;
				String mixedInternetBalance = "";
				String mixedBalance = "";
				long usedPercentage;
				String rollOverBalance = "";
				String buyToken;
				String updateMessage = "";
				String updateUrl = "";
				long refreshRate;
				boolean hasUpdate;
				String msisdn;
				String activationDate;
				String expirationDate;
				String productActivationDate;
				String productExpirationDate;
				String bonusAirTime = "";
				String airTime = "";
				String successTimeStamp;
				String dateTime;
				String subscriberType;
				
				boolean isSharedPackageActive;
				boolean showAdminButton;
				boolean showBuyButton;

				msisdn = GetStringFromObject(jsonObj, c_msisdn);
				if (msisdn != null
						&& msisdn.isEmpty() == false) {
					m_Usage.AddOption("MSISDN", msisdn);
				}

				dateTime = GetStringFromObject(jsonObj, c_datetime);
				
				successTimeStamp = GetStringFromObject(jsonObj, c_successTimestamp);
				subscriberType = GetStringFromObject(jsonObj, c_subscriberType); //prepaid : postpaid
				activePackageName = GetStringFromObject(jsonObj, c_activePackageName);

				// includedMb, usedMb, usedPercentage, buyToken, refreshRate and hasUpdate are read
				// with throwing getters. A missing one jumps to the outer catch and returns false
				// before AddPlan runs, though options stored earlier remain.
				includedMb = jsonObj.getDouble(c_includedMb);
				if (!jsonObj.isNull(c_bonusMb)) {
					bonusMb = GetStringFromObject(jsonObj, c_bonusMb);
				}
				usedMb = jsonObj.getDouble(c_usedMb);

				if (!jsonObj.isNull(c_bonusAirTime)) {
					bonusAirTime = GetStringFromObject(jsonObj, c_bonusAirTime);
				}

				if (!jsonObj.isNull(c_airTime)) {
					airTime = GetStringFromObject(jsonObj, c_airTime);
				}

				usedPercentage = jsonObj.getLong(c_usedPercentage);
				buyToken = jsonObj.getString(c_buyToken);				

				activationDate = GetStringFromObject(jsonObj, c_activationDate);
				expirationDate = GetStringFromObject(jsonObj, c_expirationDate);
				productActivationDate = GetStringFromObject(jsonObj, c_productActivationDate);
				productExpirationDate = GetStringFromObject(jsonObj, c_productExpirationDate);				

				refreshRate = jsonObj.getLong(c_refreshRate);

				hasUpdate = jsonObj.getBoolean(c_hasUpdate);
				if (hasUpdate) {
					updateMessage = jsonObj.getString(c_updateMessage);
					updateUrl = jsonObj.getString(c_updateUrl);
				}

				if (buyToken != null && buyToken.length() > 0) {
					if (Network.IsRoaming(m_Context)) {
						m_Usage.AddOption(c_BuyTokenRoaming, buyToken);
					} else {
						m_Usage.AddOption(c_BuyTokenNational, buyToken);
					}
				}
				
				// Update the plan information

				// set prepaid or not
				pRef.IsPrepaid = subscriberType.equalsIgnoreCase("prepaid");
				m_Usage.AddOption("type", subscriberType); //prepaid, postpaid
				
				Double sharedUsedMb = usedMb;
				Double sharedUsedPlan = includedMb;
				String sharedActivePackageName = activePackageName;

				// A date-only string falls back to the "dd-MM-yyyy" pattern inside GetDate; an
				// unparsable one leaves StartDate or EndDate null.
				Date startDate = GetDate(activationDate, "dd-MM-yyyy HH:mm:ss");
				Date expiryDate = GetDate(expirationDate, "dd-MM-yyyy HH:mm:ss");				
				pRef.StartDate = startDate;
				pRef.EndDate = expiryDate;

				// lets recalculate local usage.
				if(sharedUsedPlan > 0 || sharedUsedMb > 0){
					Date lastRefreshDate = formatEpochTimeToLocalTime(successTimeStamp);
					
					Log.d(TAG, "Current epoch time (successTimeStamp) = " + successTimeStamp);
					Log.d(TAG, "Converted epoch time (successTimeStamp) = " + lastRefreshDate);
					
					pRef.ReSyncLocalUsage(m_Context, lastRefreshDate);
				}
				
				//convert the used value from MB to bytes.
				pRef.UsedSync = (long)(sharedUsedMb * 1024 * 1024);

				//convert the allocated value from MB to bytes.
				pRef.Alloted = (long) (sharedUsedPlan * 1024 * 1024);
				
				pRef.Name = sharedActivePackageName;
				
				//save product activation date
				m_Usage.AddOption(c_productActivationDate, productActivationDate);

				//save product end date
				if (productExpirationDate != null && productExpirationDate.isEmpty() == false ) {
					
					Date expiryProductDate = GetDate(productExpirationDate, "dd-MM-yyyy HH:mm:ss");
					m_Usage.AddOption(c_productExpirationDate, expiryProductDate.getTime());
				}
				
				/// add the sync time for future reference.
				m_Usage.AddOption(c_datetime, dateTime);
				
				// save user bonus mb
				m_Usage.AddOption(c_bonusMb, bonusMb);
				
				// save the used percentage
				m_Usage.AddOption(c_usedPercentage, usedPercentage);
				
				// save the refresh rate
				m_Usage.AddOption(c_refreshRate, refreshRate);
				
				// save user bonus air time
				m_Usage.AddOption(c_bonusAirTime, bonusAirTime);
				
				// save user air time
				m_Usage.AddOption(c_airTime, airTime);
				
				// Update the update code if any
				if (hasUpdate == true) {
					m_Usage.AddOption(c_updateMessage, updateMessage);
					m_Usage.AddOption(c_updateUrl, updateUrl);
				}
				
				// Save the rollOverBalance
				if (!jsonObj.isNull(c_rollOverBalance)) {
					rollOverBalance = GetStringFromObject(jsonObj, c_rollOverBalance);
				}
				m_Usage.AddOption(c_rollOverBalance, rollOverBalance);
				// Save the mixedInternetBalance balance
				if (!jsonObj.isNull(c_mixedInternetBalance)) {
					mixedInternetBalance = GetStringFromObject(jsonObj, c_mixedInternetBalance);
				}
				m_Usage.AddOption(c_mixedInternetBalance, mixedInternetBalance);

				// Save the mixed balance
				if (!jsonObj.isNull(c_mixedBalance)) {
					mixedBalance = GetStringFromObject(jsonObj, c_mixedBalance);
				}
				m_Usage.AddOption(c_mixedBalance, mixedBalance);
				
				// extract more information when the subscription model is postpaid
				if (TextUtils.isEmpty(subscriberType) == false && subscriberType.equalsIgnoreCase("postpaid")) {
					// save the jSon data of 'isSharedPackageActive' to indicate if the plan is active or not
					isSharedPackageActive = false;
					if (!jsonObj.isNull(c_isSharedPackageActive)) {
						isSharedPackageActive = jsonObj.getBoolean(c_isSharedPackageActive);
					}					
					m_Usage.AddOption(c_isSharedPackageActive, isSharedPackageActive);					

					
					// save whether the admin button is shown
					showAdminButton = false;
					if (!jsonObj.isNull(c_showAdminButton)) {
						showAdminButton = jsonObj.getBoolean(c_showAdminButton);
					}					
					m_Usage.AddOption(c_showAdminButton, showAdminButton);	
					
					// save whether the buy button is shown
					showBuyButton = false;
					if (!jsonObj.isNull(c_showBuyButton)) {
						showBuyButton = jsonObj.getBoolean(c_showBuyButton);
					}					
					m_Usage.AddOption(c_showBuyButton, showBuyButton);	
				}

				// Plan fields are written to the store only after all required keys parsed and
				// every option above was saved.
				m_Usage.AddPlan(pRef);
				
				
				// parsing the jSon plan history is in a separated try catch
				// since we consider this information is optional
				try
				{					
					// read the jSon array of history section					
				    JSONArray jHistory = jsonObj.getJSONArray(c_history);
				    
				    // The stored history is wiped only when the reply has a history array. If an
				    // item fails mid-loop, the items added before it stay and the rest are
				    // dropped, while the usage result still succeeds.
				    if (jHistory != null) {
				    	// if we have the history section within the jSon reply
				    	// we clear out the current history database
				    	m_Usage.ClearPlanHistory();
				    	
				    	// the current package history item
					    JSONObject jsonPackage;
				    	// read all the history item one by one
					    for (int i = 0; i < jHistory.length(); i++)
					    {
					        // fetch the current package data
					    	jsonPackage = jHistory.getJSONObject(i);
					    	
					    	// extract the data from current package history item
							String packageName = GetStringFromObject(jsonPackage, c_packageName);
							String historyStartDate = GetStringFromObject(jsonPackage, c_startDate);
							String endDate = GetStringFromObject(jsonPackage, c_endDate);	
							String endReason = GetStringFromObject(jsonPackage, c_endReason);	

							// if there is a name for of the package, consider this history item is valid
							if (TextUtils.isEmpty(packageName) == false) {
								// create the package item object to be added it the history database
								UsagePlanHistory planHistory = new UsagePlanHistory (m_Usage.GetImsi(), 1);						
								planHistory.Name = packageName;
								planHistory.StartDate = GetDate(historyStartDate, null);
								planHistory.EndDate = GetDate(endDate, null);
								planHistory.PlanCode = endReason; 
								
								m_Usage.AddPlanHistory(planHistory);
							}
					    }
					
					}
				}
				catch (Exception e)
				{
					// error when reading the history section is ignored
					e.printStackTrace();
					Log.e(TAG, "Error when parsing jSon history reply: " + e.getMessage());
				}
				
				
				bSucceed = true;
			}
			else if (!jsonObj.isNull("error")) {
				
				// Process a failed web service request
				int errorCode;
				String message;

				JSONObject reader = jsonObj.getJSONObject("error");
				message = reader.getString("message");
				errorCode = reader.getInt("code");

				// Only codes 2, 3 and 7 have dedicated handling; any other code returns false
				// after logging.
				switch (errorCode) {
				case 2:
				case 3:
					// Discard the current oAuth credentials
					m_Usage.RemoveOption("finaltoken");
					m_Usage.RemoveOption("finaltokensecret");
					Log.d(TAG,"Token expired. Authentication will occur at the next synchronization.");
					
					bSucceed = false;
					break;
				case 7:

					// A missing buyToken key here throws into the outer catch and yields false; an
					// empty token skips storing and broadcasting, yet the code still returns true.
					String buyTokenNextPlanPurchased = reader.getString(c_buyToken);
					if (buyTokenNextPlanPurchased != null && buyTokenNextPlanPurchased.length() > 0) {

						Log.d(TAG, "Buy token received from web service.");

						if (Network.IsRoaming(m_Context)) {
							m_Usage.AddOption(c_BuyTokenRoaming, buyTokenNextPlanPurchased);
							m_Usage.AddOption(c_NeedBuyPlanRoaming, true);
						} else {
							m_Usage.AddOption(c_BuyTokenNational, buyTokenNextPlanPurchased);
							m_Usage.AddOption(c_NeedBuyPlanNational, true);
						}

						// Broadcast the buy token
						Intent codeIntent = new Intent(INTENT_EVENT_ACTIVATION_BUYTOKEN_RECEIVED);
						codeIntent.putExtra("buytoken", buyTokenNextPlanPurchased);
						codeIntent.setPackage(m_Context.getPackageName());
						m_Context.sendBroadcast(codeIntent);
					}

					// Return success
					return true;

				default:

					break;
				}

				Log.d(TAG, "web service request has failed : " + message + ", " + errorCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error when parsing jSon reply: " + e.getMessage());
		}

		return bSucceed;
	}

	
	/**
	 * <p>Takes the epoch time in seconds as a parameter.
	 * <p>Returns the local time associated with the passed in epoch time,
	 * or null when it cannot be parsed.
	 * @param epochTime
	 * 		Epoch time in seconds.
	 * 
	 * @return
	 * 		Local time formatted as a Date object.
	 */
	private Date formatEpochTimeToLocalTime(String epochTime){
		long milliseconds;
		
		try{
			milliseconds = Long.parseLong(epochTime);
		}
		catch(Exception e){
			Log.d(TAG, e.getMessage());
			return null;
		}
		
		Date dateFormat = new Date(1000 * milliseconds);
		
		//Convert GMT epoch time to current timezone (local time)
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		    
		calendar.setTime(dateFormat);
		
		return calendar.getTime();
	}
}
// End class
