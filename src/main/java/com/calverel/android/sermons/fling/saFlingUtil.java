/*
 * Reports whether saFlingDiscoverService is running by scanning each running service that
 * ActivityManager lists and comparing class names.
 */
package com.calverel.android.sermons.fling;

import android.app.ActivityManager;
import android.content.Context;

public class saFlingUtil {
	
    public static boolean isFlingDiscoverServiceRunning(Context ctx) {
    	
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        // Integer.MAX_VALUE asks for all running services, so the list is not cut short before a
        // match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (saFlingDiscoverService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
        
    }
}
