package common.ddf;

import common.cache.HostList;
import common.data.EntityMapping;
import common.data.Host;
import common.ddf.commands.LoadData;
import common.utils.Logger;
import common.utils.OpenByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import server.utils.CommonService;

/**Base class for cached and routed data objects.
 * The entity id, the home HID and the modification stamp are transmitted by writeObject() and readObject().
 * Persistence is delegated to the DBAccessor through select(), insert(), update() and delete().
 */
public abstract class DistributedData extends Instantiable implements Routable {

    private long fHomeHID = 0;
    private boolean fWriteEnable = false;
    private boolean fCached = false;
    private boolean fIsClone = false;
    private boolean fValid = true;
    private boolean fChangeNotYetPropagated = false;
    private Result fLoadResult;
    private Vector<ChangeListener> fChangeListeners;

    private long fModificationStamp;

    private DistributedList fContainer;

    /**
     * stamp to acknowledge lock validity (used to refresh a lock)
     */
    private long fLockRefreshStamp = 0;

    /**
     * the cloned instance
     * owner reference
     */
    private DistributedData fClone;

    /**
     * true if the object is mounted to the DOM
     */
    private boolean fIsMounted = true;

    /**
     * the cluster id of the node from where this object originated
     * We are caching the cid because the lookup of the cid for the leid is expensive.
     * The problem is that we might have to perform this lookup before the cachable is
     * added to the cache. In that case we have no possibility to determine the cid
     * of the node to which this cachable belongs. In this situation the cluster id is set to
     * the value 1. The next time the cluster id is asked it will be recalculated unless
     * it is marked as unmounted object in which case we do not save the value.
     */
    private int fClusterID = -1;

    /**
     * should be set if a DD object is only used in combination with the entitySubSelect method.
     * Key only means that only the leid of the object will be transported. The method entitySubSelect
     * makes sure to include the whole entity from the home CAT if the whole object is needed.
     */
    private boolean fShouldTransportKeyOnly = false;

    /**
     * true if object has already been locked by this or another transaction.
     * This flags has nothing to do with a db lock.
     */
    private boolean fIsLocked = false;


    /**get the key
     * The key is getting used for constructing the header section 
     * Important : a deflate and inflate(readObject/writeObject) will always return the complete key
     * @return String
     */
    public abstract String getKey();

    /**set the key
     * Important : a deflate and inflate(readObject/writeObject) will always set the complete key
     * @param key
     */
    public abstract void setKey(String key);


    /**
     * By default an instance is not persistent data.
     */
    public DistributedData() {
        this(false);
    }

    public DistributedData(boolean isPersistentData) {
        fIsPersistentData = isPersistentData;
        // The stamp starts as the creation time; copyInstance and readObject overwrite it.
        setModificationStamp(System.currentTimeMillis());
    }

    /**
     * return the isLocked flag
     * this flag has nothing to do with the dbLock
     *
     * @return boolean
     */
    public boolean isLocked() {
        return fIsLocked;
    }

    public void setLocked(boolean m) {
        fIsLocked = m;
    }


    /**
     * do this object represent that actual object in
     * the DOM or should it be ignored
     *
     * @return
     */
    public boolean isMounted() {
        return fIsMounted;
    }

    /**
     * set if the object is real part of the DOM or is just a tempoary or clone object
     *
     * @param m
     */
    public void setMounted(boolean m) {
        fIsMounted = m;
    }

    /**
     * is the object marked as key bean ?
     * @return boolean flag
     */
    public boolean isTransportKeyOnly() {
        return fShouldTransportKeyOnly;
    }

    /**
     * set if the object should truely transported or just key values
     *
     * @param b
     */
    public void setTransportKeyOnly(boolean b) {
        fShouldTransportKeyOnly = b;
    }

    /** lock object only for the duration of a transaction
     * @param owner Transaction
     * @return Result
     */
    public Result lock(Transaction owner) {
        return Core.getCache().lock(this, 0, owner);
    }

    /** lock object only for the duration of a transaction
     * @param owner Transaction
     * @return Result
     */
    public Result lock(Transaction owner, int retryCount, int retryInterval) {
        return Core.getCache().lock(this, 0, owner, retryCount, retryInterval);
    }

