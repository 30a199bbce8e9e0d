/*
 * Keeps a process-wide bit mask of debug log flags and a table that pairs each menu text with its
 * flag, so a debugger can list, toggle and test options by index. Setting or adding flags runs
 * doAction. doAction carries out the one-shot flags (cache dump, heap dump) right away and then
 * clears them. It also starts a background memory logger the first time the memory flag is seen.
 * The memory thread polls the mask on its own, so clearing the flag pauses its output without
 * stopping the thread.
 */
package common.utils;

import applet.utils.ArmsAppletService;

import common.ddf.Core;

/**
 * Holds the log flags that control what is logged towards the client debugger
 */
public class Logger {

    private static String fLoggerName;
    /**
     * Each bit is one of the flag constants below; zero means nothing is logged.
     */
    private static int fLogMask = 0; 

    /**
     * Flags are distinct powers of two so they can be combined with | and tested with &; 128 is
     * not assigned.
     */
    public static final int     LOG_POST = 1;
    public static final int     LOG_CACHE = 2;
    public static final int     LOG_HID = 4;
    public static final int     LOG_ARMS_MESSAGES = 8;
    public static final int     LOG_MEMORY = 16;
    public static final int     LOG_EVENT_ACK = 32;
    public static final int     LOG_CHANNEL = 64;
    public static final int     LOG_FRAMES = 256;  
	public static final int     DUMP_CACHE = 512;  
	public static final int     DUMMY_PAINTER = 1024;  
	public static final int     LOG_ARCHIVE_CACHE = 2048;  
	public static final int     SHOW_OM_FRAME_INFO = 4096;
    public static final int     HEAP_DUMP = 8192;
    
    /**
     * Created by doAction only while it is null, so at most one memory thread is started.
     */
    private static  MemoryLogger fMemoryLogger = null;
    
    
/**
 * Parallel to fMasks: the text at index i describes the flag at fMasks[i], so both arrays must
 * keep the same order and the same length (12).
 */
private static final String[] fTexts =
    {
        "[1]  Posted messages", //posted frames (chmesg); posted events
        "[2]  Channel read",
        "[3]  Frames in channel", //data frames in channel
        "[4]  Cache objects",
        "[5]  HostID info in cache", // log the instances inside the cache
        "[6]  Memory consumption",//MEMORY LOGGING
    	"[7]  Event ACK process", // event processing messages
        "[8]  Dump current cache", // dumps the cache
        "[9]  Switch dummy painter",
    	"[10] Archive cache",
    	"[11] Show frame info",
        "[12] Create Heap dump"        
    };

    
private static final int fMasks[] =
    {
        LOG_POST, //1
        LOG_CHANNEL,//64 //2
        LOG_FRAMES, //256 //3
        LOG_CACHE,//2 //4
        LOG_HID,//4 //5
        LOG_MEMORY,//16 //6
    	LOG_EVENT_ACK,
        DUMP_CACHE,
        DUMMY_PAINTER,
    	LOG_ARCHIVE_CACHE, //2048  
    	SHOW_OM_FRAME_INFO, //4096
        HEAP_DUMP
    };

    public static String getDescription(int idx)
    {
        // idx is zero-based, so the entry labelled [1] is index 0.
        return fTexts[idx];
    }

    public static void addMaskByIndex(int idx)
    {
        // Goes through addMask so the flag's action in doAction runs; for example index 7 sets
        // DUMP_CACHE, which dumps the cache and clears itself at once.
        addMask(fMasks[idx]);
    }

    public static void removeMaskByIndex(int idx)
    {
        // Unlike adding, removing runs no action in doAction.
        removeMask(fMasks[idx]);
    }

    public static boolean validIdx(int idx)
    {
        // Compares against fTexts.length, which equals fMasks.length, so the same index also fits
        // the fMasks lookups in the other index methods.
        return idx < fTexts.length;
    }

    public static boolean isSetByIdx(int idx)
    {
        return isSet(fMasks[idx]);
    }

    public static void setName(String name)
    {
        fLoggerName = name;
    }

    public static String getName()
    {
        return fLoggerName;
    }

    public static void setLogMask(int mask)
    {
        fLogMask = mask;
        
        // Runs after the whole mask is replaced, so any one-shot flag in mask fires and is then
        // cleared from fLogMask.
        doAction();
    }//=============================================================================
    
    public static boolean isSet(int mask)
    {
        // True if any bit of mask is set, not all of them: isSet(LOG_POST | LOG_CACHE) is true
        // when only LOG_POST is on.
        return (fLogMask & mask) != 0;
    }//-------------------------------------------------------------------------------

    public static void addMask(int mask)
    {
        fLogMask |= mask;

        doAction();
    }

    public static void removeMask(int mask)
    {
        // Clears bits without running doAction; doAction relies on this to drop one-shot flags
        // without re-entering itself.
        fLogMask &= ~mask;
    }

    public static void clearMask()
    {
        fLogMask = 0;
    }

    public static boolean anyActive()
    {
        return fLogMask != 0;
    }

