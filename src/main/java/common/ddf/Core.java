/*
 * Holds the process-wide static state of one service or the applet, and turns data objects into
 * message bodies and back. initialize must run first. It records the service ID, builds the class
 * factory, cache, event pools and snapshot provider, and stamps the start time. createMessage
 * gzips an object's own serialization into a body of class name, length, bytes and optional data.
 * instantiate and readResponse read that layout back, creating objects by simple class name
 * through the factory. The remaining members are accessors and helpers for native libraries, host
 * names, stack dumps, dates and HTTP headers.
 */
package common.ddf;

import common.cache.HostList;
import common.data.Host;
import common.utils.ArmsMessage;
import common.utils.ArmsTimeZone;
import common.utils.CustomEventMappingCache;
import common.utils.EventClassPool;
import common.utils.EventReflectionCache;
import common.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.nornera.common.application.SystemSnapshotProvider;
import net.nornera.common.ruleengine.CacheBasedSystemSnapshotProvider;

/**
 * Provides essential functions and services.
 * <br><br>Configures the AMS/ARMS distributed data framework. The current servers are:<br>
 * <ul>
 *   <li>Site Service</li>
 *   <li>Event Manager Service</li>
 *   <li>Coordinator Service</li>
 *   <li>Cohort Service</li>
 *   <li>Mail Service</li>
 *   <li>Scheduler Service</li>
 *   <li>Image Service</li>
 *   <li>Browser Service</li>
 *   <li>Maintainer Service</li>
 *   <li>Digitizer Service</li>
 *   <li>External IO Service</li>
 * </ul>
 */

public class Core {
 /** Service or application ID for the Site Service */
 	public static final int SITE_SRV = 1;
 /** Service or application ID for the Event Manager Service */
 	public static final int EVENT_MANAGER_SRV = 2;
 /** Service or application ID for the Coordinator Service */
 	public static final int COORDINATOR = 3;
 /** Service or application ID for the Cohort Service */
	public static final int COHORT = 4;
 /** Service or application ID for the Mail Service */
	public static final int EMAIL_SRV = 6;
 /** Service or application ID for the Scheduler Service */
	public static final int SCHEDULER_SRV = 7;
 /** Service or application ID for the Image Service */
	public static final int IMAGE_SRV = 8;
 /** Service or application ID for the Browser Service */
	public static final int BROWSER_SRV = 9;
 /** Service or application ID for the Maintainer Service */
	public static final int MAINTENANCER_SRV = 13;
 /** Service or application ID for the Digitizer Service */
	public static final int DIGITIZER_SRV = 14;
 /** Service or application ID for the External IO Service */
	public static final int EXTERNALIO_SRV = 15;
	
 /** Symbolic index for the server with the highest defined index */
	public static final int MAX_SERVER_INDEX = EXTERNALIO_SRV; // this must be max of servers
 /** Service or application ID for the applet. */
	public static final int APPLET = -1;

 /** variable for getServiceID(), set by initialize(). */	
 private static int fServiceID;
 /**
  * Set only by initialize from its isHome argument and read back through isHomeService.
  */
 private static boolean fHomeService = false;
 /**
  * Stored untyped; this class only keeps it for callers to fetch back.
  */
 private static Object fConnectionProvider = null;
 /**
  * Starts at 0 and advances once per getUniqueRequestID call; past Integer.MAX_VALUE it wraps to
  * negative by int arithmetic.
  */
 private static int fUniqueRequestID;
 private static RoutingService fRoutingService;
 private static Cache fCache;
 private static SystemSnapshotProvider fSystemSnapshotProvider;
 private static CustomEventMappingCache fCustomEventMappingCache;
 private static EventClassPool fEventClassPool;
 private static EventReflectionCache fEventReflectionCache;
 /**
  * A System.nanoTime reading, meaningful only when subtracted from a later nanoTime reading, as
  * isRunningSinceSeconds does.
  */
 private static long fStartupStamp;
 /**
  * Opaque state value; this class assigns it no meaning beyond storing and returning it.
  */
 private static int fServiceState;
 /**
  * The three library-name parts are filled by setupLibraryStrings and joined by loadLibrary with
  * nothing added between them.
  */
 private static String fLibraryPath;
 private static String fLibraryPrefix;
 private static String fLibraryExtension;
 /**
  * Volatile so getInputStreamBytes can read without the lock. Increments are synchronized because
  * += is a read, add and write sequence.
  */
 private static volatile long fInputStreamBytes;
 /**
  * setCacheDataFactory may replace this, but a later initialize call overwrites it again with a
  * new core factory.
  */
 private static CacheDataFactory fDataFactory;

