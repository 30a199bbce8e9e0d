package common.utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Writes a heap dump of this JVM (Logger flag HEAP_DUMP) into the log folder, or the working folder.
 */
public class HeapDumper {

	/** @return the written file, or null when the dump failed */
	public static File dumpHeap() {
		String dir = Log.getLoggerPath();
		File file = new File(dir == null ? "." : dir,
				"heap_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".hprof");
		try {
			HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			bean.dumpHeap(file.getAbsolutePath(), true);
			Log.debug("heap dump written to " + file.getAbsolutePath());
			return file;
		} catch (Exception e) {
			Log.error("heap dump failed: " + e);
			return null;
		}
	}
}
