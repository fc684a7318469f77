package com.unity3d.customplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the player activity started as StartUpActivity starts it, the calls that
 * reached the Unity stand-in, and frames with a given drawing time in place of a renderer. */
final class TestApp
{
    private TestApp() {}

    static ActivityController<CustomUnityPlayerActivity> startPlayer()
    {
        CustomApplication.startUpFromStartUpActivity = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomUnityPlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return Robolectric.buildActivity(CustomUnityPlayerActivity.class, intent).setup();
    }

    static List<String> unityCalls()
    {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            String[] words = item.msg.split(" ");
            calls.add(words.length == 1 ? words[0] : words[0] + " " + words[1]);
        }
        return calls;
    }

    /** Runs frames of 16 ms with the decor view's drawing time set as a renderer would set it. The
     * choreographer must be paused before the activity is built. */
    static void frames(Activity activity, long drawingTime, int count)
    {
        View decorView = activity.getWindow().getDecorView();
        if (!decorView.isAttachedToWindow()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        Object attachInfo = ReflectionHelpers.getField(decorView, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", drawingTime);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
