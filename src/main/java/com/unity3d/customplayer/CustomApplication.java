/*
 * Tracks live activities through lifecycle callbacks and decides when a backgrounded app ends
 * itself. onTrimMemory at TRIM_MEMORY_COMPLETE starts BackGroundSupervisor with KillProcessTime
 * minus the seconds already spent in the background. Any other trim level, or any activity resume,
 * stops the countdown. When the countdown ends, CloseAllActivities finishes every listed activity.
 * EnableEdgeToEdge separately draws an activity under transparent bars and hides them.
 */
package com.unity3d.customplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomApplication extends Application {
    /**
     * Synchronized because the supervisor thread walks it while the main thread adds and removes
     * entries.
     */
    private static List<Activity> createdActivities= Collections.synchronizedList(new ArrayList<>());
    /**
     * Last level passed to onTrimMemory, 0 before the first call.
     */
    private static int  trimMemoryLevel=0;
    /**
     * Wall-clock millis when the app entered the background, or 0 when none is known.
     */
    public static long unityActivityEnterBackGroundTime= 0;
    public static volatile boolean startUpFromStartUpActivity=false;

    /**
     * Seconds a fully trimmed app may stay in the background.
     */
    public static final int KillProcessTime= 60;
    public static void CloseAllActivities()
    {
        if(createdActivities!=null)
        {
            // finish() does not remove the entry here; removal happens later in
            // onActivityDestroyed, which waits for this loop on the list's lock.
            synchronized (createdActivities)
            {
                for(int i=0;i<createdActivities.size();++i)
                {
                    Activity activity= createdActivities.get(i);
                    BackGroundSupervisor.Log("finish activity: "+ activity.getLocalClassName());
                    activity.finish();
                }
            }
        }
    }

    /**
     * Hiding is posted to the decor view so that it runs on a later main-thread pass, after enable
     * has set up the window.
     */
    public static void EnableEdgeToEdge(ComponentActivity activity) {
        if (activity == null) {
            return;
        }
        EdgeToEdge.enable(
                activity,
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        );
        activity.getWindow().getDecorView().post(() -> hideSystemBars(activity.getWindow()));
    }

    private static void hideSystemBars(Window window) {
        if (window == null) {
            return;
        }
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            // Bars swiped into view come back only transiently; this behavior is set on Android 11
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetsController.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        }
        // Turns off the contrast scrim the system may draw behind a transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }

    @Override
    public void onLowMemory() {
        Log.d("@@@MyApplication", "onLowMemory");
        super.onLowMemory();
    }
    public static int GetTrimMemoryLevel()
    {
        return trimMemoryLevel;
    }
    @Override
    public void onTrimMemory(int level) {
        Log.d("@@@MyApplication", "onTrimMemory " + level);
        super.onTrimMemory(level);
        trimMemoryLevel =level;
        // use a single thread to judge if background and sleep to kill self
        if (ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level) {
            int totalEnterBackgroundSeconds=0;
            if(unityActivityEnterBackGroundTime!=0 )
            {
                totalEnterBackgroundSeconds= (int)((System.currentTimeMillis()-unityActivityEnterBackGroundTime)/1000);
            }
            Log.d("@@@MyApplication", "totalEnterBackgroundSeconds " + totalEnterBackgroundSeconds);
            // An entry 20 s earlier leaves 60 - 20 = 40 s. After 90 s the limit is -30, so the
            // process ends after the first tick. With no recorded time the full 60 s apply.
            BackGroundSupervisor.start(KillProcessTime - totalEnterBackgroundSeconds);
        }
        else {
            BackGroundSupervisor.stop();
        }
    }

    @Override
    public void onCreate() {
        Log.d("@@@MyApplication", "onCreate");
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The contains check keeps an activity from being listed twice.
                if(!createdActivities.contains(activity))
                {
                    createdActivities.add(activity);
                }
                Log.d("@@@MyApplication", "onActivityCreated " + activity.getLocalClassName());
            }


            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("@@@MyApplication", "onActivityStarted " + activity.getLocalClassName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A resume of any activity clears the background time and ends the countdown.
                unityActivityEnterBackGroundTime=0;
                BackGroundSupervisor.stop();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("@@@MyApplication", "onActivityStopped " +  activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if(createdActivities.contains(activity))
                {
                    createdActivities.remove(activity);
                }
            }
        });
    }

}
