package telcel.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlanHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import telcel.net.controls.HistoryItem;

/**
 *
 * Activity that contains the history plans (If it's available)
 *
 */

public class ActivityTabHistory extends BaseFragment {

    /**
     * Shown in place of historyLayout when there are no plan entries.
     */
    private LinearLayout layout_no_history;
    private LinearLayout historyLayout;

    private boolean mIsBound;
    private MainUsageService mUsageService;
    private ServiceBroadCastReceiver m_broadcastreceiver;

    public ActivityTabHistory(){ super(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts here; the list fills on connect, on a later onStart, or on a sync-end
        // broadcast.
        doBindService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_history, container, false);
        historyLayout = (LinearLayout)view.findViewById(R.id.history_layout);
        layout_no_history = (LinearLayout)view.findViewById(R.id.layout_no_history);
        TextView textview_no_history = (TextView) view.findViewById(R.id.textview_no_history);
        FontHelper.getInstance(getActivity()).setTextviewFont(textview_no_history, FontHelper.FontType.REGULAR);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        m_broadcastreceiver = new ServiceBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.selsavan.libusagemeter.usageupdated");
        intentFilter.addAction("com.selsavan.libusagemeter.syncend");
        // Both actions are received, but only syncend triggers a refresh.
        getActivity().registerReceiver(m_broadcastreceiver, intentFilter);

        refreshUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with the registration in onStart, so a stopped fragment gets no broadcasts.
        getActivity().unregisterReceiver(m_broadcastreceiver);
        m_broadcastreceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    void doBindService() {
        Activity mainact = getActivity().getParent();

        if(mainact == null)
        {
            mainact = getActivity();
        }

        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        mIsBound = mainact.bindService(new Intent(mainact,
                MainUsageService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        try {
            if (mIsBound) {
                // Detach our existing connection, through the activity that bound it.
                Activity mainact = getActivity().getParent();
                if (mainact == null)
                    mainact = getActivity();
                mainact.unbindService(mConnection);
                mIsBound = false;
            }
        }
        catch (Exception e)
        {

        }
    }

    public void refreshUI()
    {
        // Does nothing until both the service is connected and onCreateView has run, since either
        // can happen first.
        if (mUsageService != null && historyLayout != null)
        {
            UsageMeter usage = mUsageService.getUsage();

            getView();

            // Clears the old rows before adding them again on each refresh.
            historyLayout.removeAllViewsInLayout();


            ArrayList<UsagePlanHistory> list = null;
            if (usage != null)
                list =  usage.GetPlanHistory();

            SimpleDateFormat sdfDate;

            try {
                // Falls back to the default locale pattern if the resource pattern is rejected.
                sdfDate = new SimpleDateFormat(getString(R.string.date_format));
            } catch (Exception e) {
                sdfDate = new SimpleDateFormat();
            }

            // At most three plans are shown, newest end date first.
            int limit = 3;
            if (list != null && list.size() > 0) {
                historyLayout.setVisibility(View.VISIBLE);
                layout_no_history.setVisibility(View.GONE);
                // Descending by EndDate; a pair where either date is null compares as equal.
                Collections.sort(list, new Comparator<UsagePlanHistory>() {
                    public int compare(UsagePlanHistory u0, UsagePlanHistory u1) {
                        int iRes = 0;
                        if( u0.EndDate != null & u1.EndDate != null) {
                            iRes = u1.EndDate.compareTo(u0.EndDate);
                        }
                        return iRes;
                    }
                });

                for (int i = 0; i < list.size(); i++) {
                    UsagePlanHistory item = list.get(i);

                    HistoryItem historyItem = new HistoryItem(this.getActivity().getApplicationContext());

                    historyItem.setPlanName(item.Name);
                    if (item.StartDate != null) {
                        historyItem.setPlanStartDate(sdfDate.format(item.StartDate));
                    }
                    if (item.EndDate != null) {
                        historyItem.setPlanEndDate(sdfDate.format(item.EndDate));
                    }
                    if (item.PlanCode != null) {
                        historyItem.setPlanEndReason(item.PlanCode);
                    }

                    historyLayout.addView(historyItem);

                    // With five plans, only indices 0 to 2 are added.
                    if (i == (limit - 1)) {
                        break;
                    }
                }
            } else {
                // The empty case still adds a placeholder row, but hides historyLayout and shows
                // layout_no_history instead.
                HistoryItem historyItem = new HistoryItem(this.getActivity().getApplicationContext());
                historyItem.setNotificationType(HistoryItem.NOFITICATION_TYPE_EMPTY);
                historyLayout.addView(historyItem);
                historyLayout.setVisibility(View.GONE);
                layout_no_history.setVisibility(View.VISIBLE);
            }

        }
    }

    public class ServiceBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals("com.selsavan.libusagemeter.syncend"))
            {
                refreshUI();
            }
        }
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
            refreshUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mUsageService = null;
        }
    };
}
