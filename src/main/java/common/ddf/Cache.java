/*
 * Stores DistributedData objects in a two-level Hashtable, first by home HID and then by data name
 * joined with a key, and serves lookup, loading, synchronisation and change notification for them.
 * get maps HID 0 to the local HID, reads lists directly or picks elements out of their
 * "<name>List" container, and on a miss calls load, which goes to a remote server, the local
 * database or loadFromHomeCache before put stores the result. synchronize swaps newer versions in
 * and calls ChangeListeners along parent and container chains. Derived views such as the merged
 * ETL and the mapping tables are rebuilt lazily after put clears them, and new mappings gather in
 * a transaction clone that is committed once initMapping and finalizeMapping calls balance.
 */
package common.ddf;

import common.cache.CacheEvent;
import common.cache.CameraList;
import common.cache.ConfigurationList;
import common.cache.EntityList;
import common.cache.EntityMappingList;
import common.cache.EntityTopologyList;
import common.cache.HostList;
import common.cache.IDMappingList;
import common.cache.IODeviceList;
import common.data.Camera;
import common.data.Configuration;
import common.data.Entity;
import common.data.EntityMapping;
import common.data.EntityTopology;
import common.data.Host;
import common.data.IDMapping;
import common.data.IDType;
import common.ddf.commands.BulkLoadData;
import common.ddf.commands.CacheDataChangeNotification;
import common.ddf.commands.LoadData;
import common.ddf.commands.SyncRequest;
import common.utils.Log;
import common.utils.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import server.utils.CommonService;

/**
 * Cache store for all DistributedData objects, localy or acsessed from remote servers.
 *
 */
public class Cache extends Loggable
{
    /**
     * Cache storage container.
     * First index is the HID value of the server, where the data came from.
     * Second index is the name of the object.
     */
    private final Hashtable fHIDCacheData = new Hashtable();

    /**
     * Lazily filled by getHostList; invalidateCacheVariables sets it back to null whenever a
     * HostList or Host is put or replaced, so the next getHostList call fetches it again.
     */
    private HostList fHostList = null;

    private final TransactionManager fTransactionManager;
    /**
     * Zero means the local HID is not known yet. It is set by preload, by load when a HostList
     * arrives through loadFromHomeCache, by a local database load of a HostList, or lazily from
     * the HostList by getLocalhostHID.
     */
    private long fLocalhostHID = 0;

    /**
    * Distributor class for all autonomous server (as a client) requests.
    *
    */
    protected ClientRequestDistributor fClientRequestDistributor;

    /**
     * CacheEventListeners that synchronize calls after it finds changes; addListener removes a
     * listener before adding it, so a listener that is added twice is held only once.
     */
    private final Vector fChangeListeners;
    /**
     * HomeCacheChangeListeners called by propagateHomeCacheChange; addHomeCacheChangeListener
     * removes before adding, so each listener appears at most once.
     */
    private final Vector fHomeCacheChangeListeners;

    /**
     * Held for the whole body of synchronize, so two synchronize runs never interleave their
     * diffing of the merged lists.
     */
    private final Object fSyncMonitor;
    /**
     * Maps a Long HID to the monitor object of the remote load now running for that HID; an entry
     * exists only while a load to that host is in progress.
     */
    private final Hashtable fRemoteHostCommMonitors;
    /**
     * Serialises loadDataFromLocalDatabase, so only one database load runs at a time in this
     * cache.
     */
    private final Object fDatabaseLoadMonitor;

    /**
     * Only stored and handed out here; addCommitListener does not check for duplicates, unlike the
     * other listener lists.
     */
    private final Vector<CommitListener> fCommitListeners = new Vector<>();

    /**
     * Takes jobs from synchronizeAssync; it is started in the constructor, so each Cache instance
     * runs its own synchronizer thread from creation on.
     */
    private final DelayedCacheSynchronizer fDelayedSynchronizer;

    public Cache()
    {
        fTransactionManager = new TransactionManager();
        fChangeListeners = new Vector();
        fHomeCacheChangeListeners = new Vector();
        fSyncMonitor = new Object();
        fRemoteHostCommMonitors = new Hashtable();
        fDatabaseLoadMonitor = new Object();
        fDelayedSynchronizer = new DelayedCacheSynchronizer();
        fDelayedSynchronizer.start();
    }

    @SuppressWarnings("unchecked")
    public Hashtable getHidCacheData()
    {
        // Returns the live outer table itself, so callers that change it change the cache
        // directly.
        return fHIDCacheData;
    }

    /**
     * Forward <b>transaction</b> request to TransactionManager.
     *
     * @param	transaction 	Start a transaction.
     *
     * @return  ?
     */
    public Result transaction(Transaction transaction)
    {
        return fTransactionManager.transaction(transaction);
    }

    /**
    * Forward <b>commit</b> request to TransactionManager.
    * @return  ?
    */
    public Result commit(Transaction transaction)
    {
        return fTransactionManager.commit(transaction);
    }

    /**
    * Forward <b>rollback</b> request to TransactionManager.
    * @return  ?
    */
    public Result rollback(Transaction transaction)
    {
        return fTransactionManager.rollback(transaction);
    }

    /**
    * Forward <b>lock</b> request to TransactionManager.
    * @return  ?
    */
    public Result lock(DistributedData data, int lockMode, Transaction transaction)
    {
        return fTransactionManager.lock(data, lockMode, transaction);
    }

