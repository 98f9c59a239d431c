/*
 * Builds an About screen that shows one of three layouts, chosen by an integer "layout" extra in
 * the launching intent. With no extra, onCreate loads the main page: it shows a shortened version
 * name, applies fonts and wires click listeners to the links, feedback and debug actions. The FAQ
 * and legal links start a new instance of this same activity with their layout id as the extra,
 * and that instance renders localized strings as justified HTML in a WebView. Tapping the About
 * title more than five times reveals hidden debug and reporting sections. Two static helpers
 * recursively delete the app cache directory.
 */
package telcel.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.selsavan.libcommon.utils.LogHelper;
import com.selsavan.libreporting.ReportingManager;

import java.io.File;

public class ActivityAbout extends Activity {
	/**
	 * Counts taps on the About title for the lifetime of this activity instance; it is never
	 * reset.
	 */
	private int aboutClickCounter = 0;
	/**
	 * Set in onCreate and read later by the force-reporting listener, so that listener needs
	 * onCreate to have run first.
	 */
	private Context m_Context = null;
	
	private OnClickListener mEventClickAbout = new OnClickListener() {
		
		@Override
		public void onClick( View v ){
			// The check is strictly greater than five, so the sixth tap is the first to reveal the
			// sections, and every later tap just sets them visible again.
			aboutClickCounter += 1;
			// Reveal the debug and reporting sections after repeated taps
			if( aboutClickCounter > 5 ){
			  // The same local is reused for both sections, and each lookup is null-checked so a
			  // layout without one of the sections still works.
			  View v1 = findViewById(R.id.layout_debug);
			  if( v1 != null){
				  v1.setVisibility(View.VISIBLE);
			  }
			  v1 = findViewById(R.id.layout_reporting);
			  if( v1 != null){
				  v1.setVisibility(View.VISIBLE);
			  }
			  
			}
		}
	};
	
