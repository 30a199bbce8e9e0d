package common.ddf;

import static example.DdfExample.entity;
import static example.DdfExample.host;
import static example.DdfExample.idMapping;
import static example.DdfExample.mapping;
import static example.DdfExample.topology;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import common.cache.EntityTopologyList;
import common.cache.HostList;
import common.data.Host;
import common.data.IDType;
import common.utils.ArmsMessage;
import example.DdfExample;
import server.db_accessor.TableDBAccessor;
import standin.StandInServer;
import testsupport.Gui;

/** The ddf library as a home service over the stand-in tables, joined as DdfExample joins it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DdfTest {

	/**
	 * Hosts 4711 (home) and 4712 (peer) are seeded, along with topology rows linking entities 1,
	 * 10, 11 and 20, entity 20 mapped to remote entity 5 on 4712, and local id 7 mapped to remote
	 * id 3 on 4712.
	 */
	@BeforeClass
	public static void initialize() {
		Core.initialize(1, true);
		Core.setRoutingService(new DdfExample.LocalRouting());
		TableDBAccessor.fill(host(1, 4711L, "home", "127.0.0.1"), host(2, 4712L, "peer", "192.0.2.2"));
		TableDBAccessor.fill(entity(1, "site"), entity(10, "entrance"), entity(11, "parking"), entity(20, "peer cameras"), topology(0, 1),
				topology(1, 10), topology(10, 11), topology(1, 20), mapping(20, 4712L, 5), idMapping(7, 4712L, 3));
	}

	/**
	 * The cache is keyed by list name here; test a shows the lookup by class returns the same
	 * object.
	 */
	private static HostList hosts() {
		return (HostList) Core.getCache().get("HostList");
	}

	@Test
	public void a_readsOnceThenFromTheCache() {
		// Clearing first makes the single select recorded below the one caused by the first
		// lookup.
		TableDBAccessor.CALLS.clear();
		HostList hl = hosts();
		assertSame(hl, hosts());
		assertSame(hl, Core.getCache().get(HostList.class));
		// One select across three lookups proves the later two were served from the cache.
		assertEquals("[select Host]", TableDBAccessor.CALLS.toString());
		assertEquals(4711L, Core.getCache().getLocalhostHID());
		assertEquals("home", Core.getCache().getLocalHost().getName());
		assertEquals("peer", hl.getHost(4712L).getName());
		// getHost looks up by HID, so the row number 1 finds nothing.
		assertNull(hl.getHost(1L));
		assertNull("a host with no HID has no key", ((Host) Core.instantiate("Host")).getKey());
	}

	@Test
	public void b_commitWritesTheDiffAndTellsTheListeners() {
		// Four kinds of listener write into one list; containsAll checks that each fired without
		// depending on their order.
		List<String> heard = new ArrayList<>();
		Core.getCache().addListener((CacheEventListener) e -> heard.add("event"));
		Core.getCache().addCommitListener(list -> heard.add("commit " + list));
		HostList hl = hosts();
		hl.addListener(cd -> heard.add("changed"));
		Transaction tr = (Transaction) Core.instantiate("Transaction");
		tr.setEndOfTransactionListener(res -> heard.add("end " + res.getCode()));
		// A result code of 0 means success at each step.
		assertEquals(0, Core.getCache().transaction(tr).getCode());
		assertEquals(0, hl.lock(tr, DistributedList.FOR_INSERT).getCode());
		// Edits go to this clone; the cached list stays unchanged until commit.
		HostList clone = (HostList) hl.clone(tr);
		assertSame("a clone is made once per transaction", clone, hl.clone(tr));
		clone.addElement(host(3, 4713L, "third", "192.0.2.3"));
		TableDBAccessor.CALLS.clear();
		// CALLS is cleared just before the commit, so it holds only the writes the diff produced,
		// here the insert of 4713.
		assertEquals(0, Core.getCache().commit(tr).getCode());
		assertTrue(TableDBAccessor.CALLS.toString(), TableDBAccessor.CALLS.contains("insert Host 4713"));
		assertEquals("third", hosts().getHost(4713L).getName());
		assertTrue(heard.toString(), heard.containsAll(java.util.Arrays.asList("changed", "end 0", "event", "commit HostList")));
		// A finished transaction drops its clone, so the next transaction starts from the cached
		// list.
		assertNull("the clone is released", hl.getClone());
	}

	@Test
	public void c_rollbackLeavesCacheAndTables() {
		HostList hl = hosts();
		Transaction tr = (Transaction) Core.instantiate("Transaction");
		// The same steps as a commit, but ended by rollback: removing 4712 from the clone must
		// leave no trace.
		Core.getCache().transaction(tr);
		hl.lock(tr, DistributedList.FOR_DELETE);
		((HostList) hl.clone(tr)).removeElement(hl.getHost(4712L));
		TableDBAccessor.CALLS.clear();
		assertEquals(0, Core.getCache().rollback(tr).getCode());
		// An empty call list means the rollback touched no table.
		assertEquals("[]", TableDBAccessor.CALLS.toString());
		assertNotNull(hosts().getHost(4712L));
		assertNull(hl.getClone());
		// a second transaction can start at once
		Transaction next = (Transaction) Core.instantiate("Transaction");
		assertEquals(0, Core.getCache().transaction(next).getCode());
		// Rolled back only to release the lock for later tests.
		Core.getCache().rollback(next);
	}

	@Test
	public void d_diffReportsDeletedInsertedAndModified() {
		// The copy is changed three ways against the list left by test b: 4712 removed, 4715
		// added, and 4713 replaced by a renamed copy.
		HostList old = hosts();
		HostList changed = (HostList) old.copyInstance();
		changed.removeElement(changed.getHost(4712L));
		changed.addElement(host(5, 4715L, "fifth", "192.0.2.5"));
		Host renamed = (Host) changed.getHost(4713L).copyInstance();
		renamed.setName("renamed");
		changed.removeElement(changed.getHost(4713L));
		changed.addElement(renamed);
		ChangedData cd = Core.getCache().getChanges(old, changed, false);
		assertEquals(1, cd.getDeletedList().size());
		assertEquals(4712L, ((Host) cd.getDeletedList().elementAt(0)).getHID());
		// The renamed 4713 may be counted as an insert or as a modified pair, so only the sum is
		// fixed: 4715 plus 4713 gives 2.
		assertEquals(2, cd.getInsertedList().size() + cd.getModifiedDataPairList().size());
		// Identical lists give null rather than an empty ChangedData.
		assertNull(Core.getCache().getChanges(old, old.copyInstance(), false));
	}

	@Test
	public void e_messageGivesBackAnEqualList() throws Exception {
		// The list travels inside a Response and is serialised to bytes and parsed back as a
		// remote peer would receive it.
		Response carrier = (Response) Core.instantiate("Response");
		carrier.setData(hosts());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		Core.createMessage(carrier).send(wire);
		ArmsMessage received = new ArmsMessage();
		received.receive(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertTrue(((HostList) Core.instantiate(received).getData()).equalsByStream(hosts()));
		// A type-142 message whose body holds only a class name and one int is too short to
		// rebuild, and instantiate returns null.
		ArmsMessage shortMessage = new ArmsMessage(142);
		shortMessage.addToBody("Response");
		shortMessage.addToBody(3);
		assertNull(Core.instantiate(shortMessage));
	}

	@Test
	public void f_topologyAndMappings() {
		// Children of 10 come back as two rows with 10 itself first, matching the rows (1,10) and
		// (10,11); an unknown id gives null, not an empty list.
		EntityTopologyList etl = Core.getCache().getETLwithMountResol();
		EntityTopologyList below = etl.getChildrenFor(10);
		assertEquals(2, below.size());
		assertEquals(10, below.elementAt(0).getChildID());
		assertNull(etl.getChildrenFor(99));
		assertEquals(5, Core.getCache().getMapping(20).getRemotelEntityID());
		// Entity 20 has a mapping and so belongs to 4712; entity 10 has none and falls back to the
		// local HID 4711.
		assertEquals(4712L, Core.getCache().getHID(20));
		assertEquals(4711L, Core.getCache().getHID(10));
		assertEquals(20, Core.getCache().getMapping(4712L, 5).getEntityID());
		assertEquals(3, Core.getCache().mapLocalIDToRemoteID(IDType.IO_DEVICE_ID, 7));
		assertEquals(4712L, Core.getCache().getHIDForID(IDType.IO_DEVICE_ID, 7));
		assertEquals(7, Core.getCache().getIDMapping(IDType.IO_DEVICE_ID, 4712L, 3).getLocalID());

		// initMapping must come first: mapRemoteToLocal with true creates a local id for remote 9
		// on 4712, the call with false finds the same id again, and finalizeMapping writes the new
		// row as an EntityMapping insert.
		Core.getCache().initMapping();
		int local = Core.getCache().mapRemoteToLocal(4712L, 9, true);
		assertEquals(local, Core.getCache().mapRemoteToLocal(4712L, 9, false));
		TableDBAccessor.CALLS.clear();
		Core.getCache().finalizeMapping();
		assertTrue(TableDBAccessor.CALLS.toString(), TableDBAccessor.CALLS.contains("insert EntityMapping " + local));
		assertEquals(9, Core.getCache().getMapping(local).getRemotelEntityID());
	}

	@Test
	public void g_masterSlaveStateAndPeerData() throws Exception {
		File home = new File("ddf-apphome");
		Gui.deleteTree(home);
		new File(home, "config").mkdirs();
		System.setProperty("APPHOME", home.getPath());
		StandInServer peer = new StandInServer(new File(home, "peer-files"), "4.0.0.158.465", "2.103");
		// Port 0 lets the system choose a free port; startHttp returns the one actually bound.
		int port = peer.startHttp("127.0.0.1", 0);
		try {
			new File(home, "peer-files/masterslave").mkdirs();
			Files.write(new File(home, "peer-files/masterslave/state.txt").toPath(), "peer data".getBytes());
			Files.write(new File(home, "config/masterslave.txt").toPath(), ("PEER=127.0.0.1:" + port + "\n").getBytes());
			Files.write(new File(home, "config/MasterSlaveState.dat").toPath(), new byte[] { 2 });
			MSManager ms = new MSManager(() -> "4.0.0.158.465");
			assertEquals("SLAVE", MSManager.stateTxt(ms.getState()));
			assertEquals("peer data", new String(ms.getMSData(1, "state.txt")));
			assertNull(ms.getMSData(1, "missing.txt"));
			ms.setState(1);
			assertEquals(1, ms.getState());
		} finally {
			// Stopped in finally so the port and server thread are released even when an assertion
			// fails.
			peer.stop();
		}
	}

	@Test
	public void h_noStateAnywhereGivesInactiveAfterTheWait() {
		File home = new File("ddf-apphome-empty");
		Gui.deleteTree(home);
		System.setProperty("APPHOME", home.getPath());
		long start = System.currentTimeMillis();
		assertEquals("INACTIVE", MSManager.stateTxt(new MSManager(() -> "4.0.0.158.465").getState()));
		assertTrue(System.currentTimeMillis() - start >= 14000);
	}

	@Test
	public void i_everyListIsSelectedOnceThenServedFromTheCache() {
		// Adds one camera, one external device and one IO device row so that each list has
		// something to select.
		TableDBAccessor.fill(item("Camera", 10), item("ExternalDevice", 30), item("IODevice", 40));
		for (String name : new String[] { "CameraList", "EntityList", "EntityMappingList", "EntityTopologyList",
				"ExternalDeviceList", "IODeviceList" }) {
			// The first get may select; the second must be served from the cache with no table
			// call.
			DistributedData list = Core.getCache().get(name);
			TableDBAccessor.CALLS.clear();
			assertSame(name, list, Core.getCache().get(name));
			assertEquals(name, "[]", TableDBAccessor.CALLS.toString());
		}
		// a listener of the cached list hears the next commit
		List<String> heard = new ArrayList<>();
		// The listener is on the cached EntityList itself, so it shows that a commit updates and
		// notifies the cached instance; "[changed]" means exactly one notification.
		DistributedList entities = (DistributedList) Core.getCache().get("EntityList");
		entities.addListener(cd -> heard.add("changed"));
		Transaction tr = (Transaction) Core.instantiate("Transaction");
		Core.getCache().transaction(tr);
		entities.lock(tr, DistributedList.FOR_INSERT);
		((DistributedList) entities.clone(tr)).addElement(entity(12, "lobby"));
		assertEquals(0, Core.getCache().commit(tr).getCode());
		assertEquals("[changed]", heard.toString());
	}

	/**
	 * Builds a data item by type name, owned by the local host 4711 and carrying the given entity
	 * id.
	 */
	private static DistributedData item(String type, int id) {
		DistributedData dd = (DistributedData) Core.instantiate(type);
		dd.setEntityID(id);
		dd.setHomeHID(4711L);
		return dd;
	}

	@Test
	public void j_oneChangedItemCommits() {
		List<String> heard = new ArrayList<>();
		Core.getCache().addCommitListener(list -> heard.add("commit " + list));
		Host peer = hosts().getHost(4713L); // inserted by an earlier commit
		Transaction tr = (Transaction) Core.instantiate("Transaction");
		assertEquals(0, Core.getCache().transaction(tr).getCode());
		assertEquals(0, peer.lock(tr).getCode());
		((Host) peer.clone(tr)).setAddress("192.0.2.99");
		TableDBAccessor.CALLS.clear();
		assertEquals(0, Core.getCache().commit(tr).getCode());
		assertTrue(TableDBAccessor.CALLS.toString(), TableDBAccessor.CALLS.contains("update Host 4713"));
		assertEquals("192.0.2.99", hosts().getHost(4713L).getAddress());
		assertEquals("[commit HostList]", heard.toString());
		// A new transaction starting within 5 seconds shows that the commit released its lock.
		long start = System.currentTimeMillis();
		Transaction next = (Transaction) Core.instantiate("Transaction");
		assertEquals(0, Core.getCache().transaction(next).getCode());
		assertTrue(System.currentTimeMillis() - start < 5000);
		Core.getCache().rollback(next);
	}
}