    /**
    * Forward <b>lock</b> request to TransactionManager.
    * This version of lock tries to lock <b>repeatLock</b> times with <b>timeout</b> intervals in between the trials.
    * @return  ?
    */
    public Result lock(DistributedData data, int lockMode, Transaction transaction, int repeatLock, int timeout)
    {
        // Holds the result of the latest attempt; it stays null only when repeatLock + 1 is zero
        // or less and the loop never runs.
        Result res = null;
        // Runs one first try plus repeatLock retries. Example: repeatLock 2 and timeout 500 give
        // up to 3 lock calls, each failure followed by a 500 ms sleep, including the sleep after
        // the last failure; a code of 0 ends the loop early. An interrupted sleep only prints its
        // stack trace and the loop goes on.
        for (int i = 0; i < repeatLock + 1; i++)
        {
            res = fTransactionManager.lock(data, lockMode, transaction);
            if (res.getCode() == 0)
            {
                break;
            }
            try
            {
                Thread.sleep(timeout);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
    * Forward <b>dataCloned</b> request to TransactionManager.
    * @return  ?
    */
    public Result dataCloned(DistributedData data, Transaction transaction)
    {
        return fTransactionManager.dataCloned(data, transaction);
    }

    /**
    * Returns TransactionManager.
    *
    * @return  TransactionManager
    */
    public TransactionManager getTransactionManager()
    {
        // Exposed so synchronize and other callers can reach finalizeTransaction and the other
        // manager calls directly.
        return fTransactionManager;
    }

    //************************************************************************************************
    //************************************************************************************************
    //************************************************************************************************
    /**
     * Forwards get request.
     */
    public DistributedData get(long hid, String name)
    {
        // A null key means the whole list when name ends in "List", or the element stored under a
        // null key otherwise.
        return get(hid, name, null, null, false);
    }

    /**
     * Forwards get request, bypassing the local HID cache.
     */
    public DistributedData getForcedDBAccess(long hid, String name)
    {
        // Same as get(hid, name) but with doNotUseLocalHIDCache set, so the cached tables are
        // skipped and load runs every time.
        return get(hid, name, null, null, true);
    }

    /**
     * Forwards get request.
     */
    public DistributedData get(long hid, String name, int id)
    {
        return get(hid, name, String.valueOf(id), null, false);
    }

    /**
     * Forwards get request.
     */
    public DistributedData get(long hid, String name, int id1, int id2)
    {
        // Composite keys join the ids with "/": ids 5 and 7 give the key "5/7".
        return get(hid, name, String.valueOf(id1) + "/" + String.valueOf(id2), null, false);
    }

    /**
     * Forwards get request.
     */
    public DistributedData get(long hid, String name, int id1, int id2, int id3)
    {
        // Three ids give for example "5/7/9" for 5, 7 and 9.
        return get(hid, name, String.valueOf(id1) + "/" + String.valueOf(id2) + "/" + String.valueOf(id3), null, false);
    }

    /**
     * Forwards get request.
     * HomeHID is 0.
     */
    public DistributedData get(String name)
    {
        // HID 0 is turned into the local HID inside the main get, except for an early "HostList"
        // request made while the local HID is still unknown.
        return get(0, name, null, null, false);
    }


    /**
     * Forwards get request.
     * HomeHID is 0.
     */
    public <T extends DistributedData> T get(Class<T> clazz)
    {
        // The class's simple name is used as the data name, so passing the HostList class looks up
        // "HostList"; the cast to T is unchecked.
        return (T) get(0, clazz.getSimpleName(), null, null, false);
    }


    /**
     * Forwards get request.
     */
    public DistributedData get(String name, String key)
    {
        return get(0, name, key, null, false);
    }

    /**
     * Forwards get request.
     */
    public DistributedData get(DistributedData keyData, LoadData loadDataRequest)
    {
        // Takes HID, data name and key from keyData and hands the caller's LoadData on to load.
        return get(keyData.getHomeHID(), keyData.getDataName(), keyData.getKey(), loadDataRequest, false);
    }

    /**
     * Forwards get request.
     */
    public DistributedData get(DistributedData keyData)
    {
        return get(keyData.getHomeHID(), keyData.getDataName(), keyData.getKey(), null, false);
    }


    /**
     * Retrives data with GetRequest.
     *
     * @param	hid 				HID of the object.
     * @param	name 				DataName of the object
     * @param	dkey 				Key od the object.
     * @param 	loadDataRequest		Transaction data object.
     *
     * @return	DistributedData		Requested DD object.
     */
    public DistributedData get(long hid, String name, String dkey, LoadData loadDataRequest, boolean doNotUseLocalHIDCache)
    {
        // HID 0 becomes the local HID, except for "HostList" while the local HID is unknown:
        // getLocalhostHID itself loads the HostList through get("HostList"), so resolving HID 0
        // here for that name would call back into the same lookup before the HID is known.
        if (hid == 0 && (!name.equals("HostList") || isKnownLocalHostHID()))
        {
            hid = getLocalhostHID();
        }

        // The 1L bit of the request's flags forces the HID tables to be skipped, the same bit load
        // sets on remote requests when bypassing.
        if (loadDataRequest != null && (loadDataRequest.getFlags() & 1L) != 0)
        {
            doNotUseLocalHIDCache = true;
        }

        DistributedData dd = null;
        String cacheKey = null;
        String listName = null;
        boolean noRecordFound = false;

        boolean dataWasInvalid = false;

        // The long HID is boxed to a Long key, matching the boxing in put, so both use the same
        // table entries.
        Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);

        // Only on the client side does a missing HID table trigger preload, which bulk-loads the
        // startup lists and puts them; a server builds its tables through load instead.
        if (!Core.isServerSide() && hidCache == null)
        {
            preload(hid);

            // preload may have learned the local HID from a HostList, so a still-zero HID is
            // resolved again before the table is read.
            if (hid == 0 && isKnownLocalHostHID())
            {
                hid = getLocalhostHID();
            }

            hidCache = (Hashtable)fHIDCacheData.get(hid);
        }

        if (hidCache != null && !doNotUseLocalHIDCache)
        {
            // Names longer than four characters that end in "List" are stored directly. Example:
            // "CameraList" with key "3" is looked up under "CameraList-3", with a null key under
            // "CameraList".
            if (name.length() > 4 && name.substring(name.length() - 4).equals("List"))
            {
                cacheKey = constructCacheKey(name, dkey);
                dd = (DistributedData)hidCache.get(cacheKey);
            }
            else
            {
                // Any other name is an element: its container "<name>List" is looked up under the
                // bare list name and the element picked by dkey. Example: "Camera" with key "12"
                // reads the "CameraList" entry and calls get("12") on it.
                listName = name + "List";
                cacheKey = constructCacheKey(listName, null);
                CachedDataList list = (CachedDataList)hidCache.get(cacheKey);
                if (list != null)
                {
                    if (list.isValid())
                    {
                        dd = selectFromList(list, dkey);
                        if (dd == null)
                        {
                            // A valid list without the key means the record does not exist; this
                            // flag skips the reload below, so get returns null without touching
                            // any source.
                            noRecordFound = true;
                        }
                    }
                    else
                    {
                        // An invalid list is reloaded below, and this flag is carried onto the new
                        // instance through changeNotYetPropagated.
                        dataWasInvalid = true;
                    }
                }
            }
        }
        else
        {
            //for later load purpose:
            listName = name + "List";
        }

        // Reload when no "record missing" verdict was reached and nothing valid was found,
        // including when the HID table was skipped or absent.
        if (!noRecordFound && (dd == null || !dd.isValid()))
        {
            //bad solution, however used since not list was been left in cache (some bad caching problem)

            if (cacheKey != null && dd != null && (!dd.isValid() || dd.getAllwaysFromDatabase()) && hidCache != null)
            {
                // In the element branch cacheKey names the container list, so an invalid or
                // always-from-database element removes the whole list entry before the reload.
                hidCache.remove(cacheKey);
            }

            // A fresh, empty object of the requested type is created by name; it is the value
            // returned if loading yields nothing better.
            dd = (DistributedData)Core.instantiate(name);
            dd.changeNotYetPropagated(dataWasInvalid);

            if (dd instanceof CachedDataList)
            {
                // A list is loaded with its own key; load may return another object than the one
                // passed in, such as the result of a remote load.
                dd = load(dd, dkey, hid, loadDataRequest, doNotUseLocalHIDCache);
            }
            else
            {
                // For an element the whole container list is loaded with a null key, then the
                // element is taken from whatever list load returned.
                CachedDataList list = (CachedDataList)Core.instantiate(listName);
                DistributedData loaded = load(list, null, hid, loadDataRequest, doNotUseLocalHIDCache);
                // The element is picked from the list returned by load. When no list came back,
                // the freshly instantiated, unloaded object is returned.
                if (loaded instanceof CachedDataList)
                {
                    dd = selectFromList((CachedDataList)loaded, dkey);
                }
                else
                {
                    //no data left in cache
                }
            }
        }

        if (dd != null)
        {
            // Every non-null result carries a load result, a default Result when none was set, and
            // is flagged as cached.
            if (dd.getLoadResult() == null)
            {
                dd.setLoadResult((Result)Core.instantiate("Result"));
            }
            dd.setCached(true);
        }

        return dd;
    }

    /**
     * Selects data form the list by key.
     */
    private DistributedData selectFromList(CachedDataList list, String key)
    {
        // Returns null for a null list or a missing key, logging both cases.
        DistributedData dd = null;

        if (list != null)
        {
            //select if found in list
            dd = list.get(key);

            if (dd != null)
            {
                // An element without a container gets this list as container and the list is
                // flagged cached, so later change handling can reach the list's listeners from the
                // element.
                if (dd.getContainer() == null)
                {
                    dd.setContainer(list);
                    list.setCached(true);
                }
            }
            else
            {
                log("=== key " + key + " NOT FOUND in " + list.getDataName() + " HID: " + list.getHomeHID());
            }
        }
        else
        {
            //no data left in cache
            log("=== get: ERROR, list not found!");
        }

        return dd;
    }

    /**
     * Load method.
     * After a successful load result is put in the cache.
     */
    private DistributedData load(DistributedData dd, String key, long hid,
        LoadData loadDataRequest,
        boolean doNotUseLocalHIDCache)
    {
        // res stays null only if no route below produced a Result; triedToLoad marks that the
        // server-side route was taken, so the home-cache route is skipped.
        Result res = null;
        String errorText = null;
        boolean loaded = false;
        boolean triedToLoad = false;

        if (Core.isServerSide() && dd != null)
        {
            log("=== START loading " + dd.getDataName() + " key: " + key + " from: " +
                ((!dd.getDataName().startsWith("Host")) ? Core.getHostNameDontLoad(hid) : "HostListRequest"));
        }
        if (dd == null)
        {
            //should not happen but...
            dd = (DistributedData)Core.instantiate("DummyObject");
            errorText = "FATAL: object could not be instantiated: " + dd.getDataName();
        }
        else
        {
            // A server-side home service loads from a remote server or from its own database. On
            // the client side, or on a server that is not a home service, the loadFromHomeCache
            // route further down is used instead.
            if (Core.isServerSide() && Core.isHomeService())
            {
                //this is a central server -- the subsystems will go to their owners or this
                //is an ordinary server, which tries to load data from the central server, if
                //they do not have it locally.
                triedToLoad = true;
                // HID 0 counts as local here, so only a nonzero HID other than the local one goes
                // to a remote server.
                if (hid != 0 && hid != getLocalhostHID())
                {
                    //load directly from remote server.
                    DistributedData rdd;
                    // Auto-mounted data is not fetched: the object itself is returned with the HID
                    // set and a fresh Result, and loaded is set at once.
                    if (dd.isAutoMounted())
                    {
                        //auto mounted
                        rdd = dd; //todo - fix this other way?
                        dd.setHomeHID(hid);
                        res = (Result)Core.instantiate("Result");
                        loaded = true;
                    }
                    else
                    {
                        //load from remote server
                        //construct a transaction

                        dd.setKey(key);

                        // A default LoadData carrying dd is built only when the caller passed
                        // none; a caller's request is sent as given, and dd's home HID is not set
                        // in that case.
                        if (loadDataRequest == null)
                        {
                            loadDataRequest = (LoadData)Core.instantiate("LoadData");
                            dd.setHomeHID(hid);
                            loadDataRequest.setData(dd);
                        }
                        // setFlags replaces the whole flags value with 1L, the bypass bit that get
                        // tests, so a cache bypass travels with the request.
                        if (doNotUseLocalHIDCache)
                        {
                            loadDataRequest.setFlags(1L);
                        }

                            // The target address comes from the request itself, which is passed
                            // unchanged to loadDataFromRomoteServer.
                            String addr = loadDataRequest.getNextRemoteHostAdress();
                            rdd = loadDataFromRomoteServer(hid, loadDataRequest, addr);

                    }
                    // A non-null remote object replaces dd and gets a fresh Result; null becomes
                    // code 14 with the text "cannot communicate to host".
                    if (rdd != null)
                    {
                        log("loadDataFromRomoteServer returns: ");
                        incrLogLevel();
                        rdd.log();
                        decrLogLevel();
                        res = (Result)Core.instantiate("Result");
                        dd = rdd;
                    }
                    else
                    {
                        res = (Result)Core.instantiate("Result");
                        res.setCode(14);
                        res.setErrorText("cannot communicate to host");
                    }
                }
                else
                {
                    // load from local database
                    res = loadDataFromLocalDatabase(dd, key);
                }
                // Both server routes end here: a code of 0 counts as loaded; any other code is
                // kept in res and attached to dd below.
                log("Load result:");
                incrLogLevel();
                res.log();
                decrLogLevel();
                if (res.getCode() == 0)
                {
                    loaded = true;
                }
            }
            // Home-cache route: key and HID are set on dd first because loadFromHomeCache reads
            // them from the object.
            if (!triedToLoad)
            {
                // load from local history cache

                dd.setKey(key);
                dd.setHomeHID(hid);
                res = dd.loadFromHomeCache(doNotUseLocalHIDCache);
                if (res != null && res.getCode() == 0)
                {
                    // The first HostList loaded this way gives the local HID through its home HID.
                    if (!isKnownLocalHostHID() && dd instanceof HostList)
                    {
                        setLocalhostHID(dd.getHomeHID());
                    }
                    // Objects flagged always-from-database are returned but never stored, so each
                    // get loads them again.
                    if (!dd.getAllwaysFromDatabase())
                    {
                        put(dd);
                    }
                    loaded = true;
                }
                else
                {
                    errorText = "ERROR: could not load name: " + dd.getDataName() + " key: " + key;
                }
            }
        }

        // With no Result from any route, a code 9 Result carries the error text; it is null when
        // loadFromHomeCache returned null without an error text being set.
        if (!loaded && res == null)
        {
            //loading failed
            res = (Result)Core.instantiate("Result");
            res.setCode(9);
            res.setErrorText(errorText);
        }
        if (res != null)
        {
            res.log();
        }
        // dd is never null here, because a failed instantiation was replaced by a DummyObject, so
        // every return carries its load result.
        dd.setLoadResult(res);

        if (Core.isServerSide())
        {
            decrLogLevel();

            log("=== FINISH load: " + dd.getDataName() + " key: " + key + " from " +
                ((!dd.getDataName().startsWith("Host")) ? Core.getHostNameDontLoad(hid) : "HostListRequest") +
                " loaded data: ");

            incrLogLevel();
            dd.log();
            decrLogLevel();
        }

        // The returned object can differ from the one passed in, for example the remote copy.
        return dd;
    }

    /**
    * Sends a LoadData returns the DD.
    *
    * @param hid            HID of the IP address.
    * @param loadDataRequest    Load reqest, which carries the data.
    * @param addr            IP Address.
    *
    * @return DD            Loaded DD.
    */
    public DistributedData loadDataFromRomoteServer(long hid, LoadData loadDataRequest, String addr)
    {
        // loaded stays null on timeout or on a non-zero response code; allocated turns true once
        // this thread has registered its own monitor for the HID.
        DistributedData loaded = null;
        boolean allocated = false;
        Response resp;
        Object remoteHostCommMonitor;
        Long hidKey = hid;
        while (true)
        {//to retry in case of busy communication monitor
            // Checking for and inserting a monitor happen under one lock on the table, so only one
            // thread per HID wins the right to talk to the host.
            synchronized (fRemoteHostCommMonitors)
            {
                //allocate new comm moitor:
                remoteHostCommMonitor = fRemoteHostCommMonitors.get(hidKey);
                if(remoteHostCommMonitor == null)
                {
                    remoteHostCommMonitor = new Object();
                    fRemoteHostCommMonitors.put(hidKey, remoteHostCommMonitor);
                    allocated = true;
                }
            }
            // The thread that registered the monitor goes on to the request; others wait below.
            if(allocated)
            {
                break;
            }
            // Waiters sleep on the owner's monitor in slices of up to 1000 ms, at most 20 times,
            // and stop early once that monitor is no longer the table entry for the HID.
            synchronized (remoteHostCommMonitor)
            {
                int tryCount = 0, maxTry = 20;
                while (tryCount++ < maxTry && fRemoteHostCommMonitors.get(hidKey) == remoteHostCommMonitor)
                {
                    log("!!!! RemoteHostCommMonitor: " + remoteHostCommMonitor);

                    log("!!!! Communication to host " + addr + " is busy, go wait...");
                    try
                    {
                        remoteHostCommMonitor.wait(1000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                // A monitor released before the tries run out sends the waiter back to the top to
                // register its own; otherwise it has waited about 20 seconds.
                if (tryCount < maxTry)
                {
                    continue;
                }
                else
                {
                    //communication monitor stayed busy: drop it and give up
                    fRemoteHostCommMonitors.remove(hidKey);
                    // Gives up after dropping the HID's monitor entry, returning null, which load
                    // turns into code 14.
                    return loaded;
                }
            }
        }
        log("Start loadDataFromRomoteServer " + addr + " remoteHostCommMonitor: " + remoteHostCommMonitor);

        // Sends the LoadData to addr with a timeout value of 20000; the response's code and data
        // decide the outcome.
        resp = Core.getRoutingService().passRequestToRemoteServer(loadDataRequest, addr, null,
            20000, true, true);

        // Only code 0 yields data; a returned object is stored in the cache unless it is flagged
        // always-from-database.
        if (resp.getCode() == 0)
        {
            loaded = (DistributedData)resp.getData();

            if (loaded != null && !loaded.getAllwaysFromDatabase())
            {
                put(loaded);
            }
        }
        //release the comm monitor:
        fRemoteHostCommMonitors.remove(hidKey);
        // The entry is removed before notifyAll, so waking waiters see the HID free and can
        // register their own monitor.
        synchronized (remoteHostCommMonitor)
        {
            remoteHostCommMonitor.notifyAll();
        }
        log("End loadDataFromRomoteServer " + addr);

        if (loaded != null)
        {
            // The returned object gets the response's Result as its load result; on failure
            // nothing is set because loaded is null.
            loaded.setLoadResult(resp.getResult());
        }
        return loaded;
    }


    /**
     * Loads a single DD object from the local database.
     */
    private Result loadDataFromLocalDatabase(DistributedData dd, String key)
    {
        Result res;

        log("loadDataFromLocalDatabase: " + dd.getDataName());

        // The whole load, including the put, runs under fDatabaseLoadMonitor, so concurrent
        // database loads are serialised.
        synchronized(fDatabaseLoadMonitor)
        {
            log("got sync");

            // The key is set on dd before loading because load() and select(null) read it from the
            // object.
            dd.setKey(key);

            // Lists load through their own load(); other data uses select(null).
            if (dd instanceof CachedDataList)
            {
                log("go to load CachedDataList from DB, name: " + dd.getDataName() + " key: " + key);
                res = ((CachedDataList)dd).load();
                res.log();
            }
            else if (dd instanceof DistributedData)
            {
                log("go to load DistributedData from DB, name: " + dd.getDataName() + " key: " + key);
                res = dd.select(null);
                res.log();
            }
            else
            {
                res = (Result)Core.instantiate("Result");
                res.setCode(9);
                res.setErrorText("FATAL: no DistributedData, no CachedDataList: " + dd.getDataName());
            }

            log("AFTER LOAD: FilterKeyData: ");
            DistributedData fkd = ((CachedDataList)dd).getFilterKeyData();
            if (fkd != null)
            {
                fkd.log();
            }
            else
            {
                log("NO FKD");
            }

            // On success the current time becomes the modification stamp that synchronizeHID later
            // sends in each SyncEntry.
            if (res.getCode() == 0)
            {
                dd.setModificationStamp(System.currentTimeMillis());

                //set local HID
                if (!(dd instanceof HostList))
                {
                    // Non-HostList data gets the local HID as home HID, so put files it under the
                    // local table rather than under 0.
                    dd.setHomeHID(getLocalhostHID()); //todo - why not 0???????
                }
                else
                {
                    // A HostList takes its HID from getHID(1) of the loaded list, and that value
                    // also becomes the cache's local HID.
                    long localHostHid = ((HostList)dd).getHID(1);
                    dd.setHomeHID(localHostHid);
                    setLocalhostHID(localHostHid);
                }

                // Always-from-database data is returned with its result but not stored.
                if (!dd.getAllwaysFromDatabase())
                {
                    put(dd);
                }
            }
            else
            {
                // Any non-zero code from the database is replaced by a code 9 Result naming data
                // and key, so callers never see the database's own code.
                res = (Result)Core.instantiate("Result");
                res.setCode(9);
                res.setErrorText("ERROR: no valid load result for name: " + dd.getDataName() + " key: " +
                    key);
            }
        }
        log("release sync");

        return res;
    }


    //************************************************************************************************
    //************************************************************************************************
    //************************************************************************************************
    /**
     * Puts data to the cache.
     */
    public void put(DistributedData dd)
    {
        // A clone is reported with a stack trace and logged, but it is still stored.
        if (dd.isClone())
        {
            Core.printStack("ERROR: put clone data in cache: " + dd);
            dd.log();
        }
        // Stored objects are flagged cached before insertion.
        dd.setCached(true);
        long hid = dd.getHomeHID();
        // Same key format as get: name alone or name, "-" and key.
        String key =  constructCacheKey(dd.getDataName(), dd.getKey());
        Hashtable hidCache;
        // The outer lock only covers finding or creating the HID table; each table then has its
        // own lock for replacement.
        synchronized(fHIDCacheData)
        {
            hidCache = (Hashtable)fHIDCacheData.get(hid);
            if (hidCache == null)
            {
                hidCache = new Hashtable();
                fHIDCacheData.put(hid, hidCache);
            }
        }
        synchronized(hidCache)
        {
            DistributedData existing = (DistributedData)hidCache.get(key);
            // When an entry is replaced, the new object inherits the old one's change listeners
            // and parent, and the parent is told to reset its children, so listeners registered on
            // the old instance keep receiving invalidations.
            if (existing != null)
            {
                log("+++ data exists in cache: " + existing + " will be replaced by: " + dd);
                dd.setChangeListeners(existing.getChangeListeners());
                if (existing.getParent() != null)
                {
                    existing.getParent().resetChildren();
                }
                dd.setParent(existing.getParent());
            }
            hidCache.put(key, dd);
        }
        // Derived views are cleared according to the stored object's type, after the table update.
        invalidateCacheVariables(dd);
    }

    private void invalidateCacheVariables(DistributedData dd)
    {
        // HostList or Host clears the host list; ETL and IODeviceList mark their merged views
        // stale and set the changed flags synchronize tests; mapping lists clear the reverse
        // lookup tables.
        if (dd instanceof HostList || dd instanceof Host)
        {
            fHostList = null;
        }
        else if (dd instanceof EntityTopologyList)
        {
            fMergedETLIsValid = false;
            fAnyETLChanged = true;
        }
        else if (dd instanceof EntityMappingList)
        {
            // Drops the reverse entity mapping table and the cached mapping list; both are rebuilt
            // on the next getMapping.
            invalidateMappingCache();
        }
        else if (dd instanceof IODeviceList)
        {
            fMergedIODevicesIsValid = false;
            fAnyIODeviceChanged = true;
        }
        else if (dd instanceof IDMappingList)
        {
            invalidateIDMappingCache();
        }
    }

    /**
     * Every ETL in every HID table is emptied in place and invalidated, keeping the same object
     * and its listeners, then the merged ETL is marked for rebuild; the tables are walked without
     * taking their locks.
     */
    public void invalidateMergedETL()
    {
        //todo - speed optimisation
        Enumeration hide = fHIDCacheData.keys();
        while (hide.hasMoreElements())
        {
            Long hid = (Long)hide.nextElement();
            Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
            if (hidCache != null)
            {
                Enumeration keys = hidCache.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    DistributedData dd = (DistributedData)hidCache.get(key);
                    if (dd instanceof EntityTopologyList)
                    {
                        ((EntityTopologyList)dd).setWriteEnable(true);
                        ((EntityTopologyList)dd).removeAllElements();
                        ((EntityTopologyList)dd).setWriteEnable(false);
                        // invalidate runs after the emptying, so listeners see the list already
                        // empty.
                        dd.invalidate();
                    }
                }
            }
        }
        // Only the validity flag is cleared; fAnyETLChanged is untouched, so synchronize does not
        // diff because of this call.
        fMergedETLIsValid = false;
    }

    /**
     * Constructs <b>key</b> for the cache.
     * @return String the key.
     */
    private String constructCacheKey(String name, String key)
    {
        // Example: name "EntityList" and key "4" give "EntityList-4"; a null key gives
        // "EntityList".
        if (key != null)
        {
            key = name + "-" + key;
        }
        else
        {
            key = name;
        }
        return key;
    }

    /**
     * Logs nothing; use dump() to print the cache.
     */
    public void log()
    {
    }

    /**
     * Dumps data from the cache to the log file.
     */
    public synchronized void dump()
    {
        // Synchronized on the Cache instance; each HID heading uses Core.getHostName and each
        // entry logs itself one level deeper.
        log("CACHE DUMP:");
        Enumeration hide = fHIDCacheData.keys();
        while (hide.hasMoreElements())
        {
            Long hid = (Long)hide.nextElement();
            log("HID: " + Core.getHostName(hid.longValue()) + ":");
            incrLogLevel();
            Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
            Enumeration keye = hidCache.keys();
            while (keye.hasMoreElements())
            {
                String key = (String)keye.nextElement();
                log(key + ":");
                incrLogLevel();
                ((DistributedData)hidCache.get(key)).log();
                decrLogLevel();
            }
            decrLogLevel();
        }

    }

    /**
     * Returns the current field without loading, null until getHostList has filled it or after a
     * HostList change cleared it.
     */
    public HostList getHostListDontLoad()
    {
        return fHostList;
    }

    /**
     * Method returns HostList of all linked servers.
     * This method is called extremly often and is cached
     * in fHostList variable to access the data in instantly.
     */

    public HostList getHostList()
    {
        // Reloaded only after invalidateCacheVariables cleared the field; if the lookup returns
        // null the field stays null and the next call tries again.
        if (fHostList == null)
        {
            fHostList = (HostList)Core.getCache().get("HostList");
        }
        return fHostList;
    }

    /**
     * Returns the local host object contained in the HostList,
     * or null if there is no HostList.
     */
    public Host getLocalHost()
    {
        // Looks the local host up in the HostList by getLocalhostHID, which may itself trigger the
        // HostList load.
        HostList hl = getHostList();

        if (hl != null)
        {
            return hl.getHost(getLocalhostHID());
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns HID of the localhost.
     * Every datamodule should have one LOCAl host entry in the table
     */
    public long getLocalhostHID()
    {
        // Zero triggers a lookup through getHostList, taking getHID(1) of the list; while no
        // HostList can be had, the value stays zero and later calls try again.
        if (fLocalhostHID == 0)
        {
            HostList hl = getHostList();
            if (hl != null)
            {
                fLocalhostHID = hl.getHID(1);
            }
        }

        return fLocalhostHID;
    }

    /**
    *  returns the local host HID even if it is unknown in cache.
    */
    public long getLocalhostHIDUnforced()
    {
        // Returns the field as is, possibly zero, without loading anything.
        return fLocalhostHID;
    }

    /**
     * Sets HID of the localhost.
     */
    public void setLocalhostHID(long hid)
    {
        fLocalhostHID = hid;
    }

    /**
     * Returns true if the localhost HID is know.
     */
    public boolean isKnownLocalHostHID()
    {
        // Known means nonzero; get and load use this to decide when HID 0 can be resolved.
        return fLocalhostHID != 0;
    }

    //todo - cache should be synchronized by MONITOR!!!!!!!!!!
    /**
     * Method used to synchronize cache after data changes.
     */
    public int synchronize(Transaction tr, long focusOnHid, DistributedList changedDataList)
    {
        // Logged before waiting for fSyncMonitor, so the log shows calls that are still blocked.
        logApplet("CACHE synchronize CALLED");

        // Collects one ChangedData per replaced object across all HIDs; its size is the return
        // value.
        DistributedList globalChangeDataList = Core.newDistributedList();

        // Runs entirely under fSyncMonitor, including listener calls and transaction finalization.
        synchronized (fSyncMonitor)
        {
            logApplet("CACHE synchronize START");

            Result result = null;
            // The changed flags are cleared and the merged ETL and IO device views taken before
            // any change is applied; a rebuild later creates new list instances, so these
            // references keep the old state for diffing.
            fAnyETLChanged = false;
            fAnyIODeviceChanged = false;
            EntityTopologyList origETL = getETLwithMountResol();
            IODeviceList origIODeviceList = getAllIODevicesWithMappedID();

            // Without a change list, each HID table is asked for changes with a SyncRequest; a
            // nonzero focusOnHid limits this to that HID.
            if (changedDataList == null || changedDataList.size() <= 0)
            {
                logApplet("<<< CACHE synchronize by sending SyncData request >>>");

                Enumeration hide = fHIDCacheData.keys();
                while (hide.hasMoreElements())
                {
                    Long hid = (Long)hide.nextElement();
                    Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);

                    logApplet("SYNC HID: " + hid + ":");

                    // Example: focusOnHid 5 skips every table except the one for HID 5; focusOnHid
                    // 0 syncs all tables.
                    if (focusOnHid != 0 && hid.longValue() != focusOnHid)
                    {
                        logApplet("\tSYNC HID " + hid + " SKIPPED BECAUSE FOCUSING ON HID: " + focusOnHid);
                        continue; //skip
                    }

                    incrLogLevel();
                    // result is overwritten per HID, so after the loop it is the last synchronised
                    // HID's result, or null when no table was synced.
                    result = synchronizeHID(hid, hidCache, globalChangeDataList);
                    decrLogLevel();
                }
            }
            else
            {
                logApplet("CD: " + changedDataList);
                // A supplied change list is handled against the table of its first element's home
                // HID; every entry is treated as belonging to that table.
                long lhid = ((DistributedData)changedDataList.elementAt(0)).getHomeHID();
                Hashtable hidCache = (Hashtable)fHIDCacheData.get(lhid);
                if (hidCache != null)
                {
                    logApplet("CACHE go to handleChangedData for hid " + lhid + " with " + changedDataList.size() + " change items");
                    handleChangedData(hidCache, changedDataList, globalChangeDataList);
                }
                else
                {
                    logApplet("CACHE no chached data found for hid " + lhid + ", ignore change.");
                }
                // A plain Result is used for transaction finalization when changes came with the
                // call.
                result = (Result)Core.instantiate("Result");
            }

            //check change for etl and notify change listeners
            if (fAnyETLChanged)
            {
                // Rebuilding moves the old listeners onto the new merged list, so the diff of old
                // and new lists reaches the same listeners; the diff is null when no element was
                // deleted, inserted or modified.
                EntityTopologyList newETL = getETLwithMountResol();
                ChangedData cd = getChanges(origETL, newETL, false); //receive list differences
                callInvalidate(newETL.getChangeListeners(), cd, newETL);
                fAnyETLChanged = false;
            }

            //check change for IODeviceLists and notify change listeners
            if (fAnyIODeviceChanged)
            {
                // Same pattern for the merged IODeviceList: rebuild, diff against the snapshot,
                // notify the listeners carried over.
                IODeviceList newList = getAllIODevicesWithMappedID();
                ChangedData cd = getChanges(origIODeviceList, newList, false); //receive list differences
                callInvalidate(newList.getChangeListeners(), cd, newList);
                fAnyIODeviceChanged = false;
            }

            // Finalization follows all invalidations, so the transaction completes after listeners
            // have seen the changes.
            getTransactionManager().finalizeTransaction(result, tr);

            //call cache event listeners:
            if (globalChangeDataList.size() > 0)
            {
                // CacheEventListeners are called only when at least one object was replaced.
                callCacheEventListeners(globalChangeDataList);
            }
        } //sync

        // The count of ChangedData entries; zero means nothing changed.
        return globalChangeDataList.size(); //only indicating if any change happened
    }

    public int synchronizeAssync(Transaction tr, long focusOnHid, DistributedList changedDataList)
    {
        // Queues the job for the synchronizer thread and always returns 0, so callers get no
        // change count from this path.
        fDelayedSynchronizer.addJob(tr, focusOnHid, changedDataList);
        return 0;
    }

    private Result synchronizeHID(long hid, Hashtable hidCache, DistributedList outputchangeDataList)
    {
        // Builds one SyncEntry per cached object, carrying the object as key data and its
        // modification stamp for the remote side to compare.
        Enumeration keye = hidCache.keys();
        // The request is tagged with the HID of the table being synced.
        SyncRequest sr = (SyncRequest)Core.instantiate("SyncRequest");
        sr.setHomeHID(hid);
        DistributedList syncRequestList = Core.newDistributedList();

        //make sure that ETL, EL and CL gets the last 3 positions
        SyncEntry tmpEtl = null;
        // ETL, EntityList and CameraList entries are held back and appended last, in the order
        // CameraList, EntityList, ETL; if a table holds several objects of one of these types,
        // only the last seen is kept.
        SyncEntry tmpEl = null;
        SyncEntry tmpCl = null;

        //for optimisation: constructing SyncEntry list:
        while (keye.hasMoreElements())
        {
            String key = (String)keye.nextElement();
            DistributedData dd = (DistributedData)hidCache.get(key);

            SyncEntry se = (SyncEntry)Core.instantiate("SyncEntry");

            //fill index value:
            se.setSyncKeyData(dd);
            se.setModificationStamp(dd.getModificationStamp());

            if (dd instanceof EntityTopologyList)
            {
                tmpEtl = se;
            }
            else if (dd instanceof EntityList)
            {
                tmpEl = se;
            }
            else if (dd instanceof CameraList)
            {
                tmpCl = se;
            }
            else
            {
                syncRequestList.addElement(se);
            }
        }
        // Appending in this order puts the ETL entry at the very end of the request list.
        if (tmpCl != null)
        {
            syncRequestList.addElement(tmpCl);
        }
        if (tmpEl != null)
        {
            syncRequestList.addElement(tmpEl);
        }
        if (tmpEtl != null)
        {
            syncRequestList.addElement(tmpEtl);
        }

        sr.setData(syncRequestList);
        sr.log();
        Response resp = (Response)Core.instantiate("Response");
        // send fills resp; its data, when present, is the list of newer objects handled below.
        sr.send(resp);

        log("sync RESPONSE: ");
        incrLogLevel();
        resp.log();
        decrLogLevel();

        DistributedList changeList = (DistributedList)resp.getData();
        if (changeList != null)
        {
            handleChangedData(hidCache, changeList, outputchangeDataList);
        }

        // Only the response's result is returned, for diagnostics; changes are reported through
        // outputchangeDataList.
        return resp.getResult(); //for diagnostic only
    }

    /**
     * Handles changed data.
     * Invalidates old data changed entries in its parents and listeners
     *
     */
    private void handleChangedData(Hashtable hidCache, DistributedList changeList, DistributedList outputChangedDataList)
    {
        for (int i = 0; i < changeList.size(); i++)
        {
            DistributedData newData = (DistributedData)changeList.elementAt(i);
            // The current cached version is fetched by the new object's HID, name and key; get may
            // load it when it is absent, and null skips the entry.
            DistributedData oldData = get(newData, null);

            if (oldData == null)
            {
                continue;
            }

            // replaceUnchangedNewData is true here, so unchanged list elements inside newData are
            // swapped for the old instances, keeping their identity and listeners.
            ChangedData cd = getChanges(oldData, newData, true);

            // Only list operations or element modifications cause replacement; a null ChangedData
            // means nothing differed.
            if (cd != null && (cd.listOperationHappend() || cd.dataModificationHappend()))
            {
                //remove old entry from cache and add new one (the parent of oldData is the variable holding this cache)
                String key = constructCacheKey(oldData.getDataName(), oldData.getKey());
                // The new object takes the old one's key, with no table lock; the old object keeps
                // its listeners until after its parent has been notified, then they move to
                // newData.
                hidCache.remove(key);
                hidCache.put(key, newData);
                // Replacing with a clone is reported with stack traces, but the clone is stored
                // anyway.
                if (newData.isClone())
                {
                    Core.printStack("ERROR: replace data " + oldData + " by a clone: " + newData);
                    oldData.log();
                    Core.printStack("       by a clone: " + newData);
                    newData.log();
                }
                newData.setCached(true);

                // Derived views are cleared according to the old object's type.
                invalidateCacheVariables(oldData);

                // Detailed before-and-after logging happens only for data names Core.mustBeLogged
                // accepts.
                if(Core.mustBeLogged(newData.getDataName()))
                {
                    //just for log purpose:
                    log("+++ replace object in cache, key: " + key);
                    incrLogLevel();
                    log("OLD data: " + oldData + " -- parent: " + oldData.getParent() + " container: " + oldData.getContainer() + " listener: " + oldData.getChangeListeners() + " lis#: " + (oldData.getChangeListeners() != null ? "" + oldData.getChangeListeners().size() : "null"));
                    incrLogLevel();
                    oldData.log();
                    decrLogLevel();
                    log("NEW data: " + newData + " -- parent: " + newData.getParent() + " container: " + newData.getContainer());
                    incrLogLevel();
                    newData.log();
                    decrLogLevel();
                    decrLogLevel();
                }

                //replace reference in parent:
                if (oldData.getParent() != null)
                {
                    // The old object's parent is told about the replacement with the ChangedData's
                    // old data.
                    oldData.getParent().childReplacedInChache(cd.getOldData()); //todo, some problem here?!
                }
                else if (oldData instanceof DistributedList)
                {
                    //invalidate childs on ETL lavel, assuming an ETL list
                    //todo optimise
                    DistributedList distributedList = (DistributedList)oldData;
                    // A list without a parent passes the notice to the parents of its elements
                    // instead, each called with null.
                    for (int j = 0; j < distributedList.size(); j++)
                    {
                        DistributedData data = (DistributedData)distributedList.elementAt(j);
                        if (data.getParent() != null)
                        {
                            data.getParent().childReplacedInChache(null);
                        }
                    }
                }

                //transfer the listeners of the object. they are resident in oldData:
                newData.setChangeListeners(oldData.getChangeListeners());

                //invalidate also the childs which have moved into the document list,
                //(maybe their parent has got a new document cache child)
                if (oldData instanceof CachedDataList && cd.dataModificationHappend())
                {
                    logApplet("INVALIDATE ALL MODIFIED OBJECT IN THIS LIST... ");

                    // For a modified list, each old element that appears as the old side of a
                    // DataPair (compared by identity) notifies its parent, its own listeners and
                    // all its ancestors; this scans every pair for every element.
                    CachedDataList oldList = (CachedDataList)oldData;

                    //is this the best way?????
                    for (int l = 0; l < oldList.size(); l++)
                    {
                        DistributedData checkedOldData = (DistributedData)oldList.elementAt(l);

                        DistributedList mdpList = cd.getModifiedDataPairList();
                        for (int mi = 0; mi < mdpList.size(); mi++)
                        {
                            DataPair dp = (DataPair)mdpList.elementAt(mi);
                            if (dp.getOldData() == checkedOldData)
                            {
                                if (checkedOldData.getParent() != null)
                                {
                                    checkedOldData.getParent().childReplacedInChache(checkedOldData);
                                }
                                Vector changeListeners = checkedOldData.getChangeListeners();
                                callInvalidate(changeListeners, cd, checkedOldData);
                                invalidateParents(checkedOldData, cd);
                            }
                        }
                    }
                }

                //invalidate parents and the container of oldData:
                logApplet("INVALIDATE THE OBJECT ITSELF...");
                // The old object's own listeners are called next, then its container's, then the
                // ancestor chain; these vectors were also handed to newData above.
                Vector changeListeners = oldData.getChangeListeners();
                callInvalidate(changeListeners, cd, oldData);

                if (oldData.getContainer() != null)
                {
                    logApplet("INVALIDATE THE CONTAINER... ");
                    changeListeners = oldData.getContainer().getChangeListeners();
                    callInvalidate(changeListeners, cd, oldData.getContainer());
                }

                logApplet("INVALIDATE ALL PARENTS... ");
                invalidateParents(oldData, cd);

                // Each replacement adds its ChangedData to the output list that synchronize
                // counts.
                outputChangedDataList.addElement(cd);

                //erase all cached data if remote host etl is empty:
                if (newData instanceof EntityTopologyList && ((EntityTopologyList)newData).size() == 0 &&
                    !Core.isServerSide())
                {
                    // On the client side, an empty ETL from a host removes every entry for that
                    // HID except auto-mounted ones.
                    removeAllDataExceptAutomounted(newData.getHomeHID());
                }
            }
        }
    }

    private void invalidateParents(DistributedData ofThat, ChangedData cd)
    {
        // Walks from the object's parent up the getParent chain to the top, notifying each
        // ancestor and its container.
        DistributedData parent = ofThat.getParent();

        Vector changeListeners;

        while (parent != null)
        {
            changeListeners = parent.getChangeListeners();
            if (changeListeners != null && changeListeners.size() > 0)
            {
                log("INVALIDATE " + changeListeners.size() + " LISTENERS OF PARENT: ");
                incrLogLevel();
                parent.log();
                decrLogLevel();
            }
            // Each parent's listeners are called even when its vector is empty or null;
            // callInvalidate ignores null.
            callInvalidate(changeListeners, cd, parent);
            if (parent.getContainer() != null) //-- is this valid???
            {
                changeListeners = parent.getContainer().getChangeListeners();
                if (changeListeners != null && changeListeners.size() > 0)
                {
                    log("INVALIDATE " + changeListeners.size() + " LISTENERS OF PARENT'S CONTAINER:");
                    incrLogLevel();
                    parent.getContainer().log();
                    decrLogLevel();
                }
                callInvalidate(changeListeners, cd, parent.getContainer());
                // An ETL container's parent is the merged ETL set by getETLwithMountResol or
                // insertRemoteSubtree, so its listeners are told as well.
                if (parent.getContainer() instanceof EntityTopologyList)
                {
                    EntityTopologyList metl = (EntityTopologyList)parent.getContainer().getParent();
                    if (metl != null)
                    {
                        changeListeners = metl.getChangeListeners();
                        if (changeListeners != null && changeListeners.size() > 0)
                        {
                            incrLogLevel();
                            log("INVALIDATE " + changeListeners.size() + " listeners of MERGED ETL: " + metl);
                            callInvalidate(changeListeners, cd, metl);
                            decrLogLevel();
                        }
                    }
                }
            }
            // The walk ends at the first object without a parent.
            parent = parent.getParent();
        }
    }

    private void callInvalidate(Vector changeListeners, ChangedData cd, DistributedData listenerOwner)
    {
        // A null vector does nothing; listeners run one after another on the calling thread, and
        // cd may be null when diffing found nothing.
        if (changeListeners != null)
        {
            for (int ci = 0; ci < changeListeners.size(); ci++)
            {
                //for debug purpose: adding some log lines:
                ChangeListener cl = (ChangeListener)changeListeners.elementAt(ci);
                logApplet("--- invalidate called for " + listenerOwner + " (key: " + listenerOwner.getKey() + ") listener: " + cl);
                cl.invalidate(cd);
                log("--- invalidate returns");
            }
        }
    }

    /**
     * Returns ChangeData object for two objects.
     */
    public ChangedData getChanges(DistributedData oldData, DistributedData newData, boolean replaceUnchangedNewData)
    {
        // Lists are compared element by element; any other object is compared as a whole by
        // stream, and null is returned when it is unchanged.
        ChangedData cd = null;

        if (oldData instanceof DistributedList)
        {
            //compare all list entries regardless of comparing version
            cd = compareChangedList((DistributedList)oldData, (DistributedList)newData, replaceUnchangedNewData);
        }
        else
        {
            //compare simple version
            oldData.setModificationStamp(newData.getModificationStamp());

            //take over the home HID if only one side knows it:
            if(oldData.getHomeHID() == 0 && newData.getHomeHID() != 0)
            {
                // When only one side knows its home HID, the other side takes it, so a zero HID on
                // one side does not count as a difference.
                oldData.setHomeHID(newData.getHomeHID());
            }
            if(oldData.getHomeHID() != 0 && newData.getHomeHID() == 0)
            {
                newData.setHomeHID(oldData.getHomeHID());
            }

            // The old object has already taken the new modification stamp, whatever the outcome of
            // this comparison. A difference yields one DataPair inside a ChangedData whose list is
            // the old object's container.
            if (!newData.equalsByStream(oldData))
            {
                DistributedList<DataPair> modifiedPair = Core.newDistributedList();
                DataPair dp = new DataPair(oldData, newData);
                if (Core.mustBeLogged(newData.getDataName()))
                {
                    log("*** SINGLE modified data found: ");
                    incrLogLevel();
                    log("old data:");
                    incrLogLevel();
                    oldData.log();
                    decrLogLevel();
                    log("new data:");
                    incrLogLevel();
                    newData.log();
                    decrLogLevel();
                    decrLogLevel();
                }

                modifiedPair.addElement(dp);
                cd = new ChangedData(oldData.getContainer(), null, null, null, modifiedPair);
            }
        }

        return cd;
    }


    /**
     * Compares 2 CachedDataList channedlists
     */
    private ChangedData compareChangedList(DistributedList oldList, DistributedList newList, boolean replaceUnchangedNewData)
    {
        DistributedData oldData, newData;
        DistributedList deleted = null, inserted = null;
        DistributedList<DataPair> modifiedPair = null;
        int i;

        //find deletes:
        for (i = 0; i < oldList.size(); i++)
        {
            // Deleted: old elements whose key has no entry in the new list.
            oldData = (DistributedData)oldList.elementAt(i);
            if (newList.get(oldData.getKey()) == null)
            {
                if (deleted == null)
                {
                    deleted = Core.newDistributedList();
                }
                deleted.addElement(oldData);
            }
        }

        //find inserts:
        for (i = 0; i < newList.size(); i++)
        {
            // Inserted: new elements whose key has no entry in the old list.
            newData = (DistributedData)newList.elementAt(i);
            if (oldList.get(newData.getKey()) == null)
            {
                if (inserted == null)
                {
                    inserted = Core.newDistributedList();
                }
                inserted.addElement(newData);
            }
        }

        //find modifies:
        for (i = 0; i < newList.size(); i++)
        {
            // Modified: elements present under the same key in both lists whose streams differ
            // after stamp and HID alignment.
            newData = (DistributedData)newList.elementAt(i);
            oldData = oldList.get(newData.getKey());

            if (oldData != null)
            {
                oldData.setModificationStamp(newData.getModificationStamp());

                //just check if the HID match. otherwise oldData had not been set with real HID:
                if(oldData.getHomeHID() == 0 && newData.getHomeHID() != 0)
                {
                    oldData.setHomeHID(newData.getHomeHID());
                }
                if(oldData.getHomeHID() != 0 && newData.getHomeHID() == 0)
                {
                    newData.setHomeHID(oldData.getHomeHID());
                }

                // Example: old keys 1, 2, 3 and new keys 2, 3, 4 with element 3 changed give
                // deleted [1], inserted [4] and one pair for 3; element 2 is unchanged.
                if (!newData.equalsByStream(oldData))
                {
                    if (modifiedPair == null)
                    {
                        modifiedPair = Core.newDistributedList();
                    }
                    DataPair dp = new DataPair(oldData, newData);

                    // A modified element clears the derived views of its type and is told which
                    // object replaces it.
                    invalidateCacheVariables(oldData);
                    oldData.replacedBy(newData);

                    modifiedPair.addElement(dp);
                }
                else
                {
                    // In the sync path an unchanged new element is swapped for the old instance in
                    // the new list, and the old instance's container becomes that list.
                    if (replaceUnchangedNewData)
                    {
                        //set old data in new list to share accross, provide this method only for SYNC method.
                        //+ invalidate only in sync method!!!So ClientCallDistributor gets the new version but the old object remains!
                        //it is invalidated by the ClientCallDistributor
                        newList.setElementAt(oldData, i);
                        oldData.setContainer(newList);
                    }
                }
            }
            else
            {
                log("old data for key: " + newData.getKey() + " is null");
            }
        }

        // All three groups empty means no change, reported as null.
        if (deleted == null && inserted == null && modifiedPair == null)
        {
            return null;
        }
        return new ChangedData(oldList, newList, deleted, inserted, modifiedPair);
    }

    /**
     * Sets the value of the <b>Client Request Distributor</b>.
     *
     * @param crd			New Client Request Distributor
     */
    public void setClientRequestDistributor(ClientRequestDistributor crd)
    {
        // Without a distributor, notifyOthersOnCacheChange builds notifications but never sends
        // them.
        fClientRequestDistributor = crd;
    }

    /**
     * Returns th Client Request Distributor.
     *
     * @return crd			Current Client Request Distributor
     */
    public ClientRequestDistributor getClientRequestDistributor()
    {
        return fClientRequestDistributor;
    }

    /**
     * Notifies others on cache changes i.e. synchronises all object from the hidOfChangedData HID.
     * The routing chain buildes in this method looks like Cache - > ClientRequestDistributor -> AssyncChangeNotifier.
     */
    public synchronized void notifyOthersOnCacheChange(Transaction t,
        CacheDataChangeNotification toBeTransmitted, long hidOfChangedData, boolean assyncToLocalServices)
    {
        // Synchronized on the Cache instance, so collection and sending of notifications do not
        // interleave.
        DistributedList changedDataList;
        CacheDataChangeNotification cdcn = null;

        if (toBeTransmitted != null)
        {
            // A received notification is passed on with the local HID appended to its route.
            cdcn = toBeTransmitted;
            cdcn.addHidToRoute(Core.getCache().getLocalhostHID());
        }
        else
        {
            // Otherwise the changed data of the given HID is gathered; null means nothing changed
            // and nothing is sent.
            changedDataList = collectAllChangedData(hidOfChangedData);

            if (changedDataList != null)
            {
                // Entries are sorted by descending change propagation order before sending.
                changedDataList = reOrder(changedDataList);
                log("notifyOthersOnCacheChange: change data list:" + changedDataList);

                cdcn = (CacheDataChangeNotification)Core.instantiate("CacheDataChangeNotification");
                cdcn.setTransaction(t);
                cdcn.setHomeHID(Core.getCache().getLocalhostHID());
                cdcn.addHidToRoute(Core.getCache().getLocalhostHID());

                //if the master data has to be synchronized, add modified HID of requester
                // into the routing list:
                if (hidOfChangedData != Core.getCache().getLocalhostHID())
                {
                    // When the changed data is not local, that HID also joins the route after the
                    // local HID.
                    cdcn.addHidToRoute(hidOfChangedData);
                }
                cdcn.setData(changedDataList);
            }
            else
            {
                //no changed data present, thus no CacheDataChangeNotification is sent at all
                log("NO CHANGE FOUND, THUS NO NOTIFICATION SENT!");
            }
        }

        // Sending needs both a distributor and a notification.
        if (fClientRequestDistributor != null && cdcn != null)
        {
            // Constructing the notifier already sends to clients synchronously when
            // assyncToLocalServices is false; hosts are always reached on the new thread.
            AssyncChangeNotifier acn = new AssyncChangeNotifier(cdcn, assyncToLocalServices);
            acn.start();
        }
    }

    /**
     * Collects all cached data where changenotificationpropagate flag is set true.
     */
    private DistributedList collectAllChangedData(long hidToBeCollected)
    {
        // Only the table whose HID equals hidToBeCollected is scanned; null is returned when no
        // entry needs sending.
        DistributedList changedDataList = null;
        Enumeration hide = fHIDCacheData.keys();
        while (hide.hasMoreElements())
        {
            Long hid = (Long)hide.nextElement();

            //this filters off any non-local cache entries
            if (hid.longValue() != hidToBeCollected)
            {
                // Tables of every other HID are skipped.
                continue;
            }

            Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
            Enumeration keye = hidCache.keys();
            incrLogLevel();

            while (keye.hasMoreElements())
            {
                String key = (String)keye.nextElement();
                DistributedData dd = (DistributedData)hidCache.get(key);

                // Valid entries without a pending change are skipped; invalid entries or entries
                // marked as changed are collected.
                if (dd.isValid() && !dd.changeNotYetPropagated())
                {
                    continue;
                }
                if (changedDataList == null)
                {
                    changedDataList = Core.newDistributedList();
                }
                // The pending flag is cleared before get, which reloads invalid data, so the sent
                // object is the fresh version with its flag also cleared.
                dd.changeNotYetPropagated(false);

                DistributedData freshData = get(dd);
                freshData.changeNotYetPropagated(false);

                changedDataList.addElement(freshData);
            }
            decrLogLevel();
        }
        return changedDataList;
    }

    /**
     * Reorders the changedDataList by descending change propagation order.
     * Example:
     * camera
     *   document_list
     *   event
     *      event_actions
     *   screen
     */
    private DistributedList reOrder(DistributedList list)
    {
        // Groups entries by CachedDataList change propagation order, highest first; anything else
        // takes the list's highest order and lands in the first group.
        DistributedList orderedList = Core.newDistributedList();
        // The first group uses the highest order present, 0 if no list has a positive order.
        int currentOrder = getMaxOrderSmallerThanLimit(list, -1);
        // Each pass adds the entries of one order and then moves to the next lower order present.
        // Example: lists of order 3 and 1 plus one other element: pass one adds the order-3 list
        // and the element, pass two adds the order-1 list.
        while (orderedList.size() != list.size())
        {
            log("reOrder currentOrder: " + currentOrder + " orderedList.size: " + orderedList.size());
            for (int i = 0; i < list.size(); i++)
            {
                DistributedData dd = (DistributedData)list.elementAt(i);
                int order;
                if (dd instanceof CachedDataList)
                {
                    order = ((CachedDataList)dd).getChangePropagationOrder();
                }
                else
                {
                    order = getMaxOrderSmallerThanLimit(list, -1);
                }
                if (order == currentOrder)
                {
                    log("reOrder add item " + dd.getDataName() + "/" + dd.getKey() + " with order " + order);
                    orderedList.addElement(dd);
                }
            }
            // Once no lower positive order remains this yields 0, so entries of order 0 are added
            // last.
            currentOrder = getMaxOrderSmallerThanLimit(list, currentOrder);
        }
        return orderedList;
    }

    private int getMaxOrderSmallerThanLimit(DistributedList list, int limit)
    {
        // A limit of -1 means no limit; only positive orders below the limit count, and 0 is
        // returned when none qualifies. Example: orders 3 and 1 with limit 3 give 1.
        int maxOrder = 0;
        int order = 0;
        for (int i = 0; i < list.size(); i++)
        {
            DistributedData dd = (DistributedData)list.elementAt(i);
            if (dd instanceof CachedDataList)
            {
                order = ((CachedDataList)dd).getChangePropagationOrder();
                if (maxOrder < order && (limit == -1 || order < limit))
                {
                    maxOrder = order;
                }
            }
        }
        return maxOrder;
    }

    /**
     * Marks the data in markList as "changed".
     * i.e. setChangeNotificationPropagate(true).
     */
    public void markAsChanged(Vector markList)
    {
        // A null or empty list returns at once without sending a notification.
        if (markList == null || markList.size() == 0)
        {
            return;
        }

        String markListItem = null;
        for (int i = 0; i < markList.size(); i++)
        {
            markListItem = (String)markList.elementAt(i);
            //loadFromHomeCache cached list:
            DistributedData dd = get(markListItem);
            // Each name is read with get(name), so from the local HID table; only CachedDataList
            // results can be marked.
            if (dd != null && dd instanceof CachedDataList)
            {
                ((CachedDataList)dd).markAsChanged();
            }
            else
            {
                log("ERROR:markAsChanged " + markListItem + " is no valid cache item!");
            }
        }
        //notify CR Distributor of a change happend:
        Transaction t = (Transaction)Core.instantiate("Transaction");
        // A silent transaction named "markAsChanged" drives the notification;
        // collectAllChangedData then finds the marked lists for the local HID.
        t.setSilent(true);
        t.setUserName("markAsChanged");
        notifyOthersOnCacheChange(t, null, getLocalhostHID(), false);
    }

    /**
     * Calls async method: AssyncHomeCacheChangeNotifier.
     */
    public void propagateHomeCacheChange(DistributedList changeDataList, Transaction tr, boolean assync)
    {
        // With assync set the listeners run on a new thread; otherwise on the caller's thread
        // before returning.
        if (assync)
        {
            AssyncHomeCacheChangeNotifier ahccn = new AssyncHomeCacheChangeNotifier(changeDataList, tr);
            ahccn.start();
        }
        else
        {
            propagateHomeCacheChangeInternal(changeDataList, tr);
        }
    }

    protected void propagateHomeCacheChangeInternal(DistributedList changeDataList, Transaction tr)
    {
        // One CacheEvent is shared by all listeners and is created only if at least one listener
        // exists.
        HomeCacheChangeListener cel = null;
        CacheEvent ce = null;
        log("START propagateHomeCacheChange to " + fHomeCacheChangeListeners.size() + " listeners.");
        for (int i = 0; i < fHomeCacheChangeListeners.size(); i++)
        {
            if (ce == null)
            {
                ce = new CacheEvent(changeDataList);
            }
            cel = (HomeCacheChangeListener)fHomeCacheChangeListeners.elementAt(i);
            log("propagate to " + cel);
            cel.handleHomeCacheChangeEvent(ce, changeDataList, tr);
        }
        log("END propagateHomeCacheChange");
    }

    public void addHomeCacheChangeListener(HomeCacheChangeListener listener)
    {
        // Removing first keeps the listener in the list at most once.
        removeHomeCacheChangeListener(listener);
        fHomeCacheChangeListeners.addElement(listener);
    }

    public void removeHomeCacheChangeListener(HomeCacheChangeListener listener)
    {
        fHomeCacheChangeListeners.removeElement(listener);
    }

    //*****************************************************************************
    //*****************************************************************************
    //*****************************************************************************


    /**
     * Sends a cache change notification to all hosts and clients.
     * Class inherited by Thread.
     */
    private class AssyncChangeNotifier extends Thread
    {
        private final CacheDataChangeNotification fCacheDataChangeNotification;
        private final boolean fAssyncToClients;

        /**
         * Runs on the caller's thread: when clients are not served asynchronously, they get the
         * notification here, with false passed, before the thread starts; the caller has already
         * checked that the distributor is non-null.
         */
        public AssyncChangeNotifier(CacheDataChangeNotification cdcn, boolean assyncToClients)
        {
            fCacheDataChangeNotification = cdcn;
            fAssyncToClients = assyncToClients;
            if (!fAssyncToClients)
            {
                fClientRequestDistributor.sentToAllClients(fCacheDataChangeNotification, false);
            }
        }

        /**
         * The thread sends to all hosts along the notification's HID route, then to clients with
         * true passed when they are served asynchronously.
         */
        public void run()
        {
            if (fClientRequestDistributor != null)
            {
                fClientRequestDistributor.sentToAllHosts(fCacheDataChangeNotification,
                    fCacheDataChangeNotification.getHidRoute());

                if (fAssyncToClients)
                {
                    fClientRequestDistributor.sentToAllClients(fCacheDataChangeNotification, true);
                }
            }
        }
    }

    /**
     * Informes listeners on cache changes.
     * Class inherited by Thread.
     */
    private class AssyncHomeCacheChangeNotifier extends Thread
    {
        private final DistributedList fCacheDataList;
        private final Transaction fTransaction;

        public AssyncHomeCacheChangeNotifier(DistributedList changeDataList, Transaction tr)
        {
            this.fCacheDataList = changeDataList;
            this.fTransaction = tr;
        }

        public void run()
        {
            // Runs the same propagation as the synchronous path, on this thread.
            propagateHomeCacheChangeInternal(fCacheDataList, fTransaction);
        }
    }


    //*******************************
    //*******************************
    //*******************************

    /**
     * Adds a cacheEvent.
     */
    public void addListener(CacheEventListener cel)
    {
        // Removing first keeps each listener registered at most once.
        removeListener(cel);
        fChangeListeners.addElement(cel);
    }

    /**
     * Removes a cacheEvent.
     */
    public void removeListener(CacheEventListener cel)
    {
        fChangeListeners.removeElement(cel);
    }

    /**
     * Call all existing cacheEventListener from a ChangeDataList.
     */
    private void callCacheEventListeners(DistributedList changeDataList)
    {
        // All listeners get the same CacheEvent, created only when at least one listener exists.
        CacheEvent ce = null;
        for (int i = 0; i < fChangeListeners.size(); i++)
        {
            if (ce == null)
            {
                ce = new CacheEvent(changeDataList);
            }
            CacheEventListener cel = (CacheEventListener)fChangeListeners.elementAt(i);
            cel.handleCacheEvent(ce);
        }
    }


    //************************************************************************************************
    //************************************************************************************************
    //************************************************************************************************
    private EntityTopologyList fMergedETL = null; //merged etl of local and remote HIDs
    /**
     * false makes the next getETLwithMountResol rebuild the merged ETL.
     */
    private boolean fMergedETLIsValid = false;
    /**
     * Set when an ETL is stored or replaced; synchronize resets it first and diffs the merged ETL
     * only if it turned true during the run.
     */
    private boolean fAnyETLChanged = false;

    /**
     * Cached EntityMappingList used by getMapping while no clone exists; cleared by
     * invalidateMappingCache.
     */
    private EntityMappingList fEntityMappingList = null;
    /**
     * Maps "hid-remoteEid" strings to EntityMapping, built lazily from fEntityMappingList.
     */
    private Hashtable fReverseEntityMapping = null;
    /**
     * Open transaction holding fMappingClone; non-null from getMappingClone until finalizeMapping
     * commits it.
     */
    private Transaction fMappingTransaction = null;
    /**
     * Count of initMapping calls not yet matched by finalizeMapping; the commit waits until it
     * reaches zero.
     */
    private int fParallelMappingTransactionCount = 0;
    /**
     * Editable clone of the mapping list inside fMappingTransaction; while set, lookups read it
     * instead of the cached list.
     */
    private EntityMappingList fMappingClone = null;

    /**
     * Maps a target HID to the first HidPath recorded for it while remote subtrees are merged.
     */
    private final Hashtable fHidPathCache = new Hashtable();

    /**
     * Guards all entity mapping fields, including counter, transaction and clone.
     */
    private final Object fMappingMonitor = new Object();
    /**
     * Held while the merged ETL is built or read.
     */
    private final Object fMountResolutionMonitor = new Object();

    /**
     * Guards the ID mapping fields below, independently of the entity mapping monitor.
     */
    private final Object fIDMappingMonitor = new Object();

    private IDMappingList fIDMappingList = null;
    private IDMappingList fIDMappingClone = null;
    private Transaction fIDMappingTransaction = null;
    private int fParallelIDMappingTransactionCount = 0;
    /**
     * Keys are the enum name, exporter HID and remote ID joined with "-", built by the
     * three-argument getMappingKey.
     */
    private Map<String, IDMapping> fReverseIDMapping = null;

    private final Object fIODeviceMountResolutionMonitor = new Object();
    /**
     * false makes the next getAllIODevicesWithMappedID rebuild the merged list.
     */
    private boolean fMergedIODevicesIsValid = false;
    private IODeviceList fMergedIODeviceList = null;
    /**
     * Set when an IODeviceList is stored or replaced; synchronize diffs the merged device list
     * only when it turned true during the run.
     */
    private boolean fAnyIODeviceChanged = false;

    //************************************************************************************************
    //************************************************************************************************
    //************************************************************************************************

    //**********************************************************************************************
    //*********************************** mapping related ********************************************
    //**********************************************************************************************

    public EntityMappingList getMappingClone()
    {
        synchronized (fMappingMonitor)
        {
            // The first caller opens the transaction and creates the clone; later callers get the
            // same clone until finalizeMapping commits it.
            if (fMappingTransaction == null)
            {
                //start a transaction
                log("MappingClone: CREATED");
                Transaction tr = (Transaction)Core.instantiate("Transaction");

                tr.setSilent(true);

                // A silent transaction is started; if it fails, null is returned and the reverse
                // caches are cleared.
                Result res = Core.getCache().transaction(tr);
                if (res.getCode() != 0)
                {
                    log("getMappingClone: transaction FAILED");
                    res.log();
                    invalidateMappingCache();
                    return null;
                }
                fMappingTransaction = tr;

                //lock and clone mapping
                EntityMappingList eml = (EntityMappingList)Core.getCache().get("EntityMappingList");
                // The list is marked as changed and then fetched again, so the lock and the clone
                // apply to what get returns after the marking.
                eml.markAsChanged();
                eml = (EntityMappingList)Core.getCache().get("EntityMappingList");
                if (eml == null)
                {
                    log("!!!!!!!! ERROR: no EntityMappingList found");
                    fMappingTransaction = null;
                    fMappingClone = null;
                    fParallelMappingTransactionCount = 0;
                    return null;
                }
                // The list is locked in the mapping transaction before cloning, and the clone
                // belongs to that transaction.
                eml.lock(fMappingTransaction);
                fMappingClone = (EntityMappingList)eml.clone(fMappingTransaction);

                // The reverse table and cached list are cleared, so lookups made from now on see
                // the clone.
                invalidateMappingCache();
            }
            return fMappingClone;
        }
    }

    private void invalidateMappingCache()
    {
        // Both are rebuilt on demand by getMapping.
        synchronized (fMappingMonitor)
        {
            fReverseEntityMapping = null;
            fEntityMappingList = null;
        }
    }

    public void initMapping()
    {
        // Raises both the entity and the ID mapping counters; each call needs one matching
        // finalizeMapping before the transactions can commit.
        synchronized (fMappingMonitor)
        {
            fParallelMappingTransactionCount++;
        }

        synchronized (fIDMappingMonitor)
        {
            fParallelIDMappingTransactionCount++;
        }
    }

    public void finalizeMapping()
    {
        synchronized (fMappingMonitor)
        {
            // Never drops below zero, so extra finalize calls do no harm to the count.
            fParallelMappingTransactionCount--;
            if (fParallelMappingTransactionCount < 0)
            {
                fParallelMappingTransactionCount = 0;
            }
            // Example: two initMapping calls, then the first finalizeMapping leaves 1 and commits
            // nothing; the second reaches 0 and commits the open transaction, dropping the clone
            // and reverse tables.
            if (fParallelMappingTransactionCount == 0 && fMappingTransaction != null)
            {
                Core.getCache().commit(fMappingTransaction);
                fMappingTransaction = null;
                fMappingClone = null;

                invalidateMappingCache();
            }
        }

        synchronized (fIDMappingMonitor)
        {
            fParallelIDMappingTransactionCount--;
            if (fParallelIDMappingTransactionCount < 0)
            {
                fParallelIDMappingTransactionCount = 0;
            }
            if (fParallelIDMappingTransactionCount == 0 && fIDMappingTransaction != null)
            {
                Core.getCache().commit(fIDMappingTransaction);
                fIDMappingTransaction = null;
                fIDMappingClone = null;

                invalidateIDMappingCache();
            }
        }

    }

    /**
     * Returns the local HID's ETL as cached, with no mount resolution.
     */
    public EntityTopologyList getETLnoMountResol()
    {
        return getETL(getLocalhostHID());
    }

    public synchronized IODeviceList getAllIODevicesWithMappedID()
    {
        synchronized (fIODeviceMountResolutionMonitor)
        {
            // Rebuilt only when marked invalid; a new list instance replaces the old one.
            if (!fMergedIODevicesIsValid)
            {
                IODeviceList oldMergedList = fMergedIODeviceList;
                fMergedIODeviceList = (IODeviceList)Core.instantiate("IODeviceList");

                if (oldMergedList != null)
                {
                    // The old merged list's listeners move to the new one, so synchronize's diff
                    // notifies the same listeners.
                    fMergedIODeviceList.setChangeListeners(oldMergedList.getChangeListeners());
                }

                HostList hostList = (HostList)Core.getCache().get("HostList");
                List<Host> ioDeviceMountedHosts = new ArrayList<>();
                for (int i = 0; i < hostList.size(); i++)
                {
                    Host h = hostList.elementAt(i);
                    // Included are hosts with state bit 4 set, the host with HID 0 and the local
                    // host.
                    if ((h.getState() & 4) == 4 || h.getHID() == 0 ||
                            h.getHID() == getLocalhostHID())
                    {
                        ioDeviceMountedHosts.add(h);
                    }
                }

                for (Host host : ioDeviceMountedHosts)
                {
                    // Each included host's IODeviceList is fetched through get and all its devices
                    // are appended in host order.
                    IODeviceList deviceList = (IODeviceList)Core.getCache().get(host.getHID(), "IODeviceList", null, null, false);
                    for (int i = 0; i < deviceList.size(); i++)
                    {
                        fMergedIODeviceList.addElement(deviceList.elementAt(i));
                    }
                }

            }
            // Marked valid even when nothing was rebuilt.
            fMergedIODevicesIsValid = true;

            return fMergedIODeviceList;
        }
    }

    public synchronized Camera getCamera(int eid)
    {
        EntityTopology entityTopology = getETLwithMountResol().get(eid);

        // Uses the merged ETL, so a remote camera's entry is found once mounted; the entity must
        // also report itself as a camera.
        if (entityTopology != null && entityTopology.isMounted())
        {
            Entity entity = entityTopology.getEntity();

            if ((entity != null) && entity.isCamera())
            {
                return entity.getCamera();
            }
        }

        return null;
    }

    public synchronized Optional<Entity> getLocalCameraEntity(int eid)
    {
        // Looks only at the local unmerged ETL and needs an entity with a non-null camera; no
        // mount state is checked.
        EntityTopology localEntityTopology = getETLnoMountResol().get(eid);

        if (localEntityTopology != null)
        {
            Entity entity = localEntityTopology.getEntity();

            if (entity != null && entity.getCamera() != null)
            {
                return Optional.of(entity);
            }
        }

        return Optional.empty();
    }

    public synchronized EntityTopologyList getETLwithMountResol()
    {
        synchronized (fMountResolutionMonitor)
        {
            // Rebuilds only after invalidation, into a new list that keeps the old listeners.
            if (!fMergedETLIsValid)
            {
                EntityTopologyList oldMergedETL = fMergedETL;
                fMergedETL = (EntityTopologyList)Core.instantiate("EntityTopologyList");
                if (oldMergedETL != null)
                {
                    fMergedETL.setChangeListeners(oldMergedETL.getChangeListeners());
                }

                // The merged list starts as the local ETL's entries in order.
                EntityTopologyList localETL = (EntityTopologyList)Core.getCache().get(Core.getCache(
                    ).getLocalhostHID(), "EntityTopologyList", null, null, false);

                for (int i = 0; i < localETL.size(); i++)
                {
                    EntityTopology et = localETL.elementAt(i);
                    fMergedETL.addElement(et);
                }
                // The local ETL's parent becomes the merged list, so invalidateParents reaches the
                // merged list's listeners from local entries.
                localETL.setParent(fMergedETL);

                Log.debug("ETL local record count: " + localETL.size());

                // The loop bound is read on every pass, so entries appended by insertRemoteSubtree
                // are examined too, and nested mounts are resolved in the same loop.
                for (int idx = 0; idx < fMergedETL.size(); idx++)
                {
                    EntityTopology et = fMergedETL.elementAt(idx);
                    long remoteHID = 0;

                    // An entry whose child has an entity mapping is a mount point, and the
                    // mapping's exporter HID names the remote host.
                    EntityMapping em = getMapping(et.getChildID());
                    if (em != null)
                    {
                        remoteHID = em.getExporterHID();
                    }
                    // Entries with neither a mapping nor a local entity record are dropped;
                    // stepping idx back makes the loop look at the entry that moved into this
                    // slot.
                    if (remoteHID == 0 && !localEntityRecordExists(et.getChildID()))
                    {
                        if (Core.isServerSide())
                        {
                            Log.debug("ETL ERROR: drop following ET because no remote mapping found for mountpoint");
                        }
                        et.log();
                        fMergedETL.removeElementAt(idx);
                        idx--;
                    }
                    else //do not mount any top nodes - they are locals which are allready in the tree then
                    {
                        HidPath mountPath = et.getMountPath();
                        // An entry whose mount path starts at its own home HID is treated as local
                        // and not expanded.
                        if(mountPath != null && mountPath.getTopHid() == et.getHomeHID())
                        {
                            remoteHID = 0;
                        }

                        if (remoteHID != 0)
                        {
                            EntityTopologyList remoteList = getETL(remoteHID);
                            // On success the mount point is gone from idx and the remote entries
                            // sit at the end, so idx steps back. Example: [A, M] with M mapped to
                            // HID 7 becomes [A, R1, R2], and R1 is examined next.
                            if (insertRemoteSubtree(remoteList, remoteHID, et, idx, false))
                            {
                                idx--;
                            }
                        }
                    }
                }
            }
            fMergedETLIsValid = true;

            return fMergedETL;
        }
    }

    /**
     * Replaces the mount point at currentIdx by the remote subtree.
     * Returns true on success; otherwise the mount point stays and is marked as not mounted.
     */
    private boolean insertRemoteSubtree(EntityTopologyList remoteList, long remoteHID, EntityTopology et, int currentIdx,
        boolean logging
        )
    {
        // Returns false and leaves the mount point in place whenever the remote list or the
        // subtree is missing.
        boolean success = false;
        if (logging)
        {
            incrLogLevel();
            log("--- getETL remote ET list of " + Core.getHostNameDontLoad(remoteHID));
            incrLogLevel();
            remoteList.logFull();
            remoteList.logHash();
            decrLogLevel();
        }

        // A null or empty remote ETL counts as unreachable.
        if (remoteList != null && remoteList.size() > 0)
        {
            // The remote ETL's parent becomes the merged list, so remote changes reach the merged
            // list's listeners through invalidateParents.
            remoteList.setParent(fMergedETL);
            // Takes the remote subtree rooted at the mount point's child ID.
            EntityTopologyList rsub = remoteList.getChildrenFor(et.getChildID());
            if (logging)
            {
                log("--- getETL children for eid " + et.getChildID());
                incrLogLevel();
                if (rsub != null)
                {
                    rsub.log();
                }
                else
                {
                    log("ERROR: no children!");
                }
                decrLogLevel();
            }

            // The mount point is removed and each subtree entry appended at the end of the merged
            // list.
            if (rsub != null)
            {
                //our mounted entry will be replaced by the remote entries
                fMergedETL.removeElementAt(currentIdx);
                for (int rm = 0; rm < rsub.size(); rm++)
                {
                    EntityTopology ret = rsub.elementAt(rm);
                    if (logging)
                    {
                        log("getETL add remote ET at idx " + rm + " ret: " + ret);
                        incrLogLevel();
                        ret.log();
                        decrLogLevel();
                    }
                    if(rm == 0)
                    {
                        // Only the first subtree entry is cloned and given the mount point's
                        // parent ID, so it takes the mount point's place without altering the
                        // cached remote object.
                        ret = (EntityTopology)ret.createCloneInstance();
                        ret.setParentID(et.getParentID());
                        if (logging)
                        {
                            log("getETL: set ParentID to " + et.getParentID());
                        }
                    }
                    // Every appended entry records the remote HID as a mount point HID, and its
                    // path is offered to the HID path cache.
                    ret.addMountPointHID(remoteHID);
                    fMergedETL.addElement(ret);
                    addToHidPathCache(ret);
                }
                // The mount point object, already removed from the merged list, is flagged
                // mounted.
                et.setMounted(true);
                success = true;
            }
            else
            {
                // A subtree missing from the remote tree leaves the mount point in the merged
                // list, flagged not mounted.
                log("WARNING: entity " + et.getChildID() + " was not found in remote tree of " + Core.getHostNameDontLoad(
                    remoteHID) + " (was deleted?!)");
                et.setMounted(false);
            }
        }
        else
        {
            // An unreachable remote ETL marks the mount point not mounted and drops all data of
            // that HID except its ETL.
            log("ERROR: cannot access remote ETL on " + Core.getHostNameDontLoad(remoteHID) +
                ", automount was not successful yet");
            et.setMounted(false);
            removeAllDataExceptETL(remoteHID);
        }

        if (logging)
        {
            decrLogLevel();
        }
        return success;
    }

    private boolean localEntityRecordExists(int eid)
    {
        // Looks the entity ID up in the local HID's EntityList.
        EntityList el = (EntityList)get(getLocalhostHID(), "EntityList", null, null, false);
        return el.get(eid) != null;
    }

    /**
     * Records only the first path seen per target HID; later paths to the same HID are ignored.
     */
    private void addToHidPathCache(EntityTopology et)
    {
       HidPath hp = et.getMountPath();
       if(hp != null)
       {
           HidPath thp = (HidPath)fHidPathCache.get(hp.getTargetHid());
           if(thp == null)
           {
               fHidPathCache.put(hp.getTargetHid(), hp);
           }
       }
    }

    /**
     * Returns a copy of the cached HID path to the given HID, or null for the local host.
     */
    public HidPath getHidPath(long hid)
    {
        // HID 0 and the local HID have no path and give null.
        if(hid == 0 || hid == Core.getCache().getLocalhostHID() )
        {
            return null;
        }
        // A cached path is handed out as a new HidPath filled through copy; an unknown HID gets a
        // new path holding only that HID.
        HidPath hp = (HidPath)fHidPathCache.get(hid);
        HidPath newhp = null;
        if(hp != null)
        {
            newhp = (HidPath)Core.instantiate("HidPath");
            newhp.copy(hp);
        }
        else
        {
            newhp = (HidPath)Core.instantiate("HidPath");
            newhp.addHid(hid);
        }

        return newhp;
    }


    /**
     * Returns EntityMapping by exporter HID and remote entity id.
     */
    public EntityMapping getMapping(long hid, int remoteEid)
    {
        // Returns null for HID 0, the local HID or a non-positive remote ID.
        EntityMapping em = null;
        EntityMapping result = null;

        synchronized (fMappingMonitor)
        {
            if (hid != 0 && hid != getLocalhostHID() &&
                remoteEid > 0)
            {
                // While a mapping transaction is open, the clone is searched linearly, so mappings
                // created in that transaction are found too.
                if (fMappingClone != null)
                {
                    for (int i = 0; i < fMappingClone.size(); i++)
                    {
                        em = fMappingClone.elementAt(i);
                        if (getMappingKey(em.getExporterHID(), em.getRemotelEntityID()).equals(getMappingKey(hid, remoteEid)))
                        {
                            result = em;
                            break;
                        }
                    }
                }
                else
                {
                    // Otherwise a reverse table is built once from the cached mapping list;
                    // invalidateMappingCache clears it.
                    if (fReverseEntityMapping == null)
                    {
                        if (fEntityMappingList == null)
                        {
                            fEntityMappingList = (EntityMappingList)Core.getCache().get("EntityMappingList");
                        }
                        fReverseEntityMapping = new Hashtable();
                        log(" === getMapping build reverse mapping cache from: ");
                        incrLogLevel();
                        fEntityMappingList.log();
                        decrLogLevel();
                        for (int i = 0; i < fEntityMappingList.size(); i++)
                        {
                            em = fEntityMappingList.elementAt(i);
                            if (fReverseEntityMapping == null)
                            {
                                log("FATAL: fReverseEntityMapping == null");
                            }
                            else if (em == null)
                            {
                                log("FATAL: em at idx  " + i + " is null!");
                            }
                            else
                            {
                                fReverseEntityMapping.put(getMappingKey(em.getExporterHID(),
                                    em.getRemotelEntityID()), em);
                            }
                        }
                    }
                    // Keys are HID, "-" and remote ID: HID 42 with remote ID 7 gives "42-7".
                    result = (EntityMapping)fReverseEntityMapping.get(getMappingKey(hid, remoteEid));
                }
            }
        }

        return result;
    }

    /**
     * Returns EntityMapping by local entity id.
     */
    public EntityMapping getMapping(int localEid)
    {
        EntityMapping em = null;
        synchronized (fMappingMonitor)
        {
            // Non-positive local IDs give null without any lookup.
            if (localEid > 0)
            {
                // The open transaction's clone takes precedence over the cached list, as in the
                // remote lookup.
                if (fMappingClone != null)
                {
                    em = fMappingClone.get(localEid);
                }
                else
                {
                    if (fEntityMappingList == null)
                    {
                        fEntityMappingList = (EntityMappingList)Core.getCache().get("EntityMappingList");
                    }
                    em = fEntityMappingList.get(localEid);
                }
            }
        }
        return em;
    }


    /**
    * Mapping method called from GUI.
     * Returns false if camera is a remote one.
    */
    public boolean isCameraLocal(int eid)
    {
        // True means no mapping exists for this entity ID.
        return getMapping(eid) == null;
    }

    /**
    * Returns the correct HID for the object of central-type
    */
    public long getHID(int eid)
    {
        //todo - include mapping here?
        EntityMapping em = getMapping(eid);

        // A mapped entity belongs to its exporter HID; any other belongs to the local host.
        if (em != null)
        {
            return em.getExporterHID();
        }
        else
        {
            return getLocalhostHID();
        }
    }

    /**
     * Insert <b>remote</b> ET as a child to ET <b>mountPointGroup</b>.
     *
     * @param mountPointGroup				ET parent
     * @param remote 						ET child
     * @param tr 							Transaction object
     *
     *
     */
    public void mount(EntityTopology mountPointGroup, EntityTopology remote, Transaction tr)
    {
        log("mount STARTED to gruop");
        incrLogLevel();
        mountPointGroup.log();
        decrLogLevel();
        log("remote node:");
        incrLogLevel();
        remote.log();
        decrLogLevel();

        // The mapping caches are cleared and the cached EntityMappingList invalidated before the
        // topology changes.
        invalidateMappingCache();

        //invalidate cache
        EntityMappingList eml = (EntityMappingList)get("EntityMappingList");
        eml.invalidate();

        // The mount point's container ETL is locked in tr and cloned, and the new entry is added
        // to the clone only; nothing here commits tr.
        EntityTopologyList letl = (EntityTopologyList)mountPointGroup.getContainer();
        letl.lock(tr);
        EntityTopologyList cloneEtl = (EntityTopologyList)letl.clone(tr);

        // The new entry links the mount point's child ID as parent to the remote child ID, with
        // the mount point's home HID.
        EntityTopology newEt = (EntityTopology)Core.instantiate("EntityTopology");
        newEt.setParentID(mountPointGroup.getChildID());
        newEt.setChildID(remote.getChildID());
        newEt.setHomeHID(mountPointGroup.getHomeHID());

        cloneEtl.addElement(newEt);
        log("new ET added:");
        incrLogLevel();
        newEt.log();
        decrLogLevel();
    }


    /**
     * Returns merged ETL.
     */

    public EntityTopologyList getMergedETL()
    {
        // Returns the last built merged ETL without rebuilding; null before the first build.
        return fMergedETL;
    }

    private String getMappingKey(long hid, int remoteEid)
    {
        // Example: HID 42 and remote ID 7 give "42-7".
        return "" + hid + "-" + remoteEid;
    }


    /**
     * Returns the complete entity topology list, with filter of the <b>remoteHID</b>.
     *
     */
    public EntityTopologyList getETL(long remoteHID)
    {
        // Passes root ID 0, so the key stays null and the whole ETL of the HID is returned; a key
        // is used only when both HID and root ID are positive.
        return getETL(remoteHID, 0);
    }

    /**
     * Returns the complete entity topology list, with filter of the <b>remoteHID</b> and <b>rootEid</b>.
     *
     */

    private EntityTopologyList getETL(long remoteHID, int rootEid)
    {
        //todo - make sure that only CameraLists are inserted
        EntityTopologyList etl = (EntityTopologyList)Core.getCache().get(remoteHID,
            "EntityTopologyList", (remoteHID > 0 && rootEid > 0) ? String.valueOf(rootEid) : null, null, false);
        return etl;
    }

    //* ********************
    /**
     * Convertes local entity id to. the remote entity id.
     */
    public int mapLocalToRemote(int localEid)
    {
        // Starts at -1, the result for a positive ID without mapping.
        int remoteEid = -1;
        if (localEid > 0)
        {
            EntityMapping em = getMapping(localEid);

            if (em != null)
            {
                remoteEid = em.getRemotelEntityID();
            }
            else
            {
                log();
            }
        }
        else
        {
            // Non-positive IDs are passed through unchanged: 0 gives 0 and -5 gives -5.
            remoteEid = localEid;
        }

        return remoteEid;
    }

    /**
     * Convertes remote entity id to the local entity id.
     */
    public int mapRemoteToLocal(long remoteHID, int remoteEid, boolean createEnabled)
    {
        int localEid = -1;
        // Non-positive IDs pass through; HID 0 and the local HID give -1.
        if (remoteEid > 0)
        {
            if (remoteHID == 0)
            {
                Log.debug("mapRemoteToLocal: object with 0L home hid ");
                log();
            }
            else if (remoteHID != getLocalhostHID())
            {
                // An existing mapping gives its local entity ID.
                EntityMapping em = getMapping(remoteHID, remoteEid);
                if (em != null)
                {
                    localEid = em.getLocalEntityID();
                }
                else
                {
                    // Without a mapping and with creation allowed, the shared clone is opened and
                    // the lookup is repeated, because getMapping now searches the clone and
                    // another thread may have added the mapping there.
                    if (createEnabled)
                    {
                        //create mapping:
                        EntityMappingList mappingClone = getMappingClone();

                        em = getMapping(remoteHID, remoteEid); //again required for external parallel created
                        if (em == null)
                        {
                            // A null clone makes createMapping return -1.
                            localEid = createMapping(remoteHID, remoteEid, mappingClone);
                        }
                        else
                        {
                            localEid = em.getLocalEntityID();
                        }
                    }
                    else
                    {
                        Log.debug("ERROR: createEnabled == false and NO MAPPING found for HID: " +
                            remoteHID + " reid: " + remoteEid);
                    }
                }
            }
            else
            {
                Log.debug("NO MAPPING of local host : " + Core.getHostNameDontLoad(remoteHID));
            }
        }
        else
        {
            localEid = remoteEid;
        }

        return localEid;
    }


    /**
     * Called on the server.
     */
    private int createMapping(long rhid, int reid, EntityMappingList mappingClone)
    {
        synchronized (fMappingMonitor)
        {
            // A missing clone gives -1 with no mapping created.
            if (mappingClone == null)
            {
                log("FATAL createMapping: mappingClone == null");
                log();
                return -1;
            }
            EntityMapping em = null;
            em = (EntityMapping)Core.instantiate("EntityMapping");
            em.setRemoteEntityID(reid);
            em.setExporterHID(rhid);
            // The local ID comes from CommonService.getNextUniqueID("Camera"); -1 from it stops
            // the creation.
            int nextUniqueID = CommonService.getNextUniqueID("Camera"); //todo -- change to Entity!
            if (nextUniqueID == -1)
            {
                log("ERROR createMapping: cannot get UniqueID");
                return -1;
            }
            em.setLocalEntityID(nextUniqueID);

            // The mapping exists only in the clone until finalizeMapping commits the transaction.
            mappingClone.addElement(em);
            return em.getLocalEntityID();
        }
    }


    //**********************************************************************************************
    //***********************************/ID mapping related ********************************************
    //**********************************************************************************************

    /**
     * Returns the correct HID for the object of central-type
     */
    public long getHIDForID(IDType idType, int id)
    {
        //todo - include mapping here?
        IDMapping mapping = getIDMapping(idType, id);

        // A mapped ID belongs to its exporter HID; any other belongs to the local host.
        if (mapping != null)
        {
            return mapping.getExporterHID();
        }
        else
        {
            return getLocalhostHID();
        }
    }

    /**
     * Convertes local ID to. the remote ID.
     */
    public int mapLocalIDToRemoteID(IDType idType, int localID)
    {
        // -1 for a positive ID without mapping; non-positive IDs pass through unchanged.
        int remoteID = -1;
        if (localID > 0)
        {
            IDMapping mapping = getIDMapping(idType, localID);
            if (mapping != null)
            {
                remoteID = mapping.getRemoteID();
            }
            else
            {
                log();
            }
        }
        else
        {
            remoteID = localID;
        }

        return remoteID;
    }

    public IDMapping getIDMapping(IDType idType, int localID)
    {

        // Lookup by type and local ID; the clone of an open transaction takes precedence over the
        // cached list.
        IDMapping mapping = null;

        synchronized (fIDMappingMonitor)
        {
            if (localID > 0)
            {
                if (fIDMappingClone != null)
                {
                    mapping = fIDMappingClone.get(idType, localID);
                }
                else
                {
                    if (fIDMappingList == null)
                    {
                        fIDMappingList = (IDMappingList)Core.getCache().get("IDMappingList");
                    }

                    mapping = fIDMappingList.get(idType, localID);
                }
            }
        }

        return mapping;
    }

    /**
     * Convertes remote ID to the local ID.
     */
    public int mapRemoteIDToLocalID(IDType idType, long remoteHID, int remoteID, boolean createEnabled)
    {
        // Same rules as mapRemoteToLocal, applied per IDType: pass-through for non-positive IDs,
        // -1 for HID 0 or the local HID, creation only with createEnabled.
        int localID = -1;

        if (remoteID > 0)
        {
            if (remoteHID == 0)
            {
                Log.debug("mapRemoteToLocal: object with 0L home hid ");
                log();
            }
            else if (remoteHID != getLocalhostHID())
            {
                IDMapping em = getIDMapping(idType, remoteHID, remoteID);
                if (em != null)
                {
                    localID = em.getLocalID();
                }
                else
                {
                    if (createEnabled)
                    {
                        //create mapping:
                        IDMappingList mappingClone = getIDMappingClone();

                        // Checked again after the clone is opened, because a mapping created
                        // meanwhile is found through the clone.
                        em = getIDMapping(idType, remoteHID, remoteID); //again required for external parallel created
                        if (em == null)
                        {
                            localID = createIDMapping(idType, remoteHID, remoteID, mappingClone);
                        }
                        else
                        {
                            localID = em.getLocalID();
                        }
                    }
                    else
                    {
                        Log.debug("ERROR: createEnabled == false and NO MAPPING found for HID: " +
                            remoteHID + " rid: " + remoteID);
                    }
                }
            }
            else
            {
                Log.debug("NO MAPPING of local host : " + Core.getHostNameDontLoad(remoteHID));
            }
        }
        else
        {
            localID = remoteID;
        }

        return localID;
    }


    public IDMapping getIDMapping(IDType idType, long hid, int remoteEid)
    {
        IDMapping em = null;
        IDMapping result = null;

        synchronized (fIDMappingMonitor)
        {

            // A null type, HID 0, the local HID or a non-positive ID gives null.
            if (idType != null && hid != 0 && hid != getLocalhostHID() && remoteEid > 0)
            {
                // The clone is searched linearly, so mappings added in the open transaction are
                // visible.
                if (fIDMappingClone != null)
                {
                    for (int i = 0; i < fIDMappingClone.size(); i++)
                    {
                        em = fIDMappingClone.elementAt(i);
                        if (getMappingKey(em.getIDType(), em.getExporterHID(), em.getRemoteID()).equals(
                            getMappingKey(idType, hid, remoteEid)))
                        {
                            result = em;
                            break;
                        }
                    }
                }
                else
                {
                    // Otherwise the reverse map is built once from the cached IDMappingList and
                    // cleared by invalidateIDMappingCache.
                    if (fReverseIDMapping == null)
                    {
                        if (fIDMappingList == null)
                        {
                            fIDMappingList = (IDMappingList)Core.getCache().get("IDMappingList");
                        }
                        fReverseIDMapping = new HashMap<>();
                        log(" === getMapping build reverse mapping cache from: ");
                        incrLogLevel();
                        fIDMappingList.log();
                        decrLogLevel();
                        for (int i = 0; i < fIDMappingList.size(); i++)
                        {
                            em = fIDMappingList.elementAt(i);
                            if (fReverseIDMapping == null)
                            {
                                log("FATAL: fReverseIDMapping == null");
                            }
                            else if (em == null)
                            {
                                log("FATAL: em at idx  " + i + " is null!");
                            }
                            else
                            {
                                fReverseIDMapping.put(getMappingKey(em.getIDType(), em.getExporterHID(),
                                    em.getRemoteID()), em);
                            }
                        }
                    }

                    result = fReverseIDMapping.get(getMappingKey(idType, hid, remoteEid));
                }
            }
        }

        return result;
    }

    private String getMappingKey(IDType idType, long exporterHID, int remoteID)
    {
        // The enum constant's name, the HID and the ID joined with "-": HID 42 and ID 7 give
        // NAME-42-7, NAME being the constant's name.
        return idType.name() + "-" + exporterHID + "-" + remoteID;
    }

    public IDMappingList getIDMappingClone()
    {
        synchronized (fIDMappingMonitor)
        {
            // Lazily opens one silent transaction and clone shared by all callers until
            // finalizeMapping commits it; a failed start gives null.
            if (fIDMappingTransaction == null)
            {
                //start a transaction
                log("IDMappingClone: CREATED");
                Transaction tr = (Transaction)Core.instantiate("Transaction");

                tr.setSilent(true);

                Result res = Core.getCache().transaction(tr);
                if (res.getCode() != 0)
                {
                    log("getIDMappingClone: transaction FAILED");
                    res.log();
                    invalidateIDMappingCache();
                    return null;
                }
                fIDMappingTransaction = tr;

                //lock and clone mapping
                IDMappingList eml = (IDMappingList)Core.getCache().get("IDMappingList");
                // Marked as changed and fetched again before locking and cloning, as for entity
                // mappings.
                eml.markAsChanged();
                eml = (IDMappingList)Core.getCache().get("IDMappingList");
                eml.lock(fIDMappingTransaction);
                // Reverse lookups are cleared after cloning, so later lookups read the clone.
                fIDMappingClone = (IDMappingList)eml.clone(fIDMappingTransaction);

                invalidateIDMappingCache();
            }
            return fIDMappingClone;
        }
    }

    private void invalidateIDMappingCache()
    {
        synchronized (fIDMappingMonitor)
        {
            fReverseIDMapping = null;
            fIDMappingList = null;
        }
    }


    /**
     * Called on the server.
     */
    private int createIDMapping(IDType idType, long rhid, int rid, IDMappingList mappingClone)
    {
        // A missing clone gives -1 with no mapping created.
        synchronized (fIDMappingMonitor)
        {
            if (mappingClone == null)
            {
                log("FATAL createMapping: mappingClone == null");
                log();
                return -1;
            }
            IDMapping mapping = null;
            mapping = (IDMapping)Core.instantiate("IDMapping");
            mapping.setIDType(idType);

            // The local ID comes from the mapping's database accessor.
            int freeID = mapping.getDBAccessor().getNextID(mapping);

            mapping.setRemoteID(rid);
            mapping.setExporterHID(rhid);
            mapping.setLocalID(freeID);

            // The clone's next key is set one past the ID used: ID 15 becomes the local ID and 16
            // the next key.
            mappingClone.setNextKey(freeID + 1);
            mappingClone.addElement(mapping);
            return mapping.getLocalID();
        }
    }

//**********************************************************************************************
//***********************************  ********************************************
//**********************************************************************************************

    /**
     * If <b>hid</b> is 0 or local host, then loads browser application startup data.
     */
    private void preload(long hid)
    {
        // A failure to instantiate the request only logs and returns, leaving the table missing.
        BulkLoadData bld = null;
        try
        {
            bld = (BulkLoadData)Core.instantiate("BulkLoadData");
        }
        catch (Exception ex)
        {
            log("ERROR: " + ex);
            return;
        }

        // For HID 0 or the local HID six startup lists are requested by name; for any other HID
        // the request carries only the HID.
        if (hid == 0 || hid == getLocalhostHID())
        {
            bld.addDataName("HostList");
            bld.addDataName("ConfigurationList");
            bld.addDataName("DirectoryList");
            bld.addDataName("TimeZoneList");
            bld.addDataName("CustomerList");
            bld.addDataName("LanguageList");
        }
        bld.setHomeHID(hid);
        // The response data is a list of loaded objects that are stored below.
        Response resp = bld.send(null);
        log("------------- preload response:");
        resp.log();

        // A code of 7 causes exactly one resend; the second response is used whatever its code.
        if (resp.getCode() == 7)
        {
            resp = bld.send(null);
        }

        //local caching of result
        DistributedData dd;
        DistributedList dataList = (DistributedList)resp.getData();
        if (dataList != null)
        {
            for (int i = 0; i < dataList.size(); i++)
            {
                dd = (DistributedData)dataList.elementAt(i);

                // The first HostList gives the local HID through its home HID.
                if (!isKnownLocalHostHID() && dd instanceof HostList)
                {
                    setLocalhostHID(dd.getHomeHID());
                }
                // Always-from-database data is skipped, as everywhere else in the cache.
                if (!dd.getAllwaysFromDatabase())
                {
                    put(dd);
                }
                //an empty entity topology list ends the preload
                if (dd instanceof EntityTopologyList && ((EntityTopologyList)dd).size() == 0)
                {
                    // The first empty ETL ends the loop, so objects after it in the response are
                    // not stored.
                    return;
                }
            }
        }
        return;
    }

    /**
     * ETLs are emptied in place to keep their listeners; every other entry of the HID is removed;
     * then a silent notification for that HID is sent.
     */
    public void invalidateHIDcache(long hid)
    {
        Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
        if (hidCache != null)
        {
            Enumeration keys = hidCache.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                DistributedData dd = (DistributedData)hidCache.get(key);
                if (dd instanceof EntityTopologyList)
                {
                    ((EntityTopologyList)dd).setWriteEnable(true);
                    ((EntityTopologyList)dd).removeAllElements();
                    ((EntityTopologyList)dd).setWriteEnable(false);
                    //when removing all elements, the setModified checks if the list has set write enable.
                    //otherwise the Change listeners are not invalidated:
                    dd.invalidate();
                }
                else
                {
                    hidCache.remove(key);
                }
            }
            Transaction tr = (Transaction)Core.instantiate("Transaction");
            tr.setSilent(true);

            // collectAllChangedData then finds the invalidated ETLs, reloads them and sends them
            // out.
            Core.getCache().notifyOthersOnCacheChange(tr, null, hid, false);
        }
    }

    private void removeAllDataExceptAutomounted(long hid)
    {
        Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
        if (hidCache != null)
        {
            Enumeration keys = hidCache.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                DistributedData dd = (DistributedData)hidCache.get(key);
                // Auto-mounted entries stay; everything else of this HID is removed.
                if (dd != null && !dd.isAutoMounted())
                {
                    hidCache.remove(key);
                }
            }
        }
    }

    private void removeAllDataExceptETL(long hid)
    {
        log("removeAllDataExceptETL of HID " + hid);
        Hashtable hidCache = (Hashtable)fHIDCacheData.get(hid);
        if (hidCache != null)
        {
            Enumeration keys = hidCache.keys();
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                DistributedData dd = (DistributedData)hidCache.get(key);
                // ETLs stay so their listeners survive; all other entries of the HID are dropped.
                if (!(dd instanceof EntityTopologyList))
                {
                    log("removeAllDataExceptETL: remove " + dd.getDataName());
                    hidCache.remove(key);
                }
            }
        }
        else
        {
            log("removeAllDataExceptETL: no data in cache for HID " + hid);
        }
    }


    public int getServerServerTimeout()
    {
        // 20000 is the default, used when no SERVER_COMM_TIMEOUT entry exists or its value is not
        // a number.
        String tmps = "";
        int res = 20000;
        try
        {
            ConfigurationList cl = (ConfigurationList)Core.getCache().get("ConfigurationList");
            Configuration conf = (Configuration)cl.get("SERVER_COMM_TIMEOUT");
            if (conf != null)
            {
                tmps = conf.getValue();
                // The configured value is in seconds: "30" gives 30000.
                res = Integer.parseInt(tmps) * 1000; //value in config list is in seconds
            }
        }
        catch (NumberFormatException ex)
        {
            Log.debug("ERROR: bad SERVER_COMM_TIMEOUT string: " + tmps);
            res = 20000;
        }
        return res;
    }


    /*****************************************************************************
    *********************** synchronized commit support ***************************
    ******************************************************************************
     */
    public void addCommitListener(CommitListener cl)
    {
        // Duplicates are not checked, so one listener added twice is held twice.
        fCommitListeners.addElement(cl);
    }

    public void removeCommitListener(CommitListener cl)
    {
        fCommitListeners.remove(cl);
    }

    /**
     * Returns the live vector, not a copy.
     */
    public Vector<CommitListener> getCommitListeners()
    {
        return fCommitListeners;
    }


    /***********************************************************************************
    * Logs synchronisation messages if the synchronisation log flag is set.
    */
    private void logApplet(String txt)
    {
        // Prints only when Logger.isSet(64) holds, with a "CACHE: " prefix.
        if (Logger.isSet(64))
        {
            Log.debug("CACHE: " + txt);
        }
    }

    public int getNESOrigEid(int eid)
    {
        // TODO Scenario Editor should not use the NES logic

        if (eid < 1000000)
        {
            // IDs below 1000000 are returned unchanged without a lookup.
            return eid;
        }

        // Larger IDs are looked up as an Entity in the local HID table.
        Entity e = (Entity)get(Core.getCache().getLocalhostHID(), "Entity", eid);
        if (e != null)
        {
            // The entity's NES eid base is subtracted: eid 1000123 with base 1000000 gives 123; a
            // missing entity leaves the ID unchanged.
            return eid - e.getNESEidBase();
        }
        else
        {
            Log.debug("getNESOrigEid ERROR: no NES Eid found:" + eid);
        }
        return eid; //no change
    }

    public int getNESID(int eid)
    {
        // IDs below 1000000 give 0.
        if (eid < 1000000)
        {
            return 0;
        }

        Entity e = (Entity)get(Core.getCache().getLocalhostHID(), "Entity", eid);
        if (e != null)
        {
            // Larger IDs give the local entity's NES ID; a missing entity gives 0.
            return e.getNESID();
        }
        else
        {
            Log.debug("getNESID ERROR: no NES Eid found:" + eid);
        }
        return 0; //no change
    }

}
