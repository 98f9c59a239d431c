/*
 * Shared decision helpers for the widget providers. They choose the national or roaming plan from
 * the device's roaming state, judge whether that plan has usable cached data, and decide whether
 * to offer a plan purchase. A static error code, set from sync broadcasts, feeds into the purchase
 * decision, so its value persists across calls within the process.
 */
package telcel.net.widget;

import android.content.Context;
import android.text.TextUtils;

import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;

import telcel.net.ActivityTabUsage.SyncErrorCode;

public class WidgetCommon {
	
	/**
	 * Holds the last sync outcome for all widgets. The providers' onReceive writes it and
	 * IsBuyButton reads it.
	 */
	private static int s_nServerRequestErrorCode = 0; // 0 - none; 3 - synchronization failed
	
	public static void SetErrorCode( int nErrorCode ){
		s_nServerRequestErrorCode = nErrorCode;
	}

	public static int GetErrorCode(){
		return s_nServerRequestErrorCode;
	}


	public static boolean  IsRoaming(Context context){
 		return NetworkUtils.isRoaming(context);
 	}
 	
 	/**
 	 * The button shows when a purchase is needed or the last sync failed, provided no cached plan
 	 * exists. Otherwise it needs a non-empty buy token plus either an exhausted plan or the
 	 * need-buy option. For example, with Alloted 500, used 500 and a token set, 500 minus 500 is
 	 * 0, which is at most 0, so the result is true.
 	 */
 	public static boolean IsBuyButton(Context context,UsageMeter usagemeter) {
 		boolean bResult = false;
 		if (usagemeter != null) {
 			boolean bNeedBuyPlan = IsNeedBuyPlan(context,usagemeter);
 			if (( bNeedBuyPlan || GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED ) && IsCacheEmpty(context,usagemeter)){
 				bResult = true;
 			} else {
 				 String szToken = getBuyToken(context,usagemeter);
 				 UsagePlan planLocal = null;
 					if (IsRoaming(context)) {
 						planLocal = usagemeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_ROAMING);
 						} else {
 						planLocal = usagemeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
 					}
 				 if (( (planLocal.Alloted - planLocal.GetUsedTotal() ) <= 0 && szToken != null && !szToken.isEmpty() ) || ( bNeedBuyPlan && szToken != null && !szToken.isEmpty() ))
 					 bResult = true;
 			}
 		}
 		return bResult;
 	}
 	
 	/**
 	 * Reads the option for the current roaming state and defaults to false when it is unset.
 	 */
 	private static boolean IsNeedBuyPlan(Context context, UsageMeter usagemeter){
 		boolean bResult = false;
 		if (usagemeter != null) {
 			if (IsRoaming(context)){
 				bResult = usagemeter.GetOptionBool("NeedBuyPlanRoaming",false);
 			} else{
 				bResult = usagemeter.GetOptionBool("NeedBuyPlanNational",false);
 			}   			
 		}
 		return bResult;
 	}
 	
 	/**
 	 * Returns the token for the current roaming state, with an empty default when it is unset. It
 	 * returns null only when there is no meter.
 	 */
 	private static String getBuyToken(Context context, UsageMeter usagemeter){
 		String szResult = null;
 		if (usagemeter != null) {
 			if (IsRoaming(context)){
 				szResult = usagemeter.GetOptionString("buytokenRoaming","");
 			} else{
 				szResult = usagemeter.GetOptionString("buytokenNational","");
 			}   			
 		}
 		return szResult;
 	}
	
	/**
	 * Returns null when there is no meter or when GetPlan returns none.
	 */
	public static UsagePlan getCurrentPlan(Context context, UsageMeter usagemeter) {
		UsagePlan planLocal = null;
		if (usagemeter != null) {
			if (IsRoaming(context)) {
				planLocal = usagemeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_ROAMING);
			} else {
				planLocal = usagemeter.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
			}
		}
		return planLocal;
		}
		/**
		 * Cached data counts only when the plan has a non-empty name and a positive allotment. A
		 * null plan or an allotment of 0 counts as empty.
		 */
		public static boolean IsCacheEmpty(Context context,	UsageMeter usagemeter) {
			boolean bEmpty = true;
			UsagePlan usagePlan = getCurrentPlan(context, usagemeter);
			if (usagePlan != null) {
				if (!TextUtils.isEmpty(usagePlan.Name) && usagePlan.Alloted > 0)
					bEmpty = false;
			}
		return bEmpty;
	}
}
