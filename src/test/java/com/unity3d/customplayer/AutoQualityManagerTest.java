/*
 * Rates simulated devices through AutoQualityManager.judgeDeviceLevel and checks the level
 * returned. A listed model gets level 0 whatever its memory and chip. For other models, memory and
 * chip together decide the level, and the pairs 1500/1501 and 5500/5501 megabytes pin where it
 * changes.
 */
package com.unity3d.customplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The chip name is given as the board, so no rating here falls back to this machine's CPU
 * frequency and core count. */
@RunWith(RobolectricTestRunner.class)
public class AutoQualityManagerTest
{
    private static int rate(String model, String board, long totalMegabytes)
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel(model);
        ShadowBuild.setBoard(board);
        ShadowBuild.setHardware("qcom");
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Converts megabytes to bytes in long arithmetic: 8192 becomes 8,589,934,592 bytes, which
        // is past the int range.
        info.totalMem = totalMegabytes * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Returns the level judged once the Build fields and memory info above have been set.
        return AutoQualityManager.GetInstance().judgeDeviceLevel(context);
    }

    @Test
    public void listedModelIsLevelZeroWhateverItsMemoryAndChip()
    {
        assertEquals(0, rate("sm-j415f", "sdm845", 8192));
    }

    @Test
    public void memoryAndChipLevelsCombine()
    {
        assertEquals(0, rate("Pixel", "sdm845", 1500));
        assertEquals(1, rate("Pixel", "msm8953", 8192));
        assertEquals(2, rate("Pixel", "mt6765", 1501));
        assertEquals(3, rate("Pixel", "sdm660", 8192));
        assertEquals(3, rate("Pixel", "sdm845", 5500));
        assertEquals(4, rate("Pixel", "sdm845", 5501));
    }
}
