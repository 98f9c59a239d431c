/*
 * Draws the larger usage widget, with the same broadcast handling and sync-state bookkeeping as
 * TelcelWidget1x1Provider. Its main view fills a progress bar to the used percentage. Its label
 * shows both the percentage and the used megabytes. When neither plan data nor a purchase offer
 * exists, it swaps to a text layout with a no-plan message. As in the small widget, onReceive
 * skips super, so all redraws go through updateAllWidget, which renders each placed instance in
 * turn.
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

public class TelcelWidgetProvider extends AppWidgetProvider {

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
		String action = intent.getAction();
		boolean bSyncRunning = false;
		// These five actions redraw every instance. Any other action, apart from the failure
		// broadcast below, is ignored.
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
						
			// The sync start marks the widgets as loading and clears a previous failure code
			// before the redraw reads it.
			if (action.equals("com.selsavan.libusagemeter.syncstart")){
				bSyncRunning = true;
				WidgetCommon.SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
			}
			updateAllWidget(context, bSyncRunning);
		} else if(intent.getAction().equals("com.selsavan.synchronization_has_failed")){
			// This only stores the failure for later redraws; the widgets keep their current view
			// until the next update.
			WidgetCommon.SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED);
		}
	}

	static void updateAllWidget(Context context, boolean bSyncRunning) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, TelcelWidgetProvider.class));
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
		
		// A null service or a service without a usage meter both show the no-SIM message.
		if (usagemeter == null) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_text);
			String szTemplateLocal = context.getResources().getString(R.string.usage_nosim);
			views.setTextViewText(R.id.widget_text_content, szTemplateLocal);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else 	if( muse != null && bSyncRunning ) {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_text);
			String szTemplateLocal = context.getResources().getString(R.string.usage_loading);
			views.setTextViewText(R.id.widget_text_content, szTemplateLocal);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			String szTemplateLocal = "";
			boolean bBuyPlan = WidgetCommon.IsBuyButton(context, usagemeter);
			boolean bEmpty = WidgetCommon.IsCacheEmpty(context, usagemeter);
			
			// Without cached plan data and without a purchase offer, the main layout is discarded
			// for the no-plan text.
			if (bBuyPlan == false && bEmpty ){
				views = new RemoteViews(context.getPackageName(), R.layout.widget_text);
				szTemplateLocal = context.getResources().getString(R.string.usage_noplan);
				views.setTextViewText(R.id.widget_text_content, szTemplateLocal);
				appWidgetManager.updateAppWidget(appWidgetId, views);

				Intent myIntent = new Intent(context, MainActivityTab.class);
				myIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );


				PendingIntent pi = PendingIntent.getActivity(context, 0,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.widget_nosim, pi);
			} else {			
				UsagePlan usagePlan = WidgetCommon.getCurrentPlan(context, usagemeter);
				
				// All three bars start hidden so that exactly one is shown below. A null plan
				// leaves them all hidden.
				views.setViewVisibility(R.id.widget_usage_local_planprogress, View.GONE);
				views.setViewVisibility(R.id.widget_usage_local_planprogress_yellow, View.GONE);
				views.setViewVisibility(R.id.widget_usage_local_planprogress_red, View.GONE);
				
				// Caso normal sim
				if (usagePlan != null) {
					int UsedPercent = usagePlan.GetUsedTotalPercent();

					// Over-use is capped so the bar and label never exceed 100, for example 120
					// becomes 100.
					if (UsedPercent > 100) {
						UsedPercent = 100;
					}

					views.setViewVisibility(R.id.widget_dataused, View.VISIBLE);
					
					// The label is the capped percentage followed by the used total in
					// parentheses, as formatted by GetUsedTotalMBNoDecimalString.
					szTemplateLocal = String.valueOf(UsedPercent) +	"% (" + usagePlan.GetUsedTotalMBNoDecimalString() +")";
					views.setTextViewText(R.id.widget_dataused, szTemplateLocal);

					// The colour is chosen by strict thresholds, and the bar maximum is 100. For
					// example, 75 shows the yellow bar filled to 75 of 100, while exactly 60 stays
					// on the default bar.
					if (UsedPercent > 80){
						views.setViewVisibility(R.id.widget_usage_local_planprogress_red, View.VISIBLE);
						views.setProgressBar(R.id.widget_usage_local_planprogress_red, 100, UsedPercent, false);
					}						
					else if (UsedPercent > 60){
						views.setViewVisibility(R.id.widget_usage_local_planprogress_yellow, View.VISIBLE);
						views.setProgressBar(R.id.widget_usage_local_planprogress_yellow, 100, UsedPercent, false);
					}						
					else{
						views.setViewVisibility(R.id.widget_usage_local_planprogress, View.VISIBLE);		
						views.setProgressBar(R.id.widget_usage_local_planprogress, 100, UsedPercent, false);
					}						
				}
				Intent myIntent = new Intent(context, MainActivityTab.class);
				myIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

				// Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one activity
				// PendingIntent.
				PendingIntent pi = PendingIntent.getActivity(context, 0,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				views.setOnClickPendingIntent(R.id.widget_main, pi);
				
				
				// The purchase broadcast goes to WidgetReceiver. The replace-pending flag
				// collapses repeated taps that are still undelivered.
				if(bBuyPlan){
					views.setViewVisibility(R.id.buyplan, View.VISIBLE);
					// Register an onClickListener
					 Intent buyIntent = new Intent(context, WidgetReceiver.class);
	
					 buyIntent.setAction(WidgetReceiver.INTENT_EVENT_PURCHASE);
					 buyIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
	
					 PendingIntent pii = PendingIntent.getBroadcast(context, 0,buyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
					 views.setOnClickPendingIntent(R.id.buyplan,pii);
				} else {
					views.setViewVisibility(R.id.buyplan,View.GONE);
				}
			}
			// Pushes the assembled main view; until then the changes exist only in the
			// RemoteViews.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

}
