/*
 * Shows the mobile data usage screen by binding to MainUsageService and drawing the national or
 * roaming plan of its UsageMeter, chosen by Network.IsRoaming at each call. Broadcasts from the
 * usage library and the system (sync start and end, usage updated, failures, airplane mode,
 * service state) arrive through ServiceBroadCastReceiver and mostly end in refreshUI, the one
 * place that decides which block is visible. The last sync error code lives in a field that is
 * persisted to preferences and mirrored to the widget, and it steers refreshUI between the usage,
 * check-connection and error views. Buy and recharge clicks start token requests through Purchase,
 * which leave a "requesttokenstep" option that refreshUI and FinalizeRequestNewToken read after a
 * sync ends. The calls run in this order: onCreate binds and registers, onCreateView wires the
 * views, then onStart and onServiceConnected call refreshUI, which returns early until both the
 * service and the view exist.
 */
package telcel.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selsavan.libcommon.control.TextProgressBar;
import com.selsavan.libcommon.control.TextSeekBar;
import com.selsavan.libcommon.reflect.TelephonyIntentsReflect;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libreporting.ReportingManager;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import telcel.net.utils.Network;
import telcel.net.utils.NotificationUtils;
import telcel.net.utils.Purchase;
import telcel.net.widget.WidgetCommon;

/**
 * Fragment whose setup in onCreate (service binding, receiver registration) is undone in
 * onDestroy. Every piece of drawing goes through refreshUI and the Display helpers below it.
 */
public class ActivityTabUsage extends BaseFragment {

	/**
	 * Static, so every instance of this fragment shares one service reference. It is set in
	 * onServiceConnected and cleared in onServiceDisconnected, and almost every method tests it
	 * for null because clicks and broadcasts can arrive before the binding completes.
	 */
	private static MainUsageService mUsageService;
	/**
	 * Records whether bindService succeeded, so doUnbindService only unbinds a connection that was
	 * actually made.
	 */
	private boolean mIsBound;
	private ServiceBroadCastReceiver m_broadcastreceiver;
	private PullToRefreshScrollView usageScrollView;
	private LinearLayout usageBarLayout = null;
	private Button resetplan = null, buyplan, buynewplan, backtousage,
			adminButton, rechargeplan;
	/**
	 * Holds the single no-SIM or no-connection dialog. While it is non-null,
	 * ChecksIfSimOrConnection creates no second dialog; it returns to null when OK is tapped or
	 * when CheckForRoamingPackage cancels it.
	 */
	private AlertDialog m_AlertMessage = null;
	/**
	 * Last sync outcome, one of the SyncErrorCode values. onCreateView restores it from
	 * preferences and SetErrorCode writes it back, so a failure recorded before the fragment was
	 * recreated still drives refreshUI.
	 */
	private int m_nServerRequest_ErrorCode = SyncErrorCode.SYNC_ERROR_CODE_SUCCESS;
	/**
	 * Last id passed to DisplayView, used only so a view change is logged once rather than on
	 * every refresh. It starts at -1, which matches no UsageView id, so the first call always
	 * logs.
	 */
	private int m_nPreviousViewId = -1;
	private TextView national = null;
	private TextView roaming = null;

	/**
	 * Extra actions this fragment listens for. Other components broadcast them to ask for a
	 * redraw, for a full data reset followed by a resync, or for a plain resync.
	 */
	public final static String INTENT_NEED_UI_REFRESH = "com.selsavan.need_ui_refresh";
	public final static String INTENT_NEED_RESET_ACCOUNT = "com.selsavan.need_reset_account";
	public final static String INTENT_NEED_SYNCHRONIZATION = "com.selsavan.need_synchronization";
	public static String TAG = "Telcel";
	
	/**
	 * Preference key where 1 means the package details are expanded and 0 means collapsed.
	 * refreshUI treats a missing value as expanded.
	 */
	public static final String PACKAGE_DETAILS_EXPAND_STATE = "packageExpandState";

	/**
	 * Failure actions. The receiver maps each one to the matching SyncErrorCode through
	 * OnRequestHasFailed.
	 */
	public static final String INTENT_EVENT_AUTHENTIFICATION_HAS_FAILED = "com.selsavan.authentification_has_failed";
	public static final String INTENT_EVENT_MSISDN_RETRIEVING_HAS_FAILED = "com.selsavan.msisdn_retrieving_has_failed";
	public static final String INTENT_EVENT_SYNCHRONIZATION_HAS_FAILED = "com.selsavan.synchronization_has_failed";

	/**
	 * Event kinds passed to CheckForRoamingPackage. They tell it whether the trigger was the
	 * device roaming or airplane mode changing.
	 */
	public static class SystemEventType {

		public final static int ROAMING = 1;
		public final static int AIRPLANE_MODE = 2;

		private SystemEventType() {
		}

	}

	/**
	 * Values stored in m_nServerRequest_ErrorCode and under LAST_ERROR_CODE. With SUCCESS,
	 * refreshUI shows usage after the SIM and connection check; with the others it shows usage
	 * mainly when a plan with an allotment is cached.
	 */
	public static class SyncErrorCode {

		public static final int SYNC_ERROR_CODE_SUCCESS = 0;
		public static final int SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED = 1;
		public static final int SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED = 2;
		public static final int SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED = 3;

		private SyncErrorCode() {
		}

	}

	/**
	 * Ids for DisplayView, each selecting which layout blocks are visible. The two
	 * USAGE_AND_BUYAPLAN ids keep the usage block and add the no-history block for national or for
	 * roaming.
	 */
	public static class UsageView {

		public static final int VIEW_USAGE = 0;
		public static final int VIEW_ERROR = 1;
		public static final int VIEW_LOADING = 2;
		public static final int VIEW_BUYAPLAN = 3;
		public static final int VIEW_USAGE_AND_BUYAPLAN_FOR_NATIONAL = 4;
		public static final int VIEW_USAGE_AND_BUYAPLAN_FOR_ROAMING = 5;
		public static final int VIEW_CHECK_CONNECTION = 6;

		private UsageView() {
		}

	}
	
	/**
	 * Request code for the MSISDN input screen, matched in onActivityResult.
	 */
	private static final int REQUEST_MSISDN = 10;

	/**
	 * Keys used below. LAST_AUTHENTIFICATION_FAILED_AT is a preference holding the millisecond
	 * time read by the pull-to-refresh cooldown. LAST_REQUEST_FAILED is an option set on the
	 * UsageMeter. LAST_ERROR_CODE is a preference that persists the sync error code.
	 */
	private static final String LAST_AUTHENTIFICATION_FAILED_AT = "lastauthentfailedat";
	private static final String LAST_REQUEST_FAILED = "lastrequestfailed";
	private static final String LAST_ERROR_CODE = "lasterrorcode";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
                
		// Binding starts first so the service may already be connected when onStart calls
		// refreshUI. Until it connects, refreshUI returns early, and onServiceConnected calls it
		// again.
		doBindService();

