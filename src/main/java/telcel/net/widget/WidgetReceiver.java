/*
 * Handles broadcasts raised from widgets and the hotspot library. A purchase tap requests a new
 * buy token. A hotspot notification event is forwarded to NotificationUtils with its kind and
 * text.
 */
package telcel.net.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import telcel.net.utils.NotificationUtils;
import telcel.net.utils.Purchase;

public class WidgetReceiver  extends BroadcastReceiver {	

	public static final String INTENT_EVENT_PURCHASE = "com.selsavan.widget.purchase";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(INTENT_EVENT_PURCHASE.equals(intent.getAction())) {
			
			Purchase.RequestNewToken(context.getApplicationContext(), Purchase.PurchaseOperation.BUY_NEW_TOKEN);
			
		}else if("com.selsavan.libmobilehotspot.notification".equals(intent.getAction())){
			// When the extras are absent, -1 and null are passed on as defaults.
			int kindInfo = -1;
			String txtInfo = null;
			if (intent.hasExtra("kindInfo"))
				kindInfo = intent.getIntExtra("kindInfo", -1);
			
			if (intent.hasExtra("txtInfo"))
				txtInfo = intent.getStringExtra("txtInfo");
			
			NotificationUtils.NotificationMHS(context, kindInfo, txtInfo);
		}
	}
}
