/*
 * Creates data objects from simple class names by searching an ordered list of package prefixes,
 * caching each resolved Class. On the server side it also attaches a shared DBAccessor to each
 * persistent data object. The constructor's prefix selects the service-specific packages, while
 * both caches and the prefix list are static and shared by all instances. guessIndexBasedOnName
 * chooses where in the prefix list the search starts.
 */
package common.ddf;

import common.utils.Log;

import java.util.Hashtable;

public class CoreCacheDataFactory implements CacheDataFactory {

 /**
  * The root "server." or "applet." passed in by Core.initialize, used for the service-specific
  * packages and accessor names.
  */
 private final String fPrefix;
 /**
  * Maps simple name to Class. It is static, so every factory instance shares resolved classes.
  */
 private static Hashtable fClass = new Hashtable();
 /**
  * Holds one accessor per class name, so every persistent instance of a class receives the same
  * DBAccessor object.
  */
 private static Hashtable fDBAccessors = new Hashtable();
 /**
  * Built once from the first instance that needs it, so later instances reuse that instance's
  * prefix. Volatile so other threads see the filled array.
  */
 private static volatile String[] fPrefixes = null;
 private final boolean fIsServerSide;

 public CoreCacheDataFactory(String prefix, boolean serverSide) {
  fPrefix = prefix;
  fIsServerSide = serverSide;
 }

 @Override
 public Instantiable instantiate(String className) {
  Class cl = (Class) fClass.get(className);
  if (cl == null) {
   // first guess based on the className
   // this might speed up a bit...
   int guessIndex = guessIndexBasedOnName(className);
   if (fPrefixes == null) {
    String[] prefixes = new String[6];
    prefixes[0] = "common.cache.";
    prefixes[1] = "common.data.";
    prefixes[2] = fPrefix + "ddf.commands.";
    prefixes[3] = "common.ddf.commands.";
    prefixes[4] = fPrefix + "ddf.";
    prefixes[5] = "common.ddf.";
    fPrefixes = prefixes;
   }
   boolean found = false;
   // Stops at the first prefix whose class loads.
   for (int i = guessIndex; (i < fPrefixes.length) && (found == false); i++) {
    try {
     cl = Class.forName(fPrefixes[i] + className); // find the class just by name
     found = true;
    } catch (Exception e) {
     found = false; // not found
     Log.debug("INSTANTIATE WARNING: bad guess for class " + className + ": " + fPrefixes[i] + " ex: " + e.getMessage());
     // retry the same prefix once before moving on
     try {
      Log.debug("INSTANTIATE WARNING: second try to find class " + fPrefixes[i] + className);
      cl = Class.forName(fPrefixes[i] + className);
      found = true;
     } catch (Exception ex) {
      found = false; // not found
      Log.debug("INSTANTIATE WARNING: bad guess after second try for class " + className + ": " + fPrefixes[i] + " ex: " + ex.getMessage());
     }
    }
   }
   if (!found) {
    Log.debug("ERROR: could not instantiate class: " + className);
    return null;
   }
   // Only successful lookups are cached, so an unknown name is searched again, with the same
   // logging, on every call.
   fClass.put(className, cl);
  }
  if (cl == null)
   return null;

  Instantiable instance = null;
  try {
   // newInstance needs an accessible no-argument constructor; any failure here returns null.
   instance = (Instantiable) cl.newInstance();
   if (isServerSide())
    instance.setServerSide(true);
   else
    instance.setServerSide(false);
  } catch (Exception fatal) {
   Log.debug("ERROR: cannot instantiate class " + className + " ex: " + fatal);
   return null;
  }

  // Accessors are attached only on the server side and only to persistent data.
  if ((isServerSide()) && (instance instanceof DistributedData) && (((DistributedData) instance).isPersistentData())) {
   DBAccessor dba = (DBAccessor) fDBAccessors.get(className);
   if (dba == null) {
    // For "Camera" with prefix "server.", this gives "server.db_accessor.CameraDBAccessor". If
    // that class cannot be found or built, the whole call returns null instead of an instance
    // without an accessor.
    String dbaClassName = fPrefix + "db_accessor." + className + "DBAccessor";
    try {
     cl = Class.forName(dbaClassName);
    } catch (Exception fe) {
     if (isServerSide()) {
      Log.debug("ERROR: cannot find class for " + dbaClassName + " not found. ex: " + fe);
      return null;
     }
    }
    try {
     dba = (DBAccessor) cl.newInstance();
    } catch (Exception fe) {
     if (isServerSide()) {
      Log.debug("ERROR: cannot instantiate " + dbaClassName + " ex: " + fe);
      return null;
     }
    }
    // Only an accessor that was built is cached, so a failed attempt is retried on the next call.
    if (dba != null)
     fDBAccessors.put(className, dba);
   }
   ((DistributedData) instance).setDBAccessor(dba);
  }
  return instance;
 }