 /** Static init replacement, explicit. Only needed call. */
 public static void initialize(int appID, boolean isHome) {
  String prefix;
  // APPLET is stored as -1; any other ID is stored as given. The prefix picks the service-specific
  // package root that the factory searches.
  if (appID != APPLET) {
   fServiceID = appID;
   prefix = "server.";
  } else {
   fServiceID = -1;
   prefix = "applet.";
  }
  // isServerSide reads fServiceID, so this must come after the ID is assigned, or the factory gets
  // the wrong side flag.
  fDataFactory = new CoreCacheDataFactory(prefix, isServerSide());
  fHomeService = isHome;
  // Each call builds a fresh cache and pools, so calling initialize twice discards everything held
  // from the first call.
  fCache = new Cache();
  fEventClassPool = new EventClassPool();
  fEventReflectionCache = new EventReflectionCache();
  fStartupStamp = System.nanoTime();
  fSystemSnapshotProvider = new CacheBasedSystemSnapshotProvider();
  //Set Sender IP;
  if (!isServerSide()) {
   try {
    //format C- is for Client
    ArmsMessage.setSenderIP("C-" + InetAddress.getLocalHost().getHostAddress());
   } catch (Throwable ex) {
    ArmsMessage.setSenderIP("C-err");
   }
  }
 }

 /**
  * Any os.name without "WINDOWS", compared case-insensitively, gets the Linux layout. For example,
  * appPath "/opt/app" on Linux yields the path "/opt/app/libs/native/", prefix "lib" and extension
  * ".so".
  */
 public static void setupLibraryStrings(String appPath, String version) {
  String sep = System.getProperty("file.separator");
  String os = System.getProperty("os.name");
  String subDir;
  if (os.toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") != -1) {
   subDir = "windows";
   fLibraryPrefix = "";
   fLibraryExtension = ".dll";
  } else { // linux
   subDir = "native";
   fLibraryPrefix = "lib";
   fLibraryExtension = ".so";
  }
  // Reads fServiceID, so this must be called after initialize. For the applet, appPath is used
  // unchanged, and loadLibrary appends the file name directly to it.
  if (fServiceID == APPLET)
   fLibraryPath = appPath;
  else
   fLibraryPath = appPath + sep + "libs" + sep + subDir + sep;
 }

 public static void loadLibrary(String stub) throws Throwable {
  // With the Linux example above, stub "foo" gives "/opt/app/libs/native/libfoo.so". System.load
  // needs a full path, which this concatenation supplies.
  String name = fLibraryPath + fLibraryPrefix + stub + fLibraryExtension;
  if (fServiceID != APPLET)
   Log.debug("Loading: " + name);
  try {
   System.load(name);
  } catch (Throwable e) {
   // The failure is logged and then rethrown, so callers still see the original error.
   Log.debug("ERROR Loading '" + name + "', cause: " + e);
   throw e;
  }
 }

 /** Returns current service/application id. */
 public static int getServiceID() {
  return fServiceID;
 }

 public static Cache getCache() {
  return fCache;
 }

 public static SystemSnapshotProvider getSystemSnapshotProvider() {
  return fSystemSnapshotProvider;
 }

 public static void setCustomEventMappingCache(CustomEventMappingCache customEventMappingCache) {
  fCustomEventMappingCache = customEventMappingCache;
 }

 public static CustomEventMappingCache getCustomEventMappingCache() {
  return fCustomEventMappingCache;
 }

 public static EventClassPool getEventClassPool() {
  return fEventClassPool;
 }

 public static EventReflectionCache getEventReflectionCache() {
  return fEventReflectionCache;
 }

 public static void setConnectionProvider(Object cp) {
  fConnectionProvider = cp;
 }

 public static Object getConnectionProvider() {
  return fConnectionProvider;
 }

 public static void setRoutingService(RoutingService rs) {
  fRoutingService = rs;
 }

 public static RoutingService getRoutingService() {
  return fRoutingService;
 }

