/*
 * Holds one user's properties in a key-sorted TreeMap and moves them over a binary stream as the
 * user ID, a count, then that many key/value string pairs. Because the map is sorted, writeTo
 * emits the pairs in key order, so equal contents give the same bytes.
 */
package common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Body of a USER_PROPERTIES message: the properties of one user, written as a count and
 * key/value pairs.
 */
public class UserProperties {
	private final int fUserID;
	private final Map<String, String> fProperties;

	public UserProperties(int userID, Map<String, String> properties) {
		fUserID = userID;
		// Copying into a new TreeMap detaches this object from the caller's map and fixes the key
		// order.
		fProperties = new TreeMap<>(properties);
	}

	public UserProperties(DataInputStream in) throws IOException {
		fUserID = in.readInt();
		fProperties = new TreeMap<>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// A repeated key in the input keeps its last value, so the map can end with fewer
			// entries than count.
			fProperties.put(in.readUTF(), in.readUTF());
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(fUserID);
		out.writeInt(fProperties.size());
		for (Map.Entry<String, String> e : fProperties.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue());
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserProperties && fUserID == ((UserProperties) o).fUserID
				&& fProperties.equals(((UserProperties) o).fProperties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fUserID, fProperties);
	}

	@Override
	public String toString() {
		return "UserProperties uid:" + fUserID + " " + fProperties;
	}
}