 /**
  * Maps known names to a starting index in the prefix list: 5 for common.ddf, 1 for common.data
  * and 2 for the service's ddf.commands. Any other name gets 0, which searches every prefix
  * starting from common.cache.
  */
 public int guessIndexBasedOnName(String className) {
  int guessIndex = 0;
  if ((className.equals("Response")) || (className.equals("Result")) || (className.equals("Hop")) || (className.equals("HidPath")) || (className.equals("DataPair")) || (className.equals("Transaction")) || (className.equals("DistributedList")) || (className.equals("LockDetails")) || (className.equals("LockItem")) || (className.equals("ChangedData")) || (className.equals("DistributedName")) || (className.equals("SyncEntry")))
   guessIndex = 5;
  else if ((className.equals("Camera")) || (className.equals("CameraData")) || (className.equals("Configuration")) || (className.equals("CameraType")) || (className.equals("DIOParameters")) || (className.equals("Directory")) || (className.equals("Entity")) || (className.equals("EntityTopology")) || (className.equals("EntityMapping")) || (className.equals("IDMapping")) || (className.equals("Host")) || (className.equals("MDDefinitions")) || (className.equals("MDFieldParameters")) || (className.equals("PTZControllers")) || (className.equals("PTZPositions")) || (className.equals("PTZRoute")) || (className.equals("PTZRoutes")) || (className.equals("TimeZone")) || (className.equals("Language")) || (className.equals("ViewGroup")) || (className.equals("ViewGroupElement")) || (className.equals("CustomerAllocations")) || (className.equals("User")) || (className.equals("AccessRight")) || (className.equals("Group")) || (className.equals("GroupTopology")) || (className.equals("GroupAccessRight")) || (className.equals("OldIODevice")) || (className.equals("OldIODevicePort")) || (className.equals("ExternalDevice")) || (className.equals("IODevice")) || (className.equals("IODeviceCommunication")) || (className.equals("IODevicePort")) || (className.equals("LicenseList")) || (className.equals("LPConnector")) || (className.equals("LicensePlate")) || (className.equals("IODevicePortStatus")) || (className.equals("IODeviceStatus")) || (className.equals("IODeviceTypeDescriptor")) || (className.equals("Customer")) || (className.equals("Rule")) || (className.equals("EventTypeMapping")) || (className.equals("AutomaticExportJob")) || (className.equals("EventExport")) || (className.equals("HeatmapExport")) || (className.equals("EventStatisticExport")) || (className.equals("UploadDestination")) || (className.equals("CameraSchedules")) || (className.equals("Schedules")) || (className.equals("EventParameterMapping")) || (className.equals("Stream")) || (className.equals("StreamProfile")))
   guessIndex = 1;
  else if ((className.equals("LoadData")) || (className.equals("BulkLoadData")) || (className.equals("CacheDataChangeNotification")) || (className.equals("CommitTransaction")) || (className.equals("LockData")) || (className.equals("RollbackTransaction")) || (className.equals("MarkDataAsChanged")) || (className.equals("SyncRequest")))
   guessIndex = 2;
  else
   guessIndex = 0;
  return guessIndex;
 }

 private boolean isServerSide() {
  return fIsServerSide;
 }
}
