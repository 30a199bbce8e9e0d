/*
 * Static logging front end over the Logback root logger, with a bounded in-memory buffer for
 * messages raised before configuration. start either configures at once from the given properties
 * when fIsApplet is set, or hands the file name to a ConfigLoader. configFileHasChanged reads the
 * per-server keys, builds a size-rolled file appender in setupJavaLogger, marks the system
 * configured and replays the buffer. Every log call ends in log, which indents by the shared
 * nesting depth, writes to the root logger and forwards a formatted line to registered
 * LogListeners. closeLogFile and openLogFile stop and restart that appender so LogPacker can read
 * the active file.
 */
package common.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import common.ddf.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import net.nornera.observer.gui.components.compound.QAMessageDisplayer;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import server.utils.State;

/**
 * A simple logging facility built on static methods. A file based logging
 * system is used. You can use setLevel static method to programatically
 * change your logging level or call the static method configFileHasChanged
 * to change the configuration using properties.
 */
public class Log
{
    // default 5 MB
    private static final int MAX_LOG_SIZE_MB = 70;
    /**
     * Fallback rolling size in bytes, 5 × 1024 × 1024 = 5242880, used when MaxFileSize is missing
     * or not a number.
     */
    private static final int LOG_SIZE_BYTES = 5*1024*1024;

    /**
     * Created at most once by start in a non-applet run; stop calls stopLoader on it when it
     * exists.
     */
    private static ConfigLoader fConfigLoader;
    /**
     * Volatile flag read by isConfigured and addListener; cleared only after a
     * configFileHasChanged call whose File key was present and non-empty.
     */
    protected static volatile boolean fNotConfigured = true;

    /**
     * Ready-made listener that prints both debug and error lines to standard output; register it
     * with addListener.
     */
    public static final LogListener SYSTEM_OUT_LOG_LISTENER = new LogListener() {
        @Override
        public void debug(final String message) {
            System.out.println(message);
        }
        @Override
        public void error(final String message) {
            System.out.println(message);
        }
    };

    /**
     * Nesting depth used for indentation, raised by incrLogLevel and lowered by decrLogLevel,
     * which keeps it from going below zero.
     */
    private static int fLogLevel = 0;

    /**
     * Prefix of every property key read by configFileHasChanged, e.g. a server name client makes
     * it read client.File and client.Level.
     */
    private static String fServerName;

    /**
     * Logback root logger, fetched lazily by log, disableLogging or setupJavaLogger, whichever
     * runs first; MemoryLogger.deflate replays nothing while it is null.
     */
    protected static ch.qos.logback.classic.Logger fLogger;
    /**
     * Created once in setupJavaLogger and then reused; log forwards lines to listeners only once
     * it exists.
     */
    private static LayoutBase<ILoggingEvent> fLayout;
    private static RollingFileAppender<ILoggingEvent> fAppender;
    private static String fLoggerPath;
    private static FixedWindowRollingPolicy fRollingPolicy;
    private static SizeBasedTriggeringPolicy fTriggeringPolicy;
    /**
     * Rolling threshold in bytes, converted from the MaxFileSize megabytes.
     */
    private static int fSize;
    /**
     * Highest backup index kept by the rolling policy, from MaxBackupIndex, default 1.
     */
    private static int fCount;
    private static Level fLevel;
    /**
     * Set by start; when true, configuration comes from the passed properties, old log files are
     * cleaned before setup, and messages logged before a logger exists are buffered instead of
     * going to an unconfigured root logger.
     */
    private static boolean fIsApplet;
    private static QAMessageDisplayer fQAMessageDisplayer;

    /**
     * Receivers of formatted lines; changed by the synchronized addListener and removeListener and
     * iterated by log and MemoryLogger.push.
     */
    protected static List<LogListener> fListeners = new ArrayList<>();
    /**
     * Milliseconds subtracted from each event time before formatting, e.g. a difference of 2000
     * prints an event stamped 12:00:05 as 12:00:03.
     */
    private static long fServerClockDifference;
    /**
     * Zone name read only when a Layout first builds its date format; a later change does not
     * affect a Layout that has already formatted a line.
     */
    private static String fServerTimeZone;

