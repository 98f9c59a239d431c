/*
 * Collects a ten-digit number from the user and returns it to the caller under the extra "msisdn".
 * The field accepts digits only through mNumericFilter, and a text watcher cuts it back to ten
 * characters. The proceed button or the keyboard's Done action, with exactly ten digits, sets the
 * result code to 1 and calls finish, which attaches the number. A broadcast with action
 * INTENT_EVENT_CLOSE_INPUT_ACTIVITY closes the screen with RESULT_CANCELED; the receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package telcel.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputMsisdnActivity extends Activity {
    /**
     * Result code that finish passes to setResult. It starts at 0, the same value as
     * Activity.RESULT_CANCELED, so leaving by the back key or any other path reports a cancel.
     */
    private int m_CodeResult = 0;
    /**
     * Callers must compare the result with this constant, whose value 1 differs from
     * Activity.RESULT_OK.
     */
    public static final int RESULT_OK = 1; 
    private ActivityBroadcastReceiver m_broadcast;	
    Button proceedButton;
    EditText editText;
    public static final String INTENT_EVENT_CLOSE_INPUT_ACTIVITY = "com.telcel.close_input_activity";    
    
    private View.OnClickListener proceedRegistration = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) 
        {
    		if (editText != null)
    		{
	    		// Only a full ten-digit entry proceeds; with shorter input the button has no
	    		// effect.
	    		if (editText.getText().length() == 10)
	    		{
	    			m_CodeResult = RESULT_OK;
		    		finish();
	    		}
    		}
    	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_input_msisdn);
        
        
		IntentFilter filter;
		m_broadcast = new ActivityBroadcastReceiver(this);
		filter = new IntentFilter();
		// Lets other components close this screen by broadcasting this action; the matching
		// unregisterReceiver call is in onDestroy.
		filter.addAction(INTENT_EVENT_CLOSE_INPUT_ACTIVITY);
		registerReceiver(m_broadcast, filter);
        
		editText = (EditText) findViewById(R.id.msisdnValue);
		if (editText != null)
		{
			if(Build.VERSION.SDK_INT <= 11) 
		    {	
				editText.setTextColor(0xFF000000);
		    }
    		
			editText.setFilters(new InputFilter[] {mNumericFilter});
			
			
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        	// The action bits are masked first so that other flags sharing the value don't
		        	// stop the Done comparison from matching.
		        	if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) 
			        {
	    				String msisdn = v.getText().toString();

	    				if (msisdn != null)
			    		{
			    			if (msisdn.length() == 10)
			    			{
			    				m_CodeResult = RESULT_OK;
			    				finish();
			    				// True consumes the action only when the screen closes; otherwise
			    				// false leaves the keyboard to handle it as usual.
			    				return true;
			    			}
			    		}
			        }
			        return false;
			    }
			});
			
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					 EditText et = (EditText) findViewById(R.id.msisdnValue);
					 if (et != null)
					 {
						 // Keeps the first ten characters, e.g. "12345678901" becomes
						 // "1234567890". The setText call re-enters this method, but the length is
						 // then 10, so it stops there; the cursor is then moved to the end.
						 if (s.length() > 10)
						 {
							 String cortado = s.toString().substring(0, 10);
							 
					 		et.setText(cortado);
					 		et.setSelection(cortado.length(), cortado.length());
					 	 }
					 }
				}
				
			});
		}
        
        proceedButton = (Button)findViewById(R.id.button_input_msisdn_proceed);
        proceedButton.setOnClickListener(proceedRegistration);
        
    }	
    
    public class ActivityBroadcastReceiver extends BroadcastReceiver
	{
		InputMsisdnActivity m_instance;
		public ActivityBroadcastReceiver(InputMsisdnActivity i)
		{
			m_instance = i;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the outer activity's result field, so the finish below reports RESULT_CANCELED.
			if (intent.getAction().equals(InputMsisdnActivity.INTENT_EVENT_CLOSE_INPUT_ACTIVITY))
			{
				m_CodeResult = RESULT_CANCELED;
				m_instance.finish();
			}
		}
	}
    
    @Override
    public void finish() {
    	Intent data = new Intent();
    	// Only a success attaches the number; a cancel still returns an Intent with no extras.
    	if (m_CodeResult == RESULT_OK)
    	{

    		EditText editText = (EditText) findViewById(R.id.msisdnValue);
    		String value = editText.getText().toString();
    		
    		data.putExtra("msisdn", value);
    	}
    	
    	setResult(m_CodeResult, data);
		super.finish();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(m_broadcast);
		m_broadcast = null;
		
	}
    
    InputFilter mNumericFilter = new InputFilter() {
    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    	{	
    		StringBuffer charsequence = new StringBuffer();
    		boolean usecharsequence = false;
    		
    		// Keep only the digits; null accepts the input unchanged
    		for (int i = start; i < end; i++)  
    		{            
    			char car = source.charAt(i);
    			if (!Character.isDigit(car))
    			{
    			    usecharsequence = true;
    			}
    			else
    			{
    				charsequence.append(car);
    			}
    		}
    		// For a paste of "55-12 34" the result is "551234". When every character is a digit,
    		// null is returned and no copy is used.
    		return usecharsequence ? charsequence.toString() : null;	
    	}
    };
    
}
