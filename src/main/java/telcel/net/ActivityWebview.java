package telcel.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selsavan.libreporting.ReportingManager;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;

public class ActivityWebview extends Activity {
	public static String TAG = "Telcel";
	/**
	 * 120000 ms is two minutes. It is posted on every page start and removed on finish, on error
	 * and in onStop.
	 */
	private final int TIMEOUT_PAGE_LOAD = 120000; 			//in millisecond 
	/**
	 * Static, so one handler serves every instance of this activity; onStop removes this
	 * instance's pending runnables from it.
	 */
	private static final Handler mHandler = new Handler();
	private String wanUrl;
	private WebView wanWebView;
	private TelephonyManager tm;
	private PhoneStateListener listener;
	/**
	 * Kept so the anonymous WebViewClient can pass this activity as a Context to the reporting
	 * manager.
	 */
	private ActivityWebview m_instance = null;
	/**
	 * Dialog ids passed through showDialog to onCreateDialog.
	 */
	private final int SHOW_PROGRESS_DIALOG = 0;
	private final int PAGE_LOAD_FAILED = 1;
	/**
	 * Stays false until the reload runnable has loaded the URL, so the page is requested only
	 * once.
	 */
	private boolean readyToLoad = false;
	private boolean isActivityVisible = false;
	/**
	 * Set by the first service-state callback, so later callbacks do not post reload again.
	 */
	private boolean isStateChangeReloadTriggered = false;
	private ProgressBar spinningWheel;
	/**
	 * Keeps the spinner hidden for the first page load; cleared after the first finish or error,
	 * so later loads show it.
	 */
	private boolean bHideFirstProgress = true;
	
