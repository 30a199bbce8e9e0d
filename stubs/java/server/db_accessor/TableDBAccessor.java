package server.db_accessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import common.ddf.Core;
import common.ddf.DBAccessor;
import common.ddf.DistributedData;
import common.ddf.DistributedList;
import common.ddf.Result;

/**
 * STAND-IN for the server program's database accessors (not in this repository): one in-memory
 * table per data type, rows kept as the serialized items and keyed by their key. The calls made
 * are recorded in {@link #CALLS} ("insert Host 7"), so that a caller can see what reached the
 * database.
 */
public abstract class TableDBAccessor extends DBAccessor {
	private static final Map<String, Map<String, byte[]>> TABLES = new HashMap<>();
	private static final Map<String, Integer> NEXT_IDS = new HashMap<>();
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	private Map<String, byte[]> table(DistributedData dd) {
		synchronized (TABLES) {
			return TABLES.computeIfAbsent(dd.getDataName(), n -> new LinkedHashMap<>());
		}
	}

	/** Puts rows into the table of their type, as a database holds them before the server starts. */
	public static void fill(DistributedData... rows) {
		for (DistributedData row : rows)
			((TableDBAccessor) row.getDBAccessor()).write(row);
	}

	private Result ok() {
		return (Result) Core.instantiate("Result");
	}

	private void write(DistributedData dd) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			dd.writeObject(out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		synchronized (TABLES) {
			table(dd).put(dd.getKey(), bytes.toByteArray());
		}
	}

	private static void read(byte[] row, DistributedData into) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(row))) {
			into.readObject(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** With a list: every row into the list. Without: the row of the key into the item. */
	@Override
	@SuppressWarnings("unchecked")
	public Result select(DistributedData data, DistributedList list) {
		CALLS.add("select " + data.getDataName() + (list == null ? " " + data.getKey() : ""));
		synchronized (TABLES) {
			if (list != null) {
				for (byte[] row : table(data).values()) {
					DistributedData item = (DistributedData) Core.instantiate(data.getDataName());
					read(row, item);
					list.addElement(item);
				}
				return ok();
			}
			byte[] row = table(data).get(data.getKey());
			Result res = ok();
			if (row == null) {
				res.setCode(Result.NO_RECORD_FOUND);
				res.setErrorText("no " + data.getDataName() + " " + data.getKey());
			} else {
				read(row, data);
			}
			return res;
		}
	}

	@Override
	public Result update(DistributedData newData) {
		CALLS.add("update " + newData.getDataName() + " " + newData.getKey());
		write(newData);
		return ok();
	}

	@Override
	public Result delete(DistributedData data) {
		CALLS.add("delete " + data.getDataName() + " " + data.getKey());
		synchronized (TABLES) {
			table(data).remove(data.getKey());
		}
		return ok();
	}

	@Override
	public Result delete(DistributedList list) {
		for (int i = 0; i < list.size(); i++)
			delete((DistributedData) list.elementAt(i));
		return ok();
	}

	@Override
	public Result insert(DistributedData newData) {
		CALLS.add("insert " + newData.getDataName() + " " + newData.getKey());
		write(newData);
		return ok();
	}

	@Override
	public Result insert(DistributedList list) {
		for (int i = 0; i < list.size(); i++)
			insert((DistributedData) list.elementAt(i));
		return ok();
	}

	/** @return one above the highest id handed out for the type, starting at 1000 */
	@Override
	public int getNextID(DistributedData dd) {
		synchronized (NEXT_IDS) {
			int id = NEXT_IDS.getOrDefault(dd.getDataName(), 1000);
			NEXT_IDS.put(dd.getDataName(), id + 1);
			return id;
		}
	}

	@Override
	public int getNextID(DistributedData dd, boolean insertIfNotFound) {
		return getNextID(dd);
	}

	@Override
	public void markAsChanged() {
		CALLS.add("markAsChanged " + getClass().getSimpleName());
	}
}
