package com.unity3d.customplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the UnityPlayer only when StartUpActivity launched it. Any other launch leaves
 * mUnityPlayer null and bounces to StartUpActivity, which is why every callback below null-checks
 * the player.
 */
public class CustomUnityPlayerActivity extends ComponentActivity implements IUnityPlayerLifecycleEvents
{
	protected UnityPlayer mUnityPlayer;
	private int WaitFramesToJump = 0;
	private boolean canJumpToStartUp = false;
	private boolean isAlreadyJumpStartUp = false;
	private long lastDrawingTime = 0;

	/**
	 * Hook for subclasses to rewrite the "unity" intent extra before the player reads it. The
	 * argument may be null when the extra is absent.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// StartUpActivity sets this flag just before starting this activity. It is reset at the
		// end of onCreate, so a later creation not routed through StartUpActivity takes the bounce
		// path.
		if (CustomApplication.startUpFromStartUpActivity) {
			setTheme(R.style.LaunchTheme);
			CustomApplication.EnableEdgeToEdge(this);
			// The rewritten value is stored back into the intent because the player is built from
			// this activity's intent on the next line.
			String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
			getIntent().putExtra("unity", cmdLine);
			mUnityPlayer = new UnityPlayer(this, this);
			setContentView(mUnityPlayer);
			mUnityPlayer.requestFocus();

		} else {
			// 不是从 StartUpActivity 启动时，等 DecorView 绘制稳定后跳转到 StartUpActivity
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
						// Stable means the drawing time is unchanged since the previous frame and
						// nonzero, while the activity is in front. A zero value never counts.
						canJumpToStartUp = true;
					}
					else {
						// Any change in drawing time restarts the count, so only consecutive
						// stable frames add up.
						canJumpToStartUp = false;
						WaitFramesToJump = 0;
					}

					// 更新最后一次 drawingTime
					lastDrawingTime = drawingTime;
					// The callback is re-posted before the jump check, so it runs one more frame
					// after the jump is scheduled and then stops. It also stops once the activity
					// is destroyed, whose detached view reports zero for ever.
					if (!isAlreadyJumpStartUp && !isDestroyed()) {
						Choreographer.getInstance().postFrameCallback(this);
					}

					if (canJumpToStartUp) {
						// 调用跳转逻辑
						if (!isAlreadyJumpStartUp) {
							// The counter is checked before it is incremented. The jump fires on
							// the sixth consecutive stable frame, at counter values 0 through 5.
							if (WaitFramesToJump>=5) {
								// Set before the posted runnable runs, so later frames cannot post
								// a second jump.
								isAlreadyJumpStartUp = true;
								// 使用 Handler 保证主线程运行
								new Handler(Looper.getMainLooper()).post(() -> {
									Log.d("@@@CustomPlayerActivity", "startActivity to StartUpActivity");

									Intent intent = new Intent(CustomUnityPlayerActivity.this, StartUpActivity.class);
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
		}

		// 重置标志位（在 StartUpActivity 调用跳转时已设置）
		CustomApplication.startUpFromStartUpActivity = false;
	}

	// When Unity player unloaded move task to background
	@Override public void onUnityPlayerUnloaded()
	{
		Log.d("@@@CustomPlayerActivity", "onUnityPlayerUnloaded");
		// Sends the whole task to the background, whether or not this activity is its root.
		moveTaskToBack(true);
	}

	// Called when the Unity player quits
	@Override public void onUnityPlayerQuitted()
	{
		Log.d("@@@CustomPlayerActivity", "onUnityPlayerQuitted");
	}

	@Override protected void onNewIntent(Intent intent)
	{
		Log.d("@@@CustomPlayerActivity", "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
		if (mUnityPlayer != null) {
			mUnityPlayer.newIntent(intent);
		}
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		Log.d("@@@CustomPlayerActivity", "onDestroy 1");
		if (mUnityPlayer != null) {
			// The player is destroyed before super.onDestroy, while the activity still exists.
			mUnityPlayer.destroy();
		}
		Log.d("@@@CustomPlayerActivity", "onDestroy 2");
		super.onDestroy();
	}

	/**
	 * Cleared in onResume. While true, onStop and onPause leave Unity running, and focus loss is
	 * not forwarded to it.
	 */
	public static volatile boolean skipUnityPauseForPgsNudge;

