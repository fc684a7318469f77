// Stand-in for the Unity engine, a host program that is not rebuilt here. It renders nothing and
// runs no game: it is the view that the activity hosts, and it logs each call that reaches the
// engine under one tag, so that a run shows what the activity passed on.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents)
    {
        super(context);
        String cmdLine = context instanceof Activity
                ? ((Activity) context).getIntent().getStringExtra("unity") : null;
        Log.d(TAG, "created, command line: " + cmdLine);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void newIntent(Intent intent) { Log.d(TAG, "newIntent " + intent); }

    public void destroy() { Log.d(TAG, "destroy"); }

    public void onStart() { Log.d(TAG, "onStart"); }

    public void onStop() { Log.d(TAG, "onStop"); }

    public void onPause() { Log.d(TAG, "onPause"); }

    public void onResume() { Log.d(TAG, "onResume"); }

    public void windowFocusChanged(boolean hasFocus) { Log.d(TAG, "windowFocusChanged " + hasFocus); }

    public boolean injectEvent(KeyEvent event)
    {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }

    public boolean injectEvent(MotionEvent event)
    {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }

    public void lowMemory() { Log.d(TAG, "lowMemory"); }

    public void configurationChanged(Configuration newConfig) { Log.d(TAG, "configurationChanged"); }
}
