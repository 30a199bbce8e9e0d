package common.utils;

/**
 * Defines the behavior of a debug listener. Whenever you need to handle log debugs
 * you can implement this interface and include it in a list of listeners.
 * @see Log
 */
public interface LogListener
{
    /**
     * Receive a debugged message.
     * @param message receive from the log system
     */
    void debug(final String message);

    /**
     * Receive an error message.
     * @param message receive from the log system
     */
    void error(final String message);
}
