package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import common.cache.EntityTopologyList;
import common.cache.HostList;
import common.data.Entity;
import common.data.EntityMapping;
import common.data.EntityTopology;
import common.data.Host;
import common.data.IDMapping;
import common.data.IDType;
import common.ddf.CacheEventListener;
import common.ddf.ChangedData;
import common.ddf.Core;
import common.ddf.DistributedList;
import common.ddf.MSManager;
import common.ddf.Request;
import common.ddf.Response;
import common.ddf.Result;
import common.ddf.RoutingService;
import common.ddf.Transaction;
import common.utils.ArmsMessage;
import server.db_accessor.TableDBAccessor;

/**
 * EXAMPLE of a host program of the ddf library (its callers, the server programs, are not in this
 * repository): initialises the library as a home service over the in-memory tables of
 * server.db_accessor, then reads cached data, runs a transaction and a rollback, diffs two lists
 * and sends a list as a message. Prints what came back.
 */
public class DdfExample {

	public static void main(String[] args) throws Exception {
		Core.initialize(1, true);
		Core.setRoutingService(new LocalRouting());
		TableDBAccessor.fill(host(1, 4711L, "home", "127.0.0.1"), host(2, 4712L, "peer", "192.0.2.2"));
		TableDBAccessor.fill(entity(1, "site"), entity(10, "entrance"), entity(11, "parking"), entity(20, "peer cameras"),
				topology(0, 1), topology(1, 10), topology(1, 11), topology(1, 20), mapping(20, 4712L, 5),
				idMapping(7, 4712L, 3));

		// 1. read cached data: loaded once through the DBAccessor, then from the cache
		HostList hosts = (HostList) Core.getCache().get("HostList");
		Core.getCache().get("HostList");
		System.out.println("hosts: " + hosts.size() + ", by class: " + (Core.getCache().get(HostList.class) == hosts) + ", local host: " + Core.getCache().getLocalHost().getName()
				+ ", name of 4712: " + Core.getHostName(4712L) + ", database calls: " + TableDBAccessor.CALLS);

		// 2. transaction: lock, clone, change, commit
		Core.getCache().addListener((CacheEventListener) evt -> System.out.println("cache event: "
				+ evt.getChangeDataList().size() + " change(s)"));
		Core.getCache().addCommitListener(list -> System.out.println("commit executed: " + list));
		hosts.addListener(data -> System.out.println("host list changed: " + data));
		Transaction tr = (Transaction) Core.instantiate("Transaction");
		tr.setEndOfTransactionListener(res -> System.out.println("end of transaction, code " + res.getCode()));
		check(Core.getCache().transaction(tr));
		check(hosts.lock(tr, DistributedList.FOR_INSERT | DistributedList.FOR_DELETE));
		HostList clone = (HostList) hosts.clone(tr);
		clone.addElement(host(3, 4713L, "third", "192.0.2.3"));
		clone.removeElement(clone.getHost(4712L));
		TableDBAccessor.CALLS.clear();
		check(Core.getCache().commit(tr));
		HostList after = (HostList) Core.getCache().get("HostList");
		System.out.println("after commit: " + names(after) + ", database calls: " + TableDBAccessor.CALLS);

		// rollback leaves cache and tables as they were
		tr = (Transaction) Core.instantiate("Transaction");
		check(Core.getCache().transaction(tr));
		check(after.lock(tr, DistributedList.FOR_INSERT));
		((HostList) after.clone(tr)).addElement(host(4, 4714L, "fourth", "192.0.2.4"));
		TableDBAccessor.CALLS.clear();
		check(Core.getCache().rollback(tr));
		System.out.println("after rollback: " + names((HostList) Core.getCache().get("HostList")) + ", database calls: "
				+ TableDBAccessor.CALLS);

		// 3. diff
		ChangedData diff = Core.getCache().getChanges(hosts, after, false);
		System.out.println("diff: " + diff);

		// 4. message round trip
		Response carrier = (Response) Core.instantiate("Response");
		carrier.setData(after);
		ArmsMessage msg = Core.createMessage(carrier);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		msg.send(wire);
		ArmsMessage received = new ArmsMessage();
		received.receive(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
		HostList back = (HostList) Core.instantiate(received).getData();
		System.out.println("message back: " + names(back) + ", equal: " + back.equalsByStream(after));

		// 5. entity topology and mappings (entity 20 is a mount point of the peer's entity 5)
		EntityTopologyList etl = Core.getCache().getETLwithMountResol();
		EntityTopologyList below = etl.getChildrenFor(1);
		System.out.println("topology: " + etl.size() + " entries, subtree of 1: " + below.size()
				+ ", mapping of 20: " + Core.getCache().getMapping(20).getExporterHID() + "/"
				+ Core.getCache().getMapping(20).getRemotelEntityID() + ", IO device 7 is "
				+ Core.getCache().getIDMapping(IDType.IO_DEVICE_ID, 7).getRemoteID() + " on "
				+ Core.getCache().getHIDForID(IDType.IO_DEVICE_ID, 7));
		Core.getCache().initMapping();
		int local = Core.getCache().mapRemoteToLocal(4712L, 9, true);
		TableDBAccessor.CALLS.clear();
		Core.getCache().finalizeMapping();
		System.out.println("peer entity 9 mapped to " + local + ", database calls: " + TableDBAccessor.CALLS);

		// 6. master/slave state: from the state file, and the peer's data through the stand-in
		// server named in masterslave.txt (args: APPHOME folder)
		if (args.length > 0) {
			System.setProperty("APPHOME", args[0]);
			MSManager ms = new MSManager(() -> "4.0.0.158.465");
			System.out.println("master/slave state: " + MSManager.stateTxt(ms.getState()));
			byte[] peerData = ms.getMSData(1, "state.txt");
			System.out.println("peer data: " + (peerData == null ? null : new String(peerData)));
		}
		System.exit(0);
	}

	/** The host's routing: one home server, no remote ones. */
	public static class LocalRouting extends RoutingService {
		@Override
		public String getRemoteHostAddress(int eid) {
			return getHostAddress();
		}

		@Override
		public long getRemoteServerHID(int eid) {
			return getServerHID();
		}

		@Override
		public int getRemoteEID(int eid) {
			return eid;
		}

		@Override
		public boolean isRemote(int eid) {
			return false;
		}

		@Override
		public long getServerHID() {
			return 4711L;
		}

		@Override
		public String getHostAddress() {
			return "127.0.0.1";
		}

		@Override
		public boolean isLocalService() {
			return true;
		}

		@Override
		public Response passRequestToRemoteServer(Request request, String host, Response response, int timeOut,
				boolean udp, boolean ssl) {
			Response r = response != null ? response : (Response) Core.instantiate("Response");
			r.setCode(Result.REMOTE_HOST_UNREACABLE);
			r.setErrorText("no remote servers here: " + host);
			return r;
		}
	}

	private static String names(HostList list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
			sb.append(i == 0 ? "" : ",").append(list.elementAt(i).getName());
		return sb.toString();
	}

	public static Entity entity(int id, String name) {
		Entity e = (Entity) Core.instantiate("Entity");
		e.setEntityID(id);
		e.setHomeHID(4711L);
		e.setName(name);
		return e;
	}

	public static EntityTopology topology(int parent, int child) {
		EntityTopology et = (EntityTopology) Core.instantiate("EntityTopology");
		et.setParentID(parent);
		et.setChildID(child);
		et.setHomeHID(4711L);
		return et;
	}

	public static EntityMapping mapping(int local, long exporter, int remote) {
		EntityMapping em = (EntityMapping) Core.instantiate("EntityMapping");
		em.setEntityID(local);
		em.setExporterHID(exporter);
		em.setRemoteEntityID(remote);
		em.setHomeHID(4711L);
		return em;
	}

	public static IDMapping idMapping(int local, long exporter, int remote) {
		IDMapping m = (IDMapping) Core.instantiate("IDMapping");
		m.setIDType(IDType.IO_DEVICE_ID);
		m.setLocalID(local);
		m.setExporterHID(exporter);
		m.setRemoteID(remote);
		m.setHomeHID(4711L);
		return m;
	}

	public static Host host(int id, long hid, String name, String address) {
		Host h = (Host) Core.instantiate("Host");
		h.setEntityID(id);
		h.setHID(hid);
		h.setHomeHID(4711L);
		h.setName(name);
		h.setAddress(address);
		h.setCID(1);
		return h;
	}

	private static void check(Result res) {
		if (res == null || res.getCode() != 0)
			throw new IllegalStateException("failed: " + (res == null ? "no result" : res.getCode() + " " + res.getErrorText()));
	}
}