    /** Activates every flag except the one-shot cache dump */
	public static void setAllMask() {
			// Each addMask call runs doAction, so HEAP_DUMP triggers one heap dump and is removed
			// again, while DUMP_CACHE is skipped so no cache dump happens.
			for (int i=0; i < fMasks.length; i++) {
				if (fMasks[i] != DUMP_CACHE)
					addMask(fMasks[i]);
			}
	}
	
    private static void doAction()
    {
        //----------------MEMORY-------------------------------
        if((fMemoryLogger == null) && ((fLogMask & Logger.LOG_MEMORY) == Logger.LOG_MEMORY)) 
        {
			// The thread keeps running after LOG_MEMORY is cleared; mlog then just skips its work.
			fMemoryLogger = new MemoryLogger();
			fMemoryLogger.start();
	    }
        //================================================================================
    	if((fLogMask & Logger.DUMP_CACHE) == Logger.DUMP_CACHE) {
    		// Remembers whether LOG_CACHE was already on so it can be restored after being forced
    		// on for the dump.
    		boolean isLogCacheActive = isSet(LOG_CACHE);
    		// Sets the bit directly rather than through addMask, because addMask would call
    		// doAction again while DUMP_CACHE is still set and recurse into the dump.
    		fLogMask |= Logger.LOG_CACHE;
    		Core.getCache().dump();
    		if (!isLogCacheActive) {
    			removeMask(Logger.LOG_CACHE);
    		}
    		// Clearing DUMP_CACHE makes the dump one-shot: the next doAction will not repeat it.
    		removeMask(Logger.DUMP_CACHE);
    	}
        
        //================================================================================
        if((fLogMask & Logger.HEAP_DUMP) == Logger.HEAP_DUMP) {
        	// Heap dumps are taken only when Core reports the client side; the flag is cleared in
        	// either case.
        	if (!Core.isServerSide()) {
        		HeapDumper.dumpHeap();
        	} 
        	removeMask(Logger.HEAP_DUMP);
		}
        
    }//======================================================================
    
    /** Memory logger logs Heap consumption of APPLET */    
    protected static class MemoryLogger extends Thread
    {
        /**
         * fMemCheckCounter counts samples for the statistics line and fMemCheckCounter2 counts
         * calls between short heap lines.
         */
        private long fMemCheckCounter = 0;
        private long fMemCheckCounter2 = 0;
        private long fMaxTotal = 0; //max heap
        private long fMaxFree = 0; //max FREE in heap - to check low values and adjust -mx
        /**
         * Starts at Long.MAX_VALUE so the first sample always becomes the minimum.
         */
        private long fMinFree = Long.MAX_VALUE; //min FREE heap - try to avoid so low values that OOM exception can occur 
        private long fSumFree = 0;
        private static final long MEGA = 1024*1024;
        
        public void run()
        {
            if (ArmsAppletService.getArmsApplet().isJava14OrHigher())
            {
            	Log.debug("MEMORY LOGGER: max java heap: " + Runtime.getRuntime().maxMemory()/MEGA + " [MB]");
            } else
            {
            	Log.debug("MEMORY LOGGER started");
            }
            while(true)
            {
                mlog();
                
                try
                {
                    // With 100 ms between calls, a heap line appears about every 600 ms and a
                    // statistics line about every 10 s while the flag is set.
                    sleep(100);
                }
                catch(InterruptedException e)
                {
                    // ignored, logging continues
                }
            }
        }
    
        /** Logs the current heap usage and periodic min/avg/max statistics of free memory */
        private void mlog()
        {
            if(Logger.isSet(Logger.LOG_MEMORY))
            {
                // Post-increment compares the old value: the line is logged when the counter was
                // 5, that is on every sixth call, and the count restarts from 0.
                if((fMemCheckCounter2++ == 5))
                {
                    fMemCheckCounter2 = 0;
                    Log.debug("Heap: " + Runtime.getRuntime().totalMemory()/MEGA + " free: " + Runtime.getRuntime().freeMemory()/MEGA + " MB");
                }
                //-------------------------------------------------------------------------------
    			if((fMemCheckCounter++) < 100)
    			{
    				// Samples are taken while the old counter value is 0 to 99, giving 100 samples
    				// per round.
    				long total = Runtime.getRuntime().totalMemory();
    				long free = Runtime.getRuntime().freeMemory();
    				fSumFree += free;
    				if(total > fMaxTotal) fMaxTotal = total;   
    				if(free > fMaxFree) fMaxFree = free;		
    				if(free < fMinFree) fMinFree = free;
    			}else
    			{
    				// Reached on the 101st call, when the counter is 101 after the increment, so
    				// fMemCheckCounter - 1 is the 100 samples taken; this call itself takes no
    				// sample.
    				Log.debug("Total[MB]:" + fMaxTotal/MEGA + 
						" \tfree avg/min/max: " + (fSumFree/(fMemCheckCounter - 1))/MEGA + "/" + fMinFree/MEGA + "/" + fMaxFree/MEGA);
					// All statistics reset so each round covers only its own 100 samples.
					fMaxTotal = 0;
    				fMemCheckCounter = 0;
    				fSumFree = 0;
    				fMaxFree = 0;
    				fMinFree = Long.MAX_VALUE;
    			}
            }
        }//----------------------------------------------------------------------------

    }//===========================================================================
}//#############################################################################
