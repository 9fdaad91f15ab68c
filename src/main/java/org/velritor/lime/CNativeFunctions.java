/*
 * Static helpers for the game side: they report memory figures, log the app's signing key hashes
 * or a file's length, and pass back presses to CBackButton. The memory helpers turn byte or
 * kilobyte counts into megabytes with integer division. All logging goes to the "trace" tag.
 */
package org.velritor.lime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import java.io.RandomAccessFile;
import java.security.MessageDigest;

import org.velritor.extension.Extension;

class CNativeFunctions extends Extension {
    
    @Override
    public void onBackButton() {
		CBackButton.onBackButton();
	}
	
    public static long getAvailableSysMemMB () {
    	long nRet = 0;
    	
        // When mainContext is not yet set, this returns 0 with a warning, so callers cannot tell
        // that case from having no free memory.
        if (mainContext == null) {
            Log.w ("trace", "[Warning] - called getAvailableSysMemMB() and mainContext is null!");
        }
        else {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			
			ActivityManager activityManager = (ActivityManager) mainContext.getSystemService (Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			
	        // availMem is in bytes, and 1048576 is 1024*1024, so 3,221,225,472 bytes gives 3072
	        // MB; any fraction is truncated.
	        nRet = mi.availMem / 1048576L;
        }
        
        return nRet;
    }
    
    public static long getUsedSysMemMB () {
    	long nRet = 0;
    	
		Debug.MemoryInfo mi = new Debug.MemoryInfo();
		Debug.getMemoryInfo (mi);
		// getTotalPss() is in kilobytes, so dividing by 1024 gives whole megabytes of this
		// process's proportional set size; for example, 150,000 KB gives 146.
		nRet = mi.getTotalPss() / 1024;
		return nRet;
    }
    
    public static void printUsedSysMemMB () {
	    Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(memInfo);
	    // This uses the same kilobyte figures as getUsedSysMemMB, but divides by 1024.0 to keep
	    // two decimals.
	    String memMessage = String.format("App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB",
	        memInfo.getTotalPss() / 1024.0,
	        memInfo.getTotalPrivateDirty() / 1024.0,
	        memInfo.getTotalSharedDirty() / 1024.0);
	    Log.d("trace", memMessage);
	}

    public static void outputHashKeyToDebugConsole() {
        try {
        	// Looks up the running app's own package; any failure is swallowed and nothing is
        	// logged.
        	PackageInfo info = mainActivity.getPackageManager().getPackageInfo (mainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
        	for (Signature signature : info.signatures) {
        		// A fresh digest is made for each signing certificate so hashes of different
        		// signatures never mix; each is logged Base64-encoded.
        		MessageDigest md = MessageDigest.getInstance ("SHA");
        		md.update (signature.toByteArray());
        		Log.d("trace", "App Keyhash is: " + Base64.encodeToString (md.digest(), Base64.DEFAULT));
        	}
        } 
        catch (Exception e) {
        }
    }

    public static void outputFullFilepathToDebugConsole (String szPath) {
        try {
        	// Opens read-only only to log the file length.
        	RandomAccessFile f = new RandomAccessFile (szPath, "r");
    		Log.d("trace", "length: " + f.length());
    		f.close();
        } 
        catch (Exception e) {
    		Log.e ("trace", e.toString());
        }
    }
}
