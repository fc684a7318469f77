/*
 * Counts seconds toward a limit; on reaching it, finishes every tracked activity and kills its own
 * process, while a stop seen after any tick ends the count instead.
 */
package com.unity3d.customplayer;

class BackGroundSupervisorRunnable implements Runnable {
    private volatile int totalSeconds=0;
    /**
     * Starts at KillProcessTime; start replaces it through SetLeftTime before each submission.
     */
    private int leftTimeToKillProcess=CustomApplication.KillProcessTime;

    public BackGroundSupervisorRunnable() {
    }

    @Override
    public void run() {
        this.totalSeconds=0;
        // A limit of 15 kills the process after the 15th tick. A limit of 0 or below kills after
        // the first tick, since 1 >= 0.
        while (!Thread.interrupted()) {
            try {
                Thread.sleep(1000);
                totalSeconds+=1;
                BackGroundSupervisor.Log("totalSeconds: "+totalSeconds);
                // The limit is checked before the stop flag, so the tick that reaches it kills the
                // process even if stop was called during that second.
                if(totalSeconds >= leftTimeToKillProcess) {
                    BackGroundSupervisor.Log("Killing myself");
                    CustomApplication.CloseAllActivities();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    BackGroundSupervisor.Log("Exiting the app");
                    System.exit(0);
                }
                checkStopped();
            } catch (InterruptedException ex) {
                BackGroundSupervisor.Log("Interruption caught.");
                break;
            } catch (Exception ex) {
                BackGroundSupervisor.Log("Exception ex: "+ex);
                break;
            }
        }
        BackGroundSupervisor.Log("supervision stopped");
    }

    private synchronized void checkStopped() throws InterruptedException {
        if (BackGroundSupervisor.isStopped) {
            throw new InterruptedException();
        }
    }

    public synchronized void SetLeftTime(int leftTimeSeconds)
    {
        BackGroundSupervisor.Log("leftTimeToKillProcess: "+leftTimeSeconds);
        leftTimeToKillProcess = leftTimeSeconds;
        // A countdown still in its sleep after a stop goes on as the new one, so it starts over.
        totalSeconds = 0;
    }

}
