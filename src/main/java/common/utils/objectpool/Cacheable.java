/*
 * Reports when a pooled object was last handed out, plus a description.
 */
package common.utils.objectpool;

public interface Cacheable {

	public long getLastAllocationStamp();

	public String getDetails();

}