	// When Unity Player sent to background onStop is called
	@Override protected void onStop()
	{
		Log.d("@@@CustomPlayerActivity", "onStop");
		super.onStop();
		if (skipUnityPauseForPgsNudge) {
			// Do not fully pause Unity when backgrounding due to PGS UI nudge.
			Log.d("@@@CustomPlayerActivity", "onStop skip mUnityPlayer.onStop for PGS nudge");
			return;
		}

		// Schedule a kill timer in case the native onStop blocks.
		// The supervisor is stopped once onStop returns.
		Log.d("@@@CustomPlayerActivity", "onStop mUnityPlayer.pause 1");
		// The supervisor must bracket the native call. If mUnityPlayer.onStop does not return
		// within its time limit, the process is killed.
		UnityPauseSupervisor.start();
		if (mUnityPlayer != null) {
			mUnityPlayer.onStop();
		}
		UnityPauseSupervisor.stop();
		Log.d("@@@CustomPlayerActivity", "onStop mUnityPlayer.pause 2");
	}

	// When Unity Player brought to foreground/restored onStart is called
	@Override protected void onStart()
	{
		Log.d("@@@CustomPlayerActivity", "onStart");
		super.onStart();
		if (mUnityPlayer != null) {
			mUnityPlayer.onStart();
		}
	}

	// Pause Unity, with a kill timer in case the native onPause blocks
	@Override protected void onPause()
	{
		Log.d("@@@CustomPlayerActivity", "onPause");
		// Recorded before the skip check, so the time is stored even when the Unity pause is
		// skipped.
		CustomApplication.unityActivityEnterBackGroundTime = System.currentTimeMillis();
		super.onPause();
		if (skipUnityPauseForPgsNudge) {
			Log.d("@@@CustomPlayerActivity", "onPause skip mUnityPlayer.onPause for PGS nudge");
			return;
		}

		Log.d("@@@CustomPlayerActivity", "onPause mUnityPlayer.pause 1");
		// Same bracketing as onStop, so a blocking native onPause ends in a process kill.
		UnityPauseSupervisor.start();
		if (mUnityPlayer != null) {
			mUnityPlayer.onPause();
		}
		UnityPauseSupervisor.stop();
		Log.d("@@@CustomPlayerActivity", "onPause mUnityPlayer.pause 2");
	}

	// Resume Unity
	@Override protected void onResume()
	{
		Log.d("@@@CustomPlayerActivity", "onResume");
		super.onResume();
		// Cleared on every resume, so a skip covers only a single trip to the background.
		skipUnityPauseForPgsNudge = false;
		if (mUnityPlayer != null) {
			mUnityPlayer.onResume();
		}
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Only focus loss is suppressed. Focus gain is always forwarded.
		if (!hasFocus && skipUnityPauseForPgsNudge) {
			Log.d("@@@CustomPlayerActivity", "onWindowFocusChanged skip false for PGS nudge");
			return;
		}

		if (mUnityPlayer != null) {
			mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}

	// Force injection of multiple-key events by overriding dispatchKeyEvent().
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.d("@@@CustomPlayerActivity", "dispatchKeyEvent ");
		// Only ACTION_MULTIPLE is injected here. Other key actions take the normal dispatch path
		// and reach onKeyDown and onKeyUp.
		if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyUp(keyCode, event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyDown(keyCode, event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onTouchEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onGenericMotionEvent(event); }

	// Low Memory Unity
	@Override public void onLowMemory()
	{
		Log.d("@@@CustomPlayerActivity", "onLowMemory");
		super.onLowMemory();
		if (mUnityPlayer != null) {
			mUnityPlayer.lowMemory();
		}
	}

	// Trim Memory Unity
	@Override public void onTrimMemory(int level)
	{
		Log.d("@@@CustomPlayerActivity", "onTrimMemory " + level);
		super.onTrimMemory(level);
		// Only the running-critical trim level is passed on to Unity as low memory.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			if (mUnityPlayer != null) {
				mUnityPlayer.lowMemory();
			}
		}
	}

	// On Configuration Change
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) {
			mUnityPlayer.configurationChanged(newConfig);
		}
	}
}
