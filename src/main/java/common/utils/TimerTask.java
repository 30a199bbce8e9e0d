package common.utils;

/**
 * Task executed by a {@link Timer} when its delay has elapsed.
 */
public interface TimerTask
{
    /**
     * 
     * @param timer the timer that fired
     * @param data the data passed to the timer
     */
    public void doTask(Timer timer, Object data);
}
