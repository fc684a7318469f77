package com.unity3d.customplayer;

/**
 * <p>Kills the process if it is not stopped within TotalTimeToKillProcess
 * milliseconds after being started.</p>
 */
class UnityPauseSupervisorRunnable implements Runnable {

    /**
     * Total number of milliseconds before the process is killed
     */
    private final int TotalTimeToKillProcess = 1500; // 1.5 seconds

    /**
     * Sleep interval between checks
     */
    private final int SleepInterval = 100;


    /**
     * Written by Stop and read by checkStopped, both synchronized on this runnable.
     */
    private boolean mStopped = false;
    private int totalMillisecondsNow = 0;


    /**
     * Constructor
     */
    public UnityPauseSupervisorRunnable() {
    }

    /**
     * Must run before every execution, or a new run starts with the previous count and stop flag.
     */
    public void Reset() {
        this.totalMillisecondsNow = 0;
        this.mStopped = false;
    }

    /**
     * Implementation of the thread.
     */
    @Override
    public void run() {
        UnityPauseSupervisor.Log("up run: ");

        // Loops until stopped, interrupted, or the time limit is reached.
        while (true) {
            if(Thread.interrupted()) {
                break;
            }
            try {
                // Time is measured by counting sleeps, so the kill comes after 15 sleeps of 100
                // ms: at least 1500 ms, plus any oversleep.
                Thread.sleep(SleepInterval);
                totalMillisecondsNow += SleepInterval;

                UnityPauseSupervisor.Log("up ts: "+totalMillisecondsNow);

                // The limit is tested before the stop flag, so a Stop that arrives during the
                // fifteenth sleep does not prevent the kill.
                if(totalMillisecondsNow >= TotalTimeToKillProcess) {
                    UnityPauseSupervisor.Log("Killing myself");

                    // Try to close all activities...
                    CustomApplication.CloseAllActivities();

                    android.os.Process.killProcess(android.os.Process.myPid());
                    UnityPauseSupervisor.Log("Exiting the app");
                    System.exit(0);
                }

                // Stop is signalled through a flag rather than an interrupt. It is seen only after
                // the current sleep, up to 100 ms late, and the thrown exception exits the loop
                // through the catch below.
                this.checkStopped();
            } catch (InterruptedException e) {
                UnityPauseSupervisor.Log("up Interruption.");
                break;
            } catch (Exception ex) {
                UnityPauseSupervisor.Log("Exception ex: " + ex);
                break;
            }
        }

        UnityPauseSupervisor.Log("up stopped");
    }

    /**
     * This function throws InterruptedException if the supervisor has been stopped.
     *
     * @throws InterruptedException when this class was stopped.
     */
    private synchronized void checkStopped() throws InterruptedException {
        if (mStopped) {
            throw new InterruptedException();
        }
    }

    /**
     * Stops the supervisor.
     */
    public synchronized void Stop() {
        UnityPauseSupervisor.Log("up set mStopped true...");
        this.mStopped = true;
    }
}
