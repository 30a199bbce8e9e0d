/*
 * Keeps this node's master/slave state in a static field. getState blocks until setState or a
 * state file supplies the state, or until a timeout. getMSData sends requests to a peer whose
 * address comes from the PEER property in masterslave.txt. The path is getMSData, then
 * exchangeWithPeer, which loads the peer address lazily, then exchangeMessageWithPeer, which
 * reuses one shared HttpWire until closeWire drops it.
 */
package common.ddf;

import common.utils.ArmsMessage;
import common.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import server.utils.CommonService;
import server.utils.HttpWire;
import server.utils.InfrastructureProvider;

public class MSManager{

  /**
   * These values index fStateTxt, and 0 to 3 is the range the state file may hold.
   */
  public static final int UNINITALIZED = 0;
  public static final int MASTER = 1;
  public static final int SLAVE = 2;
  public static final int INACTIVE = 3;
  
  public static final String MS_CONFIG_FILE = "masterslave.txt";
  
  /**
   * Applied through setSoTimeout only when the wire is first created. An existing wire keeps its
   * original timeout.
   */
  private static final int MSM_EXCHANGE_TMO = 10000;
  // waiting for initializing master state
  private static final int INIT_TMO = 15000;
  
  /**
   * These four fields are static and shared by every instance. Each constructor call overwrites
   * fArmsService.
   */
  private static int fState = UNINITALIZED; 
  private static HttpWire fWireToPeer;
  private static InfrastructureProvider fArmsService;
  
  private static String fPeerAddress;
  
  /**
   * Per-instance flag; it is read and written only while holding fInitMonitor.
   */
  private boolean fInitialized;
  private Object fInitMonitor = new Object();

  public static final String[] fStateTxt = {"UNINITALIZED","MASTER","SLAVE", "INACTIVE"};

  public MSManager(InfrastructureProvider as){
    fArmsService = as;
  }
  
  /**
   * set state of instance.</br>
   * <p>Only the first call initializes and wakes up waiting callers.</p>
   */
  public void setState(int state){
    // Every call stores the state, but only the first marks it initialized and wakes all waiters in
    // getState.
    fState = state;
    // notifyAll must be called while holding the monitor, otherwise it throws
    // IllegalMonitorStateException.
    synchronized(fInitMonitor){
      if(!fInitialized){
        log("initialize master state: " + stateTxt(fState));
        fInitialized = true;
        fInitMonitor.notifyAll();
      }
    }
  }
  
  /**
   * return state of master/slave configuration.</br>
   * <p>If state is not yet initialized and no local state dump file is present,
   * waiting for state initialization up to predefined timeout.</br></p>
   * <p>In case of timeout, set fState to INACTIVE.</br></p>
   */
  public int getState(){
    log("getState: state is: " + stateTxt(fState));
    // The state file is tried first under the lock. Its setState call re-enters this monitor,
    // which Java allows, and may set fInitialized. wait releases the monitor so another thread's
    // setState can get in. An interrupt or a 15000 ms timeout both fall through to the check
    // below.
    synchronized(fInitMonitor){
      if(!fInitialized){
        loadMasterSlaveStateFormFile();
        if(!fInitialized){
          // go wait for initialization
          log("go wait for initializing master state");
          try{ fInitMonitor.wait(INIT_TMO); }
          catch (InterruptedException e){}
        }
      }
      // fInitialized stays false here, so later calls repeat the file check and the wait.
      if (!fInitialized) {
          log("ERROR not initialized after " + INIT_TMO
              + " timeout, set state INACTIVE");
          fState = INACTIVE;
        }
    }
    return fState;
  }
  
  private void loadMasterSlaveStateFormFile()
  {  
    // If the file is missing, the method returns without calling setState.
    String masterSlaveStateFile = CommonService.getApplication().getValueFor("APPHOME") +
        "/config/" + "MasterSlaveState.dat";
    File file = new File(masterSlaveStateFile);
    if ( file.exists() == false )
    {
      // nothing to load - will wait for init
    }
    else
    {
      log("loading state from file...");
      FileInputStream fis = null;
      try
      {
        fis = new FileInputStream(file);
        // Only one byte is read. An empty file gives -1, which fails the range check and becomes
        // UNINITALIZED; a byte value of 2 gives SLAVE. Either way setState marks the instance
        // initialized.
        int state = fis.read();
        if ( state < 0 || state > 3 ){
          log("WARNING: state from file is invalid: " + state + ", corrected");
          state = UNINITALIZED;
        }
        setState(state);
      }
      catch ( IOException e )
      {
        log("   ERROR: " + e);
      }
      finally
      {
        if ( fis != null )
          try { fis.close(); } catch (Exception e){}
      }
    }
  }
  public byte[] getMSData(int seviceID,String dataName ) 
  {
    // The body holds the service id and then the data name. Data is taken from body element 2 only
    // when the reply type is 200; otherwise the result is null.
    ArmsMessage req = new ArmsMessage( 199 );
    req.addToBody(seviceID);
    req.addToBody( dataName );
    byte[] data = null;
    ArmsMessage answer = exchangeWithPeer( req );
    if ( answer != null && answer.getType() == 200 )
    {
      data = (byte[])answer.getBody().elementAt( 2 );
    }
    return data;
  }

