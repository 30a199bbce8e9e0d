package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import common.utils.ArmsMessage;
import common.utils.FileContainer;

/**
 * STAND-IN for the surveillance server (not in this repository, not rebuilt). It answers the
 * starter's binary protocol on /arms/servlet/BrowserServlet over HTTP on this machine, and over
 * HTTPS when a key store is given:
 * <ul>
 * <li>55 GET_VERSION: 54 VERSION with the server version (setting standin.version),</li>
 * <li>170 GET_STARTER_VERSION: 54 VERSION with the starter version (standin.starterVersion),</li>
 * <li>199 GET_MASTER_SLAVE_DATA: 200 MASTER_SLAVE_DATA with the named file of the files folder's
 * masterslave/ (a peer's data for common.ddf.MSManager),</li>
 * <li>172 FILE_CONTAINER: the named file of the files folder (standin.files) in the raw form that
 * support.starter.Communicator reads, or an ArmsMessage reply ("not found").</li>
 * </ul>
 * ObserverClient.zip is made at start from the compiled stand-in client
 * (applet.top_panel.ArmsMainApplet), one jar inside the zip, and starter.jar is the jar the
 * stand-in runs from, unless the files folder holds them.
 * XML requests (Content-Type text/xml) are the SNAP side, answered by {@link SnapHandler}; the
 * files folder holds their files as Domain/Scope/Name and the stand-in's log folder "logs".
 * Settings are system properties: standin.port (default 8080), standin.httpsPort with
 * standin.keystore and standin.storepass, standin.files, standin.version (default
 * 4.0.0.158.465), standin.starterVersion (default 2.103), standin.host (default 127.0.0.1).
 */
public class StandInServer {
	public static final String SERVLET = "/arms/servlet/BrowserServlet";

	private final File fFiles;
	private final File fLogs;
	private final SnapHandler fSnap;
	private final int[] fVersion;
	private final int[] fStarterVersion;
	private final Map<Integer, AtomicInteger> fRequestCounts = new ConcurrentHashMap<>();
	private HttpServer fHttp;
	private HttpsServer fHttps;

