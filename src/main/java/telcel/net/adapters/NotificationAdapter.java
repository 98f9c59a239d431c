/*
 * Lists the stored operator messages from SmsItem. The list is loaded on construction and reloaded
 * from the database on every notifyDataSetChanged, so that call is how new messages reach the
 * screen. Remove drops a row from both the list and the database. getView fills one reused row
 * layout with sender, time and text.
 */
package telcel.net.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import telcel.net.FontHelper;
import telcel.net.R;
import telcel.net.sms.SmsItem;

/**
 * The operator's messages kept by the app, newest first.
 */
public class NotificationAdapter extends BaseAdapter {

	private final Context m_Context;
	private List<SmsItem> m_Items;

	public NotificationAdapter(Context context) {
		m_Context = context;
		m_Items = SmsItem.loadAll(context);
	}

	@Override
	public int getCount() {
		return m_Items.size();
	}

	@Override
	public Object getItem(int position) {
		return m_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, not the database id, so it shifts when rows above it are
		// removed.
		return position;
	}

	// Deletes the message for good
	public void Remove(int position) {
		// The row leaves the in-memory list and the database together, but the list is redrawn
		// only when notifyDataSetChanged is called, which also reloads from the database.
		SmsItem item = m_Items.remove(position);
		SmsItem.delete(m_Context, item);
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloads before notifying, so getCount and getView, which the list calls afterwards, see
		// the fresh rows.
		m_Items = SmsItem.loadAll(m_Context);
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates only when the list offers no recycled row. All three text views of a recycled
		// row are overwritten below, so none of its old content remains.
		if (view == null) {
			view = LayoutInflater.from(m_Context).inflate(R.layout.notification_item, parent, false);
		}
		SmsItem item = m_Items.get(position);
		TextView from = (TextView) view.findViewById(R.id.notification_item_from);
		TextView date = (TextView) view.findViewById(R.id.notification_item_date);
		TextView text = (TextView) view.findViewById(R.id.notification_item_text);
		from.setText(item.getAddress());
		date.setText(item.getTimeStr(m_Context));
		text.setText(item.getMsg());
		FontHelper.getInstance(m_Context).setTextviewFont(from, FontHelper.FontType.SEMI_BOLD);
		FontHelper.getInstance(m_Context).setTextviewFont(date, FontHelper.FontType.REGULAR);
		FontHelper.getInstance(m_Context).setTextviewFont(text, FontHelper.FontType.REGULAR);
		return view;
	}
}