    public void addListener(ChangeListener lis) {
        log(" add listener: " + lis);

        // The list is created on first add, so getChangeListeners returns null until then. A
        // listener that is already present (by equals) is not added twice.
        if (fChangeListeners == null) {
            fChangeListeners = new Vector<ChangeListener>();
        }

        if (fChangeListeners.indexOf(lis) == -1) {
            fChangeListeners.addElement(lis);
        }
    }

    public void removeListener(ChangeListener lis) {
        log(" remove listener: " + lis);

        if (fChangeListeners == null) {
            return;
        }

        int idx = fChangeListeners.indexOf(lis);
        if (idx != -1) {
            fChangeListeners.removeElementAt(idx);
        }
    }

    public Vector getChangeListeners() {
        return fChangeListeners;
    }

    public void setChangeListeners(Vector<ChangeListener> lis) {
        fChangeListeners = lis;
    }

    /**
     * Load update from home CAT
     * @param doNotUseLocalHIDCache - do not use local cache instances,force reload from source instance
     * @return Result
     */
    public Result loadFromHomeCache(boolean doNotUseLocalHIDCache) {
        LoadData ld = null;
        try {
            // If LoadData cannot be created, nothing is sent and a result with code 7 is returned.
            ld = (LoadData) Core.instantiate("LoadData");
        } catch (Exception ex) {
            log("ex: " + ex);
            Result res = new Result();
            res.setCode(7);
            return res;
        }
        ld.setData(this);

        if (doNotUseLocalHIDCache) {
            ld.setFlags(1L);
        }

        if (Core.mustBeLogged(getDataName())) {
            log("LoadFromHomeCache request: ");
            ld.log();
        }

        Response resp = (Response) Core.instantiate("Response");
        resp.setData(this);

        ld.send(resp);

        if (Core.mustBeLogged(getDataName())) {
            log("LoadFromHomeCache response: ");
            resp.log();
        }

        return resp.getResult();
    }

    protected void checkWrite() {
        // A write to a cached object that is not write-enabled is only logged; the write itself
        // still happens.
        if (fCached && !fWriteEnable) {
            log("Write attempt on a cached object name: " + getDataName() + " key: " + getKey());

            if (Core.isServerSide()) {
                log(CommonService.getStackTrace(new Exception("cache write violation")));
            }
        }
    }

    protected void setWriteEnable(boolean b) {
        fWriteEnable = b;
    }

    private Transaction fLocker;

    public void setLocker(Transaction locker) {
        fLocker = locker;
    }

    public Transaction getLocker() {
        return fLocker;
    }


    public void setLockRefreshStamp(long st) {
        fLockRefreshStamp = st;
    }

    public long getLockRefreshStamp() {
        return fLockRefreshStamp;
    }

    public void setCached(boolean b) {
        fCached = b;
    }

    public boolean isCached() {
        return isCached(true);
    }

    /**
     * DO NOT OVERWRITE THIS OBJECT - TREE WALKER !!!!!
     *
     * @return
     */
    protected boolean isCached(boolean checkContainer) {
        // The container is checked with checkContainer false, so only one level is walked: a
        // container's own container is never consulted.
        if (getContainer() != null && checkContainer && getContainer().isCached(false)) {
            return true;
        }

        return fCached;
    }

    public void markAsClone() {
        fIsClone = true;
    }

    public boolean isClone() {
        return fIsClone;
    }

    public Result getLoadResult() {
        return fLoadResult;
    }

    public void setLoadResult(Result res) {
        fLoadResult = res;
    }

    /**
     * The clone is created once and reused. dataCloned is reported only on first creation, and
     * later calls return the same clone whatever transaction is passed.
     */
    public synchronized DistributedData clone(Transaction tr) {
        if (fClone == null) {
            fClone = createCloneInstance();
            Core.getCache().dataCloned(this, tr);
        }
        return fClone;
    }

    public DistributedData createCloneInstance() {
        // The clone shares this object's container reference.
        DistributedData copiedInstance = copyInstance();
        copiedInstance.setContainer(getContainer());
        copiedInstance.markAsClone();
        return copiedInstance;
    }

