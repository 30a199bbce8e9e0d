package common.ddf.commands;

import common.ddf.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Load requested data bundled into one request.
 *
 * @see Request
 */
public class BulkLoadData extends Request {

	/**
	 * This is a list of the qualified names of datas to be loaded.
	 */
	private Vector fDataNames = new Vector<String>();

	/**
	 * Adds a data to the request with the given qualified name.
	 *
	 * @param name
	 *            of the data object to load
	 */
	public void addDataName(String name) {
		fDataNames.addElement(name);
	}

	/**
	 * Returns a vector of data-names <code>Strings</code> to be loaded
	 *
	 * @return the vector of qualified data names
	 */
	public Vector getDataNames() {
		return fDataNames;
	}

	/**
	 * Serializes the command specific content, in this case a vector wit all data
	 * name string to be uses for loading.
	 *
	 * @param out
	 *            the output stream
	 * @throws IOException
	 *
	 */
	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		super.writeObject(out);
		// Format after the superclass fields: one int count, then that many UTF strings.
		int count = fDataNames.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeUTF((String) fDataNames.elementAt(i));
	}

	/**
	 * Reads the command specific content, in this case a vector wit all data name
	 * string to be uses for loading.
	 *
	 * @param in
	 *            the input stream
	 * @throws IOException
	 */
	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		int count = in.readInt();
		// Names are appended, so names already held by this instance are kept; a count of 0 or
		// less reads nothing.
		for (int i = 0; i < count; i++) {
			addDataName(in.readUTF());
		}
	}

	/**
	 * @return String containing the names of the datas to load
	 */
	@Override
	public String toString() {
		// Each name is preceded by a single space, e.g. names "a" and "b" give " a b"; an empty
		// list gives "".
		String result = "";
		int count = fDataNames.size();
		for (int i = 0; i < count; i++) {
			result += " " + (String) fDataNames.elementAt(i);
		}
		return result;
	}
}
