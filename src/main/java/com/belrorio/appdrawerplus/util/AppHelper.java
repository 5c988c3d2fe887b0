package com.belrorio.appdrawerplus.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Static functions for app management
 */
public class AppHelper {
	/**
	 * Checks whether the provided packageName is present in the Package Manager
	 * @param packageName Package name to check
	 * @param pm PackageManager to use
	 * @return True if the package with the provided name is installed, false otherwise
	 */
	public static boolean isPackageInstalled(String packageName, PackageManager pm) {
	    // Only NameNotFoundException maps to false. Any other exception reaches the caller.
	    try {
	    	pm.getPackageInfo(packageName, 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Returns the number of all installed packages
	 * @param pm PackageManager to use 
	 * @param isOnlyLaunchableIncluded true to get all the launchable packages
	 * count, or false to get all the packages count
	 * @return number of installed packages, or 0 if the count isn't available
	 */
	public static int getInstalledPackagesCount(PackageManager pm,
			boolean isOnlyLaunchableIncluded) {
		// If getInstalledApplications or a launch-intent lookup throws, the count reached so far
		// is returned: 0 or a partial launchable count.
		int count = 0;
		
    	try {
    		List<ApplicationInfo> installedApplications = pm
					.getInstalledApplications(0);
    		
    		// With false, every installed application is counted, including ones without a
    		// launcher entry.
    		if (!isOnlyLaunchableIncluded) {
    			return installedApplications.size();
    		}
    		
    		for (ApplicationInfo packageInfo : installedApplications) {
    			if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
    				count++;
    			}
    		}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		return count;
	}
	
	
	/**
	 * Returns the number of all installed packages, with option to subtract
	 * the app's own package
	 * @param pm PackageManager to use
	 * @param isOnlyLaunchableIncluded true to get all the launchable packages
	 * count, or false to get all the packages count
	 * @param isAppOwnPackageExcluded true to subtract one from a count above 0
	 * @return number of installed packages
	 */
	public static int getInstalledPackagesCount(PackageManager pm,
			boolean isOnlyLaunchableIncluded, boolean isAppOwnPackageExcluded) {
		int count = getInstalledPackagesCount(pm, isOnlyLaunchableIncluded);
		
		// For example, 40 becomes 39. A count of 0 after a failure stays 0.
		return isAppOwnPackageExcluded && count > 0 ? count - 1 : count;
	}
}
