package telcel.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavan.libcommon.utils.UsageMeterUtils;
import com.selsavan.libreporting.ReportingManager;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;

/**
 * Provide the user the ability to rate this
 * application, based on some fixed categories.
 *
 */

public class ActivityFeedback extends Activity {

	/**
	 * Set once the bind is asked for, so doUnbindService releases it even when the connection
	 * never completed.
	 */
	private boolean mIsBound;
	private MainUsageService mUsageService;
	private FeedbackForm userFeedback;
	private RadioGroup radioChoiceGroup;
	private RadioButton radioChoiceButton;
	private EditText editTextGetComment;
	/**
	 * Both stay null until the service connects and getUserEmail and getUserMsisdn run.
	 */
	private String userEmail;
	private String userMsisdn;

	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_submit_feedback);

		radioChoiceGroup = (RadioGroup) findViewById(R.id.rg_feedback_radio_buttons);
		editTextGetComment = (EditText) findViewById(R.id.editText_feedback_enter_comment);
		btnSubmit = (Button) findViewById(R.id.bt_feedback_send_comment);

		// The watcher enables submit through refreshUI, which also requires a known phone number.
		editTextGetComment.addTextChangedListener(editTextWatcher);
		btnSubmit.setOnClickListener(submitFeedbackClickListener);
        userFeedback = new FeedbackForm();

		//get user's phone number from the service
		doBindService();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	 private TextWatcher editTextWatcher = new TextWatcher() {
	  
	  @Override
	  public void onTextChanged(CharSequence s, int start, int before, int count) { 
		  // An empty comment disables submit; any other text enables it when refreshUI's rule does.
		  String strComment = editTextGetComment.getText().toString(); 
		  if(strComment.isEmpty()) 
		 { 
		   // The editext is  empty 
			  btnSubmit.setEnabled(false);
		 } 
		 else 
		 { 
			  refreshUI(); 
		 } 
	    } 
	  
	  @Override 
	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
	  
	  @Override 
	  public void afterTextChanged(Editable s) { } 
	 }; 

	 /**
	  * Submit is enabled only when a phone number is known and the comment is non-empty.
	  */
	 private void refreshUI()
	 {
		 boolean bEnable = true;
		 
		 String msisdn = userMsisdn;
		 if( msisdn == null || msisdn.isEmpty() ) {
			 bEnable = false;
		 }

		 String strComment = editTextGetComment.getText().toString();
		 if(strComment.isEmpty()) {
			 // The editext is  empty
			 bEnable = false;
		 }
		 btnSubmit.setEnabled(bEnable);
	 }
	 
	 private View.OnClickListener submitFeedbackClickListener = new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				int selectedId = radioChoiceGroup.getCheckedRadioButtonId();

				radioChoiceButton = (RadioButton) findViewById(selectedId);
				// The category id is carried in the checked button's content description, not in
				// its label.
				userFeedback.setCategoryId((String) radioChoiceButton.getContentDescription());
				userFeedback.setCountryId("mx");
				userFeedback.setAppId(getPackageName());
				userFeedback.setUserMail(userEmail);
                userFeedback.setVersionCode(getVersionCode());
                userFeedback.setVersionName(getVersionName());
                // Gives a string such as "Android.19", built from the SDK level.
                userFeedback.setVersionAndroid("Android." + Build.VERSION.SDK);
				String strUserAgent = System.getProperty("http.agent");
                userFeedback.setUserAgent(strUserAgent);
				userFeedback.setUserId(userMsisdn);
				userFeedback.setMessage(editTextGetComment.getText().toString());

				// trigger the data submission
				new submitForm().execute("");
				// Both inputs stay disabled until onPostExecute, so the form cannot be sent twice
				// while a request is in flight.
				editTextGetComment.setEnabled(false);
				btnSubmit.setEnabled(false);
		}
	 };
	 
	 /**
	  * The result travels through formStatus; the returned string is unused.
	  */
	 private class submitForm extends AsyncTask<String, Void, String>
	  { 
		
	   boolean formStatus; 
	   @Override 
	   protected void onPreExecute() { 
	     super.onPreExecute(); 
	  
	   } 
	  
	   @Override 
	   protected String doInBackground(String... params) { 
	    // Written on the worker thread and read in onPostExecute, which AsyncTask runs afterwards
	    // on the UI thread.
	    formStatus = userFeedback.submitForm();
	      return ""; 
	  
	   } 
	  
	   @Override 
	   protected void onPostExecute(String result) { 
	     super.onPostExecute(result); 
	  
	     btnSubmit.setEnabled(true); 
	     editTextGetComment.setEnabled(true); 
	  
	     if(formStatus)
	     { 
	      Toast.makeText(getApplicationContext(), R.string.feedback_success, Toast.LENGTH_LONG).show();
		  ReportingManager.getInstance(getApplicationContext()).AddGlobalLog("feedback_feature_sent", 1L, true);
	     } 
	     else 
	     {
	      Toast.makeText(getApplicationContext(), R.string.feedback_failure, Toast.LENGTH_LONG).show();
		  ReportingManager.getInstance(getApplicationContext()).AddErrorLog("feedback_feature_sending_error");
	     } 
	  
	    // The activity closes after both success and failure; the toast outlives it because it
	    // uses the application context.
	    finish();
	   } 
	  
	 }

	/**
	 * Uses the first Google account's name, otherwise asks the user for an address.
	 */
	@SuppressWarnings("deprecation")
	public void getUserEmail() {
		AccountManager manager = AccountManager.get(getApplicationContext());
		Account[] accounts = manager.getAccountsByType("com.google");

		if( accounts.length > 0 && accounts[0] != null ) {
			userEmail = accounts[0].name;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			View viewTitle = inflater.inflate(R.layout.layout_dialog_title, null);
			View ViewMessage = inflater.inflate(R.layout.layout_dialog_message, null);
			if (viewTitle != null)
			{
				TextView textviewTitle = (TextView) viewTitle.findViewById(R.id.textviewTitle);
				if (textviewTitle != null)
				{
					FontHelper.getInstance(this).setTextviewFont(textviewTitle, FontHelper.FontType.SEMI_BOLD);
					textviewTitle.setText(R.string.feedback_alert_email_title);
				}
				alert.setCustomTitle(viewTitle);
			}

			if (ViewMessage != null)
			{
				TextView textviewMessage = (TextView) ViewMessage.findViewById(R.id.textviewMessage);
				if (textviewMessage != null)
				{
					FontHelper.getInstance(this).setTextviewFont(textviewMessage, FontHelper.FontType.REGULAR);
					textviewMessage.setText(R.string.feedback_alert_email_message);
				}
				alert.setView(ViewMessage);
			}

			final EditText input = new EditText(getApplicationContext());
			input.setTextColor(Color.BLACK);
			// Under the message, in the one view the dialog shows
			((ViewGroup) ViewMessage).addView(input);

			// A placeholder listener only makes the OK button exist; the real handler is attached
			// after show() so that bad input does not close the dialog.
			alert.setPositiveButton(R.string.feedback_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//ignore this button
				}
			});

			alert.setNegativeButton(R.string.feedback_alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel closes the whole feedback screen, not only the dialog.
					finish();
				}
			});

			final AlertDialog adialog = alert.create();
			// getButton returns null before show(), so show() must come first.
			adialog.show();

			adialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Accept the email only if it's not empty and well formed
					userEmail = input.getText().toString();
					// On invalid input the dialog stays open and a toast explains why.
					if ((!userEmail.isEmpty()) && (Patterns.EMAIL_ADDRESS.matcher(userEmail).matches())) {
						adialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), R.string.feedback_alert_email_bad_input, Toast.LENGTH_SHORT).show();
					}
				}
			}); 
		}
	}

	/**
	 * Tries the stored customer number, then the usage meter's "MSISDN" option, and prompts only
	 * if both are empty.
	 */
	public void getUserMsisdn() {

        if (mUsageService == null )
        {
            userMsisdn = "";
        }

		String msisdn = UsageMeterUtils.getCustomerNumber(this);
		if( msisdn == null || msisdn.isEmpty() && (mUsageService != null)) {
			UsageMeter usage = mUsageService.getUsage();
			if( usage != null) {
				String strUsageMsisdn = usage.GetOptionString("MSISDN", "");
				msisdn = strUsageMsisdn;
			}
		}

		if( msisdn == null || msisdn.isEmpty() ) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			View viewTitle = inflater.inflate(R.layout.layout_dialog_title, null);
			View ViewMessage = inflater.inflate(R.layout.layout_dialog_message, null);
			if (viewTitle != null)
			{
				TextView textviewTitle = (TextView) viewTitle.findViewById(R.id.textviewTitle);
				if (textviewTitle != null)
				{
					FontHelper.getInstance(this).setTextviewFont(textviewTitle, FontHelper.FontType.SEMI_BOLD);
					textviewTitle.setText(R.string.feedback_alert_phone_title);
				}
				alert.setCustomTitle(viewTitle);
			}

			if (ViewMessage != null)
			{
				TextView textviewMessage = (TextView) ViewMessage.findViewById(R.id.textviewMessage);
				if (textviewMessage != null)
				{
					FontHelper.getInstance(this).setTextviewFont(textviewMessage, FontHelper.FontType.REGULAR);
					textviewMessage.setText(R.string.feedback_alert_phone_message);
				}
				alert.setView(ViewMessage);
			}

			final EditText input = new EditText(getApplicationContext());
			input.setTextColor(Color.BLACK);
			// Under the message, in the one view the dialog shows
			((ViewGroup) ViewMessage).addView(input);

			alert.setPositiveButton(R.string.feedback_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//ignore this button
				}
			});

			alert.setNegativeButton(R.string.feedback_alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});

			final AlertDialog adialog = alert.create();
			adialog.show();

			adialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Accept the number only if it has 10 digits and looks like a phone number
					userMsisdn = input.getText().toString();
					// Exactly 10 characters that also match the phone pattern, so "0123456789"
					// passes and "+10123456789" (12 characters) does not.
					if( (userMsisdn.length() == 10) && Patterns.PHONE.matcher(userMsisdn).matches()) {
						adialog.dismiss();
					} else {
						Toast.makeText(getApplicationContext(), R.string.feedback_alert_phone_bad_input, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			userMsisdn = msisdn;
		}
	}

	/**
	 * Returns "" if the package info cannot be read.
	 */
	public String getVersionName() {
		String codeName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			codeName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(UsageSyncTelcelV2.TAG, "Version Name couldn't be retrieved");
		}
		return codeName;
	}

	/**
	 * The version code as a decimal string, "" if it cannot be read.
	 */
	public String getVersionCode() {
		String code = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = Integer.toString(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(UsageSyncTelcelV2.TAG, "Version Code couldn't be retrieved");
		}
		return code;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
       public void onServiceConnected(ComponentName className, IBinder service) {
           // This is called when the connection with the service has been
           // established, giving us the service object we can use to
           // interact with the service.  Because we have bound to a explicit
           // service that we know is running in our own process, we can
           // cast its IBinder to a concrete class and directly access it.
           mUsageService = ((MainUsageService.MyBinder)service).getService();
           
           mIsBound = true;
           // Runs before getUserMsisdn, so the button starts out disabled while userMsisdn is
           // still null.
           refreshUI();
           // If neither an account nor a number is found, both prompts can be open at the same
           // time.
           getUserEmail();
           getUserMsisdn();
       }

       public void onServiceDisconnected(ComponentName className) {
           // This is called when the connection with the service has been
           // unexpectedly disconnected -- that is, its process crashed.
           // Because it is running in our same process, we should never
           // see this happen.
           mUsageService = null;
       }
   };
   
   void doBindService() {
	   	// Binds through the parent activity when embedded in one, otherwise through this activity.
	   	Activity mainact = getParent();
	   	
	   	if(mainact == null)
	   	{
	   		mainact = this;
	   	}
	   
	    // Establish a connection with the service.  We use an explicit
	    // class name because we want a specific service implementation that
	    // we know will be running in our own process (and thus won't be
	    // supporting component replacement by other applications).
	    mIsBound = mainact.bindService(new Intent(mainact, 
	            MainUsageService.class), mConnection, Context.BIND_AUTO_CREATE);
	    
	}

	void doUnbindService() {
		// Exceptions from unbinding are swallowed so teardown continues.
		try {
	    if (mIsBound) {
	        // Detach our existing connection, through the activity that bound it.
	        Activity mainact = getParent();
	        if (mainact == null)
	        	mainact = this;
	        mainact.unbindService(mConnection);
	        mIsBound = false;
	    }
		}
		catch (Exception e)
		{

		}
	}
}
