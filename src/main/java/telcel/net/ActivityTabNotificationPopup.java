/*
 * Shows one notification without a title bar: the launching intent's text1, text2 and text3 extras
 * fill the sender, date and text views.
 */
package telcel.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class ActivityTabNotificationPopup extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as window features can't be requested once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.page_notification_popup);
		Intent i=this.getIntent();
		String text1 = i.getStringExtra("text1");
		String text2 = i.getStringExtra("text2");
		String text3 = i.getStringExtra("text3");

        TextView tView1 = (TextView)findViewById(R.id.notification_from);
        TextView tView2 = (TextView)findViewById(R.id.notification_date);
        TextView tView3 = (TextView)findViewById(R.id.notification_text);

        tView1.setText(text1);
        tView2.setText(text2);
        tView3.setText(text3);
	}

}
