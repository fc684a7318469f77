package com.unity3d.customplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app as Android's launcher would. Robolectric creates the application from
 * the manifest; this class plays the activity manager's part, building each activity that the app
 * starts from the intent it started, until none is started. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    @Test
    public void launch() throws ClassNotFoundException
    {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> previous = null;
        ActivityController<? extends Activity> current = null;
        while (intent != null) {
            Class<? extends Activity> next =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (previous != null) {
                previous.pause();
            }
            current = Robolectric.buildActivity(next, intent).setup();
            if (previous != null) {
                previous.stop().destroy();
            }
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            intent = shadowOf(current.get()).getNextStartedActivity();
            previous = current.get().isFinishing() ? current : null;
        }
        System.out.println("Ended on " + current.get().getClass().getName());
    }
}
