/*
 * Checks whether the device looks rooted, first by scanning installed packages for a fixed list of
 * names and then by looking for su binaries at fixed paths. The result goes to
 * GameActivity.sendCheatDeviceReport, and when the "isAutoKill" system string is "true", a
 * kill-dialog UIEvent is posted. All errors are swallowed, so run never throws, and a failed check
 * counts as nothing found.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.List;

public final class CheatKiller implements Runnable {
	/**
	 * Any exception, such as a denied file access, yields false.
	 */
	private static boolean isExistFile(String filePath) {
		boolean result = false;
		
        try {
	       	File f = new File(filePath);
	       	result = f.exists();
        } catch (Throwable e) {
        }

        return result;
	}


	
	/**
	 * Returns true on the first installed package matching any listed name; a failure while
	 * listing yields false.
	 */
	private static boolean hasApks(String[] apks) {
		boolean result = false;
		
		try {
			Activity activity = Utils.getActivity();
	        List<ApplicationInfo> list = activity.getPackageManager().getInstalledApplications(0);
	        for (ApplicationInfo ai : list) {
	        	for (int j = 0; j < apks.length; j++) {
		        	if (ai.packageName.equals(apks[j])) {
		        		return true;
		        	}
	        	}
	        }
		} catch (Throwable e) {
		}
		
		return result;
	}


    /**
     * The two checks sit in separate try blocks, so an error in the package check still lets the
     * path check run.
     */
    private static boolean isRooted() {
    	try {
    			String[] apks = {
		        	"com.noshufou.android.su",
		        	"com.noshufou.android.su.fixer",
		        	"com.noshufou.android.su.elite",
		        	"com.koushikdutta.superuser",
		        	"eu.chainfire.supersu",
		        	"eu.chainfire.supersu.pro",
	        		"com.cih.game_cih",
	        		"cn.mc.sq",
	        		"com.google.android.gg",
    			};
    			
    			if (hasApks(apks)) {
	            	return true;
	            }
	        } catch (Throwable e) {
	        }
    	
	        try {
	        		String [] paths = {
                    	"/system/bin/su",
                    	"/system/xbin/su",
                    	"/sbin/su",
                    };

                    for (int i = 0; i < paths.length; i++) {
                    	String path = paths[i];
                    	if (isExistFile(path)) {
                    		return true;
                    	}
                    }
            } catch (Throwable e) {
            }
        return false;
    }

	@Override
	public void run() {
		boolean isDetect = false;

		try {
			isDetect = isRooted();

			if (isDetect) {
				GameActivity.sendCheatDeviceReport(true);
		        // Only the exact string "true" enables the dialog.
		        boolean isAutoKill = Utils.getSystemString("S:CheatDialog/isAutoKill").equals("true");
		        if (isAutoKill) {
		        	// ask the UI to show the kill dialog
		        	UIEvent e = new UIEvent(UIEvent.TypeKillDialog);
		        	EventQueue.postUIEvent(e);
		        }
			} else {
				GameActivity.sendCheatDeviceReport(false);
			}
		} catch (Throwable e) {
		}
	}
}
