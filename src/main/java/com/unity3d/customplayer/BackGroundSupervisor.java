/*
 * Runs one countdown on a single background thread. start submits the shared runnable only while
 * the supervisor is stopped, and stop just sets the flag that the runnable checks after each
 * one-second tick.
 */
package com.unity3d.customplayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackGroundSupervisor {

    static BackGroundSupervisor instance = null;
    /**
     * Starts true so that the first start submits the runnable; volatile because the worker thread
     * reads it.
     */
    public static volatile boolean isStopped=true;
    public static Logger logger= Logger.getLogger("BackGroundSupervisor");
    private ExecutorService mExecutor = null;
    public final BackGroundSupervisorRunnable backGroundSupervisorRunnable= new BackGroundSupervisorRunnable();
    public static void Log(Object content) {
        logger.log(Level.INFO, "@@@ [BackGroundSupervisor] " + content);
    }
    public BackGroundSupervisor()
    {
        // Single thread, so a run submitted while an earlier one is still ending waits behind it.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public synchronized static void start(int leftTimeSeconds) {
        if(instance==null) {
            Log("Creating Thread BackGroundSupervisor");
            instance = new BackGroundSupervisor();
        }
        // While a countdown runs, further start calls do nothing, so the remaining time is not
        // reset.
        if(isStopped)
        {
            synchronized (instance.backGroundSupervisorRunnable) {
                Log("Starting BackGroundSupervisor");
                isStopped= false;
                instance.backGroundSupervisorRunnable.SetLeftTime(leftTimeSeconds);
                instance.mExecutor.execute(instance.backGroundSupervisorRunnable);
            }
        }
    }

    public synchronized static void stop()
    {
        isStopped= true;
    }



}
