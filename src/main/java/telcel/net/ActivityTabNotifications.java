/*
 * Shows the notification list tab, with items supplied by a NotificationAdapter built on the
 * application context. A tap sends the item's address, time and message to
 * ActivityTabNotificationPopup as extras text1, text2 and text3, which that activity shows in that
 * order. A long press opens a confirm dialog whose OK removes the item by position and redraws the
 * list. The dialog's title and message views are inflated once per view creation and reused by
 * every delete dialog.
 */
package telcel.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import telcel.net.adapters.NotificationAdapter;
import telcel.net.sms.SmsItem;

/**
 * Activity that handle notification plans (Inside the main view of the app).
 *
 */

public class ActivityTabNotifications extends BaseFragment {

	ListView listNotification = null;
	NotificationAdapter m_Adapter = null;
	private Context m_instance = null;
	private View m_viewTitle = null;
	private View m_viewMessage = null;

	public ActivityTabNotifications() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the adapter, the fonts and the popup intent; onCreate runs before onCreateView,
		// so it is already set when the adapter is built.
		m_instance = this.getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.page_notification, container, false);
		listNotification = (ListView) view.findViewById(R.id.listnotification);

		FillNotification();

		m_Adapter = new NotificationAdapter(m_instance);

		listNotification.setAdapter(m_Adapter);
		m_Adapter.notifyDataSetChanged();

		listNotification.setOnItemClickListener(itemselectedEvent);
		listNotification.setOnItemLongClickListener(itemLongClickedEvent);

		// Inflated without a parent so that a dialog can take them; each long-press dialog reuses
		// them rather than inflating new ones.
		m_viewTitle = inflater.inflate(R.layout.layout_dialog_title, null);
		m_viewMessage = inflater.inflate(R.layout.layout_dialog_message, null);

		return view;
	}

	private AdapterView.OnItemLongClickListener itemLongClickedEvent = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			AlertDialog.Builder adb = new AlertDialog.Builder(ActivityTabNotifications.this.getActivity());

			if (m_viewTitle != null)
			{
				TextView textviewTitle = (TextView) m_viewTitle.findViewById(R.id.textviewTitle);
				if (textviewTitle != null)
				{
					FontHelper.getInstance(m_instance).setTextviewFont(textviewTitle, FontHelper.FontType.SEMI_BOLD);
					textviewTitle.setText(R.string.global_delete);
				}
				// A view kept from an earlier delete dialog leaves that dialog first
				if (m_viewTitle.getParent() != null)
					((ViewGroup) m_viewTitle.getParent()).removeView(m_viewTitle);
				adb.setCustomTitle(m_viewTitle);
			}

			if (m_viewMessage != null)
			{
				TextView textviewMessage = (TextView) m_viewMessage.findViewById(R.id.textviewMessage);
				if (textviewMessage != null)
				{
					FontHelper.getInstance(m_instance).setTextviewFont(textviewMessage, FontHelper.FontType.REGULAR);
					textviewMessage.setText(R.string.global_delete2);
				}
				if (m_viewMessage.getParent() != null)
					((ViewGroup) m_viewMessage.getParent()).removeView(m_viewMessage);
				adb.setView(m_viewMessage);
			}
			// The pressed index is captured now; OK removes whatever item sits at that index when
			// it is tapped.
			final int positionToRemove = position;
			adb.setNegativeButton(R.string.global_cancel, null);
			adb.setPositiveButton(R.string.global_ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					m_Adapter.Remove(positionToRemove);
					m_Adapter.notifyDataSetChanged();
				};});
			adb.show();
			// Returning true consumes the long press, so the item click listener does not also
			// open the popup.
			return true;
		}

	};
	
	private AdapterView.OnItemClickListener itemselectedEvent = new AdapterView.OnItemClickListener(){
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 // Assumes each adapter item is an SmsItem; the extra keys must match those
			 // ActivityTabNotificationPopup reads.
			 SmsItem smsItem = (SmsItem)m_Adapter.getItem(position);
			 Intent intent = new Intent(m_instance, ActivityTabNotificationPopup.class);
			 intent.putExtra("text1", smsItem.getAddress());
			 intent.putExtra("text2", smsItem.getTimeStr(m_instance));
			 intent.putExtra("text3", smsItem.getMsg());
			 startActivity(intent);
			 }
	};
	
	// The messages kept since the list was made show when the tab is selected
	@Override
	public void refreshView() {
		// The adapter is made only in onCreateView, so before the view exists this call does
		// nothing.
		if (m_Adapter != null) {
			m_Adapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void FillNotification(){
	}

}
