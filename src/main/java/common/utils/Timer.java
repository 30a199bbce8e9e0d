package common.utils;

/**
 * Thread that runs a task once its delay has elapsed without being restarted or cancelled.
 */
public class Timer extends Thread
{
    private Object fData;
    private TimerTask fTask;
    private Object fMonitor = new Object();
    private boolean fCancelled = false;
    /**
     * Starts true so that the loop waits at least once.
     */
    private boolean fRestarted = true;
    private long fDelay;
    private boolean fInactive;

    public Timer(TimerTask task, long delay, Object data)
    {
        fTask = task;
        fData = data;
        fDelay = delay;
    }

    public void run()
    {
        synchronized (fMonitor)
        {
            // sleep delay amount of time or until it has been restarted
            while (fRestarted)
            {
                fRestarted = false;
                try
                {
                    // Each pass waits the full delay again, so restart() makes the wait start
                    // over. A delay of 0 waits until notified.
                    fMonitor.wait(fDelay);
                }
                catch (InterruptedException e)
                {
                    //nop, error intentionally ignored
                }
            }
            fInactive = true;
        }
        // do task when timeout has elapsed
        if (!fCancelled)
        {
            // Runs on the timer thread outside the monitor, so doTask may call restart() or
            // cancel() without blocking. Those calls no longer affect this run.
            fTask.doTask(this, fData);
        }
    }

    public boolean isInactive()
    {
        synchronized (fMonitor)
        {
            return fInactive;
        }
    }

    public void cancel()
    {
        synchronized (fMonitor)
        {
            // Waking the loop with fRestarted false ends it, and the task is then skipped.
            fCancelled = true;
            fMonitor.notify();
        }
    }

    public void restart()
    {
        synchronized (fMonitor)
        {
            fRestarted = true;
            fMonitor.notify();
        }
    }
}