    public DistributedData copyInstance() {
        return copyInstance(0);
    }

    /**
     * The copy is a writeObject/readObject round trip, so it holds what this class writes. Home
     * HID, stamp and load result are then set directly. A newEid of 0 or less keeps the streamed
     * entity id. On IOException the copy is still returned, possibly only partly filled.
     */
    public DistributedData copyInstance(int newEid) {
        DistributedData instance = (DistributedData) Core.instantiate(getDataName());

        OpenByteArrayOutputStream obaos = new OpenByteArrayOutputStream(1024);

        try {
            DataOutputStream oos = new DataOutputStream(obaos);
            this.writeObject(oos);
            oos.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(obaos.getBuffer());
            DataInputStream dis = new DataInputStream(bais);

            instance.readObject(dis);
            instance.setHomeHID(getHomeHID());
            instance.setModificationStamp(getModificationStamp());
            instance.setLoadResult(getLoadResult());

            if (newEid > 0) {
                instance.setEntityID(newEid);
            }
        } catch (IOException ex) {
             log("FATAL ERROR copyInstance: " + getDataName() + " " + Core.getStackTrace(ex));
        }

        return instance;
    }

    /**
     * get the clone of the data object
     *
     * @return
     */
    public synchronized DistributedData getClone() {
        return fClone;
    }

    /**
     * set the clone of the data object
     *
     * @param clone
     */
    public synchronized void setClone(DistributedData clone) {
        fClone = clone;
    }

    /**get home HID for this data instance
     * @return long
     */
    public long getHomeHID() {
        return fHomeHID;
    }

    /**set home HID for this data instance
     * the values has to be transmitted as a part of deflate/inflate(writeObject/readObject)
     * @param hid long
     */
    public void setHomeHID(long hid) {
        fHomeHID = hid;
    }

    /**
     * get the cluster id of the node where this instance did originate from
     * if the node is not able to determine the cid it will return 1
     * and write that information in the cacheable object.
     *
     * @return int
     */
    public int getClusterID() {
        // -1 means not yet determined. The fallback value 1 is stored only for mounted objects. An
        // unmounted object with no mapping returns 1 on every call while fClusterID stays -1, so
        // the lookup is repeated each time.
        int retClusterID = fClusterID;

        // check the cluster id if it is not already set
        if (fClusterID == -1) {
            // determine the cid of the exporter
            EntityMapping em = Core.getCache().getMapping(getEntityID());

            if (em != null) {
                HostList hl = Core.getCache().getHostList();

                Host h = hl.getHost(em.getExporterHID());

                if (h != null) {
                    retClusterID = h.getCID();
                    fClusterID = retClusterID;
                } else {
                    retClusterID = 1;

                    // if the object is part of the DOM
                    // write the cid to the object
                    if (isMounted()) {
                        fClusterID = retClusterID;
                    }

                    log("ERROR: no host entry found for hid: " + em.getExporterHID() + " return cid: 1");
                }
            } else {
                retClusterID = 1;

                // if the object is part of the DOM
                // write the cid to the object
                if (isMounted()) {
                    fClusterID = retClusterID;
                }
            }
        }
        return retClusterID;
    }

    /**
     * ignores the given id and sets the cluster id to 1
     *
     * @param id
     */
    @Deprecated
    public void setClusterID(int id) {
		// The argument is ignored. After this call getClusterID returns 1 without any lookup.
		fClusterID = 1;
    }

    /**compare two instances by serialization
     * @param oth DistributedData
     * @return boolean - streams are equal
     */
    public boolean equalsByStream(DistributedData oth) {
        OpenByteArrayOutputStream thisObaos = new OpenByteArrayOutputStream(1024);
        OpenByteArrayOutputStream otherObaos = new OpenByteArrayOutputStream(1024);

        try {
            DataOutputStream thisOos = new DataOutputStream(thisObaos);
            this.writeObject(thisOos);
            thisOos.close();

            DataOutputStream otherOos = new DataOutputStream(otherObaos);
            oth.writeObject(otherOos);
            otherOos.close();

            byte thisStream[] = thisObaos.getBuffer();
            byte otherStream[] = otherObaos.getBuffer();
            // Streams of different length are unequal. Only the first size() bytes are compared,
            // since the buffers can be longer than what was written. An IOException also yields
            // false.
            if (thisObaos.size() == otherObaos.size()) {
                int size = otherObaos.size();
                for (int i = 0; i < size; i++) {
                    if (thisStream[i] != otherStream[i]) {
                        return false;
                    }
                }

                return true;
            }
        } catch (IOException ex) {
            log("FATAL ERROR clone: " + getDataName() + " " + ex);
        }

        return false;
    }

