/*
 * Row view that shows one hotspot client slot. It inflates its child layout into itself, and then
 * one of three public setters switches it between an empty state and a connected device. All three
 * setters take the same steps in order: find the check box, widen its left padding once, set its
 * checked state, button image and text in the regular font, then hide or fill the device panel.
 * The alreadyHasPadding flag is the only state kept between calls, so the padding grows at most
 * once per instance however often the state changes.
 */
package telcel.net.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import telcel.net.FontHelper;
import telcel.net.R;

//##Panel_of_the_list_of_connected_devices 
public class CustomLayout extends LinearLayout
{
	/**
	 * Kept from the constructor for the string lookups and font setup in the setters.
	 */
	private Context m_context = null;
	/**
	 * Set after the left padding is widened, so later calls do not add the padding again.
	 */
	private boolean alreadyHasPadding = false;
	
	/**
	 * Only the attribute-set constructor exists, so this view is built from a layout file or with
	 * an explicit attribute set.
	 */
	public CustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		initializeLayoutBasics(context);
     	
	}

	private void initializeLayoutBasics(Context context) {
		// Inflating the layout
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context
    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children directly to this horizontal layout,
        // which is why the findViewById calls in the setters can find them.
        inflater.inflate(R.layout.details_client_mhs, this);
	}
	
	public void SetClientDisconnected()
	{
        CheckBox check = (CheckBox) findViewById(R.id.checkBox);
        if (check != null)
        {
        	// The test compares the raw pixel padding against 10, but the amount added scales with
        	// density. With density 2.0 the code adds (int)(10 * 2.0 + 2) = 22 pixels, and with
        	// density 0.75 it adds (int)9.5 = 9.
        	if (!alreadyHasPadding && check.getPaddingLeft() < 10)
        	{
        		float scale = this.getResources().getDisplayMetrics().density;
        		int leftPadding = (int) (10 * scale + 2);
        		check.setPadding(check.getPaddingLeft()+leftPadding, check.getPaddingTop(), check.getPaddingRight(), check.getPaddingBottom());
        		alreadyHasPadding = true;
        	}

        	check.setChecked(false);
        	check.setButtonDrawable(R.drawable.client_mobile_hotspot_unchecked);
    		// The disconnected slot shows the no-device text and hides the device panel, so only
    		// the check box line remains.
    		check.setText(m_context.getString(R.string.mhs_no_device_connected));
    		FontHelper.getInstance(m_context).setCheckBoxFont(check, FontHelper.FontType.REGULAR);
    		
    		LinearLayout view = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
            if (view != null)
            {
				view.setVisibility(View.GONE);
			}
        }
	}
	
	/**
	 * Works like the one-argument version except for the label. With the hotspot on it says no
	 * device is connected, and with it off the label is emptied, so the row shows only the
	 * unchecked image.
	 */
	public void SetClientDisconnected(boolean isHotspotOn)
	{
        CheckBox check = (CheckBox) findViewById(R.id.checkBox);
        if (check != null)
        {
        	if (!alreadyHasPadding && check.getPaddingLeft() < 10)
        	{
        		float scale = this.getResources().getDisplayMetrics().density;
        		int leftPadding = (int) (10 * scale + 2);
        		check.setPadding(check.getPaddingLeft()+leftPadding, check.getPaddingTop(), check.getPaddingRight(), check.getPaddingBottom());
        		alreadyHasPadding = true;
        	}

        	check.setChecked(false);
        	check.setButtonDrawable(R.drawable.client_mobile_hotspot_unchecked);
        	if (isHotspotOn)
        	{
        		check.setText(m_context.getString(R.string.mhs_no_device_connected));
			}
        	else
        	{
        		check.setText("");
			}
    		FontHelper.getInstance(m_context).setCheckBoxFont(check, FontHelper.FontType.REGULAR);
    		
    		LinearLayout view = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
            if (view != null)
            {
				view.setVisibility(View.GONE);
			}
        }
	}
	
	/**
	 * Fills the slot for one connected client. bAllowed only picks the checked or the rejected
	 * button image; the box is checked either way.
	 */
	public void SetClientConnected(String strDeviceName, String strIPAddress, String strMACAddress, boolean bAllowed)
	{
        CheckBox check = (CheckBox) findViewById(R.id.checkBox);

        if (check != null)
        {
        	if (!alreadyHasPadding && check.getPaddingLeft() < 10)
        	{
        		float scale = this.getResources().getDisplayMetrics().density;
        		int leftPadding = (int) (10 * scale + 2);
        		check.setPadding(check.getPaddingLeft()+leftPadding, check.getPaddingTop(), check.getPaddingRight(), check.getPaddingBottom());
        		alreadyHasPadding = true;
        	}

        	check.setChecked(true);
        	if (bAllowed)
        	{
                check.setButtonDrawable(R.drawable.client_mobile_hotspot_checked);
			}
        	else
        	{
        		check.setButtonDrawable(R.drawable.client_mobile_hotspot_rejected);
			}
        	check.setText("");
    		FontHelper.getInstance(m_context).setCheckBoxFont(check, FontHelper.FontType.REGULAR);

    		LinearLayout view = (LinearLayout) findViewById(R.id.LinearLayoutDevice);
            if (view != null)
            {
				view.setVisibility(View.VISIBLE);
				
        		TextView textViewClientName = (TextView) findViewById(R.id.textViewClientName);
        		TextView textViewClientAddresses = (TextView) findViewById(R.id.textViewClientAddresses);

			    // Masking keeps only the screen-size bits of the configuration. Only the large
			    // size gets explicit text sizes; all other sizes keep the sizes from the layout.
			    int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                if (textViewClientName != null)
                {
                    textViewClientName.setText(strDeviceName);
	           		FontHelper.getInstance(m_context).setTextviewFont(textViewClientName, FontHelper.FontType.REGULAR);
                    if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
                        textViewClientName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }
                }

                if (textViewClientAddresses != null)
                {
                	// Shown as MAC, slash, IP; Java string concatenation turns a null argument
                	// into the text null.
                	String strText = strMACAddress + "/" + strIPAddress;
                	textViewClientAddresses.setText(strText);
                    FontHelper.getInstance(m_context).setTextviewFont(textViewClientAddresses, FontHelper.FontType.REGULAR);
                    if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
                        textViewClientAddresses.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    }
                }
			}
        }
	}

}
