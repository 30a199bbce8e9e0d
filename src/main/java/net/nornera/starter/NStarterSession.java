/*
 * Holds one launch's configuration, session ID, parameters and helper, plus the process and its
 * two stream gobblers once they are set. It also counts session starts, so that mayRestartSession
 * can limit restarts by the configuration's reconnect count.
 */
package net.nornera.starter;

import support.starter.Helper;
import support.starter.NorneRaStarter;

public class NStarterSession {

	NStarterConfiguration fConfig;

	String fSessionID;

	String[] fParams;

	String[] fTasks;

	Helper fHelper;

	Process fProcess;

	private NorneRaStarter.StreamGobbler fOutput;

	private NorneRaStarter.StreamGobbler fError;

	/**
	 * Read and written only through the synchronized accessors, so a change made on one thread is
	 * visible to others.
	 */
	private boolean fInfoIsShowing;

	int fSessionStarts;

	public NStarterSession(NStarterConfiguration config, String sessionID, String[] params, Helper helper) {
		fConfig = config;
		fSessionID = sessionID;
		fParams = params;
		fHelper = helper;
	}

	public NStarterConfiguration getConfig() {
		return fConfig;
	}

	public String getSessionID() {
		return fSessionID;
	}

	public String[] getParams() {
		return fParams;
	}

	public String[] getTasks() {
		return fTasks;
	}

	public void setTasks(String[] tasks) {
		fTasks = tasks;
	}

	public Helper getHelper() {
		return fHelper;
	}

	public Process getProcess() {
		return fProcess;
	}

	public void setProcess(Process process) {
		fProcess = process;
	}

	public NorneRaStarter.StreamGobbler getOutput() {
		return fOutput;
	}

	public void setOutput(NorneRaStarter.StreamGobbler out) {
		fOutput = out;
	}

	public NorneRaStarter.StreamGobbler getError() {
		return fError;
	}

	public void setError(NorneRaStarter.StreamGobbler err) {
		fError = err;
	}

	public synchronized boolean getInfoIsShowing() {
		return fInfoIsShowing;
	}

	public synchronized void setInfoShowing(boolean set) {
		fInfoIsShowing = set;
	}

	public void resetReconnectCounter() {
		fSessionStarts = 0;
	}

	public void incrementReconnectCounter() {
		fSessionStarts++;
	}

	/**
	 * Allows a restart while the count is below the configured limit; with a reconnect count of 3
	 * it returns true after 0, 1 and 2 increments and false from the third on, until
	 * resetReconnectCounter sets it back to 0.
	 */
	public boolean mayRestartSession() {
		boolean restart = false;
		if (fSessionStarts < fConfig.getReconnectCount()) {
			restart = true;
		}
		return restart;
	}

}
