/*
 * Starts MainUsageService when the process starts, after logging package and screen details. It
 * keeps a static reference to itself, set in the constructor, and returns it from
 * getApplicationContext.
 */
package telcel.net;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.selsavan.libusagemeter.MainUsageService;

public class Application extends android.app.Application {
	public static final String TAG = "SelsavanLog";
	

	
    private static Application instance = null;
    public Application()
    {
        // Set before onCreate runs, so getApplicationContext already returns this object.
        instance = this;
    }
    
    public void onCreate(){
    	super.onCreate();
    	
    	PackageInfo pInfo;
		PackageManager manager = getPackageManager();
		try {
			pInfo = manager.getPackageInfo(getPackageName(), 0);
			Log.d(TAG,"Package Name : "+pInfo.packageName);
			Log.d(TAG,"Package Version Code : "+pInfo.versionCode);
			Log.d(TAG,"Package Version Name : "+pInfo.versionName);
			
			// The mask keeps only the screen-size bucket bits of screenLayout.
			int size_screen = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			Log.d(TAG,"size of the screen   : "+ size_screen);
			Log.d(TAG,"Size density   \t     : "+ getResources().getDisplayMetrics().densityDpi +" dpi");
			Log.d(TAG,"Scaling factor       : "+ getResources().getDisplayMetrics().density);
			Log.d(TAG,"----------------------------------------------------");
			
        } catch (Exception e1) {
        }
	
    
        // Runs even when reading package info failed, because that exception is swallowed above.
        StartAllService();
    }
    public Context getApplicationContext()
    {
        return instance;
    }
   public void StartAllService()
   {
                   
	   Intent intent = new Intent(this,MainUsageService.class);
	   startService(intent);
   }
   
}