  private ArmsMessage exchangeWithPeer( ArmsMessage request )
  {
    // first call: no addr loaded yet
    if ( fPeerAddress == null )
      fPeerAddress = loadPeerAddressFromConfigFile();
    ArmsMessage answer = null;
    if ( fPeerAddress != null )
    {
      answer = exchangeMessageWithPeer( request, fPeerAddress, MSM_EXCHANGE_TMO );
    }
    else
    {
      log("ERROR no peer adress is specified, acannot send message to peer");
    }
    return answer;
  }
  
  private String loadPeerAddressFromConfigFile()
  {
    String configFile = getConfigFile();
    File conf = new File(getConfigFile());
    String peerAddress = null;
    if (conf.exists() && conf.isFile() && conf.canRead())
    {
      FileInputStream in = null;
      log( "LOAD CONFIG FILE, " + configFile + " exists, is readable");
      try
      {
        Properties properties = new Properties();
        in = new FileInputStream(configFile);
        properties.load(in);
        // get PEER
        String prop = trimProperty( properties.getProperty("PEER") );
        log("PEER: '" + prop + "'");
        if (prop != null && prop.length() > 0)
          peerAddress = prop;
        else 
          log("ERROR: No PEER definition in config file " + configFile + ". No MS control activated");
      }
      catch (Exception e)
      {
        log(e.toString() + ":" + e.getMessage());
      }
      finally
      {
        if (in != null)
          try
          {
            in.close();
          }
          catch (IOException e)
          {
          }
      }
    }
    else
    {
      log( "Config file " + configFile + " does not exist, or is not readable. No MS control activated");
    }
    return peerAddress;
  }

  public static String getConfigFile()
  {
    return CommonService.getApplication().getValueFor("APPHOME") + "/config/" + MS_CONFIG_FILE;
  }

  /**
   * cut off after first white/line end/comment
   * @param prop
   * @return first token, or null if there is none
   */
  public static String trimProperty( String prop )
  {
    if (prop == null)
      return null;
    // Space, tab, CR, LF and '#' all split tokens. A value that is entirely blank gives null.
    StringTokenizer st = new StringTokenizer(prop," \t\r\n#",false);
    return st.hasMoreTokens() ? st.nextToken() : null;
  }
  
  /**
   * exchange message with peer.</br>
   * If no wire to peer present yet, create one.<br>
   * @param request
   * @param address
   * @return
   */
  public static synchronized ArmsMessage exchangeMessageWithPeer( ArmsMessage request, String address, int timeout )
  {
    // Synchronized, so all threads share one wire. It is built once to the given address on port
    // 80 and reused until closeWire.
    if ( fWireToPeer == null )
    {
      fWireToPeer = new HttpWire( address, address, 80, 0L, -1, true, null, fArmsService.getArmsVersion() );
      fWireToPeer.setSoTimeout( timeout );
      fWireToPeer.setHid( 1960101519610708L );
    }
    // The answer object exists before the post and is returned even if the post throws, so callers
    // must check its type.
    ArmsMessage answer = new ArmsMessage();
    try
    {
      fWireToPeer.doPostMessageDirect( request, answer, false, null );
    }
    catch (Exception e)
    {
      Log.debug("ERROR doCommand, ex: " + e.getMessage() );
    }
    return answer;
  }
  
  /**
   * The field is cleared even if close throws, so the next exchange builds a fresh wire.
   */
  public static synchronized void closeWire()
  {
    if ( fWireToPeer != null )
    {
      try
      {
        fWireToPeer.close();
      }
      catch (Exception ex)
      {
        log("ERROR closing HttpWire: " + ex);
      }
      fWireToPeer = null;
    }
  }
  
  private static void log(String txt){
    Log.debug("MSM: " + txt);
  }
  
  /**
   * The code is used directly as an index into fStateTxt.
   */
  public static String stateTxt(int code){
    return fStateTxt[code];
  }
    
} //-- END OF CLASS MSManager
