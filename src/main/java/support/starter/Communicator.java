/*
 * Runs one request and answer exchange with a server over HTTP or HTTPS, with the network work on
 * a separate MessageSender thread. run() sets the state to waiting and starts three things: a
 * one-shot one-second Swing timer that shows a connecting dialog only if no connection exists yet,
 * a 30-second timeout timer, and the sender. It then waits on fLock until fCommunicationState
 * drops from 1 to 0. Only kick() makes that drop, and it is reached from a stored answer, a
 * timeout or a user cancel. The stored response and downloaded bytes are then passed to the
 * listener.
 */
package support.starter;

import common.ddf.Core;
import common.utils.ArmsMessage;
import common.utils.ConnectionHelper;
import common.utils.Log;
import common.utils.Timer;
import common.utils.TimerTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.swing.SwingUtilities;

import net.nornera.starter.ConnectingListener;
import net.nornera.starter.NStarterConnectionDialog;

/**
 * A controller for communication with the NorneRa-s and user.
 * While communicating, a connection dialog is shown,
 * allowing the user to cancel communication in case of connection problems.
 * Download progress is reported to the listener.
 *
 */
public class Communicator extends Thread implements TimerTask
{
    /** A listener for communicator's events */
    protected CommunicatorListener fListener;

    /** An IP address of the NorneRa s to talk to */
    protected String fAddress;

    /** A message to send to NorneRa s */
    protected ArmsMessage fMessage;

    /** An SSL flag */
    protected boolean fUseSecureConnection;

    /** A temporary storage for NorneRa s response */
    private ArmsMessage fResponse;

    /** Monitor object for communication */
    protected Object fLock = new Object();

    /** Current communication state (1 = waiting, 0 = finished) */
    protected int fCommunicationState;

    /** A timeout timer */
    protected Timer fTimer;

    /** Connection state - when connection is established, this is set to true */
    protected boolean fConnected;

    /** Store for downloaded data */
    protected ByteArrayOutputStream fDownloadedData;

    /**
     * Gets the communicator ready for use. It's not open yet
     * though.
     */
    public Communicator( CommunicatorListener listener, String address, boolean secure, ArmsMessage mes )
    {
        // The thread name carries the address so log lines and thread dumps show which server the
        // exchange targets.
        super( "Communicator-" + address );
        fListener = listener;
        fAddress = address;
        fUseSecureConnection = secure;
        fMessage = mes;
    }