	public StandInServer(File files, String version, String starterVersion) throws IOException {
		fFiles = files;
		fFiles.mkdirs();
		fLogs = new File(files, "logs");
		fLogs.mkdirs();
		try {
			fSnap = new SnapHandler(files, fLogs);
		} catch (Exception e) {
			throw new IOException("cannot read the stand-in data", e);
		}
		fVersion = parseVersion(version);
		fStarterVersion = parseVersion(starterVersion);
		File zip = new File(fFiles, "ObserverClient.zip");
		if (!zip.exists())
			Files.write(zip.toPath(), makeClientZip());
		// the starter for self-update: the jar this stand-in runs from, unless one is there
		File starter = new File(fFiles, "starter.jar");
		File ownJar = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		if (!starter.exists() && ownJar.isFile())
			Files.copy(ownJar.toPath(), starter.toPath());
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(System.getProperty("standin.files", "standin-files")),
				System.getProperty("standin.version", "4.0.0.158.465"), System.getProperty("standin.starterVersion", "2.103"));
		String host = System.getProperty("standin.host", "127.0.0.1");
		server.startHttp(host, Integer.getInteger("standin.port", 8080));
		if (System.getProperty("standin.keystore") != null)
			server.startHttps(host, Integer.getInteger("standin.httpsPort", 443), System.getProperty("standin.keystore"),
					System.getProperty("standin.storepass", "changeit"));
		System.out.println("Stand-in server ready, files in " + server.fFiles.getAbsolutePath());
	}

	public int startHttp(String host, int port) throws IOException {
		fHttp = HttpServer.create(new InetSocketAddress(host, port), 50);
		fHttp.createContext(SERVLET, this::handle);
		fHttp.setExecutor(Executors.newCachedThreadPool());
		fHttp.start();
		System.out.println("HTTP on " + host + ":" + fHttp.getAddress().getPort());
		return fHttp.getAddress().getPort();
	}

	public int startHttps(String host, int port, String keystore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		fHttps = HttpsServer.create(new InetSocketAddress(host, port), 50);
		fHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		fHttps.createContext(SERVLET, this::handle);
		fHttps.setExecutor(Executors.newCachedThreadPool());
		fHttps.start();
		System.out.println("HTTPS on " + host + ":" + fHttps.getAddress().getPort());
		return fHttps.getAddress().getPort();
	}

	public void stop() {
		if (fHttp != null)
			fHttp.stop(0);
		if (fHttps != null)
			fHttps.stop(0);
	}

	/** @return the SNAP side, whose state tells what the requests changed */
	public SnapHandler getSnap() {
		return fSnap;
	}

	/** @return how many binary requests of the message type were answered */
	public int getRequestCount(int type) {
		AtomicInteger count = fRequestCounts.get(type);
		return count == null ? 0 : count.get();
	}

	public File getFilesFolder() {
		return fFiles;
	}

	private void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			byte[] body = in.readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("text/xml"))
				fSnap.handle(ex, body);
			else
				handleBinary(ex, body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void handleBinary(HttpExchange ex, byte[] body) throws IOException {
		ArmsMessage request = new ArmsMessage();
		request.receive(new DataInputStream(new java.io.ByteArrayInputStream(body)));
		log(fLogs, "request " + request.getTypeAsString());
		fRequestCounts.computeIfAbsent(request.getType(), t -> new AtomicInteger()).incrementAndGet();
		ArmsMessage reply;
		switch (request.getType()) {
		case ArmsMessage.GET_VERSION:
			reply = versionMessage(fVersion);
			break;
		case 170: // GET_STARTER_VERSION
			reply = versionMessage(fStarterVersion);
			break;
		case ArmsMessage.GET_MASTER_SLAVE_DATA: // the named data of masterslave/ in the files folder
			File data = new File(new File(fFiles, "masterslave"), new File((String) request.get(1)).getName());
			if (data.isFile()) {
				byte[] bytes = Files.readAllBytes(data.toPath());
				reply = new ArmsMessage(ArmsMessage.MASTER_SLAVE_DATA);
				reply.addToBody("standin");
				reply.addToBody(bytes.length);
				reply.addToBody(bytes);
			} else {
				reply = new ArmsMessage(ArmsMessage.UNKNOWN);
			}
			break;
		case ArmsMessage.FILE_CONTAINER:
			File file = new File(fFiles, new File(new FileContainer(request).getFileName()).getName());
			if (file.isFile()) {
				sendRawFile(ex, file);
				return;
			}
			reply = new ArmsMessage(ArmsMessage.UNKNOWN);
			break;
		default:
			reply = new ArmsMessage(ArmsMessage.UNKNOWN);
		}
		sendMessage(ex, reply);
	}

	/** Prints the line and appends it to standin.log in the log folder. */
	static synchronized void log(File logs, String line) {
		System.out.println(line);
		try (java.io.FileWriter w = new java.io.FileWriter(new File(logs, "standin.log"), true)) {
			w.write(new java.util.Date() + " " + line + "\n");
		} catch (IOException e) {
			System.out.println("cannot log: " + e);
		}
	}

	/** An ArmsMessage reply carries no Content-Length (a positive one means a raw file). */
	static void sendMessage(HttpExchange ex, ArmsMessage reply) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream os = ex.getResponseBody()) {
			reply.send(os);
		}
	}

	/** int msgBytes, int msgType, int hops, boolean, UTF name, int fileLength, the bytes. */
	private static void sendRawFile(HttpExchange ex, File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		out.writeInt(ArmsMessage.FILE_CONTAINER);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeUTF(file.getName());
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(all);
		head.writeInt(payload.size());
		head.write(payload.toByteArray());
		head.flush();
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, all.size());
		try (OutputStream os = ex.getResponseBody()) {
			all.writeTo(os);
		}
	}

	private static ArmsMessage versionMessage(int[] version) {
		ArmsMessage msg = new ArmsMessage(ArmsMessage.VERSION);
		for (int i = 0; i < 5; i++)
			msg.addToBody(i < version.length ? version[i] : 0);
		return msg;
	}

	static int[] parseVersion(String version) {
		String[] parts = version.split("\\.");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	/** ObserverClient.zip: one jar, ObserverClient.jar, holding the stand-in client's class. */
	static byte[] makeClientZip() throws IOException {
		String cls = "applet/top_panel/ArmsMainApplet.class";
		byte[] classBytes;
		try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(cls)) {
			if (in == null)
				throw new IOException("stand-in client class not found: " + cls);
			classBytes = in.readAllBytes();
		}
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(jar)) {
			jos.putNextEntry(new JarEntry(cls));
			jos.write(classBytes);
			jos.closeEntry();
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("ObserverClient.jar"));
			zos.write(jar.toByteArray());
			zos.closeEntry();
		}
		return zip.toByteArray();
	}
}
