package common.ddf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;

/**
 * Abstract base class for DBAccessor implementations.
 * </br>
 * Each DBAccessor is responsible for moving a type of data 
 * from the memory cache into the persistent storage
 */
public abstract class DBAccessor extends Instantiable {

 /**
  * Executes select operation for specified single entry and return it.
  * 
  * @param data initialization data for select operation of specific DBAccessor implementations.
  * @param cacheNotifications distributedList affected by the select operation.
  */
 abstract public Result select(DistributedData data, DistributedList cacheNotifications);

 /**
  * Executes update operation for specified single entry.
  * 
  * @param newData initialization data for update operation of specific DBAccessor implementations.
  */
 abstract public Result update(DistributedData newData);

 /**
  * Executes delete operation for specified single entry.
  * 
  * @param newData initialization data for delete operation of specific DBAccessor implementations.
  */
 abstract public Result delete(DistributedData newData);

 /**
  * Executes delete operation for entries provided in list of distributed data.
  * 
  * @param newData list with entries that we delete.
  */
 abstract public Result delete(DistributedList newData);

 /**
  * Executes insert operation for one entry provided in in distributed data.
  * 
  * @param newData newData initialization data for insert operation of specific DBAccessor implementations.
  */
 abstract public Result insert(DistributedData newData);

 /**
  * Executes insert operation for all entries provided in distributed list.
  * 
  * @param newData list with entries that we insert.
  */
 abstract public Result insert(DistributedList newData);

 abstract public int getNextID(DistributedData dd);

 abstract public int getNextID(DistributedData dd, boolean insertIfNotFound) throws SQLException;

 abstract public void markAsChanged();

 /**
  * Writes nothing; DBAccessors are not serialized. If an implementation
  * needs to be serialized it must override this method.
  * @param stream DataOutputStream on which we serialize instance.
  */
 @Override
 public void writeObject(DataOutputStream stream) {
 }

 /**
  * Reads nothing; DBAccessors are not serialized. If an implementation
  * needs to be serialized it must override this method.
  * @param stream DataInputStream from which we deserialize instance.
  */
 @Override
 public void readObject(DataInputStream stream) {
 }
}
