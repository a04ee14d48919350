/*
 * Application subclass holding process-wide helpers. The constructor records the instance and a
 * Gson object, and onCreate stores the application context on first run. getAppPackage reads the
 * package name from that context, so onCreate must have run first. The static helpers test whether
 * a folder accepts a temp file, fetch external files directories by reflection and guess whether
 * the device is an emulator.
 */
package org.prirerel.mapyourtown;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TownMapApplication extends Application {

    private static TownMapApplication instance;
    public static final String TAG = TownMapApplication.class.getSimpleName();

    /**
     * Writable means a temp file could be created there and was then deleted; any exception during
     * creation gives false.
     */
    public static boolean isDirWritable(File path) {
	File file = null;
	try {
	    file = File.createTempFile("temp", null, path);
	} catch(Exception e) {
	}
	if(file != null && file.exists()) {
	    file.delete();
	    return true;
	} else
	    return false;
    }

	private final Gson gson;

    public TownMapApplication() {
		gson = new Gson();
		instance = this;
    }
   
    
    public static TownMapApplication getInstance() {
        return instance;
    }

    
    
	private static Context appContext;
	public static Context getAppContext() {
		return appContext;
	}
    
    
    public static String getAppPackage(){
    	return appContext.getPackageName();
    }
    
    
    /**
     * getExternalFilesDirs is looked up by reflection, so where Context lacks it or the call
     * fails, the result is null rather than an array.
     */
    public static File[] getExternalStorageDirs(Context context){
    	
    	try{
    			
    			Method getExternalFilesDirs;
    			
    			getExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", String.class);
    			
    			return (File[]) getExternalFilesDirs.invoke(context, new String());
    		
    	}catch(NoSuchMethodException ex){
    		
    	}catch(IllegalArgumentException ex){
    		
    	}catch(IllegalAccessException ex){
    		
    	}catch(InvocationTargetException ex){
    		
    	}
		return null;
    	
    	
    }
    
	
    /**
     * Returns true as soon as any fingerprint, model, manufacturer, brand-and-device or product
     * test matches; the early returns only skip the later checks.
     */
    public static boolean isEmulator(){
    	
    	boolean result=false;
    	
    	result=result || Build.FINGERPRINT.startsWith("generic");
    	result=result || Build.FINGERPRINT.startsWith("unknown");
    	result=result || Build.MODEL.contains("google_sdk");
    	result=result || Build.MODEL.contains("Emulator");
    	result=result || Build.MODEL.contains("Android SDK built for x86");
    	result=result || Build.MANUFACTURER.contains("Genymotion");
    	if(result)
    		return true;
    	
    	result=result || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    	if(result)
    		return true;
    	
    	result=result || "google_sdk".equals(Build.PRODUCT);
    	return result;
    }

    /** On an emulator the banner is added but no ad is requested. */
    public static boolean isAdRequestSuppressed(){
    	return isEmulator();
    }

	
	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
		MultiDex.install(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Set only once, so a later call keeps the first context.
    	if(appContext == null)
            appContext = getApplicationContext();

    }


    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }

    @Override
    public void onTerminate() {
    	super.onTerminate();
    }
    
    
}
