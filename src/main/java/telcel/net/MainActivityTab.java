/*
 * Runs the main screen: a ViewPager of fragments kept in step with a TabHost whose tabs carry only
 * icons and empty content views. Each tab change goes through onTabChanged, which hides the
 * previous fragment, moves the pager, stores the selected tag, sets the section title, may show an
 * info dialog and refreshes the new fragment. A swipe selects the matching tab, which runs the
 * same path. The pager is built before the tab host because onTabChanged reads mPagerAdapter. Both
 * lists apply one SDK test to the Wi-Fi entry, so a tab index and a page index name the same
 * section.
 */
package telcel.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.selsavan.libcommon.utils.PreferencesUtils;
import com.selsavan.libreporting.ReportingManager;

import java.util.List;
import java.util.Vector;

public class MainActivityTab extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener
{
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private Context mContext;
	// Manage the TabHost
	public static final String TAG_USAGE = "TabUsage";
	public static final String TAG_HISTORY = "TabHistory";
	public static final String TAG_WIFI_FINDER = "TabWifiFinder";
	public static final String TAG_MHS= "TabMhs";
	public static final String TAG_MORE= "TabMore";
	public static final String TAG_NOTIFICATIONS= "TabNotifications";

	public final static String CURRENT_TAB_NUMBER = "CurrentTabNumber";
	public final static String OPEN_TAB_NUMBER = "OpenTabNumber";