		// The receiver is registered on the application context for every action this screen
		// reacts to, and onDestroy unregisters it through the same context. Between those calls it
		// stays active even while the fragment is not visible.
		m_broadcastreceiver = new ServiceBroadCastReceiver();
		IntentFilter filter = new IntentFilter(
				"com.selsavan.libusagemeter.usageupdated");
		filter.addAction("com.selsavan.libusagemeter.syncstart");
		filter.addAction("com.selsavan.libusagemeter.syncend");
		filter.addAction("com.telcel.activationBuyToken_received");
		filter.addAction("com.selsavan.request_input_msisdn");
		filter.addAction(INTENT_EVENT_AUTHENTIFICATION_HAS_FAILED);
		filter.addAction(INTENT_EVENT_MSISDN_RETRIEVING_HAS_FAILED);
		filter.addAction(INTENT_EVENT_SYNCHRONIZATION_HAS_FAILED);
		filter.addAction(INTENT_NEED_UI_REFRESH);
		filter.addAction(INTENT_NEED_RESET_ACCOUNT);
		filter.addAction(INTENT_NEED_SYNCHRONIZATION);
		filter.addAction("android.intent.action.AIRPLANE_MODE");
		// The service-state action name comes from TelephonyIntentsReflect rather than from a
		// framework constant.
		filter.addAction(TelephonyIntentsReflect.ACTION_SERVICE_STATE_CHANGED());
		getContext().registerReceiver(m_broadcastreceiver, filter);
	}

	/**
	 * Sets the locally counted usage of the current plan to zero and saves the meter. It then
	 * clears the error code in the fragment and the widget and redraws. Nothing happens when the
	 * service, the meter or the plan is absent.
	 */
	OnClickListener onResetPlan = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "Reset button clicked");

			if (mUsageService != null) {

				UsageMeter usage = mUsageService.getUsage();
				if (usage != null) {
					UsagePlan planLocal = GetPlan(usage);
					if (planLocal != null) {
						planLocal.UsedLocal = 0;
						usage.SaveToDB();

						SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
						WidgetCommon.SetErrorCode(GetErrorCode());
						refreshUI();
					}
				}
			}
		}
	};

	/**
	 * Shared by both buy buttons. The token request starts first, and the report event name
	 * depends on whether the device is roaming at the moment of the click.
	 */
	OnClickListener onBuyPlan = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "Buy button clicked");
                 
			// After the next sync ends, FinalizeRequestNewToken reads the "requesttokenstep"
			// option to decide whether to open the purchase view.
			Purchase.RequestNewToken(getContext(), Purchase.PurchaseOperation.BUY_NEW_TOKEN);
			
			if (Network.IsRoaming(getContext())) {
				ReportingManager
						.getInstance(getContext())
						.AddGlobalLog(
								"usage_buy_roaming_plan",
								1, true);
			} else {
				ReportingManager
						.getInstance(getContext())
						.AddGlobalLog(
								"usage_buy_national_plan",
								1, true);
			}
		}
	};

	/**
	 * Removes the NeedBuyPlan option of the current network, which IsProductNotFound reads. It
	 * then switches straight to the usage block without a full refresh.
	 */
	OnClickListener onBackToUsage = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "Back button clicked");

			if (mUsageService != null) {
				UsageMeter usage = mUsageService.getUsage();
				if (usage != null) {
					if (Network.IsRoaming(getContext())) {
						usage.RemoveOption("NeedBuyPlanRoaming");
					} else {
						usage.RemoveOption("NeedBuyPlanNational");
					}
					DisplayView(UsageView.VIEW_USAGE, "Back to Usage");
				}
			}

		}
	};

	/**
	 * Same flow as onBuyPlan, except that it requests a recharge token and logs under the balance
	 * recharge event names.
	 */
	OnClickListener onRechargePlan = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "Recharge button clicked");
			Purchase.RequestNewToken(getContext(), Purchase.PurchaseOperation.RECHARGE_NEW_TOKEN);
			if (Network.IsRoaming(getContext())) {
				ReportingManager
						.getInstance(getContext())
						.AddGlobalLog(
								"balance_recharge_roaming_plan",
								1, true);
			} else {
				ReportingManager
						.getInstance(getContext())
						.AddGlobalLog(
								"balance_recharge_national_plan",
								1, true);
			}

		}
	};

	/**
	 * Opens the purchase view directly with the configuration operation, without requesting a
	 * token first.
	 */
	OnClickListener onAdmin = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Purchase.OpenBuyView(getContext(), Purchase.PurchaseOperation.CONFIGURAR_TOKEN);
			ReportingManager
					.getInstance(getContext())
					.AddGlobalLog(
							"usage_configurar",
							1, true);

		}
	};

	/**
	 * Toggles on the block's current visibility: a shown details block collapses and a hidden one
	 * expands. ExpandPackageDetails also stores the new state so later refreshes keep it.
	 */
	OnClickListener onExpandPackageDetails = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final View block_usage_package_details = getActivity()
					.findViewById(R.id.block_usage_package_details);
			if (block_usage_package_details != null) {
				if (block_usage_package_details.isShown()) {
					ExpandPackageDetails(false, true);
				} else {
					ExpandPackageDetails(true, true);
				}
			}
		}
	};

	/**
	 * The alert seekbar works in whole megabytes while plans and alerts use bytes, hence the
	 * multiplication by 1024 * 1024. For example, progress 250 becomes 262,144,000 bytes.
	 */
	SeekBar.OnSeekBarChangeListener mSeekBarAlertChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Widened to long before multiplying, because 2048 MB or more would overflow int
			// arithmetic (2048 * 1024 * 1024 is 2^31).
			final long value = progress;
			// While the user drags, only the label is updated (first argument false), so the bar's
			// max and progress are not reset under their finger.
			refreshUIPlanAlert(false, value * 1024 * 1024, (long) seekBar.getMax() * 1024 * 1024);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// On release the plan keeps exactly one alert, the chosen value in bytes, replacing any
		// earlier ones. refreshUI then redraws from that stored alert.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final UsageMeter usage = mUsageService.getUsage();
			if (usage != null) {
				UsagePlan planLocal = GetPlan(usage);
				if (planLocal != null) {
					planLocal.ClearAlert();
					final long value = seekBar.getProgress();
					planLocal.AddAlert(value * 1024 * 1024);
				}
			}
			refreshUI();
		}
	};

	/**
	 * The two network labels. Clicking either one records the user's choice and then runs
	 * CheckIfSynchronized, which may start a sync when nothing is cached for the current network.
	 */
	private OnClickListener onNationalClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "National clicked");
			setPlanView(false, true);
			CheckIfSynchronized();
		}
	};

	private OnClickListener onRoamingClicked = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "Roaming clicked");
			setPlanView(true, true);
			CheckIfSynchronized();
		}
	};

	/**
	 * Colours the national and roaming labels: the roaming label is highlighted when
	 * Network.IsRoaming reports roaming, and the national label otherwise. It does nothing once
	 * the fragment is detached, because getActivity is then null.
	 */
	private void updateSwitchText() {
		if (getActivity() != null) {
			final int colorEnable = getResources().getColor(R.color.textBlue);
			final int colorDisable = getResources().getColor(
					R.color.tab_default);
			final TextView textview_switch_national = (TextView) getActivity()
					.findViewById(R.id.textview_switch_national);
			final TextView textview_switch_roaming = (TextView) getActivity()
					.findViewById(R.id.textview_switch_roaming);

			if (textview_switch_national != null
					&& textview_switch_roaming != null) {

				boolean isChecked = false;
				if (Network.IsRoaming(getContext())) {
					isChecked = true;
				}

				textview_switch_national
						.setTextColor(isChecked ? colorDisable : colorEnable);
				textview_switch_roaming
						.setTextColor(isChecked ? colorEnable : colorDisable);
			}
		}
	}

	/**
	 * bSave is true only for user clicks; the choice is then stored as 1 (roaming) or 0 (national)
	 * under "switchdomesticroaming". A report event is logged on every call, including the one
	 * from onCreateView.
	 */
	private void setPlanView(boolean bRoaming, boolean bSave) {

		if (bSave) {
			PreferencesUtils.setGenericLongPref(getContext(),
					"switchdomesticroaming",
					bRoaming ? 1 : 0);

			if (bRoaming) {
				Log.d(TAG, "Roaming is selected");
			} else {
				Log.d(TAG, "National is selected");
			}
		}

		ReportingManager
				.getInstance(getContext())
				.AddGlobalLog(
						bRoaming ? "usage_feature_roaming_selected"
								: "usage_feature_domestic_selected",
						1, true);

		// The label colours follow Network.IsRoaming, not bRoaming, so they always show the
		// network in use.
		updateSwitchText();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout, wires listeners and applies fonts; refreshUI fills in the data
		// once the view and the service both exist. Buttons are looked up without null checks, so
		// the layout must contain all of them.
		View view = inflater.inflate(R.layout.page_usage, container, false);
		final SeekBar seekBar_alert = (SeekBar) view
				.findViewById(R.id.seekBar_alert);

		if (seekBar_alert != null) {
			seekBar_alert.setOnSeekBarChangeListener(mSeekBarAlertChange);
		}

		usageScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.usage_scrollview);

		// Pull-to-refresh goes to onRefreshListener, which decides whether to start a sync.
		usageScrollView.setOnRefreshListener(onRefreshListener);

		usageBarLayout = (LinearLayout) view
				.findViewById(R.id.usage_bar_layout);

		resetplan = (Button) view.findViewById(R.id.resetplan);
		resetplan.setOnClickListener(onResetPlan);

		buyplan = (Button) view.findViewById(R.id.buyplan);
		buyplan.setOnClickListener(onBuyPlan);

		buynewplan = (Button) view.findViewById(R.id.buynewplan);
		// Both buy buttons share one handler.
		buynewplan.setOnClickListener(onBuyPlan);

		backtousage = (Button) view.findViewById(R.id.backtousage);
		backtousage.setOnClickListener(onBackToUsage);

		rechargeplan = (Button) view.findViewById(R.id.recharge);
		rechargeplan.setOnClickListener(onRechargePlan);

		adminButton = (Button) view.findViewById(R.id.adminButton);
		adminButton.setOnClickListener(onAdmin);

		national = (TextView) view.findViewById(R.id.textview_switch_national);

		roaming = (TextView) view.findViewById(R.id.textview_switch_roaming);

		final TextView textview_usage_moreinfo = (TextView) view
				.findViewById(R.id.textview_usage_moreinfo);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_moreinfo, FontHelper.FontType.SEMI_BOLD);

		FontHelper.getInstance(getContext()).setButtonFont(resetplan, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(getContext()).setButtonFont(buyplan, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(getContext()).setButtonFont(rechargeplan, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(getContext()).setButtonFont(backtousage, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(getContext()).setButtonFont(buynewplan, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(getContext()).setButtonFont(adminButton, FontHelper.FontType.REGULAR);

		final TextView textview_usage_detailusage = (TextView) view
				.findViewById(R.id.textview_usage_detailusage);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_detailusage, FontHelper.FontType.SEMI_BOLD);

		final TextView text_usage_detailplan = (TextView) view
				.findViewById(R.id.text_usage_detailplan);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_detailplan, FontHelper.FontType.SEMI_BOLD);

		final TextView textview_usage_used = (TextView) view
				.findViewById(R.id.textview_usage_used);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_used, FontHelper.FontType.REGULAR);

		final TextView text_usage_available = (TextView) view
				.findViewById(R.id.text_usage_available);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_available, FontHelper.FontType.REGULAR);

		final TextView text_internet_sharing = (TextView) view
				.findViewById(R.id.text_internet_sharing);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_internet_sharing, FontHelper.FontType.SEMI_BOLD);

		final TextView text_usage_text_usedroaming = (TextView) view
				.findViewById(R.id.text_usage_text_usedroaming);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_text_usedroaming, FontHelper.FontType.REGULAR);

		final ImageView imageView_expand_package_details = (ImageView) view
				.findViewById(R.id.imageView_expand_package_details);
		if (imageView_expand_package_details != null) {
			imageView_expand_package_details
					.setOnClickListener(onExpandPackageDetails);
		}

		final boolean bViewRoaming = Network.IsRoaming(getContext());
		// Called with bSave false so that opening the screen does not overwrite the stored choice.
		setPlanView(bViewRoaming, false);

		if (national != null) {
			FontHelper.getInstance(getContext()).setTextviewFont(national, FontHelper.FontType.SEMI_BOLD);
			national.setOnClickListener(onNationalClicked);
		}
		if (roaming != null) {
			FontHelper.getInstance(getContext()).setTextviewFont(roaming, FontHelper.FontType.SEMI_BOLD);
			roaming.setOnClickListener(onRoamingClicked);
		}

		final TextView nohistorybuying_nationalplan = (TextView) view
				.findViewById(R.id.nohistorybuying_nationalplan);
		FontHelper.getInstance(getContext()).setTextviewFont(
				nohistorybuying_nationalplan, FontHelper.FontType.SEMI_BOLD);

		final TextView nohistory_title = (TextView) view
				.findViewById(R.id.nohistory_title_nationalplan);
		FontHelper.getInstance(getContext()).setTextviewFont(nohistory_title, FontHelper.FontType.SEMI_BOLD);

		if (nohistorybuying_nationalplan != null) {
			nohistorybuying_nationalplan
					.setText(getString(R.string.usage_no_history_buy_plan));
		}

		final TextView nohistorybuying_roamingplan = (TextView) view
				.findViewById(R.id.nohistorybuying_roamingplan);
		FontHelper.getInstance(getContext()).setTextviewFont(
				nohistorybuying_roamingplan, FontHelper.FontType.SEMI_BOLD);

		final TextView textview_usage_loading = (TextView) view
				.findViewById(R.id.textview_usage_loading);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_loading, FontHelper.FontType.SEMI_BOLD);

		// Restores the error code saved by SetErrorCode, defaulting to success when none was
		// saved.
		m_nServerRequest_ErrorCode = PreferencesUtils.getGenericIntPref(
				getContext(), LAST_ERROR_CODE, SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
		
		return view;
	}

	/**
	 * Pull-to-refresh handler. Every path dismisses the spinner except the one that switches to
	 * the usage block; there the syncend broadcast later calls onRefreshComplete.
	 */
	PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			Log.d(TAG, "PullToRefresh action fired.");

			// 300000 ms is five minutes. If an authentication failure was recorded less than that
			// ago, no sync is attempted and the failure view is shown again. For example, a
			// failure stamped 120,000 ms ago gives an lDelta of 120000, which is below 300000.
			final long lduration = 300000L;
			final long llastCheck = PreferencesUtils.getGenericLongPref(
					getActivity(), LAST_AUTHENTIFICATION_FAILED_AT, 0);
			final long lDelta = System.currentTimeMillis() - llastCheck;
			if (lDelta < (lduration)) {
				SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED);
				WidgetCommon.SetErrorCode(GetErrorCode());
				usageScrollView.onRefreshComplete();
				refreshUI();
				return;
			}

			// The error code is cleared before starting, so refreshUI does not keep showing an old
			// failure while the new sync runs.
			if (mUsageService != null) {
				SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
				WidgetCommon.SetErrorCode(GetErrorCode());
				final boolean bResult = mUsageService.startSynchro();

				// startSynchro returning false means the sync could not start, so the
				// check-connection block is shown instead.
				if (!bResult) {
					usageScrollView.onRefreshComplete();
					DisplayView(UsageView.VIEW_CHECK_CONNECTION,
							"OnRefreshListener()");
				} else {
					// With a cached allotment, the usage block stays visible during the sync.
					// Without one, the spinner is dismissed and the result waits for the syncend
					// broadcast.
					boolean bViewUsage = false;
					UsageMeter usage = mUsageService.getUsage();
					if (usage != null) {
						UsagePlan planLocal = GetPlan(usage);
						if (planLocal != null) {
							if (planLocal.Alloted > 0) {
								bViewUsage = true;
							}
						}
					}

					if (bViewUsage) {
						DisplayView(UsageView.VIEW_USAGE, "OnRefreshListener()");
					} else {
						usageScrollView.onRefreshComplete();
					}

					ReportingManager
							.getInstance(getContext())
							.AddGlobalLog(
									"usage_feature_usage_plan_requested",
									1, true);

				}
			} else {
				// With no bound service there is nothing to sync, so only the spinner is
				// dismissed.
				usageScrollView.onRefreshComplete();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The screen is redrawn each time the fragment starts. Before the service connects, this
		// call returns immediately.
		refreshUI();
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate. The receiver must be unregistered through the same application context
		// it was registered on.
		super.onDestroy();
		getContext().unregisterReceiver(m_broadcastreceiver);
		m_broadcastreceiver = null;
		doUnbindService();
	}

	/**
	 * Starts a sync only when nothing usable is cached for the current network (see IsCacheEmpty)
	 * and no buy token is stored for it. It shows the loading block while that sync runs; in every
	 * other case, including a sync that fails to start, it just redraws.
	 */
	private void CheckIfSynchronized() {

		if (mUsageService != null) {
			UsageMeter usage = mUsageService.getUsage();
			if (usage != null) {
				String strNetwork = "National";

				if (Network.IsRoaming(getContext())) {
					strNetwork = "Roaming";
				}

				String token = getBuyToken(usage);

				if (IsCacheEmpty()
						&& (token == null || token.isEmpty())) {

					Log.d(TAG, strNetwork + " plan is unknown, Sync started.");

					if (mUsageService.startSynchro()) {
						DisplayView(UsageView.VIEW_LOADING,
								"plan is unknown, Sync started");
					} else {
						refreshUI();
					}

				} else {
					refreshUI();
				}
			}
		}
	}

	/**
	 * While roaming, it first runs the roaming check, which cancels any error dialog and redraws.
	 * The screen is then redrawn again here, so a roaming device gets two refreshes.
	 */
	public void OnBuyTokenReceived() {

		Log.d(TAG, "Buy token event received.");

		if (NetworkUtils.isRoaming(getContext())) {
			CheckForRoamingPackage(SystemEventType.ROAMING, true);
		}

		refreshUI();
	}

	/**
	 * Opens the MSISDN input screen; its result returns through onActivityResult.
	 */
	public void OnRequestMsisdn() {
		final Intent intent = new Intent(getActivity(), InputMsisdnActivity.class);
		startActivityForResult(intent, REQUEST_MSISDN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A "msisdn_received" broadcast is always sent, whether or not the user entered a number.
		// The "msisdn" extra is added only for a successful result with a non-empty value, so
		// receivers can detect cancellation by its absence.
		final Intent codeIntent = new Intent("com.selsavan.msisdn_received");
		
		if (resultCode == InputMsisdnActivity.RESULT_OK && requestCode == REQUEST_MSISDN && data.hasExtra("msisdn")){
			final String result = data.getExtras().getString("msisdn");
			if (result != null && !result.isEmpty()) {
				codeIntent.putExtra("msisdn", result);
			}
		}
		
		getContext().sendBroadcast(codeIntent);
	}
	
	/**
	 * Records the failure code and logs an error report only for synchronization failures. It
	 * marks the meter with the LAST_REQUEST_FAILED option when a meter exists, then redraws so
	 * refreshUI can choose the failure view.
	 */
	public void OnRequestHasFailed(int codeErr) {

		SetErrorCode(codeErr);
		UsageMeter usage = null;

		if (mUsageService != null) {
			usage = mUsageService.getUsage();
		}

		if (GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED) {
			ReportingManager
					.getInstance(getContext())
					.AddErrorLog(
							"usage_feature_usage_plan_request_failed");
		}

		if (usage != null) {
			usage.AddOption(LAST_REQUEST_FAILED, true);
		}

		refreshUI();

	}

	/**
	 * Leaving airplane mode triggers the roaming check; entering it clears any roaming
	 * notification.
	 */
	public void OnAirPlaneModeChanged(Context context) {
		final boolean bAirplaneMode = NetworkUtils.isAirPlaneMode(context);
		if (!bAirplaneMode) {
			CheckForRoamingPackage(SystemEventType.AIRPLANE_MODE, false);
		} else {
			NotificationUtils.ClearRoamingAlert(context);
		}
	}

	/**
	 * Acts only when a mobile data connection exists: roaming triggers the roaming check, and
	 * otherwise the roaming notification is cleared. Service-state changes without data are
	 * ignored.
	 */
	public void OnServiceStateChanged(Context context) {
		if (NetworkUtils.isDataConnection(context)) {
			final boolean bRoaming = NetworkUtils.isRoaming(context);
			if (bRoaming) {
				CheckForRoamingPackage(SystemEventType.ROAMING, true);
			} else {
				NotificationUtils.ClearRoamingAlert(context);
			}
		}
	}

	/**
	 * Sends each registered action to one handler. Receivers registered without a handler run on
	 * the main thread, so the view updates the handlers make are allowed here.
	 */
	public class ServiceBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.selsavan.libusagemeter.syncstart")) {
				Log.d(TAG, "Sync start event received");
			} else if (intent.getAction().equals(
					"com.selsavan.libusagemeter.syncend")) {

				// The spinner is dismissed first. FinalizeRequestNewToken may then open the
				// purchase view for a pending token step, and the screen is redrawn here only when
				// it returns false.
				Log.d(TAG, "Sync end event received");
				if (usageScrollView != null) {
					usageScrollView.onRefreshComplete();
				}

				final boolean bResult = FinalizeRequestNewToken();
				if (!bResult) {
					refreshUI();
				}

			} else if (intent.getAction().equals(
					"com.telcel.activationBuyToken_received")) {
				OnBuyTokenReceived();
			} else if (intent.getAction().equals(
					"com.selsavan.request_input_msisdn")) {
				OnRequestMsisdn();
			} else if (intent.getAction().equals(
					INTENT_EVENT_AUTHENTIFICATION_HAS_FAILED)) {
				OnRequestHasFailed(SyncErrorCode.SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED);
			} else if (intent.getAction().equals(
					INTENT_EVENT_MSISDN_RETRIEVING_HAS_FAILED)) {
				OnRequestHasFailed(SyncErrorCode.SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED);
			} else if (intent.getAction().equals(
					INTENT_EVENT_SYNCHRONIZATION_HAS_FAILED)) {
				OnRequestHasFailed(SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED);
			} else if (intent.getAction().equals(INTENT_NEED_UI_REFRESH)) {
				refreshUI();
			} else if (intent.getAction().equals(INTENT_NEED_RESET_ACCOUNT)) {
				resetAccount();
			} else if (intent.getAction().equals(INTENT_NEED_SYNCHRONIZATION)) {
				forceSynchronization();
			} else if (intent.getAction().equals(
					"com.selsavan.libusagemeter.usageupdated")) {
				Log.d(TAG, "Usage updated event received");
				refreshUI();
			} else if (intent.getAction().equals(
					"android.intent.action.AIRPLANE_MODE")) {
				OnAirPlaneModeChanged(context);
			} else if (intent.getAction().equals(
					TelephonyIntentsReflect.ACTION_SERVICE_STATE_CHANGED())) {
				OnServiceStateChanged(context);
			}

		}
	}

	private Context getContext() {
		// Returns the application context, which outlives the activity. The fragment must be
		// attached, because getActivity is dereferenced.
		return getActivity().getApplicationContext();
	}

	/**
	 * Maps the current error code to its constant name for log text; an unknown code gives an
	 * empty string.
	 */
	private String ServerRequestErrorCodetoString() {

		String strErrorCode = "";

		switch (GetErrorCode()) {

		case SyncErrorCode.SYNC_ERROR_CODE_SUCCESS:
			strErrorCode = "SYNC_ERROR_CODE_SUCCESS";
			break;
		case SyncErrorCode.SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED:
			strErrorCode = "SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED";
			break;

		case SyncErrorCode.SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED:
			strErrorCode = "SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED";
			break;

		case SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED:
			strErrorCode = "SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED";
			break;
		}

		return strErrorCode;

	}

	/**
	 * Shows one of the main blocks (usage, error, loading, buy-a-plan, check-connection) and sets
	 * the two no-history blocks according to the id. The log banner is written only when the id
	 * differs from the previous call. An unknown id changes no visibility but is still stored;
	 * getView must be non-null and every block must exist in the layout.
	 */
	private void DisplayView(int viewId, String strTitle) {

		if (viewId != m_nPreviousViewId) {
			Log.d(TAG, "****************************************************");
			Log.d(TAG, "Called by : " + strTitle);

			switch (viewId) {

			case UsageView.VIEW_USAGE:
				Log.d(TAG, "DisplayView( VIEW_USAGE )");
				break;
			case UsageView.VIEW_ERROR:
				Log.d(TAG, "DisplayView( VIEW_ERROR )");
				break;
			case UsageView.VIEW_LOADING:
				Log.d(TAG, "DisplayView( VIEW_LOADING )");
				break;
			case UsageView.VIEW_BUYAPLAN:
				Log.d(TAG, "DisplayView( VIEW_BUYAPLAN )");
				break;
			case UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_NATIONAL:
				Log.d(TAG,
						"DisplayView( VIEW_USAGE_AND_BUYAPLAN_FOR_NATIONAL )");
				break;
			case UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_ROAMING:
				Log.d(TAG, "DisplayView( VIEW_USAGE_AND_BUYAPLAN_FOR_ROAMING )");
				break;
			case UsageView.VIEW_CHECK_CONNECTION:
				Log.d(TAG, "DisplayView( VIEW_CHECK_CONNECTION )");
				break;
			default:

				Log.d(TAG, "DisplayView(): Unknown id:" + viewId);
			}

			Log.d(TAG, "****************************************************");
		}

		final View view = getView();

		final View view_block_usage = view.findViewById(R.id.block_usage);
		final View view_block_error = view.findViewById(R.id.block_error);
		final View view_block_loading = view
				.findViewById(R.id.block_loading);
		final View view_block_buyaplan = view
				.findViewById(R.id.block_buyaplan);
		final View view_block_checkConnection = view
				.findViewById(R.id.block_checkconnection);

		final View block_nohistorybuyaplan_roaming = view
				.findViewById(R.id.block_nohistorybuyaplan_roaming);
		final View block_nohistorybuyaplan_national = view
				.findViewById(R.id.block_nohistorybuyaplan_national);

		// In the two USAGE_AND_BUYAPLAN branches below, the usage block stays visible and one
		// no-history block is added to it.
		if (viewId == UsageView.VIEW_USAGE) {
			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.VISIBLE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.GONE);
			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);
		} else if (viewId == UsageView.VIEW_ERROR) {
			view_block_error.setVisibility(View.VISIBLE);
			view_block_usage.setVisibility(View.GONE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.GONE);
			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);

			final TextView text_usage_nosim = (TextView) view
					.findViewById(R.id.text_usage_nosim);

			if (text_usage_nosim != null) {
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_nosim, FontHelper.FontType.REGULAR);
			}

		} else if (viewId == UsageView.VIEW_LOADING) {
			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.GONE);
			view_block_loading.setVisibility(View.VISIBLE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.GONE);
			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);
		} else if (viewId == UsageView.VIEW_BUYAPLAN) {
			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.GONE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.VISIBLE);
			view_block_checkConnection.setVisibility(View.GONE);

			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);

		} else if (viewId == UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_ROAMING) {

			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.VISIBLE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.GONE);

			block_nohistorybuyaplan_roaming.setVisibility(View.VISIBLE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);

		} else if (viewId == UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_NATIONAL) {

			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.VISIBLE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.GONE);

			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.VISIBLE);

		} else if (viewId == UsageView.VIEW_CHECK_CONNECTION) {
			view_block_error.setVisibility(View.GONE);
			view_block_usage.setVisibility(View.GONE);
			view_block_loading.setVisibility(View.GONE);
			view_block_buyaplan.setVisibility(View.GONE);
			view_block_checkConnection.setVisibility(View.VISIBLE);
			block_nohistorybuyaplan_roaming.setVisibility(View.GONE);
			block_nohistorybuyaplan_national.setVisibility(View.GONE);

			final TextView text_connection_error_no_data_title = (TextView) view
					.findViewById(R.id.text_connection_error_no_data_title);
			if (text_connection_error_no_data_title != null) {
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_connection_error_no_data_title, FontHelper.FontType.REGULAR);
			}

			final TextView text_connection_error_no_data_message = (TextView) view
					.findViewById(R.id.text_connection_error_no_data_message);
			if (text_connection_error_no_data_message != null) {
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_connection_error_no_data_message, FontHelper.FontType.REGULAR);
			}

		}

		// Stored after switching, so the next call with the same id skips the log banner.
		m_nPreviousViewId = viewId;

	}

	/**
	 * Shows or hides the details block, swaps the toggle icon between expand and collapse,
	 * persists the state, and enables or disables the toggle. It looks the views up through the
	 * activity and does nothing when the block is absent from the current layout.
	 */
	private void ExpandPackageDetails(boolean bExpand, boolean bEnabled) {
		final View block_usage_package_details = getActivity().findViewById(
				R.id.block_usage_package_details);
		if (block_usage_package_details != null) {
			final ImageView img = (ImageView) getActivity().findViewById(
					R.id.imageView_expand_package_details);
			if (!bExpand) {
				block_usage_package_details.setVisibility(View.GONE);
				if (img != null) {
					img.setBackgroundResource(R.drawable.expand);
				}
			} else {
				block_usage_package_details.setVisibility(View.VISIBLE);
				if (img != null) {
					img.setBackgroundResource(R.drawable.collapse);
				}
			}

			PreferencesUtils.setGenericIntPref(getActivity(),
					PACKAGE_DETAILS_EXPAND_STATE, bExpand ? 1 : 0);
			if (img != null) {
				img.setEnabled(bEnabled);
			}
		}
	}

	/**
	 * Requests a sync without changing the view; the syncstart and syncend broadcasts drive the
	 * redraw.
	 */
	private void forceSynchronization() {
		if (mUsageService != null) {
			mUsageService.startSynchro();
		}
	}

	/**
	 * Wipes all stored usage data and resyncs at once. Without a meter, nothing is reset or
	 * synced.
	 */
	private void resetAccount() {
		UsageMeter usage = mUsageService != null ? mUsageService.getUsage() : null;

		if (usage != null) {
			usage.ResetAllData();
			mUsageService.startSynchro();
		}
	}

	/**
	 * Returns false when no SIM is present, or when a SIM is present, airplane mode is off, and
	 * neither mobile data nor Wi-Fi is connected. Airplane mode with a SIM therefore passes. On
	 * failure it sets the inline error text and shows a modal dialog with the matching title and
	 * message.
	 */
	private boolean ChecksIfSimOrConnection(final FragmentActivity fragment) {

		boolean bResult = true;
		boolean bErrNoSim = false;
		boolean bErrNoConnection = false;

		if (!NetworkUtils.isSIMCardPresent(fragment)) {
			bErrNoSim = true;
		} else {

			if (!NetworkUtils.isAirPlaneMode(fragment)) {
				final boolean bIsDataConnection = NetworkUtils
						.isDataConnection(fragment);
				final boolean bIsWifiConnection = NetworkUtils
						.isWiFiConnected(fragment);

				if (!bIsDataConnection && !bIsWifiConnection) {
					bErrNoConnection = true;
				}
			}
		}

		if (bErrNoSim || bErrNoConnection) {

			bResult = false;
			final TextView text_usage_nosim = (TextView) fragment
					.findViewById(R.id.text_usage_nosim);

			if (text_usage_nosim != null) {
				if (bErrNoSim) {
					text_usage_nosim.setText(getString(R.string.usage_nosim));
				} else {
					text_usage_nosim
							.setText(getString(R.string.usage_nonetwork));
				}
			}

			// Title and message default to the no-SIM pair and switch to the no-connection pair.
			// The two errors never hold together, because the connection check runs only when a
			// SIM is present.
			int titleId = R.string.usage_nosim_message_title;
			String strMessage = getString(R.string.usage_nosim_message);

			if (bErrNoConnection) {
				titleId = R.string.usage_noconnection_message_title;
				strMessage = getString(R.string.usage_noconnection_message);
			}

			// Only one dialog at a time: while one is showing, repeated refreshes update the
			// inline text but build no new dialog.
			if (m_AlertMessage == null) {

				final LayoutInflater inflater = fragment.getLayoutInflater();
				final View dlgview = inflater.inflate(
						R.layout.dialog_show_error,
						(ViewGroup) fragment.findViewById(R.id.dialog_layout_root));

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						fragment);

				builder.setView(dlgview);
				// Back and outside taps cannot cancel the dialog, so the OK button is the only way
				// to close it. The OK handler is also where the field is reset, which allows a
				// later dialog.
				builder.setTitle(titleId).setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void	onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										m_AlertMessage = null;
									}
								});

				// A custom title view lets the title use the app font.
				final View viewTitle = inflater.inflate(
						R.layout.layout_dialog_title, null);
				final TextView textviewTitle = (TextView) viewTitle.findViewById(R.id.textviewTitle);
				if (textviewTitle != null) {
					FontHelper.getInstance(fragment).setTextviewFont(
							textviewTitle, FontHelper.FontType.SEMI_BOLD);
					textviewTitle.setText(titleId);
				}
				builder.setCustomTitle(viewTitle);

				m_AlertMessage = builder.create();

				final TextView textViewMessage = (TextView) dlgview.findViewById(R.id.textViewMessage);
				if (textViewMessage != null) {
					FontHelper
							.getInstance(fragment)
							.setTextviewFont(textViewMessage, FontHelper.FontType.REGULAR);
					textViewMessage.setText(strMessage);
				}

				m_AlertMessage.show();

			}
		}

		Log.d(TAG, "ChecksIfSimOrConnection()=" + bResult);

		return bResult;
	}

	/**
	 * Returns value over max as a whole-number percentage followed by " %". DecimalFormat("###")
	 * rounds half-even, so 300 of 1000 gives "30 %" and 2 of 3 gives "67 %". The only caller
	 * passes max above 0.
	 */
	private String CalcPercent(double value, double max) {

		final double result = (value / max) * 100;
		final DecimalFormat df = new DecimalFormat("###");
		final String s = df.format(result);

		return s + " %";
	}

	/**
	 * Draws the alert seekbar label and, when updateseekbar is true, also resets the bar's range
	 * and position. alertvalue and max are in bytes, while the bar is set in whole megabytes; for
	 * example, 157,286,400 bytes becomes progress 150 after two divisions by 1024.
	 */
	private void refreshUIPlanAlert(boolean updateseekbar, long alertvalue,
			long max) {

		// Clamped so the label never exceeds 100 %; an alert above the allotment is shown as 100
		// %.
		if (alertvalue > max) {
			alertvalue = max;
		}

		Log.d(TAG, "refreshUIPlanAlert: update=" + updateseekbar
				+ ", alert value=" + alertvalue + ", max=" + max);

		final TextSeekBar seekBar_alert = (TextSeekBar) getView().findViewById(
				R.id.seekBar_alert);
		if (updateseekbar) {
			seekBar_alert.setMax((int) (max / 1024 / 1024));
			seekBar_alert.setProgress((int) (alertvalue / 1024 / 1024));
		}

		// A zero alert or zero max shows the disabled text instead of a percentage, which also
		// keeps CalcPercent from dividing by zero.
		if (alertvalue > 0 && max > 0) {
			seekBar_alert.setText(getString(R.string.usage_alertvalue) + "\n"
					+ CalcPercent(alertvalue, max));
		} else {
			seekBar_alert.setText(getString(R.string.usage_alertvalue) + "\n"
					+ getString(R.string.global_disabled));
		}

		seekBar_alert.setFont(FontHelper.getInstance(getContext()).getFontRegular(getContext()),
				9);

	}

	/**
	 * Shows the plan name above the usage bar. An empty name hides the label, though the
	 * local-usage string is still written into it.
	 */
	private void DisplayPlanName(View view, UsagePlan planLocal) {
		final TextView block_usage_local_planname = (TextView) view
				.findViewById(R.id.block_usage_local_planname);

		if (TextUtils.isEmpty(planLocal.Name)) {
			block_usage_local_planname.setVisibility(View.GONE);
			block_usage_local_planname.setText(getString(R.string.usage_localusage));
		} else {
			block_usage_local_planname.setVisibility(View.VISIBLE);
			block_usage_local_planname.setText(planLocal.Name);
		}

		FontHelper.getInstance(getContext()).setTextviewFont(
				block_usage_local_planname, FontHelper.FontType.SEMI_BOLD);
	}

	/**
	 * Puts the plan's first stored alert on the seekbar. An alert above the allotment is replaced
	 * in the plan by one equal to the allotment; the bar still receives the old value, but
	 * refreshUIPlanAlert clamps it to max. With Alloted at or below 0, the bar range falls back to
	 * 100 MB, that is 104,857,600 bytes.
	 */
	private void DisplayAlertBar(View view, final UsageMeter usage,
			UsagePlan planLocal) {
		final List<Long> alerts = planLocal.GetAlerts();

		if (alerts.size() > 0) {
			final long alertvalue = alerts.get(0);
			Log.d(TAG, "Set alert :" + alertvalue);

			if (alertvalue > planLocal.Alloted) {
				Log.d(TAG, "Reset alert for :" + planLocal.Alloted);
				planLocal.ClearAlert();
				planLocal.AddAlert(planLocal.Alloted);
			}

			refreshUIPlanAlert(true, alertvalue,
					((planLocal.Alloted) <= 0 ? (100 * 1024 * 1024)
							: planLocal.Alloted));

		} else {
			// With no alert stored, one at the full allotment is added. The label then shows 100
			// %, or shows disabled when the allotment is 0.
			planLocal.AddAlert(planLocal.Alloted);
			refreshUIPlanAlert(true, planLocal.Alloted, planLocal.Alloted);
		}
	}

	/**
	 * Fills the progress bar with the used percentage, clamped to 100, and forced to 100 when the
	 * current network's NeedBuyPlan option is set. Above 80 the bar is red, above 60 yellow, and
	 * otherwise the default style; for example, 75 % is yellow and 81 % is red.
	 */
	private void DisplayProgressBar(View view, UsageMeter usage,
			UsagePlan planLocal) {
		final TextProgressBar block_usage_local_planprogress = (TextProgressBar) view
				.findViewById(R.id.block_usage_local_planprogress);

		final boolean bProductNotFound = IsProductNotFound(usage);

		block_usage_local_planprogress.setVisibility(View.VISIBLE);
		block_usage_local_planprogress.setMax(100);

		int usagePercent = getUsedTotalPercent(usage, planLocal);

		if (usagePercent > 100) {
			usagePercent = 100;
		}

		if (bProductNotFound) {
			usagePercent = 100;
		}
		
		block_usage_local_planprogress.setFont(FontHelper.getInstance(getContext())
				.getFontRegular(getContext()));

		// The current drawable's bounds are saved and put on the replacement, because a newly set
		// drawable starts with empty bounds and would otherwise draw at the wrong size until the
		// next layout.
		final Rect bounds = block_usage_local_planprogress
				.getProgressDrawable().getBounds();

		if (usagePercent > 80) {
			block_usage_local_planprogress.setProgressDrawable(getResources()
					.getDrawable(R.drawable.progress_style_red));
		} else if (usagePercent > 60) {
			block_usage_local_planprogress.setProgressDrawable(getResources()
					.getDrawable(R.drawable.progress_style_yellow));
		} else {
			block_usage_local_planprogress.setProgressDrawable(getResources()
					.getDrawable(R.drawable.progress_style));
		}

		block_usage_local_planprogress.getProgressDrawable().setBounds(bounds);

		// Setting 0 first makes the next call a real change, so the bar redraws with the new
		// drawable even when the percentage equals the previous one.
		block_usage_local_planprogress.setProgress(0);
		block_usage_local_planprogress.setProgress(usagePercent);
		// The text shows used megabytes. When a shared package is active, the figure excludes
		// local usage (see the helpers at the end).
		block_usage_local_planprogress
				.setText(getUsedTotalMBNoDecimalString(usage, planLocal));

		final TextView textview_zeropercent = (TextView) view
				.findViewById(R.id.textview_zeropercent);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_zeropercent, FontHelper.FontType.REGULAR);

		final TextView textview_centpercent = (TextView) view
				.findViewById(R.id.textview_centpercent);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_centpercent, FontHelper.FontType.REGULAR);

	}
	
	/**
	 * Fills the optional balance rows from meter options: bonus megabytes, mixed balance, airtime
	 * and bonus airtime. A row is hidden when its option is empty, and the two bonus rows also
	 * when their value is 0. bonusMb and bonusAirTime must parse as numbers, since
	 * Double.parseDouble throws on other text.
	 */
	private void DisplayBalance(View view, UsageMeter usage) {

		final String strsubscriberType = usage.GetOptionString("type", "");

		final View block_usage_local_planbonus = view
				.findViewById(R.id.block_usage_local_bonusmb);
		final String strBonusMb = usage.GetOptionString("bonusMb", "");
		if (!strBonusMb.isEmpty()) {
			final double dValue = Double.parseDouble(strBonusMb);
			if (dValue == 0) {
				block_usage_local_planbonus.setVisibility(View.GONE);
			} else {
				block_usage_local_planbonus.setVisibility(View.VISIBLE);

				final TextView text_usage_local_planbonus = (TextView) view
						.findViewById(R.id.text_usage_local_bonusmb);
				// Bonus megabytes are truncated to whole MB before conversion to bytes. For
				// example, "1.5" becomes 1 MB, that is 1,048,576 bytes, which
				// UsagePlan.GetDataString then formats.
				text_usage_local_planbonus.setText(UsagePlan.GetDataString(
						((long) dValue) * 1024 * 1024, 0, 2));
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_local_planbonus, FontHelper.FontType.REGULAR);
				final TextView text_usage_bonus = (TextView) view
						.findViewById(R.id.text_usage_bonusmb);
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_bonus, FontHelper.FontType.REGULAR);

			}
		} else {
			block_usage_local_planbonus.setVisibility(View.GONE);
		}

		final View layout_usage_usage_balance_mix = view
				.findViewById(R.id.layout_usage_usage_balance_mix);
		final String strmixedInternetBalance = usage.GetOptionString(
				"mixedBalance", "");
		if (!strmixedInternetBalance.isEmpty()) {

			// The mixed balance row appears only for subscriber types other than prepaid and
			// postpaid (case-insensitive), prefixed with "$ ".
			if (strsubscriberType.equalsIgnoreCase("prepaid")
					|| strsubscriberType.equalsIgnoreCase("postpaid")) {
				layout_usage_usage_balance_mix.setVisibility(View.GONE);
			} else {
				layout_usage_usage_balance_mix.setVisibility(View.VISIBLE);

				final String mixedInternetBalance = "$ "
						+ strmixedInternetBalance;
				final TextView usage_balance_internet = (TextView) view
						.findViewById(R.id.usage_balance_mix);
				usage_balance_internet.setText(mixedInternetBalance);
				FontHelper.getInstance(getContext()).setTextviewFont(
						usage_balance_internet, FontHelper.FontType.REGULAR);

				final TextView textview_usage_balance_internet = (TextView) view
						.findViewById(R.id.textview_usage_balance_mix);
				FontHelper.getInstance(getContext()).setTextviewFont(
						textview_usage_balance_internet, FontHelper.FontType.REGULAR);
			}
		} else {
			layout_usage_usage_balance_mix.setVisibility(View.GONE);
		}

		final View layout_usage_airtime = view
				.findViewById(R.id.layout_usage_airtime);
		final String strAirTime = usage.GetOptionString("airTime", "");
		// Airtime is shown as stored text after "$ ". Unlike the bonus rows it is not parsed, so a
		// value of 0 is still shown.
		if (!strAirTime.isEmpty()) {
			layout_usage_airtime.setVisibility(View.VISIBLE);

			final TextView usage_usage_airtime = (TextView) view
					.findViewById(R.id.usage_usage_airtime);
			final String AirTime = "$ " + strAirTime;
			usage_usage_airtime.setText(AirTime);
			FontHelper.getInstance(getContext()).setTextviewFont(
					usage_usage_airtime, FontHelper.FontType.REGULAR);

			final TextView textview_usage_airtime = (TextView) view
					.findViewById(R.id.textview_usage_airtime);
			FontHelper.getInstance(getContext()).setTextviewFont(
					textview_usage_airtime, FontHelper.FontType.REGULAR);

		} else {
			layout_usage_airtime.setVisibility(View.GONE);
		}

		final View layout_usage_bonus_airtime = view
				.findViewById(R.id.layout_usage_bonus_airtime);
		final String strbonusAirTime = usage.GetOptionString("bonusAirTime", "");
		if (!strbonusAirTime.isEmpty()) {

			if (Double.parseDouble(strbonusAirTime) == 0) {
				layout_usage_bonus_airtime.setVisibility(View.GONE);
			} else {
				layout_usage_bonus_airtime.setVisibility(View.VISIBLE);

				final TextView usage_usage_bonus_airtime = (TextView) view
						.findViewById(R.id.usage_bonus_airtime);

				final String bonusAirTime = "$ " + strbonusAirTime;
				usage_usage_bonus_airtime.setText(bonusAirTime);
				FontHelper.getInstance(getContext()).setTextviewFont(
						usage_usage_bonus_airtime, FontHelper.FontType.REGULAR);

				final TextView textview_usage_bonus_airtime = (TextView) view
						.findViewById(R.id.textview_usage_bonus_airtime);
				FontHelper.getInstance(getContext()).setTextviewFont(
						textview_usage_bonus_airtime, FontHelper.FontType.REGULAR);
			}
		} else {
			layout_usage_bonus_airtime.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the usage block for a plan with cached data: the used amount, the available amount,
	 * and which of the buy, reset and admin controls appear. The roaming-usage row is always
	 * hidden and its value reset to "0".
	 */
	private void DisplayUsageDetails(View view, UsageMeter usage,
			UsagePlan planLocal) {
		// This is the call in refreshUI's full display path that switches to the usage block.
		DisplayView(UsageView.VIEW_USAGE, "DisplayUsageDetails()");

		updateSwitchText();

		final TextView textview_usage_detailusage = (TextView) view
				.findViewById(R.id.textview_usage_detailusage);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_detailusage, FontHelper.FontType.SEMI_BOLD);

		final TextView block_usage_local_planused = (TextView) view
				.findViewById(R.id.block_usage_local_planused);
		block_usage_local_planused
				.setText(getUsedTotalMBNoDecimalString(usage, planLocal));
		FontHelper.getInstance(getContext()).setTextviewFont(
				block_usage_local_planused, FontHelper.FontType.REGULAR);

		final View block_usage_local_planusedroaming = view
				.findViewById(R.id.block_usage_roaming);

		block_usage_local_planusedroaming.setVisibility(View.GONE);
		final TextView usage_text_usedroaming = (TextView) view
				.findViewById(R.id.usage_text_usedroaming);

		usage_text_usedroaming.setText("0");
		FontHelper.getInstance(getContext()).setTextviewFont(
				usage_text_usedroaming, FontHelper.FontType.REGULAR);
		final TextView text_usage_text_usedroaming = (TextView) view
				.findViewById(R.id.text_usage_text_usedroaming);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_text_usedroaming, FontHelper.FontType.REGULAR);

		final boolean bProductNotFound = IsProductNotFound(usage);
		final boolean bShowBuyButton = IsBuyButton(usage);

		final TextView textview_usage_used = (TextView) view
				.findViewById(R.id.textview_usage_used);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_used, FontHelper.FontType.REGULAR);

		final View block_usage_local_planavailable = view
				.findViewById(R.id.block_usage_local_planavailable);

		// With no allotment and no showBuyButton flag, the available row and the buy button are
		// hidden. The reset button, which zeroes local usage, is shown instead.
		if (planLocal.Alloted <= 0 && !bShowBuyButton) {

			block_usage_local_planavailable.setVisibility(View.GONE);

			buyplan.setVisibility(View.GONE);
			resetplan.setVisibility(View.VISIBLE);

		} else {

			resetplan.setVisibility(View.GONE);

			block_usage_local_planavailable.setVisibility(View.VISIBLE);
			final TextView text_usage_local_planavailable = (TextView) view
					.findViewById(R.id.text_usage_local_planavailable);

			// When the current network's NeedBuyPlan option is set, the available amount reads "0
			// MB" instead of the computed remainder.
			String strAvailable = "0 MB";
			if (!bProductNotFound) {
				strAvailable = getAvailableTotalMBNoDecimalString(usage, planLocal);
			}

			text_usage_local_planavailable.setText(strAvailable);

			FontHelper.getInstance(getContext()).setTextviewFont(
					text_usage_local_planavailable, FontHelper.FontType.REGULAR);

			final TextView text_usage_available = (TextView) view
					.findViewById(R.id.text_usage_available);
			FontHelper.getInstance(getContext()).setTextviewFont(
					text_usage_available, FontHelper.FontType.REGULAR);

			final String token = getBuyToken(usage);

			// The buy button appears in three cases: the allowance is used up and a buy token
			// exists for the current network; the NeedBuyPlan option is set, even without a token;
			// or showBuyButton is set and a token exists. For example, Alloted 500 MB with 520 MB
			// used and a stored token gives a negative remainder, so the button shows.
			if (((planLocal.Alloted - getUsedTotal(usage, planLocal)) <= 0 && (token != null && !token.isEmpty()))
					|| bProductNotFound
					|| (bShowBuyButton && (token != null && !token.isEmpty()))) {
				buyplan.setVisibility(View.VISIBLE);
			} else {
				buyplan.setVisibility(View.GONE);
			}
		}

		// The shared-internet block and the admin button both follow the showAdminButton option.
		final boolean bShowAdminButton = IsShowAdmin(usage);

		final View block_usage_internet_shared = view
				.findViewById(R.id.block_usage_internet_shared);
		block_usage_internet_shared
				.setVisibility(bShowAdminButton ? View.VISIBLE : View.GONE);
		adminButton.setVisibility(bShowAdminButton ? View.VISIBLE : View.GONE);

	}

	/**
	 * Variant used when the cache is empty or a purchase is needed. The available row is hidden,
	 * and the buy button is always shown with reset hidden, on either network. It does not call
	 * DisplayView, because refreshUI picks the view before calling it.
	 */
	private void DisplayUsageDetailsNoCache(View view, UsageMeter usage,
			UsagePlan planLocal) {

		updateSwitchText();
		final TextView textview_usage_detailusage = (TextView) view
				.findViewById(R.id.textview_usage_detailusage);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_detailusage, FontHelper.FontType.SEMI_BOLD);
		final TextView block_usage_local_planused = (TextView) view
				.findViewById(R.id.block_usage_local_planused);
		block_usage_local_planused
				.setText(getUsedTotalMBNoDecimalString(usage, planLocal));
		FontHelper.getInstance(getContext()).setTextviewFont(
				block_usage_local_planused, FontHelper.FontType.REGULAR);

		final View block_usage_local_planusedroaming = view
				.findViewById(R.id.block_usage_roaming);

		block_usage_local_planusedroaming.setVisibility(View.GONE);

		final TextView usage_text_usedroaming = (TextView) view
				.findViewById(R.id.usage_text_usedroaming);
		usage_text_usedroaming.setText("0");
		FontHelper.getInstance(getContext()).setTextviewFont(
				usage_text_usedroaming, FontHelper.FontType.REGULAR);

		final TextView text_usage_text_usedroaming = (TextView) view
				.findViewById(R.id.text_usage_text_usedroaming);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_text_usedroaming, FontHelper.FontType.REGULAR);

		final TextView textview_usage_used = (TextView) view
				.findViewById(R.id.textview_usage_used);
		FontHelper.getInstance(getContext()).setTextviewFont(
				textview_usage_used, FontHelper.FontType.REGULAR);

		final View block_usage_local_planavailable = view
				.findViewById(R.id.block_usage_local_planavailable);
		block_usage_local_planavailable.setVisibility(View.GONE);

		if (Network.IsRoaming(getContext())) {
			buyplan.setVisibility(View.VISIBLE);
			resetplan.setVisibility(View.GONE);
		} else {
			buyplan.setVisibility(View.VISIBLE);
			resetplan.setVisibility(View.GONE);
		}

		final boolean bShowAdminButton = IsShowAdmin(usage);

		final View block_usage_internet_shared = view
				.findViewById(R.id.block_usage_internet_shared);
		block_usage_internet_shared
				.setVisibility(bShowAdminButton ? View.VISIBLE : View.GONE);
		adminButton.setVisibility(bShowAdminButton ? View.VISIBLE : View.GONE);

	}

	/**
	 * The recharge button and the balance heading appear only for prepaid or mix subscribers
	 * (case-insensitive). They are hidden for every other type, including an empty one.
	 */
	private void DisplayRechargeButton(View view, UsageMeter usage,
			UsagePlan planLocal) {
		final String strsubscriberType = usage.GetOptionString("type", "");

		if (rechargeplan != null) {

			final TextView text_usage_balance = (TextView) view
					.findViewById(R.id.text_usage_balance);

			if (strsubscriberType.equalsIgnoreCase("prepaid")
					|| strsubscriberType.equalsIgnoreCase("mix")) {

				if (text_usage_balance != null) {
					text_usage_balance.setVisibility(View.VISIBLE);
				}

				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_balance, FontHelper.FontType.SEMI_BOLD);

				rechargeplan.setVisibility(View.VISIBLE);
			} else {

				if (text_usage_balance != null) {
					text_usage_balance.setVisibility(View.GONE);
				}

				rechargeplan.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the package details block with the customer number, the plan name, and either the plan
	 * end date or the last successful sync time.
	 */
	private void DisplayPackageDetails(View view, UsageMeter usage,
			UsagePlan planLocal) {

		final TextView text_usage_detailplan = (TextView) view
				.findViewById(R.id.text_usage_detailplan);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_detailplan, FontHelper.FontType.SEMI_BOLD);

		final TextView text_usage_custumernumber = (TextView) view
				.findViewById(R.id.text_usage_custumernumber);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_custumernumber, FontHelper.FontType.SEMI_BOLD);

		String msisdn = ""; 

		if (msisdn == null || TextUtils.isEmpty(msisdn) == true) {
			msisdn = usage.GetOptionString("MSISDN", "");
		}

		// Only the last 10 digits are displayed
		if (msisdn.length() > 10) {
			// A 13-character value goes through substring(3, 13), which keeps its final ten
			// characters; shorter values are shown whole.
			msisdn = msisdn.substring(msisdn.length() - 10, msisdn.length());
		}

		// An empty number is replaced by the "unknown" string.
		if (msisdn == null || msisdn.length() == 0) {
			msisdn = getString(R.string.usage_unknown);
		}

		final TextView msisdn_number = (TextView) view
				.findViewById(R.id.msisdn_number);
		msisdn_number.setText(msisdn);
		FontHelper.getInstance(getContext()).setTextviewFont(msisdn_number, FontHelper.FontType.REGULAR);

		final TextView text_usage_planname = (TextView) view
				.findViewById(R.id.text_usage_planname);
		FontHelper.getInstance(getContext()).setTextviewFont(
				text_usage_planname, FontHelper.FontType.SEMI_BOLD);

		final View block_usage_planname = view
				.findViewById(R.id.block_usage_planname);
		if (block_usage_planname != null) {
			if (planLocal.Name == null || planLocal.Name.isEmpty()) {
				block_usage_planname.setVisibility(View.GONE);
			} else {
				block_usage_planname.setVisibility(View.VISIBLE);

				final TextView block_usage_local_planinfo = (TextView) view
						.findViewById(R.id.block_usage_local_planinfo);
				block_usage_local_planinfo.setText(planLocal.Name);
				FontHelper.getInstance(getContext()).setTextviewFont(
						block_usage_local_planinfo, FontHelper.FontType.REGULAR);
			}
		}

		// Without a plan name or an allotment there is no end date. The sync time is then shown
		// only for pay-as-you-go plans, and IsPayAsYouGo needs a name, so a nameless plan hides it
		// too.
		if (TextUtils.isEmpty(planLocal.Name) || planLocal.Alloted <= 0) {
			View block_usage_local_enddate = view
					.findViewById(R.id.block_usage_local_enddate);

			if (block_usage_local_enddate != null) {
				block_usage_local_enddate.setVisibility(View.GONE);
			}

			View block_usage_sync_date = view
					.findViewById(R.id.block_usage_sync_date);

			if (block_usage_sync_date != null) {

				final boolean payasYouGo = IsPayAsYouGo(planLocal);

				if (payasYouGo) {

					block_usage_sync_date.setVisibility(View.VISIBLE);
					final TextView text_usage_syncdate = (TextView) view
							.findViewById(R.id.text_usage_syncdate);
					FontHelper.getInstance(getContext()).setTextviewFont(
							text_usage_syncdate, FontHelper.FontType.SEMI_BOLD);

					final TextView usage_sync_date = (TextView) view
							.findViewById(R.id.usage_sync_date);
					final SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(
							getString(R.string.date_format_with_time));

					usage_sync_date.setText(dateFormatWithTime.format(usage
							.GetLastSyncSuccess()));
					FontHelper.getInstance(getContext()).setTextviewFont(
							usage_sync_date, FontHelper.FontType.REGULAR);

				} else {
					block_usage_sync_date.setVisibility(View.GONE);
				}

			}

		} else {
			// The end date option is formatted as a millisecond timestamp with the app's
			// date-and-time pattern; 0 or a missing option hides the end date row.
			final long iProductExpirationDate = usage.GetOptionInt(
					"productExpirationDate", 0);
			if (iProductExpirationDate > 0) {

				final View block_usage_local_enddate = view
						.findViewById(R.id.block_usage_local_enddate);
				block_usage_local_enddate.setVisibility(View.VISIBLE);
				final TextView text_usage_planend = (TextView) view
						.findViewById(R.id.text_usage_planend);
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_planend, FontHelper.FontType.SEMI_BOLD);

				final TextView usage_local_enddate = (TextView) view
						.findViewById(R.id.usage_local_enddate);
				final SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(
						getString(R.string.date_format_with_time));

				usage_local_enddate.setText(dateFormatWithTime
						.format(iProductExpirationDate));
				FontHelper.getInstance(getContext()).setTextviewFont(
						usage_local_enddate, FontHelper.FontType.REGULAR);

			} else {
				final View block_usage_local_enddate = view
						.findViewById(R.id.block_usage_local_enddate);
				if (block_usage_local_enddate != null) {
					block_usage_local_enddate.setVisibility(View.GONE);
				}
			}

			final View block_usage_sync_date = view
					.findViewById(R.id.block_usage_sync_date);

			// The sync time is shown only once a successful sync has been recorded, meaning a
			// value above 0.
			if (usage.GetLastSyncSuccess() > 0) {
				if (block_usage_sync_date != null) {
					block_usage_sync_date.setVisibility(View.VISIBLE);
				}

				final TextView text_usage_syncdate = (TextView) view
						.findViewById(R.id.text_usage_syncdate);
				FontHelper.getInstance(getContext()).setTextviewFont(
						text_usage_syncdate, FontHelper.FontType.SEMI_BOLD);

				final TextView usage_sync_date = (TextView) view
						.findViewById(R.id.usage_sync_date);
				final SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(
						getString(R.string.date_format_with_time));

				usage_sync_date.setText(dateFormatWithTime.format(usage
						.GetLastSyncSuccess()));
				FontHelper.getInstance(getContext()).setTextviewFont(
						usage_sync_date, FontHelper.FontType.REGULAR);
			} else {
				if (block_usage_sync_date != null) {
					block_usage_sync_date.setVisibility(View.GONE);
				}
			}

		}

	}

	@SuppressWarnings("unused")
	private void HidePackageDetails() {
		ExpandPackageDetails(false, false);

	}

	/**
	 * Decides everything the screen shows. It returns early until the view, the scroll view and
	 * the service exist, and while a pull-to-refresh is running. It then goes through: the offline
	 * check, marking an unsynced meter as failed, the loading view during a sync or token request,
	 * restoring the details expand state, deciding whether usage can be shown, and finally drawing
	 * usage, a buy-a-plan variant or an error view.
	 */
	public void refreshUI() {

		if (usageScrollView == null || usageScrollView.isRefreshing()
				|| mUsageService == null || getView() == null) {
			return;
		}

		final View view = getView();

		// Applies when a SIM is present with no mobile data and no Wi-Fi. With no meter or no
		// allotment, it shows the check-connection view, clears the error code, and resets the
		// authentication failure time to 0, which lifts the pull-to-refresh cooldown. A cached
		// allotment falls through, so usage stays visible offline.
		if (!NetworkUtils.isDataConnection(getContext())
				&& NetworkUtils.isSIMCardPresent(getContext())
				&& !NetworkUtils.isWiFiConnected(getContext())) {

			boolean bdisplayWarning = false;

			final UsageMeter usage = mUsageService.getUsage();
			if (usage != null) {

				UsagePlan planLocal = GetPlan(usage);

				if (planLocal != null) {
					if (planLocal.Alloted <= 0) {
						bdisplayWarning = true;
					}
				}

			} else {
				bdisplayWarning = true;
			}

			if (bdisplayWarning) {

				DisplayView(UsageView.VIEW_CHECK_CONNECTION,
						"refreshUI(): Checks connection");

				SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SUCCESS);
				WidgetCommon.SetErrorCode(GetErrorCode());
				PreferencesUtils.setGenericLongPref(getContext(),
						LAST_AUTHENTIFICATION_FAILED_AT, 0);
				return;
			}

		}

		final UsageMeter usage = mUsageService.getUsage();
		// An unsynced meter with no sync running is marked as a synchronization failure. An
		// authentication or MSISDN failure already recorded is kept instead, so those more
		// specific codes are not overwritten.
		if (usage != null && !usage.IsSync) {

			if (!mUsageService.isSyncRunning()
					&& GetErrorCode() != SyncErrorCode.SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED
					&& GetErrorCode() != SyncErrorCode.SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED) {
				SetErrorCode(SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED);
			}
		}

		if (mUsageService.isSyncRunning()) {

			DisplayView(UsageView.VIEW_LOADING, "refreshUI(): Sync running");
		} else {

			if (usage != null) {

				long iRequestNewToken = usage.GetOptionInt("requesttokenstep", 0);

				// Steps 1 to 3: a new token is requested before buy, recharge or admin
				if (iRequestNewToken == 1
						|| iRequestNewToken == 2
						|| iRequestNewToken == 3) {

					DisplayView(UsageView.VIEW_LOADING,
							"refreshUI(): Request new token before buy or recharge plan");
					return;
				}else {
					// Step 4 returns without touching the view, leaving whatever is showing. Any
					// other value continues to the normal drawing below.
					if ( iRequestNewToken == 4  ){
						return;
					}
				}
			}

			// The default of 1 means the details start expanded when the user has never toggled
			// them.
			int packageDetailsExpandState = PreferencesUtils
					.getGenericIntPref(getContext(),
							PACKAGE_DETAILS_EXPAND_STATE, 1);

			if (packageDetailsExpandState == 1) {
				ExpandPackageDetails(true, true);
			} else {
				ExpandPackageDetails(false, true);
			}

			boolean bShowUsage = false;

			Log.d(TAG, "ServerRequestErrorCode=" + GetErrorCode());

			// With no error, usage is shown only if the SIM and connection check passes; that
			// check may also raise its dialog.
			if (GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_SUCCESS) {

				if (ChecksIfSimOrConnection(getActivity())) {
					bShowUsage = true;
				}
			}

			// With a failure recorded, cached usage is still shown when the plan has an allotment.
			// A synchronization failure with an empty cache also proceeds, which leads to the
			// buy-a-plan variant below.
			if (GetErrorCode() != SyncErrorCode.SYNC_ERROR_CODE_SUCCESS
					&& usage != null) {
				UsagePlan planLocal = GetPlan(usage);

				if (GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED
						|| GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_AUTHENTIFICATION_FAILED
						|| GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_MSISDN_RETRIEVING_FAILED) {
					if (planLocal.Alloted > 0) {
						bShowUsage = true;
					}
				}

				if (GetErrorCode() == SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED
						&& IsCacheEmpty()) {
					bShowUsage = true;
				}

				if (Network.IsRoaming(getContext())) {
					Log.d(TAG,
							"Roaming Plan: Alloted=" + planLocal.Alloted
									+ ", UsedLocal=" + planLocal.UsedLocal
									+ ", UsedSync=" + planLocal.UsedSync);
				} else {
					Log.d(TAG,
							"National Plan: Alloted=" + planLocal.Alloted
									+ ", UsedLocal=" + planLocal.UsedLocal
									+ ", UsedSync=" + planLocal.UsedSync);
				}
			}

			Log.d(TAG, "Show Usage = " + bShowUsage);

			if (bShowUsage) {

				if (usage != null) {
					UsagePlan planLocal = getCurrentPlan();
					if (planLocal != null) {

						DisplayRechargeButton(view, usage, planLocal);
						DisplayPlanName(view, planLocal);

						final boolean bProductNotFound = IsProductNotFound(usage);

						// Java precedence reads this as (no synchronization failure and no
						// NeedBuyPlan) or cache not empty. A non-empty cache therefore always gets
						// the full usage display, even after a failed sync.
						if (GetErrorCode() != SyncErrorCode.SYNC_ERROR_CODE_SYNCHRONIZATION_FAILED
								&& !bProductNotFound || !IsCacheEmpty()) {

							usageBarLayout.setVisibility(View.VISIBLE);

							final LinearLayout progressbar_layout = (LinearLayout) view
									.findViewById(R.id.progressbar_layout);
							if (progressbar_layout != null) {
								// The progress bar row is hidden when the cache is empty. In this
								// branch that happens only with no synchronization failure and no
								// NeedBuyPlan option.
								if (IsCacheEmpty()) {
									progressbar_layout
											.setVisibility(View.GONE);
								} else {
									progressbar_layout
											.setVisibility(View.VISIBLE);
								}
							}

							DisplayAlertBar(view, usage, planLocal);
							DisplayProgressBar(view, usage, planLocal);
							DisplayBalance(view, usage);
							DisplayUsageDetails(view, usage, planLocal);
							DisplayPackageDetails(view, usage, planLocal);
						} else {

							// Picks the no-history variant for the current network, hides the
							// usage bar, and fills the reduced details.
							if (Network.IsRoaming(getContext())) {
								DisplayView(
										UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_ROAMING,
										"refreshUI(): roaming needBuyPlan");
							} else {
								DisplayView(
										UsageView.VIEW_USAGE_AND_BUYAPLAN_FOR_NATIONAL,
										"refreshUI(): national needBuyPlan");
							}

							usageBarLayout.setVisibility(View.GONE);
							DisplayUsageDetailsNoCache(view, usage, planLocal);
							DisplayPackageDetails(view, usage, planLocal);

						}
					} else {

						// A missing plan for the current network ends in the error view with the
						// no-network text.
						DisplayView(UsageView.VIEW_ERROR,
								"refreshUI(): Usage or Local plan null");

						final TextView text_usage_nosim = (TextView) view
								.findViewById(R.id.text_usage_nosim);
						if (text_usage_nosim != null) {
							text_usage_nosim
									.setText(getString(R.string.usage_nonetwork));
						}
					}
				} else {
					DisplayView(UsageView.VIEW_ERROR,
							"refreshUI(): Usage or Local plan null");

					final TextView text_usage_nosim = (TextView) view
							.findViewById(R.id.text_usage_nosim);
					if (text_usage_nosim != null) {
						text_usage_nosim
								.setText(getString(R.string.usage_nonetwork));
					}

				}

			} else {

				// Usage was not shown. A recorded failure shows the check-connection view. Success
				// here means the SIM and connection check failed, so the error view appears with
				// the text that check already set.
				if (GetErrorCode() != SyncErrorCode.SYNC_ERROR_CODE_SUCCESS) {

					DisplayView(UsageView.VIEW_CHECK_CONNECTION,
							"refreshUI(): Sync has failed:"
									+ ServerRequestErrorCodetoString());

				} else {
					DisplayView(UsageView.VIEW_ERROR, "refreshUI(): Sync has failed:" + ServerRequestErrorCodetoString());
				}
				
			}
		}

	}

	/**
	 * Runs when a sync ends. For a pending buy, recharge or configuration step, it tries to open
	 * the purchase view; if that fails, the step option is removed and saved so refreshUI stops
	 * showing loading for it. It returns true when a view opened or the step is Open_Html_View,
	 * which tells the receiver to skip its redraw; every other case returns false.
	 */
	private boolean FinalizeRequestNewToken() {

		boolean bRet = false;

		if (mUsageService == null) {
			Log.d(TAG, "FinalizeRequestNewToken() failed, UsageService is null");
		} else {
			UsageMeter usage = mUsageService.getUsage();

			if (usage == null) {
				Log.d(TAG, "FinalizeRequestNewToken() failed, UsageMeter is null");
			} else {
				long iRequestNewToken = usage.GetOptionInt("requesttokenstep", 0);
				Log.d(TAG, "FinalizeRequestNewToken(), request=" + iRequestNewToken);
                                
				// The step is stored as a long option and compared as an int, and the Purchase
				// constants are cast the same way so they can serve as case labels.
				switch ((int) iRequestNewToken) {
				case (int) Purchase.c_TokenStep_Request_New_BuyToken:
				case (int) Purchase.c_TokenStep_Request_New_RechargeToken:
					bRet = Purchase.OpenBuyView(getContext(), iRequestNewToken);
                                        
					if (!bRet) {
						usage.RemoveOption("requesttokenstep");
						usage.SaveToDB();
					}
					break;
				case (int) Purchase.c_TokenStep_Request_ConfigurarToken:
					bRet = Purchase.OpenBuyView(getContext(), iRequestNewToken);
					if (!bRet) {
						usage.RemoveOption("requesttokenstep");
						usage.SaveToDB();
					}
					break;
				case (int) Purchase.c_TokenStep_Open_Html_View:
					bRet = true;
					break;
				default:
					break;
				}
			}
		}

		return bRet;
	}

	/**
	 * Acts only for airplane mode switched off or roaming switched on. It cancels any SIM or
	 * connection dialog, logs the trigger when no roaming notification is showing, then redraws.
	 */
	private void CheckForRoamingPackage(int iEvent, boolean bMode) {

		// && binds tighter than ||, so this reads (airplane and not bMode) or (roaming and bMode).
		if (iEvent == SystemEventType.AIRPLANE_MODE && !bMode || iEvent == SystemEventType.ROAMING && bMode) {

			if (m_AlertMessage != null) {
				m_AlertMessage.cancel();
				m_AlertMessage = null;
			}

			if (!NotificationUtils.IsRoamingAlert(getContext())) {

				if (iEvent == SystemEventType.AIRPLANE_MODE) {
					Log.d(TAG, "Airplane mode disabled.");

				} else if (iEvent == SystemEventType.ROAMING && bMode) {
					Log.d(TAG, "Device is roaming on the current network.");

				}
			}

			refreshUI();
		}

	}

	// Services Handling
	void doBindService() {
		// Binds through the parent activity when the fragment's activity is nested in one, and
		// otherwise through the activity itself. doUnbindService resolves the same activity so the
		// unbind matches the bind. BIND_AUTO_CREATE starts the service when it is not running.
		Activity mainact = getActivity().getParent();
		if (mainact == null) {
			mainact = getActivity();
		}

		mIsBound = mainact.bindService(new Intent(mainact, MainUsageService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		// Unbinds only when a binding is recorded. Any exception from unbinding is caught and
		// ignored, so onDestroy still completes.
		try {
			if (mIsBound) {
				// Through the activity that bound it
				Activity mainact = getActivity().getParent();
				if (mainact == null) {
					mainact = getActivity();
				}
				mainact.unbindService(mConnection);
				mIsBound = false;
			}
		} catch (Exception e) {

		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// The cast assumes a MainUsageService.MyBinder from a bind in the same process.
			mUsageService = ((MainUsageService.MyBinder) service)
					.getService();

			mIsBound = true;

			if (mUsageService != null) {

				final UsageMeter usage = mUsageService.getUsage();
				if (usage != null) {

					// A step of 0 or less, including the -1 returned when the option is absent, is
					// removed and saved. A positive step is kept so refreshUI can continue a
					// pending token request after reconnecting.
					long step = usage.GetOptionInt("requesttokenstep", -1);

					if (step <= 0) {
						usage.RemoveOption("requesttokenstep");
						usage.SaveToDB();
					}

				}

			}

			// First redraw with data; earlier calls returned early because the service was still
			// null.
			refreshUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the shared reference so later calls take their no-service paths. mIsBound
			// stays true because the binding itself still exists.
			mUsageService = null;
		}
	};

	/**
	 * Returns the plan for the network in use, or null when there is no service or no meter.
	 */
	private UsagePlan getCurrentPlan() {
		UsagePlan planLocal = null;

		if (mUsageService != null) {
			UsageMeter usage = mUsageService.getUsage();
			if (usage != null) {
				planLocal = GetPlan(usage);
			}
		}

		return planLocal;
	}

	/**
	 * The cache counts as filled only when the current plan has a non-empty name and a positive
	 * allotment. No service, no meter or no plan all count as empty.
	 */
	private boolean IsCacheEmpty() {
		boolean bEmpty = true;

		UsagePlan plan = getCurrentPlan();

		if (plan != null) {
			if (!TextUtils.isEmpty(plan.Name) && plan.Alloted > 0) {
				bEmpty = false;
			}
		}

		return bEmpty;
	}

	/**
	 * Returns the buy token stored for the current network. It is null only when there is no
	 * meter; otherwise a missing option gives "".
	 */
	private String getBuyToken(final UsageMeter usage) {
		String token = null;

		if (usage != null) {
			if (Network.IsRoaming(getContext())) {
				token = usage.GetOptionString("buytokenRoaming", "");
			} else {
				token = usage.GetOptionString("buytokenNational", "");
			}
		}

		return token;
	}

	/**
	 * True when the current network's NeedBuyPlan option is set; onBackToUsage clears it.
	 */
	private boolean IsProductNotFound(final UsageMeter usage) {
		boolean bProductNotFound = false;

		if (usage != null) {

			if (Network.IsRoaming(getContext())) {
				bProductNotFound = usage.GetOptionBool("NeedBuyPlanRoaming",
						false);
			} else {
				bProductNotFound = usage.GetOptionBool("NeedBuyPlanNational",
						false);
			}
		}

		return bProductNotFound;
	}

	/**
	 * Reads the showBuyButton option; false when the option is absent or there is no meter.
	 */
	private boolean IsBuyButton(final UsageMeter usage) {
		boolean bBuyButton = false;

		if (usage != null) {
			bBuyButton = usage.GetOptionBool("showBuyButton", false);
		}

		return bBuyButton;
	}

	/**
	 * Matches the lower-cased plan name by substring against each entry of
	 * UsageSyncTelcelV2.c_Pay_As_You_Go. An empty name is never pay-as-you-go.
	 */
	private boolean IsPayAsYouGo(UsagePlan planLocal) {

		boolean payasyougo = false;

		if (TextUtils.isEmpty(planLocal.Name) == false) {

			final String name = planLocal.Name.toLowerCase();

			for (String s : UsageSyncTelcelV2.c_Pay_As_You_Go) {
				if (name.contains(s)) {
					payasyougo = true;
					break;
				}
			}
		}

		return payasyougo;
	}

	/**
	 * Updates the field and persists it so onCreateView can restore it. The widget is updated
	 * separately, by callers through WidgetCommon.SetErrorCode.
	 */
	private void SetErrorCode(int nErrorCode) {
		m_nServerRequest_ErrorCode = nErrorCode;
		PreferencesUtils.setGenericIntPref(getContext(), LAST_ERROR_CODE,
				m_nServerRequest_ErrorCode);
	}

	private int GetErrorCode() {
		return m_nServerRequest_ErrorCode;
	}

	private boolean IsShowAdmin(final UsageMeter usage) {
		boolean bAdmin = false;

		if (usage != null) {
			bAdmin = usage.GetOptionBool("showAdminButton", false);
		}

		return bAdmin;
	}

	/**
	 * When isSharedPackageActive is set, the four helpers below read the plan's WithoutLocal
	 * figures, so locally counted usage is left out of percentages and amounts.
	 */
	private boolean IsSharedPackageActive(final UsageMeter usage) {
		boolean bSharedPackage = false;

		if (usage != null) {
			bSharedPackage = usage.GetOptionBool("isSharedPackageActive", false);
		}

		return bSharedPackage;
	}

	/**
	 * Used percentage for DisplayProgressBar, which clamps it to 100.
	 */
	private int getUsedTotalPercent(final UsageMeter usage, UsagePlan planLocal) {

		return IsSharedPackageActive(usage) ? planLocal
				.GetUsedTotalPercentWithoutLocal() : planLocal
				.GetUsedTotalPercent();
	}

	/**
	 * Used amount text for both the progress bar label and the used row.
	 */
	private String getUsedTotalMBNoDecimalString(final UsageMeter usage,
			UsagePlan planLocal) {

		return IsSharedPackageActive(usage) ? planLocal
				.GetUsedTotalMBNoDecimalStringWithoutLocal() : planLocal
				.GetUsedTotalMBNoDecimalString();
	}

	/**
	 * Remaining amount text for the available row in DisplayUsageDetails.
	 */
	private String getAvailableTotalMBNoDecimalString(final UsageMeter usage,
			UsagePlan planLocal) {

		return IsSharedPackageActive(usage) ? planLocal
				.GetAvailableTotalMBNoDecimalStringWithoutLocal() : planLocal
				.GetAvailableTotalMBNoDecimalString();
	}

	/**
	 * Used amount subtracted from Alloted in DisplayUsageDetails to decide whether the allowance
	 * is used up.
	 */
	private long getUsedTotal(final UsageMeter usage, UsagePlan planLocal) {

		return IsSharedPackageActive(usage) ? planLocal
				.GetUsedTotalWithoutLocal() : planLocal.GetUsedTotal();
	}

	/**
	 * usage must be non-null. The plan type follows Network.IsRoaming at call time, so the same
	 * meter can yield different plans as the network changes, and callers check the result for
	 * null.
	 */
	private UsagePlan GetPlan(final UsageMeter usage) {
		UsagePlan planLocal;
		// Plan 2 is roaming, plan 1 is national
		if (Network.IsRoaming(getContext())) {
			planLocal = usage.GetPlan(UsagePlan.PLAN_TYPE.DATA_ROAMING);
		} else {
			planLocal = usage.GetPlan(UsagePlan.PLAN_TYPE.DATA_NATIONAL);
		}
		return planLocal;
	}
}
