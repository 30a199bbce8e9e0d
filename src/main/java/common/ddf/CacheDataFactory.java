package common.ddf;

/**
 * Creates instances of Instantiable by their data name.
 */
public interface CacheDataFactory {
	/**
	 * T is fixed by the caller's target type; erasure means it is never checked against dataName.
	 */
	public <T extends Instantiable> T instantiate(String dataName);
}