    /**
     * Runs once at class load: closes and removes every handler on the java.util.logging root
     * logger, then installs the SLF4J bridge so those records reach Logback through SLF4J and are
     * not also written by the removed handlers.
     */
    static
    {
        final java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
        final Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers)
        {
            handler.close();
            rootLogger.removeHandler(handler);
        }
        SLF4JBridgeHandler.install();
    }
    
    /**
     * With a null server or config name it only buffers an error and leaves all state unset. In
     * applet mode props are applied at once and configFileName is not used; otherwise props are
     * ignored, and a ConfigLoader is started only for a non-empty name and only if none exists
     * yet, so repeated calls do not start a second one.
     */
    public static void start(final String serverName,
            					 final String configFileName, 
            			         final Properties props,
            			         final boolean applet)
    {
        if (serverName == null || configFileName == null)
        {
            String msg = "ERROR setting up logging system: server/config name is null";
            MemoryLogger.push(Level.ERROR, msg);
        }
        else
        {
            fServerName = serverName;
            fIsApplet = applet;
            if (fIsApplet)
            {
                configFileHasChanged(props);
            }
            else if (!configFileName.equals("") && fConfigLoader == null)	// config file
            {
                fConfigLoader = new ConfigLoader(configFileName);
                fConfigLoader.start();
            }
        }
    }

    /**
     * Does nothing before a logger exists; the next configFileHasChanged sets the level again from
     * the Level key.
     */
    public static void setLevel(Level level)
    {
        if (fLogger != null)
        {
            fLogger.setLevel(level);
        }
    }
    
    /**
     * Fetches the root logger if needed so output is switched off even before configuration; a
     * later setupJavaLogger sets the level again from fLevel.
     */
    public static void disableLogging()
    {
    	if (fLogger == null)
    	{
    		fLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
    	}
    	fLogger.setLevel(Level.OFF);
    }

    public static void stop()
    {
        if (fConfigLoader != null)
        {
            fConfigLoader.stopLoader();
        }
    }

    public static void setServerTimeZone(String zone)
    {
        fServerTimeZone = zone;
    }

    /**
     * Applied to every timestamp formatted by Layout and by addListener.
     */
    public static void setServerClockDifference(long diff)
    {
        fServerClockDifference = diff;
    }

    /**
     * Use this method to set a configuration properties, for example, log file name,
     * log level and log backup file configuration.
     * @param props the properties with the configuration data
     */
    public static void configFileHasChanged(final Properties props)
    {
        // A null props leaves the current setup untouched. Only a missing or empty File key blocks
        // setup; Level, MaxFileSize and MaxBackupIndex fall back to DEBUG, 5 MB and 1.
        if (props != null)
        {
            boolean error = false;
            String value = props.getProperty(fServerName + ".File");
            if (value != null && !value.equals(""))
            {
            	fLoggerPath = value;
            	// In applet mode the running appender is stopped and dropped first, so
            	// manageLogFiles can delete or rename its file.
            	if (fIsApplet)
            	{
            		if (fAppender != null)
            		{
            			fAppender.stop();
            			fAppender = null;
            		}
            		//------------------------------------------------------
            		// This is specific for the applet. The applet is the only
            		// one that can remove the logs from the client devices, so
            		// if something goes really wrong we can reinit the logging
            		// system manually with the applet
            		//------------------------------------------------------
            		manageLogFiles(fLoggerPath);
            	}
            }
            else
            {
                error = true;
                String msg = "ERROR setting up logging system: File is invalid (" + value + ")";
                MemoryLogger.push(Level.ERROR, msg);
            }
            value = props.getProperty(fServerName + ".Level");
            // Matched case-insensitively with an English locale; a missing key or an unknown word
            // such as verbose leaves DEBUG.
            fLevel = Level.DEBUG;
            if (value != null && !value.equals(""))
            {
            	String l = value.toLowerCase(Locale.ENGLISH);
            	if ("error".equals(l))
            	{
            		fLevel = Level.ERROR;
            	}
            	else if ("warn".equals(l))
            	{
            		fLevel = Level.WARN;
            	}
            	else if ("info".equals(l))
            	{
            		fLevel = Level.INFO;
            	}
            	else if ("trace".equals(l))
            	{
            		fLevel = Level.TRACE;
            	}
            }
            value = props.getProperty(fServerName + ".MaxFileSize");
            if (value != null && !value.equals(""))
            {
                try
                {
                    // The value is in megabytes, capped at MAX_LOG_SIZE_MB: 10 gives 10485760
                    // bytes, while 100 is cut to 70 and gives 73400320.
                    fSize = Integer.parseInt(value);
                    if (fSize > MAX_LOG_SIZE_MB)
                    {
                    	fSize = MAX_LOG_SIZE_MB;
                    }
                    fSize = 1024 * 1024 * fSize;
                }
                catch (final NumberFormatException e)
                {
                    fSize = LOG_SIZE_BYTES;
                    String msg = "WARNING setting up logging system: MaxFileSize is invalid (" + value + ")";
                    MemoryLogger.push(Level.WARN, msg);
                }
            }
            else
            {
            	fSize = LOG_SIZE_BYTES;
            }
            value = props.getProperty(fServerName + ".MaxBackupIndex");
            if (value != null && !value.equals(""))
            {
                try
                {
                    fCount = Integer.parseInt(value);
                }
                catch (final NumberFormatException e)
                {
                    fCount = 1;
                    String msg = "WARNING setting up logging system: MaxBackupIndex is invalid (" + value + ")";
                    MemoryLogger.push(Level.WARN, msg);
                }
            }
            else
            {
            	fCount = 1;
            }

            // setupJavaLogger runs before deflate because deflate returns without replaying while
            // fLogger is null.
            if (!error)
            {
                setupJavaLogger();
                fNotConfigured = false;
                MemoryLogger.deflate();
            }
        }
    }
    
    //-------------------------------------------------------------------------
	// This is related to the applet as well, in case something goes off the
	// rail with the log files we can delete them from the applet
	//-------------------------------------------------------------------------
    private static void manageLogFiles(String logFilename)
    {
		// Works in the log file's parent directory. Every file whose name does not start with the
		// configured name is deleted, as is any matching file ending in lck or old; each remaining
		// matching file is then renamed by appending .old, so client.log becomes client.log.old
		// and client.log.1 becomes client.log.1.old.
		final File lf = new File(logFilename);
		final String dir = lf.getAbsoluteFile().getParent();
    	final File parentDir = new File(dir);

    	// Sanity check - the log directory should exist
    	if (parentDir.exists() == true)
    	{
    		// Get the list of log files; they are named after the configured file
    		final String logName = lf.getName();
    		File[] list = parentDir.listFiles();
    		for (int i = 0; i < list.length; i++)
    		{
    			// The log files need to start with the configured file's name
    			if (list[i].getName().startsWith(logName))
    			{
    				// Delete all files ending with either old or lck
    				if (list[i].getName().endsWith("lck") || list[i].getName().endsWith("old"))
    				{
    					list[i].delete();
    					MemoryLogger.push(Level.INFO, "Remove old/lck file: " + list[i].getName());
    				}
    			}
    			else
    			{
    				list[i].delete();
    				MemoryLogger.push(Level.INFO, "Remove unknown file: " + list[i].getName());
    			}
    		}

    		// Rename every log file to .old so we can use a new one for the next startup
    		list = parentDir.listFiles();
    		for (int i = 0; i < list.length; i++)
    		{
    			if (list[i].getName().startsWith(logName))
    			{
    				// When the rename succeeds the configured name is free, so the appender built
    				// next starts an empty file.
    				File dest = new File(list[i].getAbsoluteFile() + ".old");
    				list[i].renameTo(dest);
    				MemoryLogger.push(Level.INFO, "Rename: " + list[i].getName() + " to: " + dest.getName());
    			}
    		}
    	}
    	else 
    	{
    		System.out.println("ERROR, Log directory does not exist: " + dir);
    		MemoryLogger.push(Level.ERROR, "ERROR, Log directory does not exist: " + dir);
    	}

    }

    /**
     * Synchronized rebuild of the whole file pipeline. Failures are printed to standard output and
     * never thrown, so configFileHasChanged still marks the system configured afterwards.
     */
    private static synchronized void setupJavaLogger()
    {
        try
        {
        	if (fLogger == null)
	        {
        		fLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
	        }
        	else
	        {
	            fLogger.detachAndStopAllAppenders();
	        }
        	
	        LoggerContext lc = fLogger.getLoggerContext();
	        // reset clears appenders and levels across the context, so the root level and the
	        // appender must be set after it.
	        lc.reset();

	        fLogger.setLevel(fLevel);

	        if (fAppender != null)
	        {
	        	fAppender.stop();
	        }
        	// The name given here is what closeLogFile and openLogFile look up with getAppender.
        	fAppender = new RollingFileAppender<ILoggingEvent>();
        	fAppender.setContext(lc);
        	fAppender.setName("nornera");
	        fAppender.setFile(fLoggerPath);
	        fLogger.addAppender(fAppender);

        	if (fRollingPolicy == null)
        	{
        		fRollingPolicy = new FixedWindowRollingPolicy();
        		fRollingPolicy.setContext(lc);
        	}
	        else
	        {
	        	fRollingPolicy.stop();
	        }
    		// Rolled files are named after the current log path plus an index, e.g. client.log.1
    		// up to client.log.<MaxBackupIndex>; the parent is the new appender.
    		fRollingPolicy.setFileNamePattern(fLoggerPath + ".%i");
    		fRollingPolicy.setParent(fAppender);
        	fRollingPolicy.setMaxIndex(fCount);

        	if (fTriggeringPolicy == null)
        	{
        		fTriggeringPolicy = new SizeBasedTriggeringPolicy();
        	}
	        else
	        {
	        	fTriggeringPolicy.stop();
	        }
    		// Passed as a plain byte count, e.g. 10485760 for 10 MB.
    		fTriggeringPolicy.setMaxFileSize(Integer.toString(fSize));

	        fAppender.setRollingPolicy(fRollingPolicy);
	        fAppender.setTriggeringPolicy(fTriggeringPolicy);

	        if (fLayout == null)
	        {
	        	fLayout = new Layout();
	        }
	        fAppender.setLayout(fLayout);

	        // Both policies are started before the appender, which opens fLoggerPath when it
	        // starts.
	        fRollingPolicy.start();
	        fTriggeringPolicy.start();
        	fAppender.start();
        }
        catch (final Throwable th)
 	    {
 		   System.out.println("ERROR: Setting up the loggin system: " + Core.getStackTrace(th));
 	    }
    }
    
    /**
     * "nornera" is the appender name set in setupJavaLogger. Stopping it lets LogPacker read the
     * active file in full.
     */
    public static synchronized void closeLogFile()
    {
    	if (fLogger != null)
    	{
    		Appender<ILoggingEvent> app = fLogger.getAppender("nornera");
    		if (app != null)
    		{
    			app.stop();
    		}
    	}
    }

    public static synchronized void openLogFile() throws Exception
    {
    	// Restarts the same appender stopped by closeLogFile; without a logger or that appender it
    	// does nothing.
    	if (fLogger != null)
    	{
    		Appender<ILoggingEvent> app = fLogger.getAppender("nornera");
    		if (app != null)
    		{
    			app.start();
    		}
    	}
    }

    public static void setQAMessageDisplayer(final QAMessageDisplayer displayer)
    {
        fQAMessageDisplayer = displayer;
    }

    public static synchronized void debug(final String message)
    {
        log(Level.DEBUG, message);
    }

    /**
     * Appends the throwable's stack trace on a new line, then notifies the QA displayer if one is
     * set.
     */
    public static synchronized void debug(final String msg, final Throwable t)
    {
        debug(msg + "\n" + Core.getStackTrace(t));
        sendQAmessage();
    }

    /**
     * Adds the throwable's own stack but not the text from Core.getStackWithForcedCrash.
     */
    public static synchronized void error(final String msg, final Throwable t)
    {
        error(msg, t, false);
    }

    /**
     * With no throwable, the text from Core.getStackWithForcedCrash is appended instead.
     */
    public static synchronized void error(final String msg)
    {
        error(msg, null, true);
    }

    /**
     * t must not be null, since its message is read first; a null message prints as the word null.
     */
    public static synchronized void error(final Throwable t)
    {
        error(t.getMessage(), t, true);
    }

    public static void trace(final String message)
    {
        log(Level.TRACE, message);
    }

    /**
     * Joins the arguments into one line and sends it at DEBUG, not TRACE: trace("open", 1, "a")
     * logs open( 1, a ). Each argument goes through StringBuilder.append, so a null prints as
     * null.
     */
    public static void trace(final String prefix, final Object... args)
    {
        final StringBuilder buff = new StringBuilder(prefix);
        buff.append("( ");
        for (int i=0; i<args.length; i++)
        {
            if (i>0)
            {
                buff.append(", ");
            }
            buff.append(args[i]);
        }
        buff.append(" )");

        debug(buff.toString());
    }

    /**
     * Indents here because log adds no tabs to ERROR text; the QA displayer is notified before the
     * line is written.
     */
    private static void error(final String msg, final Throwable t, boolean generateForcedException)
    {
        sendQAmessage();
        String toPrint = createTabs(fLogLevel) + msg;
        if (generateForcedException)
        {
            toPrint += "\n" + Core.getStackWithForcedCrash();
        }
        if (t != null)
        {
            toPrint += "\n" + Core.getStackTrace(t);
        }
        log(Level.ERROR, toPrint);
    }

    public static synchronized void info(final String message)
    {
        log(Level.INFO, message);
    }

    public static synchronized void warn(final String message)
    {
        log(Level.WARN, message);
    }

    private static void log(final Level level, final String message)
    {
        String toPrint = message;
        // ERROR text arrives already indented from error, so only other levels get tabs here.
        if (level != Level.ERROR)
        {
            toPrint = createTabs(fLogLevel) + message;
        }

        // Without a logger, a non-applet run binds the root logger in whatever state Logback has,
        // while an applet run buffers the line in MemoryLogger and writes nothing else.
        if (fLogger == null)
        {
        	if (fIsApplet == false)
        	{
        		fLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
        	}
        	else
        	{
        		MemoryLogger.push(level, toPrint);
        	}
        }
        
        if (fLogger != null)
        {
            if (level == Level.ERROR)
            {
                fLogger.error(toPrint);
            }
            else if (level == Level.WARN)
            {
                fLogger.warn(toPrint);
            }
            else if (level == Level.INFO)
            {
                fLogger.info(toPrint);
            }
            else if (level == Level.TRACE)
            {
                fLogger.trace(toPrint);
            }
            else
            {
                fLogger.debug(toPrint);
            }

            try
            {
                // Listeners get the layout of the unindented message, and only after
                // setupJavaLogger has created fLayout; the event is built by hand from time, level
                // and raw text.
                if (fLayout != null && fListeners != null && fListeners.size() > 0)
                {
                	LoggingEvent event = new LoggingEvent();
                	event.setTimeStamp(System.currentTimeMillis());
                	event.setLevel(level);
                	event.setMessage(message);
                	
                	final String line = fLayout.doLayout(event);
                    // Every listener is called through debug, whatever the level.
                    for (final LogListener l : fListeners)
                    {
                        l.debug(line);
                    }
                }
            }
            catch (final Throwable th)
            {
                // Any layout or listener failure is printed and swallowed, so nothing thrown here
                // reaches the caller.
                System.out.println("LOG ERROR: " + th + "\n" + Core.getStackTrace(th));
            }
        }
    }

    private static void sendQAmessage()
    {
        if (fQAMessageDisplayer != null)
        {
            fQAMessageDisplayer.sendMessage();
        }
    }

    /**
     * Four spaces per level: depth 2 gives eight spaces, depth 0 an empty string.
     */
    private static String createTabs(final int count)
    {
        String tab = "";
        for (int i=0; i<count; i++)
        {
            tab += "    ";
        }
        return tab;
    }

    public static synchronized void incrLogLevel()
    {
        fLogLevel++;
    }

    public static synchronized void decrLogLevel()
    {
        fLogLevel--;
        if (fLogLevel < 0)
        {
            fLogLevel = 0;
        }
    }

    /**
     * state is 1-based, so 1 reads fStateNames[0]; applet mode returns a fixed text without
     * touching State.
     */
    public static String getStateString(int state)
    {
        if (fIsApplet)
        {
            return "NOT KNOWN";
        }
        else
        {
            return State.fStateNames[state-1];
        }
    }

    /**
     * Formats one line as stamp, level, thread name with a method name from the stack, an optional
     * class MDC value and the message, e.g. 0312 14:05:09,123 INFO [main(m)] - started.
     */
    public static class Layout extends LayoutBase<ILoggingEvent>
    {
        /**
         * Built on first use from fServerTimeZone, or CET when none is set, and then kept.
         */
        private SimpleDateFormat fDateFormat;
        /**
         * Shared between calls, which is why doLayout is synchronized and clears it first.
         */
        private StringBuffer fBuffer = new StringBuffer();

        @Override
        public synchronized String doLayout(final ILoggingEvent event)
        {
            fBuffer.setLength(0);

            if (fDateFormat == null)
            {
                SimpleTimeZone tz = ArmsTimeZone.get("CET");
                if (fServerTimeZone != null)
                {
                    tz = ArmsTimeZone.get(fServerTimeZone);
                }

                fDateFormat = new SimpleDateFormat("MMdd HH:mm:ss,SSS");
                fDateFormat.setTimeZone(tz);
            }
            
            String mdc = "";
            // Event time minus the server clock difference.
            final String stamp = fDateFormat.format(new Date(event.getTimeStamp() - fServerClockDifference));
            
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // Length minus 2 is the frame one call in from the entry method of the thread doing
            // the formatting; it is clamped to 0 for very short stacks.
            int idx = ste.length - 2;
            if (idx < 0)
            {
            	idx = 0;
            }
            // Adds the value of the class MDC key, padded with spaces, only when present.
            if (event.getMdc() != null && event.getMdc().get("class") != null)
            {
            	mdc = " " + event.getMdc().get("class") + " ";
            }
            fBuffer.append(stamp).append(" ").append(event.getLevel()).append(" [").append(Thread.currentThread().getName()).append("(").append(ste[idx].getMethodName()).append(")").append(mdc).append("] ").append("- ").append(event.getFormattedMessage()).append("\n");

            return fBuffer.toString();
        }
    }

    /**
     * Returns the path used to write log files.
     *
     * @return the parent directory of the log file, or null if no log file is set
     */
    public static String getLoggerPath()
    {
        String path = null;
        if (fLoggerPath != null && !fLoggerPath.equals(""))
        {
            File file = new java.io.File(fLoggerPath);
            // A bare file name such as client.log has no parent, so null is returned for it as
            // well.
            path = file.getParent();
        }
        return path;
    }

    /**
     * Returns whether the logging system has been configured.
     * @return true once the logging system has been configured
     */
    public static boolean isConfigured()
    {
        return !fNotConfigured;
    }

    /**
     * Add a listener to the log messages.
     * If the configuration is not ready we will return a list of the last log messages.
     * If the configuration is ready the list returned will be the last 10000 lines
     * of the log file.
     * @see fNotConfigured
     * @see LogListener
     * @param l to receive the log messages.
     * @return a list of the last log messages if any.
     */
    public static synchronized List<String> addListener(final LogListener l)
    {
        final List<String> lines = new ArrayList<>();

        // Before configuration at most the last 100 buffered entries are formatted, always in CET,
        // with the current thread's name and the method name from the Throwable captured at push
        // time.
        if (fNotConfigured)
        {
            final Vector<MemoryLogger> logs = MemoryLogger.getLogs();
            final SimpleTimeZone tz = ArmsTimeZone.get("CET");

            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd HH:mm:ss,SSS");
            dateFormat.setTimeZone(tz);

            for (int i=(logs.size() > 100 ? logs.size() - 100 : 0); i<logs.size(); i++)
            {
                String msg;
                final MemoryLogger log = logs.elementAt(i);
                final String stamp = dateFormat.format(new Date(log.getTimestamp() - fServerClockDifference));
                final StackTraceElement[] ste = log.getThrowable().getStackTrace();
                int idx = ste.length - 2;
                if (idx < 0)
                {
                	idx = 0;
                }
                final String caller = " [" + Thread.currentThread().getName() + "(" + ste[idx].getMethodName() + ")" + "]";
                msg = stamp + caller + " - " + log.getMessage() + "\n";
                lines.add(msg);
            }
        }
        else
        {
            // After configuration the whole active file is read and only its last 10000 lines
            // kept; any read failure leaves the list empty without a message.
            BufferedReader reader = null;
            try
            {
            	final List<String> logs = new ArrayList<>();
                reader = new BufferedReader(new FileReader(fLoggerPath));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    logs.add(line);
                }

                for (int i=(logs.size() > 10000 ? logs.size() - 10000 : 0); i<logs.size(); i++)
                {
                    lines.add(logs.get(i) + "\n");
                }
            }
            catch (final Exception e)
            {
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // The listener is registered only after the snapshot is built.
        fListeners.add(l);
        return lines;
    }

    /**
     * Remove a listener from the log messages.
     * @param l the listener to remove.
     */
    public static synchronized void removeListener(final LogListener l)
    {
        fListeners.remove(l);
    }

    /**
     * Statically shared, bounded buffer of messages logged before a file exists; each entry keeps
     * level, text, time and a Throwable recording the caller's stack.
     */
    public static class MemoryLogger
    {
        public static final int MAX_MEMORY_LOGGING = 1000;
        /**
         * Null until the first push, and again after deflate takes its contents.
         */
        private static Vector<MemoryLogger> fMemoryLogger;
        private Level fLevel;
        private Throwable fThrowable;
        private String fMessage;
        private long fTimestamp;

        MemoryLogger(final Throwable t, final Level level, final String msg, final long time)
        {
            fThrowable = t;
            fLevel = level;
            fMessage = msg;
            fTimestamp = time;
        }

        public String getMessage()
        {
            return fMessage;
        }

        public Throwable getThrowable()
        {
            return fThrowable;
        }

        public long getTimestamp()
        {
            return fTimestamp;
        }

        public Level getLevel()
        {
            return fLevel;
        }

        /**
         * At MAX_MEMORY_LOGGING entries the oldest is dropped first, so the 1001st push removes
         * entry 0. Listeners also receive the raw text.
         */
        static synchronized void push(final Level level, final String msg)
        {
            if (fMemoryLogger == null)
            {
                fMemoryLogger = new Vector<>();
            }

            if (fMemoryLogger.size() == MAX_MEMORY_LOGGING)
            {
                fMemoryLogger.remove(0);
            }

            fMemoryLogger.add(new MemoryLogger(new Throwable(), level, msg, System.currentTimeMillis()));

            for (final LogListener l : fListeners)
            {
                l.debug(msg);
            }
        }

        /**
         * Removes and returns the oldest entry, or null when there is none.
         */
        static synchronized MemoryLogger pop()
        {
            if (fMemoryLogger != null && fMemoryLogger.size() >= 1)
            {
                return fMemoryLogger.remove(0);
            }
            return null;
        }

        /**
         * Returns the live buffer itself when present, so later pushes show up in it; otherwise a
         * new empty Vector.
         */
        public static synchronized Vector<MemoryLogger> getLogs()
        {
            Vector<MemoryLogger> logs = new Vector<>();
            if (fMemoryLogger != null)
            {
                logs = fMemoryLogger;
            }
            return logs;
        }

        static synchronized void clear()
        {
            if (fMemoryLogger != null)
            {
                fMemoryLogger.clear();
            }
        }

        /**
         * Does nothing until the root logger exists. The buffer is detached under the lock and
         * replayed outside it, each entry through Log.debug at DEBUG whatever level it was stored
         * with; pushes made meanwhile start a new buffer.
         */
        static void deflate()
        {
            final Vector<MemoryLogger> pending;
            synchronized (MemoryLogger.class)
            {
                if (fMemoryLogger == null || Log.fLogger == null)
                {
                    return;
                }
                pending = fMemoryLogger;
                fMemoryLogger = null;
            }
            MemoryLogger m;
            for (int i=0; i<pending.size(); i++)
            {
                m = pending.elementAt(i);
                Log.debug(m.fMessage);
            }
            pending.clear();
        }
    }
}