  private OnClickListener mEventOpenFacebook = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleCarrier"));
			startActivity(browserIntent);
		}
	};
	
	private OnClickListener mEventOpenTwitter = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/examplecarrier"));
			startActivity(browserIntent);
		}
	};
	
	private OnClickListener mEventOpenFaq = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens another instance of this activity rather than a separate screen class;
			// onCreate reads the layout extra and takes its FAQ branch.
			Intent intent = new Intent(ActivityAbout.this, ActivityAbout.class);
            intent.putExtra("layout", R.layout.page_about_faq);
            startActivity(intent);
		}
	};
	
	private OnClickListener mEventOpenLegal = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityAbout.this, ActivityAbout.class);
            intent.putExtra("layout", R.layout.page_about_legal);
            startActivity(intent);
		}
	};
	private OnClickListener mEventFeedback = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityAbout.this, ActivityFeedback.class);
            startActivity(intent);
            // Finishes the About screen after starting feedback, so going back from feedback skips
            // this page.
            ActivityAbout.this.finish();
		}
	};
	
	private OnClickListener mEventDebugApp = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// False is passed here and true for the system-log button; the returned path is shown
			// to the user as is.
			String file = LogHelper.saveAllLogs( false );
			
			AlertDialog alt_bld = new AlertDialog.Builder(ActivityAbout.this).create();
			alt_bld.setMessage("Log saved in " + file );
			alt_bld.show();
			
		}
	};
	
	private OnClickListener mEventDebugSystem = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String file = LogHelper.saveAllLogs( true );
			
			AlertDialog alt_bld = new AlertDialog.Builder(ActivityAbout.this).create();
			alt_bld.setMessage("Log saved in " + file );
			alt_bld.show();
		}
	};
	
	private OnClickListener mEventForceReporting = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The result of the forced sync is only logged and never shown to the user.
			if( ReportingManager.getInstance(m_Context).ForceSync() == true ){
				Log.d("Telcel" , "Force reporting succeeded");
			}else{
				Log.d("Telcel" , "Force reporting failed");
			}
		}
	};
	
	
	private Activity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Context = this;

		// Light grey window background; the HTML pages use the same colour so the WebViews blend
		// into the window.
		ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(210, 210, 210));
				   
				// Set Bg Color
		getWindow().setBackgroundDrawable(colorDrawable);
		// Android requires window features to be requested before setContentView, so this line has
		// to stay above any content being set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A default of 0 selects the main page, since resource ids are positive; any positive
		// value is loaded directly as a layout.
		int layout = getIntent().getIntExtra("layout", 0);
		
		if (layout > 0) {
			setContentView(layout);//will load the passed layout
			
			if( layout == R.layout.page_about_faq ){
				
				WebView faqWebView = (WebView) findViewById(R.id.faqWebView);
				faqWebView.setBackgroundColor(Color.parseColor("#d2d2d2"));
				// Builds a file URL to a font under the app's internal files directory, which the
				// CSS @font-face rule then references.
				String fontPath = "file://" + getApplication().getFilesDir().getAbsolutePath() + "/fonts/MyriadPro-Regular.otf";
				String header = "<head><style>@font-face {" + "font-family:'myriad'" + ";" + "src: url('"
	                    + fontPath + "');" + "}"
	                    + "body {font-family: 'myriad';}" + "</style></head>";
	            // The template is used as a format string with one %s slot for the body, so it
	            // must not contain any other percent sign; the inserted strings are format
	            // arguments and may contain '%' safely.
	            String strDesc = "<html>" + header
	                    + "<body style=\"text-align:justify;font-size:14px;font-family:myriad;\"> %s </body></Html>";
				
	           // Each entry is wrapped in an anchor and separated from the next by three line
	           // breaks, giving seven FAQ blocks in one HTML body.
	           String strFaqs = "<a>" + getString(R.string.faq_text1) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text2) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text3) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text4) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text5) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text6) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.faq_text7) + "</a>";
	           // A null base URL and null history URL are passed; the whole page is the formatted
	           // string, encoded as UTF-8.
	           faqWebView.loadDataWithBaseURL(null, String.format(strDesc, strFaqs), "text/html", "UTF-8", null);  
			
	           TextView textviewfaqtitle = (TextView) findViewById(R.id.textviewfaqtitle);
	           FontHelper.getInstance(this).setTextviewFont(textviewfaqtitle, FontHelper.FontType.REGULAR);
			}
			else if( layout == R.layout.page_about_legal ){
				
				WebView legalWebView = (WebView) findViewById(R.id.legalWebView);
				legalWebView.setBackgroundColor(Color.parseColor("#d2d2d2"));
				String fontPath = "file://" + getApplication().getFilesDir().getAbsolutePath() + "/fonts/MyriadPro-Regular.otf";
				String header = "<head><style>@font-face {" + "font-family:'myriad'" + ";" + "src: url('"
	                    + fontPath + "');" + "}"
	                    + "body {font-family: 'myriad';}" + "</style></head>";
	            String strDesc = "<html>" + header
	                    + "<body style=\"text-align:justify;font-size:14px;font-family:myriad;\"> %s </body></Html>";
				
	           // Same assembly as the FAQ page, but with six legal strings instead of seven.
	           String strFaqs = "<a>" + getString(R.string.about_legal_text1) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.about_legal_text2) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.about_legal_text3) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.about_legal_text4) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.about_legal_text5) + "</a>";
	           strFaqs += "<br/><br/><br/> <a>" + getString(R.string.about_legal_text6) + "</a>";
	           legalWebView.loadDataWithBaseURL(null, String.format(strDesc, strFaqs), "text/html", "UTF-8", null);  
			
	           TextView textviewfaqtitle = (TextView) findViewById(R.id.textviewlegaltitle);
	           FontHelper.getInstance(this).setTextviewFont(textviewfaqtitle, FontHelper.FontType.REGULAR);   
				
			}
			
			
		} else {
			setContentView(R.layout.page_about);
			PackageManager manager = this.getPackageManager();
			PackageInfo info = null;
			String Version = "";
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
				// Keeps only the first three characters of the version name, for example "1.2.5"
				// becomes "1.2"; a name shorter than three characters throws, the exception is
				// swallowed and the label stays empty.
				Version = info.versionName.substring(0, 3);
			} catch(Exception e) {
			
			}

			TextView text_about_about = (TextView) findViewById(R.id.text_about_about);
			FontHelper.getInstance(this).setTextviewFont(text_about_about, FontHelper.FontType.SEMI_BOLD);
			if( text_about_about != null){
				// Only the title gets the tap counter that reveals the debug sections.
				text_about_about.setOnClickListener(mEventClickAbout);
			}
			
			TextView text_about_version = (TextView) findViewById(R.id.text_about_version);
			FontHelper.getInstance(this).setTextviewFont(text_about_version, FontHelper.FontType.SEMI_BOLD);
			
			TextView aboutversionvalue = (TextView) findViewById(R.id.aboutversionvalue);
			// No null check here, unlike the other views, so the main layout must contain this
			// view.
			aboutversionvalue.setText(Version);
			FontHelper.getInstance(this).setTextviewFont(aboutversionvalue, FontHelper.FontType.REGULAR);
			
			// Each listener is attached only when its view exists in the inflated layout, so
			// layouts may leave out any of these actions.
			View aboutfacebook = findViewById(R.id.aboutfacebook);
			if( aboutfacebook != null)
				aboutfacebook.setOnClickListener(mEventOpenFacebook);
			
			View abouttwitter = findViewById(R.id.abouttwitter);
			if( abouttwitter != null)
				abouttwitter.setOnClickListener(mEventOpenTwitter);
			
			View aboutfaq = findViewById(R.id.aboutfaq);
			if( aboutfaq != null)
			    aboutfaq.setOnClickListener(mEventOpenFaq);
			
			View abouttlegal = findViewById(R.id.aboutlegal);
			if( abouttlegal != null)
			    abouttlegal.setOnClickListener(mEventOpenLegal);
			
			View aboutFeedback = findViewById(R.id.about_feedback);
			if( aboutFeedback != null)
			    aboutFeedback.setOnClickListener(mEventFeedback);
			   
			View debugApp = findViewById(R.id.action_save_applog);
			if( debugApp != null ) {
				debugApp.setOnClickListener(mEventDebugApp);
			}
			
			View debugSystem = findViewById(R.id.action_save_systemlog);
			if( debugSystem != null ) {
				debugSystem.setOnClickListener(mEventDebugSystem);
			}
			
			View force_reporting = findViewById(R.id.action_force_reporting);
			if( force_reporting != null ) {
				force_reporting.setOnClickListener(mEventForceReporting);
			}
			
			TextView text_about_new_functions = (TextView) findViewById(R.id.text_about_new_functions);
			FontHelper.getInstance(this).setTextviewFont(text_about_new_functions, FontHelper.FontType.SEMI_BOLD);
			
			TextView text_about_wififinder = (TextView) findViewById(R.id.text_about_wififinder);
			FontHelper.getInstance(this).setTextviewFont(text_about_wififinder, FontHelper.FontType.REGULAR);
			
			TextView text_about_mhs = (TextView) findViewById(R.id.text_about_mhs);
			FontHelper.getInstance(this).setTextviewFont(text_about_mhs, FontHelper.FontType.REGULAR);
			
			TextView text_about_notification = (TextView) findViewById(R.id.text_about_notification);
			FontHelper.getInstance(this).setTextviewFont(text_about_notification, FontHelper.FontType.REGULAR);
			
			TextView text_about_applications = (TextView) findViewById(R.id.text_about_applications);
			FontHelper.getInstance(this).setTextviewFont(text_about_applications, FontHelper.FontType.REGULAR);
			
			TextView text_about_contact = (TextView) findViewById(R.id.text_about_contact);
			FontHelper.getInstance(this).setTextviewFont(text_about_contact, FontHelper.FontType.SEMI_BOLD);
			
			// These ids were wired as plain Views above and are cast to TextView here to set their
			// fonts, so they must be TextViews in the layout.
			TextView textaboutfacebook = (TextView) findViewById(R.id.aboutfacebook);
			FontHelper.getInstance(this).setTextviewFont(textaboutfacebook, FontHelper.FontType.SEMI_BOLD);
			
			TextView textabouttwitter = (TextView) findViewById(R.id.abouttwitter);
			FontHelper.getInstance(this).setTextviewFont(textabouttwitter, FontHelper.FontType.SEMI_BOLD);
			
			TextView textaboutfaq = (TextView) findViewById(R.id.aboutfaq);
			FontHelper.getInstance(this).setTextviewFont(textaboutfaq, FontHelper.FontType.SEMI_BOLD);
			
			TextView textaboutlegal = (TextView) findViewById(R.id.aboutlegal);
			FontHelper.getInstance(this).setTextviewFont(textaboutlegal, FontHelper.FontType.SEMI_BOLD);
			
			TextView text_about_feedback = (TextView) findViewById(R.id.about_feedback);
			FontHelper.getInstance(this).setTextviewFont(text_about_feedback, FontHelper.FontType.SEMI_BOLD);
			
		}
		
		
	}

	public ActivityAbout() {

	}
	
	/**
	 * Deletes the cache directory together with its contents. Any exception is printed and logged,
	 * and the caller is not told about it.
	 */
	public static void deleteCache(Context context) {
	    try {
	        File dir = context.getCacheDir();
	        if (dir!= null && dir.isDirectory()) {
	            deleteDir(dir);
	        }
	    } catch (Exception e) { e.printStackTrace();
	    Log.d(UsageSyncTelcelV2.TAG, "Cache deletion failed");}
	}

	/**
	 * Depth-first delete: every child is removed before its parent, and a plain file skips the
	 * loop and is deleted directly. It returns false as soon as one child fails, leaving the
	 * remaining siblings and the directory in place, for example a directory with an undeletable
	 * first child stays whole apart from that subtree.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir!= null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