    public void invalidate() {
        fValid = false;
    }

    public boolean isValid() {
        return fValid;
    }

    public boolean changeNotYetPropagated() {
        return fChangeNotYetPropagated;
    }

    public void changeNotYetPropagated(boolean b) {
        fChangeNotYetPropagated = b;
    }

    public void setModificationStamp(long stamp) {
        fModificationStamp = stamp;
    }

    public long getModificationStamp() {
        return fModificationStamp;
    }

    public String toString() {
        String result = getSimpleID() + "\n";
        result += " eid:" + getEntityID() + " key:" + getKey();
        if (this instanceof CachedDataList) {
            result += " FilterKeyData:" + ((CachedDataList)this).getFilterKeyData();
        }
        if (fCached) {
            result += "\tCACHED\n";
        }
        if (isClone()) {
            result += "\tCLONE\n";
        }
        return result;
    }

    private String getSimpleID() {
        return getClass().getSimpleName() + " hc:" + hashCode();
    }

    public void log() {
        // Logs only when log level 4 is set.
        if (Logger.isSet(4)) {
            log(">>> HID: " + getHomeHID() + " Stamp: " + getModificationStamp());

            if (getEntityID() > 0) {
                String logtxt = "";
                if (fParent != null) {
                    logtxt += "PAR: " + fParent + " ";
                }

                if (fContainer != null) {
                    logtxt += "CON: " + fContainer + " ";
                }

                if (fCached) {
                    logtxt += "CACHED";
                }

                log(logtxt);
            }

            if (isClone()) {
                log("*** CLONE INSTANCE***");
            }
        }
    }

    public void setContainer(DistributedList cont) {
        // Only CachedDataList containers are kept;
        // other (normal) lists cannot be strong references
        if (cont == null || cont instanceof CachedDataList) {
            fContainer = cont;
        }
    }

    public DistributedList getContainer() {
        DistributedList cont = fContainer;

        // No container on an unmounted object? Create a dummy one
        // to prevent null pointer exceptions
        if (cont == null && !isMounted()) {
            cont = Core.newDistributedList();
            cont.setMounted(false);

            log("!!!!! DUMMY CONTAINER CREATED for " + this.getDataName() + " container: " + cont.getDataName()
                + "\n" + Core.getStackWithForcedCrash());
        }

        return cont;
    }

    protected Vector getClientsVector() {
        return new Vector<DistributedData>();
    }

    public abstract Vector getChildren();

    public abstract void resetChildren();

    private int fEntityID = -1;
    private DistributedData fParent = null; // host parent - an object instance
    private DBAccessor fDBAccessor;

    /**
     * The host entity parent object in which this object is an attribute.
     * The parent is allways the actual owner of this object.
     * It is used whereas the container is an ETL with a transient information
     * like an error code set by the Result bean.
     */
    public DistributedData getParent() {
        return fParent;
    }

    public void setParent(DistributedData dd) {
        // Passing null clears the parent.
        if (dd == null) {
            log("");
            fParent = null;
            return;
        }

        // A clone is never accepted as parent. Otherwise the parent is set only if it is cached or
        // is the merged ETL; any other value leaves the old parent in place.
        if (dd.isClone()) {
            log("data is clone, DO NOT set parent!");
            return;
        }

        if (dd.isCached() || dd == Core.getCache().getMergedETL()) {
            fParent = dd;
        }
    }

    protected void setLocalEntityID(int value) {
        // Every entity id change goes through checkWrite, which only logs violations.
        checkWrite();
        fEntityID = value;
    }

