package common.ddf;

import common.cache.HostList;
import common.data.Host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The transport data contains additional information, which is used by the
 * cluster for transport and distribution of the data.
 *
 * <h2>Request routing</h2>
 * The route to which host the data needs to be send, is stored in the
 * {@link HidPath}. This object has, amongst others, the method
 * {@link HidPath#addHid(long)}, which adds the given host to the paths. Together
 * with {@link HidPath#removeHid()}
 * you can build the route to send the {@link TransportData} to.
 */
public class TransportData extends Instantiable {

	/**
	 * The home-HID refers to the host on which the data object is the leading
	 * unit.
	 */
	private long fHomeHID = 0L;

	/**
	 * Describes the route to which the data has to be send.
	 */
	private HidPath fHidPath = null;

	/**
	 * This is a list of all hops passed yet.
	 */
	private DistributedList fHops;

	/**
	 * The payload of the data object.
	 */
	private Instantiable fData;

	/**
	 * The optional data length of an additional {@link byte[]} streamed via an
	 * request or response.
	 */
	private int fOptDataLen = 0;

	/**
	 * The optional data, used for a request or response together with the
	 * {@link #fOptDataLen}
	 */
	private byte[] fOptData = null;

	/**
	 * Instantiates a new DDF transport data object and adds an empty origin hop
	 * to the hop list.
	 */
	public TransportData() {
		// Every instance starts with exactly one hop, the origin, so index 0 of the hop list is
		// the sender; originIsLocalService, getFirstHop and isLocalSiteServiceRequest all rely on
		// that position.
		setupOriginHop();
	}

	/**
	 * Adds an empty transport hop as a first element to the hop list. See
	 * {@link #addHop(Hop)}.
	 */
	private void setupOriginHop() {
		// The origin hop is created by name through Core.instantiate and appended with addHop,
		// which creates the hop list on first use.
		Hop origin = (Hop) Core.instantiate("Hop");
		addHop(origin);
	}

	/**
	 * Returns <code>true</code> if the sender of this ddf is a local service,
	 * otherwise returns <code>false</code>.
	 *
	 * @return flag if this is a local service request or respone
	 */
	public boolean originIsLocalService() {
		// A null or empty hop list, for example after setHops(null), counts as not coming from a
		// local service.
		DistributedList h = fHops;
		if (h != null && h.size() > 0) {
			return ((Hop) h.elementAt(0)).isLocalService();
		}
		return false;
	}

	/**
	 * Returns a string representation of this object.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("\n");

		// Requests and responses start with their request ID; any other subclass starts with a
		// bare newline.
		if (this instanceof Request) {
			result = new StringBuilder(" REQ:" + ((Request) this).getRequestID());
			result.append("\n");
		} else if (this instanceof Response)
			result = new StringBuilder(" RESP:" + ((Response) this).getRequestID() + "\n");

		if (fHops != null) {
			for (int i = 0; i < fHops.size(); i++) {

				result.append("  ").append(fHops.elementAt(i)).append("\n");
			}
		}

		if (fData != null)
			result.append(fData.toString());

		return result.toString();
	}

	/**
	 * Log this object: the hops, the data (if it must be logged), the HID path and
	 * the optional data length.
	 */
	@Override
	public void log() {
		log("Hops: ");
		incrLogLevel();
		if (fHops != null) {
			for (int i = 0; i < fHops.size(); i++) {
				Hop h = (Hop) fHops.elementAt(i);
				h.log();
			}
		}
		decrLogLevel();
		// Hops and the HID path are logged whenever present; the payload only when
		// Core.mustBeLogged accepts its data name.
		if (fData != null && Core.mustBeLogged(fData.getDataName())) {
			log("Data: ");
			incrLogLevel();
			fData.log();
			decrLogLevel();
		}
		if (fHidPath != null)
			fHidPath.log();

		if (fOptDataLen != 0) {
			log("Optional data length: " + fOptDataLen);
		}
	}

	/**
	 * Returns the HID of the host, wherein this data is hosted.
	 *
	 * @return the HID for the home host
	 */
	public long getHomeHID() {
		return fHomeHID;
	}

	/**
	 * Defines the HID of the home host of the data.
	 *
	 * @see #fHomeHID
	 * @param hid
	 */
	public void setHomeHID(long hid) {
		fHomeHID = hid;
		// The first path set wins: a path already taken from setData is kept and only logged, not
		// replaced by the path for this HID.
		if (fHidPath == null)
			fHidPath = Core.getCache().getHidPath(fHomeHID);
		else
			log("setHomeHID: fHidPath was already set to : " + fHidPath);
	}

	/**
	 * Returns the data set.
	 *
	 * @return the data set.
	 */
	public Instantiable getData() {
		return fData;
	}

	/**
	 * Sets the data set. If the data is a {@link DistributedData} object and no
	 * HID path is set yet, the HID path to its home host is taken from the cache.
	 *
	 * @param d
	 *            the data object
	 */
	public void setData(Instantiable d) {
		fData = d;
		// Same first-wins rule as setHomeHID; a payload that is not a DistributedData leaves the
		// path untouched.
		if (fHidPath == null && d instanceof DistributedData)
			fHidPath = Core.getCache().getHidPath(((DistributedData) d).getHomeHID());

	}

	/**
	 * The buffer length for the optional data appended to the ddf.
	 *
	 * @return the optional data buffer length
	 */
	public int getOptDataLen() {
		return fOptDataLen;
	}

	/**
	 * Sets the buffer length for the optional data appended to the ddf.
	 *
	 * @param l
	 *            the length of the optional data buffer
	 */
	public void setOptDataLen(int l) {
		fOptDataLen = l;
	}

	/**
	 * Returns the optional byte data to be send via the ddf.
	 *
	 * @return the optional byte data.
	 */
	public byte[] getOptData() {
		return fOptData;
	}

	/**
	 * Sets the byte array containing the byte data, which is to be send via the
	 * ddf.
	 *
	 * @param od
	 *            the optional data
	 */
	public void setOptData(byte[] od) {
		fOptData = od;
	}

	/**
	 * Adds a Hop object to the hop list.
	 *
	 * @param hop
	 *            the Hop object to be added to the hop list.
	 */
	public void addHop(Hop hop) {
		if (fHops == null)
			fHops = Core.newDistributedList();
		fHops.addElement(hop);
	}

	/**
	 * Returns the list of Hop objects, or <code>null</code> if not set.
	 *
	 * @return the hop list
	 */
	public DistributedList getHops() {
		return fHops;
	}

	/**
	 * Sets the list of Hop objects
	 *
	 * @param h
	 *            the new hop list
	 */
	public void setHops(DistributedList h) {
		fHops = h;
	}

	/**
	 * Returns the last Hop object in the list or <code>null</code> if the hop list
	 * in <code>null</code> or empty
	 *
	 * @return the last hop or <code>null</code>
	 */
	public Hop getLastHop() {
		if (fHops != null && fHops.size() > 0)
			return (Hop) fHops.elementAt(fHops.size() - 1);
		else
			return null;
	}

	/**
	 * Returns the first Hop object in the list or <code>null</code> if the hop list
	 * in <code>null</code> or empty
	 *
	 * @return the first hop or <code>null</code>
	 */
	public Hop getFirstHop() {
		if (fHops != null && fHops.size() > 0)
			return (Hop) fHops.elementAt(0);
		else
			return null;
	}

	/**
	 * Returns true, if there is exactly one hop and it is a local site service
	 * hop.
	 *
	 * @return true if is local service hop
	 */
	public boolean isLocalSiteServiceRequest() {
		// Only a request that still holds just its origin hop qualifies; any added hop makes this
		// false.
		if (fHops != null && fHops.size() == 1) {
			Hop h = getFirstHop();
			if (h != null)
				return h.isLocalSiteServiceHop();
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the HID route points to a host other than the
	 * local host.
	 *
	 * @return <code>true</code> if this request/response should be forwarded to the
	 *         next host in the route
	 */
	public boolean isToBeRouted() {
		// A top HID of 0, or the local host's HID, means nothing to forward; without a path
		// nothing is routed.
		if (fHidPath != null)
			return (fHidPath.getTopHid() != 0
					&& fHidPath.getTopHid() != Core.getCache().getLocalhostHID());
		else
			return false;
	}

	/**
	 * Return the next host to route the request to from the stored hid set. The hid
	 * is removed from the hid set.
	 *
	 * @return the next host to route the request to
	 */
	public String getNextRemoteHostAdress() {
		// Every failure is logged and returns the same placeholder text instead of null, so
		// callers can tell a failure from an address only by that text.
		HostList hl = Core.getCache().getHostList();
		if (hl == null) {
			log("getNextRemoteHostAdress ERROR: HostList == null");
			return "no host adress";
		}

		if (fHidPath == null) {
			log("getNextRemoteHostAdress ERROR: fHidPath == null");
			return "no host adress";
		}

		// The HID is taken off the path before the host lookup, so it is consumed even if no host
		// is found for it.
		long hid = fHidPath.removeHid();
		if (hid == 0) {
			log("getNextRemoteHostAdress ERROR: hid == 0L");
			return "no host adress";
		}

		Host h = hl.getHost(hid);
		if (h == null) {
			log("getNextRemoteHostAdress ERROR: host == null, hid: " + hid);
			return "no host adress";
		}
		return h.getAddress();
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
		// Wire order is hops flag and list, data flag, class name and payload, home HID, then path
		// flag and path; readObject must read in exactly this order. The optional data length and
		// bytes are not part of this stream.
		if (fHops != null) {
			out.writeBoolean(true);
			fHops.writeObject(out);
		} else
			out.writeBoolean(false);

		if (fData != null) {
			out.writeBoolean(true);
			// The plain class name goes before the payload so the reader can instantiate or check
			// the matching type.
			out.writeUTF(Core.getPlainClassName(fData));
			fData.writeObject(out);
		} else
			out.writeBoolean(false);

		out.writeLong(fHomeHID);
		if (fHidPath != null) {
			out.writeBoolean(true);
			fHidPath.writeObject(out);
		} else
			out.writeBoolean(false);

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
		if (in.readBoolean()) {
			// An existing list is cleared before reading; otherwise the streamed hops would be
			// appended after the origin hop added by the constructor.
			if (fHops == null)
				fHops = Core.newDistributedList();
			else
				fHops.clear();
			fHops.readObject(in);
		}

		if (in.readBoolean()) {
			// An empty slot gets its payload type from the stream; a preset payload must match the
			// streamed class name, otherwise IOException and the payload is not read.
			if (fData == null) {
				String dataName = in.readUTF();
				fData = Core.instantiate(dataName);
			} else {
				// check datatype, must be same as owned object instance type
				String dataClassName = in.readUTF();
				if (!Core.getPlainClassName(fData).equals(dataClassName))
					throw new IOException("FATAL: readFrom type mismatch: " + dataClassName + "/" + Core.getPlainClassName(fData));
			}
			fData.readObject(in);
		}

		// Assigned directly rather than through setHomeHID, so reading triggers no cache lookup
		// for a path.
		fHomeHID = in.readLong();

		// A false flag keeps whatever path this object already had.
		if (in.readBoolean()) {
			fHidPath = new HidPath();
			fHidPath.readObject(in);
		}
	}

}
