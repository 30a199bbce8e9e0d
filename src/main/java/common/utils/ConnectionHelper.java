package common.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The Class ConnectionHelper centralizes the creation of connections
 * (Sockets,htt(ps) connections) with timeouts where necessary. It also holds
 * the default connection timeout.
 */
public final class ConnectionHelper {

	/** Timeout value in millis used for connections. */
	public final static int CONNECTION_TIMEOUT = 60000;

	/**
	 * Instantiates a new connection helper.
	 */
	private ConnectionHelper() {

	}

	/**
	 * Open socket.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @return the socket
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Socket openSocket(String host, int port) throws IOException {

		// Only the connect timeout is set; reads on the returned socket block without limit.
		return openSocket(host, port, CONNECTION_TIMEOUT);

	}

	/**
	 * Open socket.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param connectTimeout
	 *            the connect timeout
	 * @return the socket
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Socket openSocket(String host, int port, int connectTimeout)
			throws IOException {

		// Name resolution happens before connect and is not bounded by the connect timeout; an
		// unknown host throws UnknownHostException here.
		SocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
		Socket socket = new Socket();
		// Set before connect, since the socket is bound during connect.
		socket.setReuseAddress(false);
		// A timeout of 0 waits indefinitely; expiry throws SocketTimeoutException.
		socket.connect(addr, connectTimeout);
		return socket;
	}

	/**
	 * Open socket with timeout on I/O operations.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 * @return the socket
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Socket openSocket(String host, int port, int connectTimeout, int readTimeout) throws IOException {

		SocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);
		Socket socket = new Socket();
		socket.setReuseAddress(false);
		socket.connect(addr, connectTimeout);
		// Applied after connect; a read exceeding it throws SocketTimeoutException and leaves the
		// socket open.
		socket.setSoTimeout(readTimeout);
		return socket;
	}

	/**
	 * Open a SSL socket with timeout on I/O operations.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 * @return the socket
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static Socket openSSLSocket(String host, int port, int connectTimeout, int readTimeout)
			throws IOException {

		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			// Null key and trust managers select the platform defaults, so the server certificate
			// is checked against the default trust store.
			sc.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SSL not supported", e);
		} catch (KeyManagementException e) {
			throw new IOException("SSL key management failure", e);
		}

		SSLSocket socket = (SSLSocket) sc.getSocketFactory().createSocket();
		SSLParameters params = socket.getSSLParameters();
		// Makes the handshake check the host name against the certificate; without it any trusted
		// certificate would be accepted for any host.
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		// The handshake starts on first I/O, after setSoTimeout below, so the read timeout also
		// bounds it.
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		socket.setSoTimeout(readTimeout);
		return socket;
	}

	/**
	 * Open a connection.
	 *
	 * @param url
	 *            the url
	 * @return the connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static URLConnection openConnection(String url) throws IOException {
		// Only the connect timeout is set; the read timeout stays at the URLConnection default of
		// 0, meaning no limit.
		return openConnection(new URL(url), CONNECTION_TIMEOUT);

	}

	/**
	 * Open a connection with timeout on connect operation.
	 *
	 * @param url
	 *            the url
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 * @return the url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static URLConnection openConnection(String url, int connectTimeout, int readTimeout) throws IOException {
		return openConnection(new URL(url), connectTimeout, readTimeout);
	}

	/**
	 * Open a connection.
	 *
	 * @param url
	 *            the url
	 * @return the url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static URLConnection openConnection(URL url) throws IOException {

		return openConnection(url, CONNECTION_TIMEOUT);

	}

	/**
	 * Open a connection with timeout.
	 *
	 * @param url
	 *            the url
	 * @param connectTimeout
	 *            the connect timeout
	 * @return the url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static URLConnection openConnection(URL url, int connectTimeout) throws IOException {

		// url.openConnection does not connect, so timeouts set here still take effect when the
		// caller connects.
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		return connection;
	}

	/**
	 * Open a connection with timeout on connect and read operations.
	 *
	 * @param url
	 *            the url
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 * @return the url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static URLConnection openConnection(URL url, int connectTimeout, int readTimeout) throws IOException {

		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/**
	 * Creates the http connection.
	 *
	 * @param httpURL
	 *            the http url
	 * @return the http url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 * @throws KeyManagementException
	 *             the key management exception
	 */
	public static HttpURLConnection createHTTPConnection(URL httpURL)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		return createHTTPConnection(httpURL, CONNECTION_TIMEOUT);
	}

	/**
	 * Creates the HTTP connection with a connect timeout.
	 *
	 * @param httpURL
	 *            the http url
	 * @param timeoutMs
	 *            the timeout ms
	 * @return the http url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 * @throws KeyManagementException
	 *             the key management exception
	 */
	public static HttpURLConnection createHTTPConnection(URL httpURL, int timeoutMs)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection servletConnection;
		// Lower-casing with Locale.ENGLISH makes "HTTPS" match regardless of the default locale.
		if (httpURL.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
			// Use the platform's default certificate and host name checks for https connections

			servletConnection = (HttpsURLConnection)openConnection(httpURL, timeoutMs);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new java.security.SecureRandom());
			// setSSLSocketFactory below applies to this connection only, not to the process-wide
			// default factory.
			SSLSocketFactory factory = new PreferredCiphersSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection)servletConnection).setSSLSocketFactory(factory);

		} else {
			// Callers must pass an http URL here; a protocol whose connection is not an
			// HttpURLConnection fails the cast with ClassCastException.
			servletConnection = (HttpURLConnection)openConnection(httpURL, timeoutMs);
		}
		return servletConnection;
	}

}