	public final static String DISPLAY_WIFI_INFORMATION = "WiFi_Info";
	public final static String DISPLAY_NOTIFICATION_INFORMATION = "Notification_Info";
	public final static String DISPLAY_MHS_INFORMATION = "MHS_Info";
	private AlertDialog m_alertMessage = null;	
	/**
	 * Position shown before the current change. It starts at 0, so the first onTabChanged hides
	 * the first fragment.
	 */
	private int m_oldTabSelected = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.activity_main_tab);	
        mContext = this;
        // Starts the reporting library with its endpoint and application id each time this
        // activity is created.
        ReportingManager manager = ReportingManager.getInstance(getApplicationContext());
		manager.Start("https://reports.example/sync.php", "YOUR_REPORTING_APP_ID");
        
        // Initialise the ViewPager and the TabHost
        initializeViewPager();
        initializeTabHost();
		if (savedInstanceState != null) 
        {
        	// Restores the tab that onSaveInstanceState stored under the key "tab".
        	mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
		
		// Check if open only one tab
        String open_tab = PreferencesUtils.getGenericPref(mContext, OPEN_TAB_NUMBER);
		// A non-empty OPEN_TAB_NUMBER preference asks for one tab at launch. It is honoured once,
		// and clearing it keeps later launches from jumping there again.
		if (open_tab != null && !open_tab.isEmpty())
        {
        	mTabHost.setCurrentTabByTag(open_tab);
        	// Set it to "no-a-tab-selected" -> erase the value
        	PreferencesUtils.setGenericPref(mContext, OPEN_TAB_NUMBER, "");
        }
		
		View help = findViewById(R.id.textViewFooter);
		if (help != null)
			help.setOnClickListener(mEventOpenAbout);
		
		// Called directly because selecting the tab that is already current fires no change event,
		// and the title, dialog and fragment refresh must still run for the starting tab.
		onTabChanged("");
		
		TextView textViewFooter = (TextView)findViewById(R.id.textViewFooter);
		FontHelper.getInstance(mContext).setTextviewFont(textViewFooter, FontHelper.FontType.REGULAR);

    }
    
    /**
     * Click on the footer text opens the about screen.
     */
    private View.OnClickListener mEventOpenAbout = new View.OnClickListener()
	{  
		@Override
		public void onClick(View v) 
		{
			Intent myIntent = new Intent(MainActivityTab.this, ActivityAbout.class);
			startActivity(myIntent);
		}
	};
    
    @Override
	protected void onSaveInstanceState(Bundle outState) 
    {
		// Stores the tag, not the index, so onCreate restores the selection by tag.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		// The info dialog leaves with the activity that shows it
		if (m_alertMessage != null)
			m_alertMessage.dismiss();
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) 
	{
		// A swipe selects the matching tab. onTabChanged then sets the pager to the page it
		// already shows, which keeps both widgets on the same position.
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onTabChanged(String tabId) 
	{
		String strNotifKey = "";
		int idTitle = 0;
		String strMessage = "";
		int nShowMsg = 0;
		
		hideSoftKeyboard();
		// Uses m_oldTabSelected, the position from the previous call, because the tab host has
		// already switched. Every fragment in the pager must extend BaseFragment, or this cast
		// fails.
		Fragment currentFragment = mPagerAdapter.getItem(m_oldTabSelected);	
		if(currentFragment != null)
		{
			BaseFragment bf = (BaseFragment)currentFragment;
			bf.HideView();
		}
		int pos  = this.mTabHost.getCurrentTab();
		this.mViewPager.setCurrentItem(pos);
		
		String selTag = mTabHost.getCurrentTabTag();
		// Remembers the last shown tab by tag under CURRENT_TAB_NUMBER.
		PreferencesUtils.setGenericPref(mContext, CURRENT_TAB_NUMBER, selTag);
		
		// Default title, kept when the tag matches none of the branches below.
		int id = R.string.tab_usage_title;
		
		if (selTag.equalsIgnoreCase(TAG_USAGE))
		{
			id = R.string.tab_usage_title;
		}
		else if (selTag.equalsIgnoreCase(TAG_HISTORY))
		{
			id = R.string.tab_history_title;
		}
		else if (selTag.equalsIgnoreCase(TAG_WIFI_FINDER))
		{	
			id = R.string.tab_hotspot_title;
			
			strNotifKey = DISPLAY_WIFI_INFORMATION;
			// Defaults to 1, so the info message shows on each visit until the user ticks the
			// don't-remind box, which stores 0.
			nShowMsg = PreferencesUtils.getGenericIntPref(mContext, strNotifKey, 1);
			
			idTitle = R.string.hotspot_message_title;
			strMessage = getResources().getString(R.string.tab_hotspot_message);
		
		}
		else if (selTag.equalsIgnoreCase(TAG_MHS))
		{	
			id = R.string.tab_mhs_title;
			
			strNotifKey = DISPLAY_MHS_INFORMATION;
			nShowMsg = PreferencesUtils.getGenericIntPref(mContext, strNotifKey, 1);
			
			idTitle = R.string.mhs_message_title;
			strMessage = getResources().getString(R.string.tab_mhs_message);			
		}
		else if (selTag.equalsIgnoreCase(TAG_NOTIFICATIONS))
		{
			id = R.string.tab_notification_title;

			strNotifKey = DISPLAY_NOTIFICATION_INFORMATION;
			nShowMsg = PreferencesUtils.getGenericIntPref(mContext, strNotifKey, 1);
			
			idTitle = R.string.notification_message_title;
			strMessage = getResources().getString(R.string.tab_notification_message);
		}
		else if (selTag.equalsIgnoreCase(TAG_MORE))
		{
			id = R.string.tab_recommended_apps_title;
		}
		
		// Final copy of the key for the checkbox listener below. For tabs without a message it
		// stays empty, but those tabs never build the dialog because nShowMsg stays 0.
		final String notifKey = strNotifKey;
		
		TextView textviewPartTitle = (TextView)findViewById(R.id.textViewTitlepart);
		if (textviewPartTitle != null)
		{
			FontHelper.getInstance(mContext).setTextviewFont(textviewPartTitle, FontHelper.FontType.SEMI_BOLD);
			
			textviewPartTitle.setText(mContext.getResources().getString(id));
		}
		
		// m_alertMessage is non-null while a dialog is open, so switching tabs then does not stack
		// a second one; the Ok button clears it.
		if (m_alertMessage == null && nShowMsg != 0)
		{
			LayoutInflater inflater = getLayoutInflater();
			View dlgview = inflater.inflate(R.layout.dialog_show_message,
									   (ViewGroup) findViewById(R.id.dialog_layout_root));
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dlgview);
			builder.setTitle(idTitle)
				   .setCancelable(false)
				   .setPositiveButton("Ok",
				   new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {
						   dialog.cancel();
						   m_alertMessage = null;
					   }
				   });
	
			View viewTitle;
			viewTitle = inflater.inflate(R.layout.layout_dialog_title, null);
			
			TextView textviewTitle = (TextView)viewTitle.findViewById(R.id.textviewTitle);
			if (textviewTitle != null)
			{
				FontHelper.getInstance(mContext).setTextviewFont(textviewTitle, FontHelper.FontType.SEMI_BOLD);
				textviewTitle.setText(idTitle);
			}
			
			
			// The custom title view takes the place of the plain title set above and shows the
			// same string.
			builder.setCustomTitle(viewTitle);
			
			m_alertMessage = builder.create();
		
			TextView textViewMessage = (TextView) dlgview.findViewById(R.id.textViewMessage);
			if (textViewMessage != null)
			{
				FontHelper.getInstance(mContext).setTextviewFont(textViewMessage, FontHelper.FontType.REGULAR);
				textViewMessage.setText(strMessage);
			}
			
			CheckBox checkBox_dontremindme = (CheckBox) dlgview.findViewById(R.id.checkBox_dontremindme);
			if (checkBox_dontremindme != null)
			{
				FontHelper.getInstance(mContext).setCheckBoxFont(checkBox_dontremindme, FontHelper.FontType.REGULAR);
				checkBox_dontremindme.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
						// Ticked stores 0, so the message is not shown again for this tab;
						// unticked stores 1, so it keeps showing.
						PreferencesUtils.setGenericIntPref(mContext, notifKey, isChecked ? 0 : 1);
					}
				});
			}
	
			m_alertMessage.show(); 
		}	
		
		// Send to refresh view the fragment SOLO AL FINAL!
		currentFragment = mPagerAdapter.getItem(pos);	
		if(currentFragment != null)
		{
			BaseFragment bf = (BaseFragment)currentFragment;
			bf.refreshView();
		}
		
		m_oldTabSelected = pos;
	}
	
	 /**
     * Commodity for adding a new tab.
     * 
     * @param tabHost
     * @param tabSpec
     */
    private void AddTab(TabHost tabHost, TabHost.TabSpec tabSpec)
    {
        // The tab host needs content for every tab; TabFactory gives an empty view because the
        // pager shows the real content.
        tabSpec.setContent(new TabFactory(mContext));
        tabHost.addTab(tabSpec);
    }

    /**
     * Initialise the tab host.
     */
    private void initializeTabHost()
    {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        AddTab(mTabHost, mTabHost.newTabSpec(TAG_USAGE).setIndicator("", mContext.getResources().getDrawable(R.drawable.usage_selector)));
        AddTab(mTabHost, mTabHost.newTabSpec(TAG_HISTORY).setIndicator("", mContext.getResources().getDrawable(R.drawable.history_selector)));

        // Check device version support wifi tab
        if(Build.VERSION.SDK_INT >= 11)
		{
        	AddTab(mTabHost, mTabHost.newTabSpec(TAG_WIFI_FINDER).setIndicator("", mContext.getResources().getDrawable(R.drawable.wifi_selector)));
		}
        AddTab(mTabHost, mTabHost.newTabSpec(TAG_MHS).setIndicator("", mContext.getResources().getDrawable(R.drawable.mhs_selector)));
        AddTab(mTabHost, mTabHost.newTabSpec(TAG_NOTIFICATIONS).setIndicator("", mContext.getResources().getDrawable(R.drawable.notifications_selector)));
        AddTab(mTabHost, mTabHost.newTabSpec(TAG_MORE).setIndicator("", mContext.getResources().getDrawable(R.drawable.more_selector)));

        // The listener is set after all tabs are added, so adding tabs does not run onTabChanged
        // before setup is complete.
        mTabHost.setOnTabChangedListener(this);
    }
    
    class TabFactory implements TabHost.TabContentFactory 
    {
        private Context mContext;

        public TabFactory(Context context) 
        {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag)
        {
            // A blank view of zero minimum size keeps the tab host's own content area empty.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
    
    /**
     * Initialize the view pager.
     */
    private void initializeViewPager()
    {
        // The order here must match the tab order in initializeTabHost, because onTabChanged maps
        // tab index to page index one to one.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new ActivityTabUsage());
        fragments.add(new ActivityTabHistory());
        
        // Check device version support wifi tab
        if(Build.VERSION.SDK_INT >= 11)
		{
        	fragments.add(new ActivityTabWifiFinder());
		}	
        fragments.add(new ActivityTabMHS());
        fragments.add(new ActivityTabNotifications());
        fragments.add(new ActivityTabRecommendedApps());
        this.mPagerAdapter  = new PagerAdapter(super.getSupportFragmentManager(), fragments);
        this.mViewPager = (ViewPager)super.findViewById(R.id.viewpager);
        // A limit of 10 exceeds the six pages, so no page is destroyed for being offscreen while
        // its tab is not shown.
        this.mViewPager.setOffscreenPageLimit(10);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setOnPageChangeListener(this);
    }

    private void hideSoftKeyboard()
	{
    	// Hides the soft keyboard of whichever view has focus; with no focused view it does
    	// nothing.
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null && getWindow() != null)
    	{
	        View v = getWindow().getCurrentFocus();
	        if (v != null)
	        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	}
	}
    
    public class PagerAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> mFragments;
        
        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) 
        {
            super(fm);
            this.mFragments = fragments;
            
        }
 
        @Override
        public Fragment getItem(int position) 
        {
            // Returns the list entry, which instantiateItem updates to the fragment actually
            // attached, so onTabChanged acts on that fragment.
            return this.mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A recreated activity's fragment manager hands back the fragment it restored, without
            // calling getItem: that fragment takes its position in the list.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.mFragments.set(position, fragment);
            return fragment;
        }
        
        @Override
        public int getCount() 
        {
            return this.mFragments.size();
        }

    }
}
