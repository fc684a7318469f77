/*
 * Checks that MemoryInfoApi.GetAndroidMemoryInfo gives total and available memory in decimal
 * megabytes plus the low-memory flag as 1 or 0, and three zeros for a null activity.
 */
package com.zp.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.customplayer.CustomApplication;
import com.unity3d.customplayer.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryInfoApiTest
{
    @Test
    public void givesTotalAndAvailableDecimalMegabytesAndLowMemoryFlag()
    {
        // Lets the activity build its player as it would when started by StartUpActivity.
        CustomApplication.startUpFromStartUpActivity = true;
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class, new Intent()).setup().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4_000_000_000L;
        // 1,234,999,999 bytes gives 1234, not 1235, because the value is truncated.
        info.availMem = 1_234_999_999L;
        info.lowMemory = true;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setMemoryInfo(info);
        assertArrayEquals(new int[] {4000, 1234, 1}, MemoryInfoApi.instance().GetAndroidMemoryInfo(activity));
        info.lowMemory = false;
        shadowOf(manager).setMemoryInfo(info);
        // Changing only the flag changes only the third value.
        assertArrayEquals(new int[] {4000, 1234, 0}, MemoryInfoApi.instance().GetAndroidMemoryInfo(activity));
    }

    @Test
    public void nullActivityGivesZeros()
    {
        assertArrayEquals(new int[] {0, 0, 0}, MemoryInfoApi.instance().GetAndroidMemoryInfo(null));
    }
}
