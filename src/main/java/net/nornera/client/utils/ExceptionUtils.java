package net.nornera.client.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Helpers for showing exceptions. */
public class ExceptionUtils {

	/** @return the throwable's stack trace, with its causes, as text */
	public static String getTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
