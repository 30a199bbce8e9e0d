package common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Thread that loads the logging configuration file into Properties, hands it to
 * {@link Log#configFileHasChanged(Properties)}, and does so again whenever the file changes,
 * until {@link #stopLoader()} is called.
 */
public class ConfigLoader extends Thread {
	private static final long CHECK_INTERVAL_MS = 2000;

	private final File fFile;
	private volatile boolean fRunning = true;
	private long fLastModified = -1;

	public ConfigLoader(String file) {
		super("LogConfigLoader");
		setDaemon(true);
		fFile = new File(file);
	}

	@Override
	public void run() {
		while (fRunning) {
			long modified = fFile.lastModified();
			if (modified != 0 && modified != fLastModified) {
				fLastModified = modified;
				Properties props = new Properties();
				try (InputStream in = new FileInputStream(fFile)) {
					props.load(in);
					Log.configFileHasChanged(props);
				} catch (IOException e) {
					System.err.println("Cannot read log configuration " + fFile + ": " + e);
				}
			}
			try {
				Thread.sleep(CHECK_INTERVAL_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void stopLoader() {
		fRunning = false;
		interrupt();
	}
}
