package server.utils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import common.utils.bandwidth.ByteAmountLimiter;

/**
 * STAND-IN for the server program's service base (not in this repository). Only the members that
 * the shared libraries call on their server branches: the application's settings, the bandwidth
 * manager, unique ids and stack traces.
 */
public class CommonService {
	private static final Application fApplication = new Application();
	private static final BandwidthManager fBandwidthManager = new BandwidthManager();
	private static final Map<String, Integer> fNextIDs = new HashMap<>();

	public static Application getApplication() {
		return fApplication;
	}

	public static BandwidthManager getBandwidthManager() {
		return fBandwidthManager;
	}

	/** @return 100000, 100001, ... for each name, clear of the ids that a database starts with */
	public static synchronized int getNextUniqueID(String name) {
		int id = fNextIDs.getOrDefault(name, 100000);
		fNextIDs.put(name, id + 1);
		return id;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The application's settings: system properties, then the environment ("APPHOME"). */
	public static class Application {
		public String getValueFor(String key) {
			String value = System.getProperty(key);
			return value != null ? value : System.getenv(key);
		}
	}

	/** Portions the bytes of a limited send: at most the limiter's bytes per second. */
	public static class BandwidthManager {
		/** No output stream is limited by the manager itself; the message's own limiter applies. */
		public ByteAmountLimiter shouldDoLimit(OutputStream os) {
			return null;
		}

		public int getNextAmount(int bytesToSend, ByteAmountLimiter limiter) {
			int amount = Math.min(bytesToSend, Math.max(1, limiter.getBytesPerSecond()));
			try {
				Thread.sleep(1000L * amount / Math.max(1, limiter.getBytesPerSecond()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return amount;
		}
	}
}
