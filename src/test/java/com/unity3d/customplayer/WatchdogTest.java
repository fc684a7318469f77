/*
 * Tests the two watchdogs that end the process. One fires when UnityPlayer.onPause blocks longer
 * than its limit, and it also finishes the activity. The other, BackGroundSupervisor, starts on
 * TRIM_MEMORY_COMPLETE and ends the process once the background time stamped at pause is sixty
 * seconds old; a resume or a later trim level stops it. A security manager turns each exit into an
 * exception and counts down a latch when the exit follows a kill of this process.
 */
package com.unity3d.customplayer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Both watchdogs end the process with System.exit(0): here the exit throws instead and is
 * recorded, so the test run goes on. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest
{
    /**
     * Opened once, by the first trapped exit; the tests wait on it with a timeout.
     */
    private final CountDownLatch exited = new CountDownLatch(1);

    @Before
    @SuppressWarnings("removal")
    public void trapExit()
    {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}

            @Override public void checkPermission(Permission permission, Object context) {}

            @Override public void checkExit(int status)
            {
                // Counts only an exit with status 0 that follows Process.killProcess on this pid,
                // as ShadowProcess records it; every exit throws either way.
                if (status == 0 && ShadowProcess.wasKilled(Process.myPid())) {
                    exited.countDown();
                }
                throw new SecurityException("exit trapped");
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void releaseExit()
    {
        System.setSecurityManager(null);
        // Stops any countdown still running so that it cannot fire into the next test.
        BackGroundSupervisor.stop();
    }

    private boolean processEnds(long withinMillis) throws InterruptedException
    {
        return exited.await(withinMillis, MILLISECONDS);
    }

    @Test
    public void unityPauseThatBlocksPastItsLimitFinishesActivitiesAndEndsProcess() throws Exception
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        CustomUnityPlayerActivity activity = controller.get();
        activity.mUnityPlayer = new UnityPlayer(activity, activity) {
            @Override public void onPause()
            {
                try {
                    // Blocks the main thread for up to three seconds, so the watchdog must end the
                    // process from elsewhere while this waits.
                    processEnds(3000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        long start = System.currentTimeMillis();
        controller.pause();
        assertTrue(processEnds(0));
        // At least 1500 ms passed, so the limit is not shorter than that.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unityPauseAndStopThatReturnLeaveProcessRunning() throws Exception
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        controller.pause().stop();
        // Waits 1700 ms with no exit, longer than the limit the blocking test allows.
        assertFalse(processEnds(1700));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backgroundCountdownFromPauseEndsProcessAfterSixtySeconds() throws Exception
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        controller.pause().stop();
        // Back-dating by 59 s puts the sixty-second mark about a second away, inside the
        // three-second wait.
        CustomApplication.unityActivityEnterBackGroundTime -= 59_000;
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(processEnds(3000));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void resumeOrAnyOtherTrimLevelStopsTheCountdown() throws Exception
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        Application app = RuntimeEnvironment.getApplication();
        controller.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertFalse(BackGroundSupervisor.isStopped);
        controller.restart().resume();
        assertTrue(BackGroundSupervisor.isStopped);
        // Resume also zeroes the background stamp.
        assertEquals(0, CustomApplication.unityActivityEnterBackGroundTime);

        controller.pause().stop();
        // Back-dating by 58 s would fire about two seconds later, inside the 2.5 s wait, had the
        // MODERATE trim not stopped the countdown.
        CustomApplication.unityActivityEnterBackGroundTime -= 58_000;
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_MODERATE, CustomApplication.GetTrimMemoryLevel());
        assertFalse(processEnds(2500));
    }
}
