/*
 * Drives CustomUnityPlayerActivity through Robolectric. Built without the player intent, it
 * creates no UnityPlayer; once frames settle, it starts StartUpActivity a single time and
 * finishes. Started through TestApp.startPlayer, it passes lifecycle, focus, intent,
 * configuration, memory and input calls on to the UnityPlayer, which logs each one.
 * TestApp.unityCalls turns that log into the list the tests compare. A static flag set before a
 * pause keeps that pause from reaching Unity until the next resume.
 */
package com.unity3d.customplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest
{
    @Test
    public void createdAnyOtherWayBouncesToStartUpOnceAfterSixStableFrames()
    {
        // Frames must be held before the activity is built, so that TestApp.frames advances them
        // one 16 ms step at a time.
        ShadowChoreographer.setPaused(true);
        CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        assertNull(activity.mUnityPlayer);
        TestApp.frames(activity, 1000, 6);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The seventh frame at drawing time 1000 starts StartUpActivity; six frames were not
        // enough.
        TestApp.frames(activity, 1000, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Ten more frames start nothing else, so the bounce happens only once.
        TestApp.frames(activity, 1000, 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bounceLeftBeforeSixStableFramesNeitherStartsNorKeepsPostingFrames()
    {
        ShadowChoreographer.setPaused(true);
        ActivityController<CustomUnityPlayerActivity> controller =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        TestApp.frames(controller.get(), 1000, 3);
        // Pauses after three stable frames, before any start; the six frames that follow must not
        // complete the count.
        controller.pause().stop();
        TestApp.frames(controller.get(), 1000, 6);
        controller.destroy();
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Reads a private Choreographer field by name to check that no frame callback is left
        // posted after destroy.
        assertFalse(ReflectionHelpers.<Boolean>getField(Choreographer.getInstance(), "mFrameScheduled"));
    }

    @Test
    public void forwardsLifecycleMemoryConfigurationAndInputToThePlayer()
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        CustomUnityPlayerActivity activity = controller.get();
        // Clears the creation and start-up calls, so the list below begins with this pause.
        ShadowLog.clear();
        controller.pause().stop().restart().resume().windowFocusChanged(false).windowFocusChanged(true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This multiple-character key event is forwarded like the plain down and up events and
        // gives the third injectEvent entry.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, 1, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(scroll);
        // Unloading moves the task to the back and adds no Unity call.
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        controller.pause().stop().destroy();

        // unityCalls keeps at most two words of each message, so newIntent shows as "newIntent
        // Intent". onLowMemory and just one of the two trim calls give the two lowMemory entries,
        // and the restart shows as onStart.
        assertEquals(asList("onPause", "onStop", "onStart", "onResume",
                "windowFocusChanged false", "windowFocusChanged true", "newIntent Intent",
                "configurationChanged", "lowMemory", "lowMemory",
                "injectEvent KeyEvent", "injectEvent KeyEvent", "injectEvent KeyEvent",
                "injectEvent MotionEvent", "injectEvent MotionEvent",
                "onPause", "onStop", "destroy"), TestApp.unityCalls());
    }

    @Test
    public void playGamesNudgeKeepsUnityRunningUntilTheNextResume()
    {
        ActivityController<CustomUnityPlayerActivity> controller = TestApp.startPlayer();
        ShadowLog.clear();
        // With the flag set, the focus loss, pause and stop below never reach Unity, yet the pause
        // still stamps the background time.
        CustomUnityPlayerActivity.skipUnityPauseForPgsNudge = true;
        long before = System.currentTimeMillis();
        controller.windowFocusChanged(false).pause();
        long pausedAt = CustomApplication.unityActivityEnterBackGroundTime;
        assertTrue(before <= pausedAt && pausedAt <= System.currentTimeMillis());
        controller.stop().restart().windowFocusChanged(true).resume();
        assertFalse(CustomUnityPlayerActivity.skipUnityPauseForPgsNudge);
        controller.pause();
        // Only calls made after the restart reach Unity, and the cleared flag lets the last pause
        // through.
        assertEquals(asList("onStart", "windowFocusChanged true", "onResume", "onPause"), TestApp.unityCalls());
    }
}
