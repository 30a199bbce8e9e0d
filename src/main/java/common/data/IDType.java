package common.data;

/** Kind of id that an {@link IDMapping} maps from a remote host to this one. */
public enum IDType {
	IO_DEVICE_ID, EXTERNAL_DEVICE_ID
}