	/**
	 * Posts to the UI thread because the timeout runnable and WebView callbacks call it. It does
	 * nothing while the activity is stopped.
	 */
	private void showDialogIfActivityVisible(final int id) {
		if (isActivityVisible) runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(id);
			}
		});
	}
	
	private void dismissDialogIfActivityVisible(final int id) {
		if (isActivityVisible) runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(id);
			}
		});
	}
	
	/**
	 * Marks the activity visible, then clears the "requesttokenstep" option from the usage meter
	 * and saves it, only when both the service and its usage object exist.
	 */
	@Override
	public void onStart() {
		Log.i(TAG, "On Start called");
		isActivityVisible = true;
		
    	MainUsageService servicee = MainUsageService.getInstance();
    	UsageMeter usage = null;
    	if (servicee != null)  usage = servicee.getUsage();
    	if (usage != null) {
    		usage.RemoveOption("requesttokenstep");
            usage.SaveToDB();
        }
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "On Stop called");
		isActivityVisible = false;
		// Cancels a pending first load and any armed timeout, so neither fires while the activity
		// is hidden.
		mHandler.removeCallbacks(reload);
		mHandler.removeCallbacks(pageLoadTimeOutRunnable);
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; it is null when the intent has no "url" extra.
		wanUrl = getIntent().getStringExtra("url");
		m_instance = this;
		Log.i(TAG, "on Create Called");
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isActivityVisible = true;
		setContentView(R.layout.activity_webview);
		wanWebView = (WebView) findViewById(R.id.wan_page);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		spinningWheel = (ProgressBar) findViewById(R.id.webview_progress);
		
		if (bHideFirstProgress) spinningWheel.setVisibility(View.GONE);
		
		// Logs every service-state change; only the first one, and only before loading, posts
		// reload with zero delay.
		listener = new PhoneStateListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				Log.d(TAG, "Signal Strength " + serviceState.getState());
				if(!isStateChangeReloadTriggered && !readyToLoad) {
					isStateChangeReloadTriggered = true;
					mHandler.postDelayed(reload, 0);
				}
			}
		};
		
		// The listener is registered only while nothing has been loaded, and onDestroy unregisters
		// it.
		if(!readyToLoad) {
			tm.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		 wanWebView.getSettings().setJavaScriptEnabled(true);	/*Enable Java Script*/ 
		 wanWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		 wanWebView.getSettings().setSupportZoom(false);
		 wanWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		 wanWebView.getSettings().setSaveFormData(false);
		 wanWebView.getSettings().setSavePassword(false);
		 // Consuming every long press stops the WebView's default long-press handling.
		 wanWebView.setOnLongClickListener(new View.OnLongClickListener() {
		        @Override
		        public boolean onLongClick(View v) {
		            return true;
		        }
		    });
		wanWebView.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	
		        	boolean loadUrl = true;
		        	
		        	//Intent url for exiting webview.
		        	if(url != null && url.equalsIgnoreCase("consumointernet://1")) {
		        		// Reaching this scheme counts as a completed activation. It is logged, and
		        		// the activity closes with the sync broadcast; the scheme itself is not loaded.
		        		ReportingManager.getInstance(m_instance).AddGlobalLog("activation_plan_completed", 1, true);
		        		cleanExit(true);
		        		loadUrl = false;
		        	}
		        	if (loadUrl) {
		        		// Each followed link opens scrolled to the top in this same WebView.
		        		view.scrollTo(0, 0);
		        		view.loadUrl(url);
		        	}
		        	// Handled here in both cases, so the WebView loads nothing by itself
		            return true;
		        }
		        
		        @Override
		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        	
		        	Log.i(TAG, "Loading Wan url : "+ url);
		        	// Same progress bar as in onCreate; the first load keeps it hidden, later
		        	// loads show it until finish.
		        	spinningWheel = (ProgressBar) findViewById(R.id.webview_progress);
		        	if (bHideFirstProgress) spinningWheel.setVisibility(View.GONE);
		        	else spinningWheel.setVisibility(View.VISIBLE);
		        	// Arms the timeout for this load; removeCallbacks cancels every posted copy at
		        	// once.
		        	mHandler.postDelayed(pageLoadTimeOutRunnable, TIMEOUT_PAGE_LOAD);
		        	super.onPageStarted(view, url, favicon);
		        } 
		        
		        @Override
		        public void onPageFinished(WebView view, String url){
		        	Log.i(TAG, "Finished loading url : "+ url);
		        	bHideFirstProgress = false;
		        	mHandler.removeCallbacks(pageLoadTimeOutRunnable);
		        	// Passes the page's html element contents, wrapped in head tags, to
		        	// window.NativeApp.processHTML.
		        	wanWebView.loadUrl("javascript:window.NativeApp.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		        	spinningWheel.setVisibility(View.GONE);
		        	super.onPageFinished(view, url);
		        }
		        
		    	@Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    		super.onReceivedError(view, errorCode, description, failingUrl);
		    		Log.i(TAG, "On Received Error Reason " + description);
		    		// An error ends the load, so the timeout is cancelled before the failure
		    		// dialog is shown.
		    		mHandler.removeCallbacks(pageLoadTimeOutRunnable);
		        	showDialogIfActivityVisible(PAGE_LOAD_FAILED);
		        	bHideFirstProgress = false;
		        }
		});      
		if(readyToLoad) {
			 Log.i(TAG, "Loading URL:" +wanUrl);
			 wanWebView.loadUrl(wanUrl);
		}
	}
	
	/**
	 * Fires only if neither finish nor error arrived within two minutes. It shows the failure
	 * dialog and stops the WebView.
	 */
	private Runnable pageLoadTimeOutRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "Time out occured when loading page.");
			showDialogIfActivityVisible(PAGE_LOAD_FAILED);
			if(wanWebView!=null) { wanWebView.stopLoading(); }
		}
	};
	
	/**
	 * The last dialogs built, kept so a showing one can be dismissed before a replacement is
	 * built.
	 */
	private Dialog dialog;
	private ProgressDialog progressDialog;
    /**
     * Called through showDialog for each id. Both dialogs ignore back presses and outside touches,
     * so the user leaves them only through their buttons.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case SHOW_PROGRESS_DIALOG:
            	if (progressDialog != null && progressDialog.isShowing()) dismissDialogIfActivityVisible(SHOW_PROGRESS_DIALOG);
            	progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(this.getString(R.string.webview_loading_web));
            	progressDialog.setCancelable(false);
            	progressDialog.setCanceledOnTouchOutside(false);
            	return progressDialog;
            case PAGE_LOAD_FAILED:
            	if (dialog != null && dialog.isShowing()) dismissDialogIfActivityVisible(PAGE_LOAD_FAILED);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.webview_loading_failed));
                builder.setTitle(this.getString(R.string.webview_error));
                builder.setNeutralButton(this.getString(R.string.webview_try_later),new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Try later closes the activity without the sync broadcast.
						cleanExit(false);
					}
                	});
				dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Posted by the service-state listener. The readyToLoad check keeps it to a single load.
     */
    private final Runnable reload = new Runnable() {
    	@Override
		public void run() {
			if(!readyToLoad) {
				wanWebView.loadUrl(wanUrl);
				readyToLoad = true;
			}
		}
	};
    
    @Override
    public void onDestroy() {
    	// LISTEN_NONE unregisters the service-state listener set in onCreate.
    	tm.listen(listener, PhoneStateListener.LISTEN_NONE);
    	super.onDestroy();    	
    }    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    super.onConfigurationChanged(newConfig);
    }
    
    /**
     * The broadcast goes out only when the flag is true; in both cases the activity then finishes.
     */
    private void cleanExit(boolean needSynchronization)
    {
    	if(needSynchronization) {
    		Intent broadcastIntent = new Intent("com.selsavan.need_synchronization");
    		sendBroadcast(broadcastIntent);
    	}
    	finish();
    }
}