    protected int getLocalEntityID() {
        return fEntityID;
    }

    public void setEntityID(int value) {
        setLocalEntityID(value);
    }

    public int getEntityID() {
        return getLocalEntityID();
    }

    protected void copyFrom(DistributedData from) {
        // Only the entity id, home HID and stamp are copied; flags, listeners and container are
        // not.
        setLocalEntityID(from.getLocalEntityID());

        setHomeHID(from.getHomeHID());
        setModificationStamp(from.getModificationStamp());
    }

    /**
     * resets the children after a child was replaced in the cache
     * @param oldChild
     */
    public void childReplacedInChache(DistributedData oldChild) {
        // oldChild is not used; all children are reset.
        resetChildren();
    }

    /**
     * called when this object was replaced by newData;
     * the children are reparented to newData
     */
    public void replacedBy(DistributedData newData) {
        // Each child is pointed at newData. setParent applies the same rules as elsewhere, so a
        // clone, or an uncached newData that is not the merged ETL, leaves a child's parent
        // unchanged.
        Vector children = getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                DistributedData child = (DistributedData) children.elementAt(i);
                child.setParent(newData);
            }
        }
    }

    private boolean fIsPersistentData = false;

    public boolean isPersistentData() {
        return fIsPersistentData;
    }

    public Result select(DistributedList dl) {
        Result res = null;
        // Without a DBAccessor, select, insert, update and delete only log and return null.
        if (fDBAccessor == null) {
            log("FATAL ERROR: load called for non-Core instance of " + getClass().getName());
        } else {
            // Write is enabled only around the accessor call, so the accessor can fill a cached
            // instance without checkWrite logging it.
            setWriteEnable(true);
            res = fDBAccessor.select(this, dl);
            setWriteEnable(false);
        }
        return res;
    }

    public Result insert() {
        if (fDBAccessor == null) {
            log("FATAL ERROR: save called for non-Core instance of " + getClass().getName());
            return null;
        }
        return fDBAccessor.insert(this);
    }

    public Result update() {
        if (fDBAccessor == null) {
            log("FATAL ERROR: save called for non-Core instance of " + getClass().getName());
            return null;
        }
        return fDBAccessor.update(this);
    }

    public Result delete() {
        if (fDBAccessor == null) {
            log("FATAL ERROR: delete called for non-Core instance of " + getClass().getName());
            return null;
        }
        return fDBAccessor.delete(this);
    }

    public void setDBAccessor(DBAccessor dba) {
        fDBAccessor = dba;
    }

    public DBAccessor getDBAccessor() {
        return fDBAccessor;
    }

    ///////////////////////////////////////////////////////////////////////////////////////Serializable
    public void writeObject(DataOutputStream out) throws IOException {
        // Base wire format is an int entity id, a long home HID and a long stamp: 4 + 8 + 8 = 20
        // bytes. readObject must read the same fields in the same order.
        out.writeInt(fEntityID);
        out.writeLong(fHomeHID);
        out.writeLong(fModificationStamp);
    }

    public void readObject(DataInputStream in) throws IOException {
        fEntityID = in.readInt();
        fHomeHID = in.readLong();
        fModificationStamp = in.readLong();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////Routable

    public void convertToLocal(boolean createEnabled) {
        // The entity id is replaced by the local id mapped from the home HID and the remote id.
        // createEnabled is passed on to the mapping.
        setEntityID(Core.getCache().mapRemoteToLocal(getHomeHID(), getEntityID(), createEnabled));
    }

    public void convertToRemote() {
        int reid = Core.getCache().mapLocalToRemote(getEntityID());

        // If no remote id is found, the local id is kept. The error is logged only for a positive
        // local id, so an unset id (-1) passes silently.
        if (reid > 0) {
            setEntityID(reid);
        } else if (getEntityID() > 0) {
            log("!!!!!!!!!!!! ERROR: no reid found for leid " + getEntityID());
        }
    }

    public boolean getAllwaysFromDatabase() {
        return false;
    }

    public boolean isAutoMounted() {
        return false;
    }

    public boolean entitySubSelectUsed() {
        return false;
    }
}
