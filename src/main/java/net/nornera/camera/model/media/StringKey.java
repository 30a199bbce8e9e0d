package net.nornera.camera.model.media;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A stream key: a string compared by value. {@link #NULL} is the key of no stream.
 */
public final class StringKey {
	public static final @NonNull StringKey NULL = new StringKey("");

	private final String fKey;

	private StringKey(String key) {
		fKey = key;
	}

	/** @return the key for the text; null or "" give {@link #NULL} */
	public static @NonNull StringKey create(String key) {
		return key == null || key.isEmpty() ? NULL : new StringKey(key);
	}

	public String getKey() {
		return fKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringKey && fKey.equals(((StringKey) o).fKey);
	}

	@Override
	public int hashCode() {
		return fKey.hashCode();
	}

	@Override
	public String toString() {
		return fKey;
	}
}
