package applet.top_panel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * STAND-IN for the client program that the starter launches (not in this repository, not
 * rebuilt). It writes the arguments it was given to standard output and to the file
 * arguments.txt in its logPath= folder, stays up for runMillis=N milliseconds (0 by default), as
 * the real client stays up until it is closed, then exits with the status given by exitStatus=N
 * (0 by default).
 */
public class ArmsMainApplet {

	public static void main(String[] args) throws IOException {
		int status = 0;
		long runMillis = 0;
		String logPath = null;
		for (String arg : args) {
			System.out.println(arg);
			if (arg.startsWith("exitStatus="))
				status = Integer.parseInt(arg.substring("exitStatus=".length()).trim());
			else if (arg.startsWith("runMillis="))
				runMillis = Long.parseLong(arg.substring("runMillis=".length()).trim());
			else if (arg.startsWith("logPath="))
				logPath = arg.substring("logPath=".length());
		}
		if (logPath != null) {
			new File(logPath).mkdirs();
			try (PrintWriter out = new PrintWriter(new FileWriter(new File(logPath, "arguments.txt"), true))) {
				for (String arg : args)
					out.println(arg);
			}
		}
		try {
			Thread.sleep(runMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (logPath != null) {
			try (PrintWriter out = new PrintWriter(new FileWriter(new File(logPath, "arguments.txt"), true))) {
				out.println("--- exit " + status);
			}
		}
		System.exit(status);
	}
}
