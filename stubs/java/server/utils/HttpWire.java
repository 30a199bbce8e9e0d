package server.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import common.utils.ArmsMessage;

/**
 * STAND-IN for the server program's HTTP connection to a peer server (not in this repository).
 * It posts an ArmsMessage to the peer's servlet as support.starter.Communicator does and reads
 * the ArmsMessage answer.
 */
public class HttpWire {
	/** Names of the HTTP_WIRE_CONTROL commands, for log lines. */
	public static final String[] fCMDtexts = { "OPEN", "CLOSE", "KEEP_ALIVE", "RECONNECT" };

	private final String fAddress;
	private final int fPort;
	private final String fVersion;
	private int fTimeout;
	private long fHid;

	public HttpWire(String name, String address, int port, long hid, int serviceID, boolean direct, Object listener,
			String version) {
		fAddress = address;
		fPort = port;
		fHid = hid;
		fVersion = version;
	}

	public void setSoTimeout(int timeout) {
		fTimeout = timeout;
	}

	public void setHid(long hid) {
		fHid = hid;
	}

	public void doPostMessageDirect(ArmsMessage request, ArmsMessage answer, boolean secure, Object listener)
			throws IOException {
		String host = fAddress.contains(":") ? fAddress : fAddress + ":" + fPort;
		URL url = new URL((secure ? "https://" : "http://") + host + "/arms/servlet/BrowserServlet");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		con.setConnectTimeout(fTimeout);
		con.setReadTimeout(fTimeout);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("NorneRaHostID", Long.toString(fHid));
		con.setRequestProperty("NorneRaVersion", String.valueOf(fVersion));
		try (OutputStream os = con.getOutputStream()) {
			request.send(os);
		}
		try (InputStream is = con.getInputStream()) {
			answer.receive(new DataInputStream(new BufferedInputStream(is)));
		}
	}

	public void close() {
	}
}
