package common.ddf;

import common.cache.EntityTopologyList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DistributedList<T extends Instantiable & Routable> extends DistributedData
    implements Routable, Iterable<T> {
  private static final Logger LOGGER = LoggerFactory.getLogger(DistributedList.class.getCanonicalName());

  // Holds all elements, including duplicates and elements without a key.
  private List<T> fList;
  // Maps getKey() to its element. A later element with the same key replaces the earlier one here,
  // but both stay in fList.
  private Map<String, T> fHash;
  protected boolean fDebug = false;
  // Bit flags, so they can be OR-ed before being passed to lock(); FOR_DELETE | FOR_INSERT is 3.
  public static final int FOR_DELETE = 1;
  public static final int FOR_INSERT = 2;
  public static final int LOCK_ALL = 4;
  // Created on the first clone(Transaction) call and returned unchanged by later calls.
  private DistributedList<T> fClone;

  public DistributedList() {
    fList = new Vector<>();
    fHash = new Hashtable<>();
    fClone = null;
  }

  public void setDebug(boolean d) {
    fDebug = d;
  }

  @Override
  public Vector getChildren() {
    return null;
  }

  @Override
  public void resetChildren() {
  }

  // The null check matters because Hashtable.get(null) throws NullPointerException.
  public DistributedData get(String key) {
    if (key != null) {
      return (DistributedData) (fHash.get(key));
    }
    return null;
  }

  // Looks up the decimal form of id, so 42 finds only an element whose key is exactly "42".
  public T get(int id) {
    return fHash.get(String.valueOf(id));
  }

  /**
   * You should do list.lock before you use the elements of a distributed list!
   */
  public Collection<T> elements() {
    // Live view of fHash, so elements without a key are not included, and the order is not the
    // list order.
    return fHash.values();
  }

  public Set<String> keys() {
    return fHash.keySet();
  }

  public Stream<T> stream() {
    return StreamSupport.stream(spliterator(), false);
  }

  /**
   * lock
   *
   * @param owner Transaction [  in]
   * @param flags int            [  in]
   * @return Result
   */
  public Result lock(Transaction owner, int flags) {
    return Core.getCache().lock(this, flags, owner);
  }

  /**
   * lock
   *
   * @param owner         Transaction [  in]
   * @param flags         int            [  in]
   * @param retryCount    int            [  in]
   * @param retryInterval int            [  in]
   * @return Result
   */
  public Result lock(Transaction owner, int flags, int retryCount, int retryInterval) {
    return Core.getCache().lock(this, flags, owner, retryCount, retryInterval);
  }

  // A displaced entry with the same key is detached from this container but stays in fList.
  public boolean addElement(T obj) {
    checkWrite();
    if (obj instanceof DistributedData) {
      String key = ((DistributedData) obj).getKey();
      if (key != null) {
        Object ro = fHash.put(key, obj);
        if (ro != null && ro instanceof DistributedData) {
          ((DistributedData) ro).setContainer(null);
        }
      }
    }
    // The element is appended even when it has no key or is not DistributedData.
    fList.add(obj);
    return true;
  }

  /**
   * Only removes from list. Does NOT remove from cache!
   *
   * @param index int [  in]
   * @return Instantiable
   */
  public Instantiable removeElementAt(int index) {
    checkWrite();
    // An out-of-range index throws here, before either structure is changed.
    Instantiable elem = fList.get(index);
    if (elem instanceof DistributedData) {
      String key = ((DistributedData) elem).getKey();
      if (key != null) {
        // Removes whatever fHash holds for this key, which may be a different element that has the
        // same key.
        Object ro = fHash.remove(key);
        if (ro != null && ro instanceof DistributedData) {
          ((DistributedData) ro).setContainer(null);
        }
      } else if (this instanceof EntityTopologyList) {
        Core.printStack("removeElementAt NO KEY");
        log("index: " + index);
      }
    }
    // Calls the int overload, so removal is by position, not by equals().
    fList.remove(index);
    return elem;
  }

  public void insertElementAt(T obj, int index) {
    checkWrite();
    if (obj instanceof DistributedData) {
      String key = ((DistributedData) obj).getKey();
      if (key != null) {
        Object ro = fHash.put(key, obj);
        if (ro != null && ro instanceof DistributedData) {
          ((DistributedData) ro).setContainer(null);
        }
      } else if (this instanceof EntityTopologyList) {
        Core.printStack("insertElementAt " + index + " NO KEY ");
        obj.log();
      }
    }
    fList.add(index, obj);
  }

  /**
   * Only removes from list. Does NOT remove from cache!
   *
   * @param obj Instantiable [  in]
   * @return boolean
   */
  public boolean removeElement(Instantiable obj) {
    checkWrite();
    if (obj instanceof DistributedData) {
      String key = ((DistributedData) obj).getKey();
      if (key != null) {
        Object ro = fHash.remove(key);
        if (ro != null && ro instanceof DistributedData) {
          ((DistributedData) ro).setContainer(null);
        }
      } else if (this instanceof EntityTopologyList) {
        Core.printStack("removeElement NO KEY");
        obj.log();
      }
    }
    // Removes only the first element that is equal to obj.
    return fList.remove(obj);
  }

  /**
   * removeElementByID
   *
   * @param id int [  in]
   */
  public void removeElementByID(int id) {
    // Finds the element by its decimal key, so elements without a key cannot be removed this way.
    T distributedData = get(id);
    if (distributedData != null) {
      removeElement(distributedData);
    }
  }

  /**
   * Only removes from list. Does NOT remove from cache!
   */
  public void removeAllElements() {
    checkWrite();
    fHash.clear();
    for (Object ro : fList) {
      if (ro != null && ro instanceof DistributedData) {
        ((DistributedData) ro).setContainer(null);
      }
    }
    fList.clear();
  }

  /**
   * Removes all elements from this list and adds them to a new list.
   * This is necessary as the elements are stored in a Hashtable with their keys and this is invalid if an instance
   * gets modified directly.
   *
   * @return List of copies of this lists elements
   */
  public List<DistributedData> removeAllElementsForModification() {
    // Removing from index 0 one element at a time drops each key from fHash. The caller gets
    // copies, and elements that are not DistributedData are logged and lost.
    List<DistributedData> list = new ArrayList<>();
    while (!isEmpty()) {
      Instantiable element = removeElementAt(0);
      if (!(element instanceof DistributedData)) {
        LOGGER.error("Invalid usage of removeAllElementsForModification.");
        continue;
      }
      list.add(((DistributedData) element).copyInstance());
    }
    removeAllElements();
    return list;
  }

  /**
   * Adds elements to this list (used after a modification in the returned list from removeAllElementsForModification()
   *
   * @param elements List of entries to add to this list
   */
  public void addAllElementsAfterModification(List<T> elements) {
    // Goes through addElement so that keys are read again after the caller's changes.
    for (T distributedData : elements) {
      addElement(distributedData);
    }
  }

  /**
   * setElementAt
   *
   * @param obj   Instantiable [  in]
   * @param index int          [  in]
   */
  public void setElementAt(T obj, int index) {
    checkWrite();
    T old = fList.get(index);
    if (old instanceof DistributedData) {
      String oldKey = ((DistributedData) old).getKey();
      if (oldKey != null && fHash.remove(oldKey, old)) {
        ((DistributedData) old).setContainer(null);
      }
    }
    if (obj instanceof DistributedData) {

      String key = ((DistributedData) obj).getKey();

      if (key != null) {
        Object ro = fHash.put(key, obj);
        if (ro != null && ro instanceof DistributedData) {
          ((DistributedData) ro).setContainer(null);
        }
      } else if (this instanceof EntityTopologyList) {
        Core.printStack("setElementAt " + index + " NO KEY ");
        obj.log();
      }
    }
    fList.set(index, obj);
  }

  /**
   * Only removes from list. Does NOT remove from cache!
   */
  public void clear() {
    removeAllElements();
  }

  // Registers the keys of c first, then appends c's raw list. Returns true only when c had at
  // least one element.
  public boolean addAll(DistributedList<T> c) {
    checkWrite();
    T obj = null;
    for (int i = 0; i < c.size(); i++) {
      obj = c.elementAt(i);
      if (obj instanceof DistributedData) {

        String key = ((DistributedData) obj).getKey();

        if (key != null) {
          Object ro = fHash.put(key, obj);
          if (ro != null && ro instanceof DistributedData) {
            ((DistributedData) ro).setContainer(null);
          }
        } else if (this instanceof EntityTopologyList) {
          Core.printStack("addAll NO KEY");
          obj.log();
        }
      }
    }
    boolean copied = false;
    for (int i = 0; i < c.getList().size(); i++) {
      fList.add(c.getList().get(i));
      copied = true;
    }
    return copied;
  }

  public int size() {
    return fList.size();
  }

  public boolean isEmpty() {
    return fList.isEmpty();
  }

  public boolean contains(Instantiable elem) {
    return fList.contains(elem);
  }

  public int indexOf(Instantiable elem) {
    return fList.indexOf(elem);
  }

  public int lastIndexOf(Instantiable elem) {
    return fList.lastIndexOf(elem);
  }

  public T elementAt(int index) {
    return fList.get(index);
  }

  /**
   * clone
   *
   * @param tr Transaction [  in]
   * @return DistributedData
   */
  public synchronized DistributedData clone(Transaction tr) {
    if (fClone == null) {
      // The clone gets new containers that hold the same element objects. It is synchronized so
      // that only one clone is made and the cache is notified once.
      fClone = (DistributedList) Core.instantiate(getDataName());
      fClone.setList(new Vector<>(fList));
      fClone.setHash(new Hashtable<>(fHash));
      fClone.setHomeHID(getHomeHID());
      fClone.setModificationStamp(getModificationStamp());
      fClone.markAsClone();
      Core.getCache().dataCloned(this, tr);
    }
    return fClone;
  }

  public DistributedList copyInstance() {
    return copyInstance(0);
  }

  /**
   * copyInstance
   *
   * @param newEid int [  in]
   * @return DistributedList
   */
  public DistributedList copyInstance(int newEid) {
    // While this flag is set, writeObject writes zero elements and then clears the flag. The
    // elements are copied one by one below.
    setTransportKeyOnly(true);
    DistributedList copy = (DistributedList) super.copyInstance(newEid);
    try {
      for (int i = 0; i < size(); i++) {

        if (elementAt(i) instanceof DistributedData) {
          DistributedData dd = (DistributedData) elementAt(i);
          DistributedData ddCopy = dd.copyInstance();

          // The default newEid of 0 keeps each copy's entity ID; only positive values replace it.
          if (newEid > 0) {
            ddCopy.setEntityID(newEid);
          }

          copy.addElement(ddCopy);
        } else {
          copy.addElement(elementAt(i));
        }
      }
    } catch (Throwable ex) {
      // On any failure the copy, possibly only partly filled, is still returned.
      LOGGER.error("copyInstance:", ex);
    }
    return copy;
  }

  /**
   * getClone
   *
   * @return DistributedData
   */
  public synchronized DistributedData getClone() {
    return fClone;
  }

  /**
   * setClone
   *
   * @param clone DistributedList [  in]
   */
  public synchronized void setClone(DistributedList clone) {
    fClone = clone;
  }

  @Override
  public void writeObject(DataOutputStream out) throws IOException {
    super.writeObject(out);
    int len = fList.size();
    // Key-only transport applies to a single write, because the flag is reset immediately.
    if (isTransportKeyOnly()) {
      len = 0;
      setTransportKeyOnly(false);
      log("TRANSPORT KEY ONLY!");
    }
    // Wire format: an int count, then for each element its data name as UTF followed by its own
    // body. readObject relies on this order.
    out.writeInt(len);
    for (int i = 0; i < len; i++) {
      Instantiable d = fList.get(i);
      out.writeUTF(d.getDataName());
      d.writeObject(out);
    }
  }

  @Override
  public void readObject(DataInputStream in) throws IOException {
    super.readObject(in);
    String dataName = null;
    int count = 0;
    // Existing content is discarded before the stream contents are added.
    removeAllElements();
    count = in.readInt();
    for (int i = 0; i < count; i++) {
      dataName = in.readUTF();

      // create a local object of the transmitted type
      T data = Core.<T>instantiate(dataName);

      if (data != null) {
        data.readObject(in);
        addElement(data);
        // The container is set after addElement, so it points at this list.
        if (data instanceof DistributedData) {
          ((DistributedData) data).setContainer(this);
        }
      }
    }
  }

  @Override
  public String toString() {
    return toString(0);
  }

  // Nested lists are printed recursively one level deeper. Other elements are printed only when
  // fDebug is set.
  public String toString(int level) {
    String result = "";
    try {
      result += getTab(level) + " LIST of " + getContainedName() + " " +
          fList.size() + " elements from " +
          (!getDataName().startsWith("Host") ?
              Core.getHostNameDontLoad(getHomeHID()) :
              "HostListRequest");
      result += " eid:" + getEntityID() + " key:" + getKey();

      if (this instanceof CachedDataList) {
        result += " FKey:" + ((CachedDataList) this).getFilterKeyData();
      }

      // For this contained type only the header line is produced.
      if ("IODeviceStatusList".equals(getContainedName())) {
        return result;
      }

      for (int i = 0; i < fList.size(); i++) {
        Instantiable d = fList.get(i);
        if (d instanceof DistributedList) {
          result += "\n" + ((DistributedList) d).toString(level + 1);
        } else if (fDebug) {
          result += "\n" + getTab(level) + i + ") " + d;
        }
      }
    } catch (Throwable ex) {
      result += "\n...exception in toString: " + Core.getStackTrace(ex);
    }
    return result;
  }

  /**
   * getTab
   *
   * @param level int [  in]
   * @return String
   */
  private String getTab(int level) {
    // Example: level 2 gives eight spaces followed by "2-".
    String tabs = "";
    for (int i = 0; i < level; i++) {
      tabs += "    ";
    }
    tabs += level + "-";
    return tabs;
  }

  public void log() {
    super.log();
    try {
      log("" + fList.size() + " " + getDataName() + " " + hashCode() +
          " from " +
          (!getDataName().startsWith("Host") ?
              Core.getHostNameDontLoad(getHomeHID()) :
              "HostListRequest"));
    } catch (Throwable ex) {
      log("log ERROR:" + Core.getStackTrace(ex));
    }
  }

  public void logFull() {
    super.log();
    log("logFull " + getDataName() + " element count: " + fList.size() +
        " hash: " + fHash.size());
    incrLogLevel();
    for (T element : fList) {
      Instantiable d = element;
      d.log();
    }
    decrLogLevel();
  }

  public void logHash() {
    super.log();
    log("element count (hash): " + fHash.size());
    incrLogLevel();
    for (Map.Entry<String, T> entry : fHash.entrySet()) {
      String key = entry.getKey();
      log("Key: " + key);
      T d = entry.getValue();
      incrLogLevel();
      d.log();
      decrLogLevel();
    }
    decrLogLevel();
  }

  /**
   * load ALL elements of this type that fit the key passed as inParam from db into this list object.
   * If you are on another host you first have to lock this list!
   *
   * @param key DistributedData [  in]
   * @return Result
   */
  public Result load(DistributedData key) {
    return load(key, this);
  }

  /**
   * load ALL elements of this type that fit the key passed as inParam from db
   * into the list that is passed as an outParam.
   * If you are on another host you first have to lock the output list!
   *
   * @param comKey DistributedData [  in]
   * @param output DistributedList [  in]
   * @return Result
   */
  public Result load(DistributedData comKey, DistributedList output) {
    // Returns null when comKey has no database accessor.
    if (comKey.getDBAccessor() != null) {
      return comKey.getDBAccessor().select(comKey, output);
    }
    log("FATAL: no db accessor found for object " + comKey.getClass().getName());
    return null;
  }

  /**
   * deleteAllDistributedData
   *
   * @return Result
   */
  public Result deleteAllDistributedData() {
    // Returns null for an empty list.
    if (fList.isEmpty()) {
      log("ERROR: nothing to be deleted!");
      return null;
    }

    // The accessor is taken from the first element, so all elements are handled as that element's
    // type.
    Object firstElem = fList.get(0);

    if (firstElem instanceof DistributedData) {
      DistributedData pd = (DistributedData) firstElem;
      return pd.getDBAccessor().delete(this);
    }
    log("ERROR: no persistent data to be deleted!");
    return null;
  }

  /**
   * insertAllDistributedData
   *
   * @return Result
   */
  public Result insertAllDistributedData() {
    if (fList.isEmpty()) {
      log("ERROR: nothing to be inserted!");
      return null;
    }

    Object firstElem = fList.get(0);

    if (firstElem instanceof DistributedData) {
      DistributedData pd = (DistributedData) firstElem;
      return pd.getDBAccessor().insert(this);
    }
    log("ERROR: no persistent data to be inserted!");
    return null;
  }

  // Because getKey() returns null, a list nested inside another list is stored only in the outer
  // fList, never in its fHash.
  public int getEntityID() {
    return -1;
  }

  public String getKey() {
    return null;
  }

  public void setKey(String key) {
  }

  // Returns the live list, not a copy.
  protected List<T> getList() {
    return fList;
  }

  private void setList(Vector<T> list) {
    fList = list;
  }

  /**
   * setHash
   *
   * @param h Hashtable [  in]
   */
  private void setHash(Hashtable h) {
    fHash = h;
  }

  /**
   * Deep conversion including all contained DistributedData objects of the list
   *
   * @param ce boolean [  in]
   */
  public void convertToLocal(boolean ce) {
    // Keys can change during conversion, so each old key is removed first and fHash is rebuilt
    // from the converted keys.
    super.convertToLocal(ce);

    Map<String, T> tmph = null;

    for (T element : getList()) {
      if (element instanceof DistributedData) {

        String key = ((DistributedData) element).getKey();

        if (key != null) {
          fHash.remove(key);
        }
      }
      ((Routable) element).convertToLocal(ce);

      if (element instanceof DistributedData) {
        if (tmph == null) {
          tmph = new Hashtable<>();
        }

        String key = ((DistributedData) element).getKey();

        if (key != null) {

          tmph.put(key, element);
        }
      }
    }
    // If the list has no DistributedData elements, tmph stays null and fHash is kept.
    if (tmph != null) {
      fHash = tmph;
    }
  }

  /**
   * Deep conversion including all contained DistributedData objects of the list
   */
  public void convertToRemote() {
    super.convertToRemote();
    for (T r : getList()) {
      ((Routable) r).convertToRemote();
    }
  }

  public String getContainedName() {
    // Returns "" when the list is empty or its first element is not DistributedData.
    if (fList.isEmpty()) {
      return "";
    }

    Object firstElem = fList.get(0);

    if (firstElem instanceof DistributedData) {
      DistributedData pd = (DistributedData) firstElem;
      return pd.getDataName();
    }
    return "";
  }

  public Iterator<T> iterator() {
    // Iterates fList, so elements without a key are included as well.
    return fList.iterator();
  }
}
