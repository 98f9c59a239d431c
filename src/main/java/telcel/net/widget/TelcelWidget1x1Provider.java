/*
 * Draws the small usage widget and redraws it when the usage library broadcasts. onReceive filters
 * the broadcast actions, records the sync state in WidgetCommon's shared error code and calls
 * updateAllWidget. updateAllWidget finds every placed instance of this provider and renders each
 * one through updateAppWidget. Rendering picks one of three views: a no-SIM text when there is no
 * service or meter, a loading text while a sync is starting, or the main layout with a
 * colour-coded percentage. The main layout may also carry a buy button, which WidgetCommon
 * decides.
 */
package telcel.net.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;

import telcel.net.MainActivityTab;
import telcel.net.ActivityTabUsage.SyncErrorCode;
import telcel.net.R;

public class TelcelWidget1x1Provider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		updateAllWidget(context, false);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId, false);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// onReceive is overridden without calling super, so framework update and enable broadcasts
		// reach the widgets only through the branch below, not through onUpdate or onEnabled.
		String action = intent.getAction();
		boolean bSyncRunning = false;
		if (action
				.equals("com.selsavan.libusagemeter.usageupdated")
				|| action
						.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| action
						.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
				|| action
						.equals("com.selsavan.libusagemeter.syncstart")
				|| action
						.equals("com.selsavan.libusagemeter.syncend")) {
						
			// Only syncstart shows the loading text. It also resets the shared error code, so an
			// earlier failure no longer forces the buy button.
			if (action.equals("com.selsavan.libusagemeter.syncstart")){
				bSyncRunning = true;
				WidgetCommon.SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
			}
			updateAllWidget(context, bSyncRunning);
		} else if(intent.getAction().equals("com.selsavan.synchronization_has_failed")){
			WidgetCommon.SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED);
		}
	}

	/**
	 * Redraws every instance of this provider. With no placed widgets the array is empty and
	 * nothing happens.
	 */
	static void updateAllWidget(Context context, boolean bSyncRunning) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, TelcelWidget1x1Provider.class));
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId, bSyncRunning);
		}
	}

	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, boolean bSyncRunning) {
			
		RemoteViews views = null;
		MainUsageService muse = MainUsageService.getInstance();
		UsageMeter usagemeter = null;
		if( muse != null )
			usagemeter = muse.getUsage();
		
		// A missing service and a service without a meter both end here with the no-SIM text.
		if (usagemeter == null) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget1x1_text);
			String szTemplateLocal = context.getResources().getString(R.string.usage_nosim);
			views.setTextViewText(R.id.widget1x1_text_content, szTemplateLocal);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else 	if( muse != null && bSyncRunning ) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget1x1_text);
			String szTemplateLocal = context.getResources().getString(R.string.global_loading);
			views.setTextViewText(R.id.widget1x1_text_content, szTemplateLocal);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget1x1_main);
			String szTemplateLocal = "";
			// Both flags come from the current national or roaming plan, so they match what
			// getCurrentPlan returns below.
			boolean bBuyPlan = WidgetCommon.IsBuyButton(context, usagemeter);
			boolean bEmpty = WidgetCommon.IsCacheEmpty(context, usagemeter);
			views.setViewVisibility(R.id.layout_usage_local_planprogress, View.GONE);
			views.setViewVisibility(R.id.layout_usage_local_planprogress_yellow, View.GONE);
			views.setViewVisibility(R.id.layout_usage_local_planprogress_red, View.GONE);
			// With no cached plan and no purchase offer, the percentage is hidden and only the tap
			// handler at the end is attached.
			if (bBuyPlan == false && bEmpty ){
				views.setViewVisibility(R.id.widget1x1_dataused, View.GONE);
			} else {				
				UsagePlan usagePlan = WidgetCommon.getCurrentPlan(context, usagemeter);
				
				// The buy-plan layout replaces the main one, so every call after this point
				// targets the new RemoteViews.
				if (bBuyPlan) {
					// Abrir compra de plan
					views = new RemoteViews(context.getPackageName(), R.layout.widget1x1_buyplan);
				} 
					
				// Caso normal sim
				if (usagePlan != null) {
					if (!bEmpty) {
						int UsedPercent = usagePlan.GetUsedTotalPercent();
		
						// Usage can exceed the allotment, and capping keeps the label at 100% at
						// most; for example 130 shows as 100%.
						if (UsedPercent > 100) {
							UsedPercent = 100;
						}
		
						szTemplateLocal = String.valueOf(UsedPercent) +	"%";
		
						views.setTextViewText(R.id.widget1x1_dataused, szTemplateLocal);
						views.setViewVisibility(R.id.widget1x1_dataused, View.VISIBLE);
		
						// The thresholds are strict: 81 and above shows red, 61 to 80 yellow, and
						// 60 or below the default bar. Only the bar's visibility changes here, not
						// its progress.
						if (UsedPercent > 80)
							views.setViewVisibility(R.id.layout_usage_local_planprogress_red, View.VISIBLE);
						else if (UsedPercent >	60)
							views.setViewVisibility(R.id.layout_usage_local_planprogress_yellow, View.VISIBLE);
						else
							views.setViewVisibility(R.id.layout_usage_local_planprogress, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.widget1x1_dataused, View.GONE);
					}
				} else {
					views.setViewVisibility(R.id.widget1x1_dataused, View.GONE);
				}
		
				if(bBuyPlan){
					views.setViewVisibility(R.id.buyplan, View.VISIBLE);
					// Register an onClickListener
					 Intent buyIntent = new Intent(context, WidgetReceiver.class);
	
					 buyIntent.setAction(WidgetReceiver.INTENT_EVENT_PURCHASE);
					 // Replaces a purchase broadcast that has not yet been delivered, so repeated
					 // taps do not queue several requests.
					 buyIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
	
					 // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the
					 // same broadcast PendingIntent. WidgetReceiver turns that broadcast into a
					 // token purchase request.
					 PendingIntent pii = PendingIntent.getBroadcast(context, 0,buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
					 views.setOnClickPendingIntent(R.id.buyplan,pii);
				} else {
					views.setViewVisibility(R.id.buyplan,View.GONE);
				}
			}

			Intent myIntent = new Intent(context, MainActivityTab.class);
			// Brings an existing MainActivityTab instance forward instead of stacking a new one.
			myIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

			PendingIntent pi = PendingIntent.getActivity(context, 0,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.widget1x1_main, pi);

			// Nothing reaches the launcher until this call; every setting above is only recorded
			// in the RemoteViews.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
