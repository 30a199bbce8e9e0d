/*
 * Coordinates downloads between processes sharing one directory through a flag file checked once
 * per second on its own thread. The process whose createNewFile succeeds becomes master: it calls
 * canStartDownload, then rewrites a growing counter into the file each second as a heartbeat until
 * downloadFinished() is called, when it deletes the file and stops. A process that finds the file
 * already present becomes slave and watches the counter. If the file disappears the other download
 * is over, and if the counter stops growing the file is treated as stale, deleted, and the locker
 * tries to become master itself.
 */
package support.starter;

import common.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Class to lock the downloading process from competitive running
 */
public class DownloadLocker extends Thread
{
    /**
     * Appended to fPath with no separator, so fPath must end in one for the file to sit inside
     * that directory.
     */
    private static final String DONWLOAD_FLAG_FILE = "downloading";

    private static final int UNKNOWN = 0;
    private static final int STARTS_AS_MASTER = 1;
    private static final int STARTS_AS_SLAVE = 2;

    public static final int START_DOWNLOAD = 1;
    public static final int DOWNLOAD_FINISHED = 2;
    public static final int LOCKFILE_ERROR = 3;

    private DownloadLockListener fListener;

    private String fPath;
    /**
     * Volatile because downloadFinished() sets it from another thread while the polling loop reads
     * it.
     */
    private volatile boolean fDownloadFinished;
    private int fMode = UNKNOWN;

    public DownloadLocker( DownloadLockListener pListener, String pPath )
    {
        fPath = pPath;
        fListener = pListener;
    }

    public String getFlagFileName()
    {
        return fPath + DONWLOAD_FLAG_FILE;
    }

    public void run()
    {
        File flag;
        String flagFile = fPath + DONWLOAD_FLAG_FILE;
        int content = 0;
        // Starting at -1 makes the first counter read count as growth, even the 0 kept when the
        // file is still empty.
        int previous = -1;
        int trycount = 0;
        boolean done = false;
        boolean ok;
        
        while( !done )
        {
            // if not exists flag file
            // and not initialized own process of downloading yet
            // {create flag file} and {start own process of downloading}
            // else check if downloading own process or not

            flag = new File( flagFile );
            if( !flag.exists() && fMode == UNKNOWN )
            {
                try
                {
                    // createNewFile is atomic and returns false when another process created the
                    // file after the exists check; the next pass then finds it and becomes slave.
                    ok = flag.createNewFile();
                    if( ok )
                    {
                        fListener.canStartDownload();
                        fMode = STARTS_AS_MASTER;
                        // Skips the sleep, so the master writes its first counter at once.
                        continue;
                    }
                    else
                    {
                        Log.error( "ERROR creating flag: " + flagFile );
                        continue;
                    }
                }
                catch( Exception e )
                {
                    // The flag cannot be created, so the listener is told and the thread ends.
                    Log.error( "ERROR creating flag: " + flagFile + "\n" + e );
                    done = true;
                    fListener.lockFileError();
                    continue;
                }
            }
            else if( fMode == UNKNOWN )
            {
                fMode = STARTS_AS_SLAVE;
            }

            // if own process of downloading
            // and downloaded everything
            // {remove flag file} and {finish thread}
            // else {write counter to flag file} 
            
            if( fMode == STARTS_AS_MASTER )
            {
                try
                {
                    if( fDownloadFinished )
                    {
                        // The result is ignored here; the master ends whether or not the delete
                        // worked.
                        removeFlagFile( flagFile, false );
                        done = true;
                    }
                    else
                    {
                        content++;
                        // Overwrites the file each second, so it holds only the latest counter.
                        PrintWriter pw = new PrintWriter( new FileOutputStream( flag ) );
                        pw.write( Integer.toString( content ) );
                        pw.close();
                    }
                }
                catch( Exception e )
                {
                    Log.error( "ERROR with file: " + flag.getAbsolutePath() + "\n" + e );
                }
            }
            // else (not own process of downlading)
            // read counter from flag file
            // if not grow long time {remove flag file}
            // and start own process of downloading
            // else try to wait
            else
            {
                try
                {
                    BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( flag ) ) );
                    String answ;
                    try
                    {
                        answ = in.readLine();
                    }
                    finally
                    {
                        in.close();
                    }
                    if( answ != null )
                    {
                        content = Integer.parseInt( answ );
                    }
                    // An empty file keeps the last content, which then counts as no growth.
                    if( content > previous )
                    {
                        previous = content;
                        trycount = 0;
                    }
                    else
                    {
                        // trycount is reset whenever the counter grows again.
                        if( ++trycount > 3 )
                        {
                            // Counter stuck at 5: four unchanged reads, about four seconds, push
                            // trycount to 4, which exceeds 3. A true result means the stale file
                            // could not be deleted, so the locker gives up; otherwise it returns
                            // to UNKNOWN and may create the flag next pass.
                            if( removeFlagFile( flagFile, true ) )
                            {
                                done = true;
                                fListener.lockFileError();
                            }
                            // restart right here
                            fMode = UNKNOWN;
                        }
                    }
                }
                catch( FileNotFoundException fne )
                {
                    // The file vanishing means the master removed it after finishing.
                    done = true;
                    fListener.downloadFinished();
                }
                catch( Exception e )
                {
                    Log.error( "ERROR reading: " + flag.getAbsolutePath() + "\n" + e );
                }
            }

            if( !done )
            {
                try
                {
                    sleep( 1000 );
                }
                catch( InterruptedException e )
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Returns true only when the file still exists after the delete and pTreatAsError is set; the
     * check uses a fresh File object.
     */
    private boolean removeFlagFile( String pFlagFile, boolean pTreatAsError )
    {
        boolean succ = false;
        boolean shouldExit = false;
        try
        {
            File flag = new File( pFlagFile );
            if( flag.exists() ) flag.delete();
            flag = new File( pFlagFile );
            if( !flag.exists() )
            {
                succ = true;
            }
        }
        catch( Exception e )
        {
            Log.error( "ERROR removing flag: " + e );
        }
        if( !succ && pTreatAsError )
        {
            shouldExit = true;
        }
        return shouldExit;
    }

    /**
     * The master loop removes the flag on its next pass, within about a second.
     */
    public void downloadFinished()
    {
        fDownloadFinished = true;
    }

}
