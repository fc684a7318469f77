/*
 * Reads the device's memory state through the activity's ActivityManager, logs it, and returns
 * total and available memory in millions of bytes plus a low-memory flag as a three-element int
 * array, reached through one shared instance.
 */
package com.zp.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class MemoryInfoApi {

    private static MemoryInfoApi _instance;
    /**
     * Creates the instance on first call and returns that same one afterwards.
     */
    public static MemoryInfoApi instance() {
        if(_instance == null) {
            _instance = new MemoryInfoApi();
        }
        return _instance;
    }

    /**
     * A null argument skips the query and yields {0, 0, 0}; a non-Activity object fails at the
     * cast.
     */
    public int[] GetAndroidMemoryInfo(Object activityObj){
        Activity ac = (Activity)activityObj;
        int totalMem = 0;
        int availMem = 0;
        int lowMemory = 0;
        if (ac != null) {

            ActivityManager am = (ActivityManager) ac.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Divides by 1000 twice, giving decimal megabytes, so 4,000,000,000 bytes becomes
            // 4000.
            totalMem = (int) (mi.totalMem / 1000 / 1000);
            availMem = (int) (mi.availMem / 1000 / 1000);
            lowMemory = mi.lowMemory ? 1 : 0;
            int threshold = (int) (mi.threshold / 1000 / 1000);
            StringBuilder sb =  new StringBuilder();
            sb.append("totalMem: ").append(totalMem).append("--");
            sb.append("availMem: ").append(availMem).append("--");
            sb.append("threshold: ").append(threshold).append("--");
            sb.append("lowMemory: ").append(lowMemory);
            Log.e("@@@MemoryApi", sb.toString());
        }

        return new int[]{totalMem, availMem, lowMemory};
    }
}