 /**
  * Expects the body layout written by createMessage: simple class name at 0, byte length at 1 (not
  * read here), gzipped bytes at 2, optional length at 3 and optional bytes at 4. Returns null for
  * a body under 4 elements or an unknown class. Decompression and read errors propagate as
  * IOException.
  */
 public static synchronized TransportData instantiate(ArmsMessage msg) throws IOException {
  if (msg.getBody().size() < 4) {
   // toStringInternal: toString of a GENERIC message would instantiate it again
   Log.debug("ERROR: instantiate: wrong message: " + msg.toStringInternal());
   return null;
  }
  String className = (String) msg.getBody().elementAt(0);
  byte[] classData = (byte[]) msg.getBody().elementAt(2);
  int optDataLen = ((Integer) msg.getBody().elementAt(3)).intValue();
  byte[] optData = null;
  if ( optDataLen > 0 ) {
   optData= (byte[])msg.getBody().elementAt(4);
  }
  TransportData td = (TransportData) instantiate(className);
  if (td == null) {
   Log.debug("ERROR: cannot instantiate (or read) class " + className);
   return null;
  }
  // The stream is closed in finally, so it is released even when readObject throws.
  DataInputStream dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(classData)));
  try {
   td.readObject(dis);
  } finally {
   dis.close();
  }
  td.setOptDataLen( optDataLen );
  td.setOptData(optData);
  return td;
 }

 /**
  * Fills a Response the caller already holds instead of creating one, so the class name at index 0
  * is ignored. Unlike instantiate, a short body throws instead of returning null. Any exception,
  * including a cast failure on a body element, is rethrown as an IOException with the cause
  * attached.
  */
 public static synchronized void readResponse(Response resp, ArmsMessage msg) throws IOException {
  if (msg.getBody().size() < 4) {
   Log.debug("ERROR: readResponse wrong message: " + msg.toStringInternal());
   throw new IOException("ERROR: readResponse wrong message: " + msg.toStringInternal());
  }
  try {
   byte[] classData = (byte[]) msg.getBody().elementAt(2);
   int optDataLen = ((Integer) msg.getBody().elementAt(3)).intValue();
   byte[] optData = null;
   if ( optDataLen > 0 ) {
    optData= (byte[])msg.getBody().elementAt(4);
   }
   DataInputStream dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(classData)));
   try {
    resp.readObject(dis);
   } finally {
    dis.close();
   }
   resp.setOptDataLen( optDataLen );
   resp.setOptData(optData);
  } catch (Exception ex) {
   Log.debug("ERROR: readResponse exception: " + ex);
   throw new IOException("ERROR: readResponse exception: " + ex, ex);
  }
 }

 public static synchronized <T extends Instantiable> T instantiate(String className) {
  // Returns null when the factory cannot resolve or construct the named class.
  return fDataFactory.instantiate(className);
 }

 public static <T extends Instantiable & Routable> DistributedList newDistributedList() {
  return (DistributedList) instantiate("DistributedList");
 }

 /**
  * The body order written here (name, length, data, optional length, optional data) is exactly
  * what instantiate and readResponse read back by index.
  */
 public static synchronized ArmsMessage createMessage(TransportData td) {
  ArmsMessage passed = new ArmsMessage(142);
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  try {
   GZIPOutputStream gz = new GZIPOutputStream(baos);
   DataOutputStream oos = new DataOutputStream(gz);
   td.writeObject(oos);
   oos.flush();
   // Closing finishes the gzip trailer. Without it the bytes would not form a complete stream for
   // GZIPInputStream on the receiving side.
   oos.close();
  } catch (IOException ex) {
   // On a write failure, a Response carrying code 8 and the exception text is serialized in its
   // place through a recursive call. If even that fails, the method returns null.
   try {
    Log.debug("createMessage: " + ex + " on instance: ");
    td.log();
    Response resp = (Response) instantiate("Response");
    resp.setCode(8);
    resp.setErrorText(ex.getMessage());
    return createMessage(resp);
   } catch (Exception fe) {
    Log.debug("createMessage: FATAL: ex: " + fe);
    return null;
   }
  }
  byte[] buf = baos.toByteArray();
  passed.addToBody(getPlainClassName(td));
  // Stored at index 1 but ignored by both readers, which use the byte array itself.
  passed.addToBody(buf.length);
  passed.addToBody(buf);
  passed.addToBody(td.getOptDataLen());
  if ( td.getOptDataLen() > 0 ) {
   passed.addToBody(td.getOptData());
  }
  return passed;
 }

 /**
  * For example, "common.ddf.Response" becomes "Response", the simple name that the factory
  * resolves back through its package prefixes. A class with no package yields "Invalid class
  * name".
  */
 public static String getPlainClassName(Object o) {
  String name = o.getClass().getName();
  int pos;
  if ((pos = name.lastIndexOf(".")) != -1)
   return name.substring(pos + 1);
  return "Invalid class name";
 }

 public static synchronized int getUniqueRequestID() {
  // Post-increment under the class lock, so the first call returns 0 and concurrent callers never
  // get the same value.
  return fUniqueRequestID++;
 }

 public static boolean isServerSide() {
  // Also true before initialize, because the unset ID is 0 rather than APPLET.
  return (fServiceID != APPLET);
 }

 public static boolean isHomeService() {
  return fHomeService;
 }

 /**
  * An identity mapping; the ID is returned unchanged, as in getRemoteEntityID.
  */
 public static int getLocalEntityID(int eid) {
  return eid;
 }

 public static int getRemoteEntityID(int eid) {
  return eid;
 }

 public static synchronized void printStack(String txt) {
  // Nothing is thrown. The trace comes from a fresh Throwable, so it shows the caller's stack plus
  // these helper frames.
  Log.debug(" FORCED EXCEPTION: " + txt);
  Log.debug(getStackWithForcedCrash());
 }

 public static synchronized String getStackWithForcedCrash() {
  return getStackTrace();
 }

 public static synchronized String getStackTrace() {
  return getStackTrace(new Throwable());
 }

 public static synchronized String getStackTrace(Throwable ex) {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  // The writer is flushed before the buffer is read, or buffered text would be missing. toString
  // decodes with the platform default charset.
  PrintWriter pw = new PrintWriter(baos);
  ex.printStackTrace(pw);
  pw.flush();
  pw.close();
  return baos.toString();
 }

 public static String getHostNameDontLoad(long hid) {
  return getHostName(hid, false);
 }

 public static String getHostName(long hid) {
  return getHostName(hid, true);
 }

    /**
     * Retrieve hostname of Host with specified hid.
     * </br>
     * Returned String can be:
     * <ul>
     * <li>Host address from the Host List Cache (normal functionality)</li>
     * <li>An error text if no cache, host list or host is found</li>
     * </ul>
     * 
     * @param hid id of the host
     * @param load load host cache or access already loaded cache
     * @return  hostname or error text
     */

 public static String getHostName(long hid, boolean load) {
  // The result is either an address or one of several error texts. Callers can tell them apart
  // only by the text; an absent hid 5, for example, yields "no host 5".
  if (fCache == null)
   return "unknown-host-no-cache";
  HostList hl;
  if (load) {
   hl = fCache.getHostList();
   if (hl == null) {
    return "unknown-host-no-host-list";
   }
  } else {
   // With load false, getHostListDontLoad is used instead of getHostList, and a missing list gives
   // a different error text.
   hl = fCache.getHostListDontLoad();
   if (hl == null) {
    return "no host list";
   }
  }
  Host h = hl.getHost(hid);
  if (h != null) {
   return h.getAddress();
  }
  return "no host " + hid;
 }
 
