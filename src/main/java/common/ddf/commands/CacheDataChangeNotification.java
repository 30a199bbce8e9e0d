package common.ddf.commands;

import common.ddf.Core;
import common.ddf.HidPath;
import common.ddf.Request;
import common.ddf.Transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This command notifies about a change of cached data.
 *
 * @see Request
 */
public class CacheDataChangeNotification extends Request {
	/**
	 * The HID path to the receiver.
	 */
	private HidPath fHidRoute = null;

	/**
	 * Stores a reference to the remote transaction.
	 */
	private Transaction fTransaction = null;

	/**
	 * Instantiates a new notification with an empty HID route.
	 */
	public CacheDataChangeNotification() {
		// The route is never null after construction, so addHidToRoute and the stream methods use
		// it without a null check.
		fHidRoute = (HidPath) Core.instantiate("HidPath");
	}

	/**
	 * Returns current HID path.
	 *
	 * @return current hid route
	 */
	public HidPath getHidRoute() {
		return fHidRoute;
	}

	/**
	 *
	 * @see HidPath#addHid(long)
	 *
	 * @param hid
	 *            the HID to be added to the HID path
	 */
	public void addHidToRoute(long hid) {
		fHidRoute.addHid(hid);
	}

	/**
	 * Returns the transaction reference.
	 *
	 * @return the transaction
	 */
	public Transaction getTransaction() {
		return fTransaction;
	}

	/**
	 * Sets the transaction reference.
	 *
	 * @param t
	 *            the transaction
	 */
	public void setTransaction(Transaction t) {
		fTransaction = t;
	}

	/**
	 * Log this object and the contained transaction.
	 */
	@Override
	public void log() {
		super.log();
		// A missing transaction is logged explicitly, not skipped silently.
		if (fTransaction != null)
			fTransaction.log();
		else
			log("!!!no transaction found");
	}

	/**
	 * Write this serializable object to the given stream in the order in which it
	 * has been read in.
	 *
	 * @param out
	 *            the data output stream
	 * @throws IOException
	 */

	@Override
	public void writeObject(DataOutputStream out) throws IOException {
		super.writeObject(out);
		// Unlike the transaction, the route has no presence flag; the reader expects it to be
		// always present.
		fHidRoute.writeObject(out);
		if (fTransaction != null) {
			out.writeBoolean(true);
			fTransaction.writeObject(out);
		} else {
			out.writeBoolean(false);
		}
	}

	/**
	 * Read this serializable object from the given stream.
	 *
	 * @param in
	 *            the data input stream
	 * @throws IOException
	 */
	@Override
	public void readObject(DataInputStream in) throws IOException {
		super.readObject(in);
		// Reads into the route created by the constructor instead of a new object.
		fHidRoute.readObject(in);
		// A false flag leaves any transaction already set on this instance in place.
		if (in.readBoolean()) {
			fTransaction = (Transaction) Core.instantiate("Transaction");
			fTransaction.readObject(in);
		}
	}
}
