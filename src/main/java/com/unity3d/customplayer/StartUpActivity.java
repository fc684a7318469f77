/*
 * Shows a title-less, launch-themed splash and then hands off to CustomUnityPlayerActivity, either
 * once the window has drawn steadily while resumed or after a 2000 ms timeout. A Choreographer
 * frame callback reads the decor view's drawing time each frame. When that value stays equal and
 * nonzero across enough consecutive frames, the callback posts the handoff to the main looper.
 * Both paths set CustomApplication.startUpFromStartUpActivity before starting the player. They
 * also share isAlreadyJumpUnity, and the started activity replaces the whole task while this one
 * finishes with no transition animation.
 */
package com.unity3d.customplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

public class StartUpActivity extends ComponentActivity
{
    /**
     * Counts consecutive stable frames; any unstable frame resets it to zero.
     */
    private int WaitFramesToJump = 0;
    private boolean canJumpToUnity = false;
    private boolean isAlreadyJumpUnity = false;
    private long lastDrawingTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is attached, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d("@@@StartUpActivity", "onCreate");
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(R.style.LaunchTheme);
        super.onCreate(savedInstanceState);

        View decorView = this.getWindow().getDecorView();
        CustomApplication.EnableEdgeToEdge(this);
        // 添加 Frame 回调
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // 获取 drawingTime
                long drawingTime = decorView.getDrawingTime();

                // 比较两次 drawingTime
                if (lastDrawingTime == drawingTime && drawingTime != 0L && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    canJumpToUnity = true;
                }
                else {
                    canJumpToUnity = false;
                    WaitFramesToJump = 0;
                }

                // 更新最后一次 drawingTime
                lastDrawingTime = drawingTime;
                if (!isAlreadyJumpUnity && !isDestroyed()) {
                    Choreographer.getInstance().postFrameCallback(this);
                }

                if (canJumpToUnity) {
                    // 调用跳转逻辑
                    if (!isAlreadyJumpUnity) {
                        // The counter reads 0 to 4 on the first five stable frames, so the handoff
                        // is scheduled on the sixth consecutive stable one.
                        if (WaitFramesToJump>=5) {
                            isAlreadyJumpUnity = true;
                            // 使用 Handler 保证主线程运行
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Log.d("@@@StartUpActivity", "startActivity to CustomUnityPlayerActivity");

                                // 在跳转前设置标志位
                                CustomApplication.startUpFromStartUpActivity = true;

                                Intent intent = new Intent(StartUpActivity.this, CustomUnityPlayerActivity.class);
                                // CLEAR_TASK with NEW_TASK empties the current task, so the player
                                // becomes its root and Back cannot return to this splash.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                                overridePendingTransition(0, 0); // 去除跳转动画
                                finish(); // 完成当前 Activity
                            });
                        }
                        WaitFramesToJump++;
                    }
                }
            }
        });

        // 启动Handler，设置无论如何都跳回（用户已离开启动页时除外）
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Both this timeout and the frame callback run on the main thread and share this flag,
            // so only one of them ever starts the activity. If the user has left the splash, the
            // app is not reopened; the frames start the player once the splash is back in front.
            if (!isAlreadyJumpUnity && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                isAlreadyJumpUnity = true;
                // 在跳转前设置标志位
                CustomApplication.startUpFromStartUpActivity = true;

                Intent intent = new Intent(StartUpActivity.this, CustomUnityPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                overridePendingTransition(0, 0); // 去除跳转动画
                finish(); // 完成当前 Activity
            }
        }, 2000);
    }

    /**
     * These lifecycle overrides only log. Reaching RESUMED is what both the frame check and the
     * timeout wait for.
     */
    @Override protected void onStart()
    {
        Log.d("@@@StartUpActivity", "onStart");
        super.onStart();
    }

    @Override protected void onPause()
    {
        Log.d("@@@StartUpActivity", "onPause");
        super.onPause();
    }

    @Override protected void onResume()
    {
        Log.d("@@@StartUpActivity", "onResume");
        super.onResume();
    }

    @Override protected void onDestroy ()
    {
        Log.d("@@@StartUpActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * The memory callbacks only delegate, since the splash holds no player whose memory could be
     * released.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }
}
