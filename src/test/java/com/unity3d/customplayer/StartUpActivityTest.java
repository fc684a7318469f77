/*
 * Tests StartUpActivity, the splash that starts CustomUnityPlayerActivity. When launched by the
 * launcher intent, it sets its theme and a transparent status bar and hides the system bars. Two
 * seconds later it starts the player in a new, cleared task and finishes; the player built from
 * that intent shows the UnityPlayer and clears startUpFromStartUpActivity. Without the launcher
 * intent, the start follows stable frames instead and sets the flag. Back before the start cancels
 * everything, and a subclass shows that a rewritten command line is written back to the intent.
 */
package com.unity3d.customplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Choreographer;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest
{
    @Test
    public void launcherShowsSplashThenStartsPlayerOnceAfterTwoSeconds()
    {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
        Window window = splash.getWindow();
        // Compares the theme against a raw resource id rather than a symbol.
        assertEquals(2131886245, splash.getThemeResId());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());

        // At 1900 ms nothing has started, and the bars are already requested hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & bars);
        // Another 200 ms passes the two-second mark, so the start is now queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(splash.isFinishing());
        // Three more seconds bring no second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());

        CustomUnityPlayerActivity player =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class, started).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        assertSame(player.mUnityPlayer, content.getChildAt(0));
        assertTrue(player.mUnityPlayer.isFocused());
        // The player clears the flag, so the launcher path leaves it false, while the frame path
        // below leaves it true.
        assertFalse(CustomApplication.startUpFromStartUpActivity);
    }

    @Test
    public void startsPlayerAfterSixFramesInARowWithUnchangedDrawingTime()
    {
        ShadowChoreographer.setPaused(true);
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TestApp.frames(splash, 1000, 6);
        // Traced: the first 2000 frame changes the drawing time and the next five match it. So
        // after these twelve frames there are five matching frames, and the thirteenth, the sixth
        // match, starts the player.
        TestApp.frames(splash, 2000, 6);
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestApp.frames(splash, 2000, 1);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(CustomApplication.startUpFromStartUpActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backWithinTwoSecondsLeavesTheAppClosedAndEndsTheFrames()
    {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class, launcher).setup();
        TestApp.frames(controller.get(), 1000, 3);
        // Presses back after three stable frames, before either two seconds or six matching frames
        // have passed.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        controller.pause();
        TestApp.frames(controller.get(), 1000, 6);
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // No start after three seconds, and no frame left posted.
        assertFalse(ReflectionHelpers.<Boolean>getField(Choreographer.getInstance(), "mFrameScheduled"));
    }

    public static class RewritingPlayerActivity extends CustomUnityPlayerActivity
    {
        /**
         * Appends a flag so the test can see whether the returned line is kept.
         */
        @Override protected String updateUnityCommandLineArguments(String cmdLine)
        {
            return cmdLine + " -force-vulkan";
        }
    }

    @Test
    public void rewrittenCommandLineIsStoredBackForThePlayer()
    {
        // Sets the flag as StartUpActivity would, so the activity takes its player path.
        CustomApplication.startUpFromStartUpActivity = true;
        Intent intent = new Intent().putExtra("unity", "-screen-fullscreen 1");
        CustomUnityPlayerActivity player = Robolectric.buildActivity(RewritingPlayerActivity.class, intent).setup().get();
        // The return value replaces the unity extra, which the UnityPlayer constructor reads.
        assertEquals("-screen-fullscreen 1 -force-vulkan", player.getIntent().getStringExtra("unity"));
    }
}