/**
 * @param seconds number of seconds to be compared with service start time
 * @return true if the service has been running for longer than the given seconds, false otherwise
 */
 public static boolean isRunningSinceSeconds(int seconds) {
	 // Uses whole elapsed seconds, truncated, with a strict comparison: after 90.7 seconds, 90
	 // gives false and 89 gives true.
	 return ((int)((System.nanoTime() - fStartupStamp) / 1000000000L) > seconds);
 }

 public static int getServiceState() {
  return fServiceState;
 }

 public static void setServiceState(int state) {
  fServiceState = state;
 }

 public static boolean mustBeLogged(String name) {
  // Returns false whatever name is passed.
  return false;
 }

 public static String printableDate(long millis) {
  // A new formatter on each call means SimpleDateFormat state is never shared between threads. The
  // zone comes from ArmsTimeZone, not the JVM default.
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
  SimpleTimeZone timeZoneInfo = ArmsTimeZone.get("CET");
  sdf.setTimeZone(timeZoneInfo);
  return sdf.format(new Date(millis));
 }

 public static String printableDateHHMM(long millis) {
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  SimpleTimeZone timeZoneInfo = ArmsTimeZone.get("CET");
  sdf.setTimeZone(timeZoneInfo);
  return sdf.format(new Date(millis));
 }

 /**
  * Configures an uncached POST with an octet-stream body and a connection that closes after one
  * exchange.
  */
 public static void setHttpProperties(HttpURLConnection uc) {
  uc.setRequestProperty("Content-Type", "application/octet-stream");
  uc.setRequestProperty("Connection", "close");
  try {
   // A ProtocolException is swallowed, so the connection keeps its previous method if POST is
   // rejected.
   uc.setRequestMethod("POST");
  } catch (java.net.ProtocolException e) {
  }
  uc.setRequestProperty("User-Agent", "NORNERA");
  uc.setRequestProperty("HTTP-Version", "HTTP/1.0");
  uc.setRequestProperty("Cache-Control", "no-cache");
  uc.setRequestProperty("Pragma", "no-cache");
  uc.setRequestProperty("Expires", "-1");
  uc.setUseCaches(false);
 }

 public static long getInputStreamBytes() {
  return fInputStreamBytes;
 }

 public static synchronized void incrInputStreamBytes(long bytes) {
  // Runs under the class lock so concurrent increments are not lost.
  fInputStreamBytes += bytes;
 }

 public static void resetInputStreamBytes() {
  // A plain volatile write of zero, taken without the lock that incrementing uses.
  fInputStreamBytes = 0;
 }

 public static synchronized String getStackTraceOfAllThreads() {
  java.lang.management.ThreadMXBean threadMXBean = java.lang.management.ManagementFactory.getThreadMXBean();
  String trace = "---- ALL THREADS STACK TRACE -----\n";
  try {
   long[] threads = threadMXBean.getAllThreadIds();
   // Captures at most 100 frames per thread. A thread that ended after the ID list was read comes
   // back as null and is reported by its index.
   java.lang.management.ThreadInfo[] threadInfo = threadMXBean.getThreadInfo(threads, 100);
   if (threadInfo != null) {
    for (int i = 0; i < threadInfo.length; i++) {
     java.lang.management.ThreadInfo ti = threadInfo[i];
     if (ti == null) {
      trace += "NULL threadinfo at index " + i + "\n";
      continue;
     }
     trace += "\n\"" + ti.getThreadName() + "\" ID: " + ti.getThreadId() + " State: " + ti.getThreadState() + "\n";
     trace += "\tIsSuspended: " + ti.isSuspended() + "\n";
     trace += "\tIsInNative: " + ti.isInNative() + "\n";
     trace += "\tLockName: " + ti.getLockName() + "\n\tLockOwnerName: " + ti.getLockOwnerName() + "\n \tLockOwnerID: " + ti.getLockOwnerId() + "\n";
     trace += "\tBlockedCount: " + ti.getBlockedCount() + "\n";
     trace += "\tWaitedCount: " + ti.getWaitedCount() + "\n";
     StackTraceElement[] stackTrace = ti.getStackTrace();
     trace += getPrintableStackTrace(stackTrace);
    }
   }
   // Returns null when no monitor deadlock exists, which selects the "No deadlock found" branch.
   long[] deadlockThreads = threadMXBean.findMonitorDeadlockedThreads();
   if (deadlockThreads != null) {
    trace += "\nDeadlock found:\n";
    for (long deadlockThread : deadlockThreads) {
     java.lang.management.ThreadInfo ti = threadMXBean.getThreadInfo(deadlockThread);
     trace += "\t\"" + ti.getThreadName() + "\" ID: " + deadlockThread + "\n";
    }
    trace += "\n";
   } else {
    trace += "\nNo deadlock found\n\n";
   }
  } catch (Throwable ex) {
   trace += "Stack Trace ERROR: " + ex;
  }
  trace += "---- END STACK TRACE -----";
  return trace;
 }

 public static String getPrintableStackTrace(StackTraceElement[] stack) {
  // A null array yields an empty string, and each null element is written as a placeholder line.
  String stackTraceString = "";
  if (stack != null) {
   stackTraceString += "\tStack trace:\n";
   for (StackTraceElement el : stack) {
    if (el != null) {
     stackTraceString += "\t\t" + el.toString() + "\n";
    } else {
     stackTraceString += "\t\tNULL StackTraceElement\n";
    }
   }
  }
  return stackTraceString;
 }

 public static boolean isNNSSlave(){
	 // Needs an initialized cache with a local host. The result is true only when the host has a
	 // non-empty group name and bit 0x2000 of its state is clear.
	 Host localHost =  getCache().getLocalHost();
	 return !"".equals(localHost.getNNSGroupName()) && (localHost.getState() & 0x2000) == 0;//no master
 }
 
 public static void setCacheDataFactory(CacheDataFactory factory) {
  // Used only by later instantiate calls; a subsequent initialize replaces it again.
  fDataFactory = factory;
 }

 public static void setCache(Cache cache) {
  // A subsequent initialize replaces this cache with a new one.
  fCache = cache;
 }
}
