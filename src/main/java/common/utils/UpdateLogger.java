/*
 * Collects update messages in a memory buffer and, on request, appends them to an update.log file
 * whose location is chosen once when the class loads.
 */
package common.utils;

import common.ddf.Core;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateLogger {

	public static final String UPDATE_LOG_FILE = "update.log";
	private static StringBuilder fBuffer = new StringBuilder();
	private static SimpleDateFormat fFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static String fLogFile;
	
	static {
		// Candidates are tried in order and the first match wins: the environment-variable
		// directory is used without checking that it exists, the later candidates only if their
		// library folder exists.
		if (System.getenv("NORNERA_DIRECTORY") != null) {
			fLogFile = System.getenv("NORNERA_DIRECTORY") + File.separator + "norneraLibs" + File.separator + UPDATE_LOG_FILE;
		}
		
		try {
			if (fLogFile == null && new File(System.getProperty("user.home") + File.separator + "norneraLibs").exists()) {
				fLogFile = System.getProperty("user.home") + File.separator + "norneraLibs" + File.separator + UPDATE_LOG_FILE;
			}
		} catch (Exception e) {
			// nop
		}
		
		if (fLogFile == null && System.getenv("ALLUSERSPROFILE") != null) {
			fLogFile = System.getenv("ALLUSERSPROFILE") + File.separator + "norneraLibs" + File.separator + UPDATE_LOG_FILE;
		}
		
		if (fLogFile == null) {
			// Drives are scanned from C to Z and the first with the folder is taken; if none has
			// it, fLogFile stays null and clean only prints a notice.
			for(char driveLetter = 'C'; driveLetter <= 'Z'; driveLetter++) {
				String drive = driveLetter + ":";
				
				try {
					if (new File(drive + File.separator + "norneraLibs").exists()) {
						fLogFile = drive + File.separator + "norneraLibs" + File.separator + UPDATE_LOG_FILE;
						break;
					}
				} catch (Exception e) {
					//nop
				}
			}
		}
	}
	
	public synchronized static void log(String msg) {
		System.out.println("UpdateLogger: " + msg);
		// The synchronized method also serializes use of the shared SimpleDateFormat, which is not
		// thread-safe.
		fBuffer.append(fFormat.format(new Date()) + " - " + msg + "\n");
	}
	
	public synchronized static void clean(boolean writeLogFile){
		
		if (writeLogFile) {
			if (fLogFile != null) {
				PrintWriter logFile = null;
				try {
					// FileWriter in append mode keeps the entries already in the file.
					logFile = new PrintWriter(new FileWriter(fLogFile, true));
					logFile.write(fBuffer.toString());
				} catch (Exception e) {
					System.out.println(Core.getStackTrace(e));
				} finally {
					if (logFile != null) {
						logFile.close();
					}
				}
			} else {
				System.out.println("logFile is NOT usable!");
			}
		}
		
		// The buffer is emptied in every case, even when writing failed or was not requested, so
		// those messages are not kept.
		fBuffer.setLength(0);
	}
}