    /**
     * Communicator's body just manages the two helper threads.
     */
    public void run() {
        // Declared outside the try so the finally block can stop it; the dialog is disposed only
        // when this timer was created.
        javax.swing.Timer guiTimer = null;


        final NStarterConnectionDialog connectingDialog = new NStarterConnectionDialog( fAddress, new ConnectingListener() {
            public boolean isConnected() {
                synchronized( fLock ) {
                    // Reports not connected only while still waiting with no connection; after a
                    // connection or after finishing, the dialog is told it is connected.
                    if( fCommunicationState == 1 && !fConnected ) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            
            public void connectingFinished( boolean userCancelled ) {
            	if ( userCancelled )
            		userCancelled();
            	
            	// Closing the dialog while still waiting unconnected counts as a timeout; after a
            	// cancel, kick() has already set the state to 0, so this path is skipped.
            	boolean kickTimeout = false;
            	
            	synchronized( fLock ) {
            		if ( fCommunicationState == 1 && !fConnected ) {
            			// Cancelled so the timer cannot call timeout() a second time after this
            			// one.
            			fTimer.cancel();
            			kickTimeout = true;
            		}
            	}
            	
            	// don't hold fLock while notifying listeners! That can cause deadlock.
            	if ( kickTimeout )
            		timeout();            		
            }
        } );
        
        try {
            // Set before the timers and sender start, so the GUI timer and the sender's first
            // state check both see the waiting state.
            fCommunicationState = 1;

            // Waiting dialog

            guiTimer = new javax.swing.Timer( 1000, new ActionListener()
            {
                public void actionPerformed( ActionEvent evt )
                {
                	boolean showDialog = false;
                	synchronized( fLock )
                	{
                		if( fCommunicationState == 1 && !fConnected ) {
                			showDialog = true;
                		}
                	}
                	
                	if( showDialog )
                		connectingDialog.setVisible( true );
                }
            } );
            // Fires once after 1000 ms, so an exchange that connects within a second never shows
            // the dialog.
            guiTimer.setRepeats( false );
            guiTimer.start();

            // Timeoutting timer

            fTimer = new Timer( this, 30000L, null );

            // Calls doTask after 30 s unless restarted; the sender restarts it on connect, after
            // the answer and after each downloaded chunk.
            fTimer.start();

            // Server communication
            
            MessageSender sender = new MessageSender();
            
            // Must start after fTimer exists, because the sender calls fTimer.restart().
            sender.start();

            // Waiting for result

            synchronized( fLock )
            {
                // Loops because setConnectionReady() also wakes this wait without finishing, and
                // wait() may wake spuriously.
                while( fCommunicationState == 1 ) {
                    try {
                        fLock.wait();
                    } catch( InterruptedException iex ) {
                        // Interruption - do nothing
                    }
                    // Once connected, the dialog is hidden while waiting continues; invokeLater is
                    // used because Swing components must be changed on the event thread.
                    if( fCommunicationState == 1 && fConnected &&
                    		connectingDialog.isShowing() ) {
                    	SwingUtilities.invokeLater( new Runnable() {
                    		public void run() {
                    			connectingDialog.setVisible( false );	
                    			connectingDialog.dispose();
                    		}
                    	} );
                    }
                }
            }
            
            guiTimer.stop();
            fTimer.cancel();
            // fResponse is null after a timeout or cancel, or when the sender got no message;
            // fDownloadedData is set only by a file download.
            fListener.analyzeAnswer( fResponse, fDownloadedData );
        } catch (Throwable e) {
        	// Throwable is caught so that the finally block still stops the timers and disposes
        	// the dialog.
        	Log.error("MessageSender ex:" + Core.getStackTrace(e));
        	e.printStackTrace();
		} finally {
            // Repeats the cancel for the path where an exception skipped the normal stop.
            if( fTimer != null ) fTimer.cancel();
            if( guiTimer != null ) {
            	guiTimer.stop();
            	SwingUtilities.invokeLater( new Runnable() {
            		public void run() {
            			connectingDialog.setVisible( false );	
            			connectingDialog.dispose();
            		}
            	} );
            }
        }
    }

    /**
     * Marks the connection to be ready.
     */
    protected void setConnectionReady()
    {
        synchronized( fLock )
        {
            fConnected = true;
            // Wakes run() so it can hide the dialog; the state stays 1, so run() keeps waiting for
            // the answer.
            fLock.notifyAll();
        }
    }

    /**
     * Stores the NorneRa s response and the downloaded data
     * and finishes the communication.
     *
     * @param mes the NorneRa s answer (on failure, null is passed)
     * @param buffer the downloaded data
     */
    public void analyzeAnswer(ArmsMessage mes, ByteArrayOutputStream buffer)
    {
        // Both are written before kick(), so run() sees them after it wakes through fLock.
        fResponse = mes;
        fDownloadedData = buffer;
        kick();
    }

    /**
     * Timeout occured.
     * @param timerInstance
     * @param param
     */
    public void doTask( Timer timerInstance, Object param )
    {
        // Reached only when 30 s pass without a restart of fTimer.
        timeout();
    }

    /**
     * Timeout occured.
     */
    public void timeout()
    {
        // Any stored response is discarded, so the listener receives null.
        fResponse = null;
        kick();
    }

    /**
     * Provides a common functionality for both success and
     * failure after waiting dialog closing.
     */
    private void kick()
    {
        synchronized( fLock )
        {
            // The only place the state becomes 0; every finishing path (answer, timeout, cancel)
            // ends here.
            fCommunicationState = 0;

            fLock.notifyAll();
        }
    }

    /**
     * User selected to stop communication with NorneRa s.
     * User selection occurs indirectly through closing a waiting
     * dialog by pressing the Cancel button on it.
     */
    public void userCancelled()
    {
    	// The listener is told first; then the exchange ends and run() passes a null response on.
    	fListener.userCancelled();
        kick();
    }

    /**
     * Returns the current communication state.
     */
    public int getCommunicationState(){
    	// The sender polls this before each attempt to stop retrying after a timeout, cancel or
    	// finish.
    	synchronized( fLock ) {
    		return fCommunicationState;
    	}
    }
    
    private class MessageSender extends Thread
    {
        private ByteArrayOutputStream fBuffer;

        public MessageSender()
        {
            super( "MessageSender-" + fAddress );
        }

        public void run()
        {
        	try {
                ArmsMessage resp = exchangeMessage();
                // Calls the outer analyzeAnswer, which stores and kicks; resp is null on failure
                // or cancel, and fBuffer stays null unless a file was downloaded.
                analyzeAnswer( resp, fBuffer );
        	} catch( Throwable e ) {
        		// If an exception escapes here kick() is not called, so run() finishes only
        		// through the timeout timer or the dialog.
        		Log.error( "MessageSender ex:", e );
            }
        }

        private ArmsMessage exchangeMessage()
        {
            ArmsMessage msg = null;
            URL servlet = null;
            HttpURLConnection servletConnection = null;
            OutputStream os = null;
            InputStream is = null;
            
            // Up to three attempts: a BindException retries after a backoff, other exceptions fall
            // through to the next attempt, and a received message returns at once.
            for( int i = 0; i<3; i++ )
            {
                if( getCommunicationState() != 1 ) return null;

                // Open the servlet connection

                try
                {
                    String url = fUseSecureConnection ? "https://" : "http://";
                    url += fAddress;
                    // Port 443 is added only for https to an address without a port; otherwise the
                    // address's port or the URL's default port is used.
                    if( fUseSecureConnection && fAddress.indexOf( ':' ) == -1 ) url += ":443";
                    url += "/arms/servlet/BrowserServlet";
                    servlet = new URL( url );
                    Log.debug( "Opening connection to server: " + servlet );
                    servletConnection = ConnectionHelper.createHTTPConnection( servlet );
                    servletConnection.setDoOutput( true );
                    servletConnection.setDoInput( true );
                    // These 30 s socket timeouts match the fTimer period; an expired read lands in
                    // the SocketTimeoutException handler.
                    servletConnection.setConnectTimeout( 30000 );
                    servletConnection.setReadTimeout( 30000 );
                    Core.setHttpProperties( servletConnection );
                    // The host ID header carries a fixed constant, not a value taken from this
                    // machine.
                    servletConnection.setRequestProperty( "NorneRaHostID", Long.toString( 1960101519610708L ) );
                    servletConnection.setRequestProperty( "NorneRaHostIP", InetAddress.getLocalHost().getHostAddress() );
                    servletConnection.setRequestProperty( "NorneRaVersion", "do-not-check" );

                    servletConnection.connect();

                    // Connection established - restart the timeout

                    setConnectionReady();
                    // Restarted so the 30 s timeout now covers the answer rather than the time
                    // spent connecting.
                    fTimer.restart();

                    Log.debug( "Connection ready" );

                    // Message exchange

                    os = servletConnection.getOutputStream();

                    // Send the message

                    fMessage.send( os );
                    os.close(); // this flushes the data out...
                    os = null;
                    
                    Log.debug( "ArmsMessage sent: " + fMessage.getTypeAsString() );


                    // Receive the answer

                    long downloadStarted = System.currentTimeMillis();

                    // getContentLength gives -1 when the header is absent; only a positive length
                    // selects the file download path.
                    int contentLength = servletConnection.getContentLength();
                    
                    Log.debug( "ContentLength received: " + contentLength );

                    is = servletConnection.getInputStream();

                    if( contentLength > 0 )
                    {
                        fBuffer = new ByteArrayOutputStream();
                        DataInputStream dis = new DataInputStream( new BufferedInputStream( is ) );
                        // These header fields are read in this order to reach the file length;
                        // only the length is used afterwards.
                        int msgBytes = dis.readInt();
                        int msgType = dis.readInt();
                        int msgHops = dis.readInt();
                        boolean msgUploadFlagSet = dis.readBoolean();
                        String msgFileName = dis.readUTF();

                        int fileLength = dis.readInt();
                        Log.debug( "file length: " + fileLength );
                        if( fileLength < 0 )
                        {
                            throw new IOException( "Invalid file length: " + fileLength );
                        }
                        // The chunk size is the whole file below 100 bytes, otherwise a hundredth
                        // of it capped at 8192: 50 gives 50, 500000 gives 5000, 2000000 gives
                        // 8192.
                        int bufferSize = fileLength < 100 ? fileLength : Math.min( fileLength / 100, 8192 );
                        byte[] buffer = new byte[bufferSize];

                        int restBytes = fileLength;
                        int readLength = 0;
                        int offset = 0;
                        int bytesToRead = bufferSize;
                        // After the final chunk bytesToRead is 0, so the extra read made by this
                        // condition consumes nothing before offset == fileLength ends the loop; -1
                        // ends it early on a short stream.
                        while( ( readLength = dis.read( buffer, 0, bytesToRead ) ) != -1 && offset != fileLength )
                        {
                            // Cancel is polled once per chunk, so a large download stops within
                            // one chunk.
                            if( fListener.isUserCancelled() )
                            {
                                Log.debug( "Communicator: User cancelled" );
                                return null;
                            }
                            restBytes -= readLength;
                            // Shrinks the last read to exactly the remaining bytes: with 500000
                            // bytes and 5000-byte chunks, restBytes reaches 5000 after 99 chunks
                            // and the next read asks for 5000, then 0.
                            if( restBytes <= bufferSize )
                            {
                                bytesToRead = restBytes;
                            }
                            offset += readLength;
                            fBuffer.write( buffer, 0, readLength );
                            // Restarted per chunk, so the 30 s timeout measures a stall between
                            // chunks, not the whole download.
                            fTimer.restart();
                            fListener.refreshDownloadState( downloadStarted, offset, fileLength );
                        }
                        Log.debug( "Bytes read: " + offset );
                        // A stream that ended early leaves offset short and fails the attempt,
                        // which then falls to the next attempt.
                        if( offset != fileLength )
                        {
                            throw new IOException( "Incomplete file: " + offset + " of " + fileLength + " bytes" );
                        }

                        // A file download is answered with a new message of a fixed type; the file
                        // bytes travel separately in fBuffer.
                        msg = new ArmsMessage( 172 );
                    }
                    else
                    {
                        // With no positive length, the whole answer is parsed as one ArmsMessage.
                        msg = new ArmsMessage();
                        msg.receive( new DataInputStream( new BufferedInputStream( is ) ) );
                        fTimer.restart();

                        Log.debug( "Message received: " + msg.getTypeAsString() );
                    }
                    if( is != null )
                    {
                        is.close();
                        is = null;
                    }
                }
                catch( BindException bex )
                {
                    Log.debug( "BindException occured" );

                    long sleep = 100L;

                    // The wait doubles per attempt: 100 ms on the first, 200 ms on the second, 400
                    // ms on the third.
                    for( int j = 0; j<i; j++ ) sleep *= 2L;

                    Object lock =  new Object();

                    synchronized( lock )
                    {
                        try
                        {
                            lock.wait( sleep );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }
                    // Goes straight to the next attempt; the finally block still closes the
                    // streams and disconnects.
                    continue;
                }
                catch( SocketTimeoutException ste )
                {
                    Log.debug( "SocketTimeoutException occured" );
                    // timeout() sets the state to 0, so the next attempt returns null at the state
                    // check.
                    timeout();
                }
                catch( Exception ex )
                {
                    Log.debug( "Exception occured: " + ex );
                    // The stack trace is logged only while still waiting, so failures after a
                    // timeout or cancel are logged briefly.
                    if( getCommunicationState() == 1 )
                    {
                        Log.debug( "Cannot open servlet URL(" + servlet + "): " + Core.getStackTrace( ex ) );
                    }
                }
                finally
                {
                    if( is != null )
                    {
                        try
                        {
                            is.close();
                        }
                        catch( Exception e )
                        {
                        }
                    }
                    if( os != null )
                    {
                        try
                        {
                            os.close();
                        }
                        catch( Exception e )
                        {
                        }
                    }
                    // Each attempt disconnects its own connection whatever the outcome.
                    if( servletConnection != null ) servletConnection.disconnect();
                }
                // msg is set only by a completed read, so reaching here with null means this
                // attempt failed.
                if( msg != null )
                {
                    Log.debug( "Returning with msg: " + msg.getTypeAsString() );
                    return msg;
                }
            }
            Log.debug( "returning with null" );

            return null;
        }
    }
}
