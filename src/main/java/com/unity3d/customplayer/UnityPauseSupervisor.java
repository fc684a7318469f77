/*
 * Guards blocking Unity pause and stop calls with a watchdog on one background thread. start()
 * lazily creates the single shared instance, resets its runnable and queues it on a single-thread
 * executor. stop() only flags the runnable so its polling loop exits; if that flag is not set
 * within the runnable's time limit, the runnable kills the process.
 */
package com.unity3d.customplayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnityPauseSupervisor  {

    static UnityPauseSupervisor instance;
    /**
     * Executor service
     */
    private ExecutorService mExecutor;

    public static Logger logger = Logger.getLogger("UnityPauseSupervisor");
    public static void Log(Object message) {
        logger.log(Level.INFO, "@@@ [UnityPauseSupervisor] " + message);
    }

    public final UnityPauseSupervisorRunnable unityPauseSupervisorRunnable;

    public UnityPauseSupervisor()
    {
        this.mExecutor = Executors.newSingleThreadExecutor();
        this.unityPauseSupervisorRunnable = new UnityPauseSupervisorRunnable();
    }

    /**
     * Starts the supervisor.
     */
    public static synchronized void start() {
        if(instance==null) {
            Log("Creating Thread UnityPauseSupervisor");
            instance = new UnityPauseSupervisor();
        }
        // The same runnable object is reused on every start, so Reset clears its elapsed count and
        // stop flag before it is queued again.
        synchronized (instance.unityPauseSupervisorRunnable) {
            Log("Starting UnityPauseSupervisor");
            instance.unityPauseSupervisorRunnable.Reset();
            instance.mExecutor.execute(instance.unityPauseSupervisorRunnable);
        }
    }

    /**
     * Setting the flag does not end the thread at once; the loop sees it after its current 100 ms
     * sleep.
     */
    public static synchronized void stop() {
        if(instance!=null && instance.unityPauseSupervisorRunnable != null) {
            instance.unityPauseSupervisorRunnable.Stop();
        }
    }
}
