/*
 * Runs a one-off command-line exchange with a server servlet. It wraps a file name in a
 * FileContainer message and posts it over HTTP. When the reply has a positive content length, it
 * strips the message header and writes the file bytes to a local path. main supplies the address
 * and target path and calls the exchange once, and any failure is printed and turns into a null
 * result.
 */
package support.starter;

import common.ddf.Core;
import common.utils.ArmsMessage;
import common.utils.ConnectionHelper;
import common.utils.FileContainer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class ObserverFileContainerTest
{
	protected int fCommunicationState;
	
	protected boolean fConnected;

	private int getCommunicationState()
	{
		return 1;
	}
	
	/**
	 * Returns a FILE_CONTAINER message once a file was saved, or the message read from the stream
	 * when the reply had no positive content length, or null when an exception came before msg was
	 * set.
	 */
	private ArmsMessage exchangeFileContainerMessage(String address, String filename, String targetPath)
	{
		ArmsMessage msg = null;
		URL servlet = null;
		HttpURLConnection servletConnection = null;
		OutputStream os = null;
		InputStream is = null;
		FileContainer fc = new FileContainer();
		fc.setFileName(filename);
		ArmsMessage message = fc.createMessage();

		try
		{
			String url = "http://";
			url = url + address;
			url = url + "/arms/servlet/BrowserServlet";
			servlet = new URL(url);
			System.out.println("Opening connection to server: " + servlet);
			
			servletConnection = (HttpURLConnection) ConnectionHelper.openConnection(servlet);
			
			servletConnection.setDoOutput(true);
			servletConnection.setDoInput(true);

			// Both timeouts are 30 000 ms, so a silent server makes connect or read throw, and the
			// catch below reports it.
			servletConnection.setConnectTimeout(30 * 1000); // 30sec in msec
			servletConnection.setReadTimeout(30 * 1000); // 30sec in msec
			Core.setHttpProperties(servletConnection);

			// Set some additional properties
			servletConnection.setRequestProperty("NorneRaHostID", Long.toString(1960101519610708L));
			servletConnection.setRequestProperty("NorneRaHostIP", InetAddress.getLocalHost().getHostAddress());
			servletConnection.setRequestProperty("NorneRaVersion", "do-not-check");
			
			servletConnection.connect();
			fConnected = true;

			os = servletConnection.getOutputStream();
			// The request body is the serialized message, and closing the output stream before
			// reading the reply completes the request.
			message.send(os);
			os.close();
			os = null;
			
			int contentLength = servletConnection.getContentLength();
			System.out.println("ContentLength received: " + contentLength);
			is = servletConnection.getInputStream();
			if (contentLength > 0)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Buffer size examples: a 50-byte reply uses 50 bytes, a 200 000-byte reply uses 2
				// 000, and from 819 200 bytes up the size is capped at 8 192.
				int bufferSize = contentLength < 100 ? contentLength : Math.min(contentLength / 100, 8192);
				byte[] buffer = new byte[bufferSize];
				int readLength = 0;
				int offset = 0;
				// Reads to end of stream rather than stopping at contentLength, so offset can
				// differ from it; the difference is printed as missing.
				while ((readLength = is.read(buffer, 0, bufferSize)) != -1)
				{
					offset += readLength;
					baos.write(buffer, 0, readLength);
				}
				System.out.println("Bytes read: " + offset + " from " + contentLength + " missing: " + (contentLength - offset));
				// The raw file header is read as Communicator reads it: message bytes, type and hops,
				// the upload flag, the file name and the file length; the file bytes follow.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				dis.readInt();
				dis.readInt();
				dis.readInt();
				dis.readBoolean();
				dis.readUTF();
				// readFully throws EOFException if fewer bytes remain than the announced file
				// length, and the catch below handles it.
				byte[] file = new byte[dis.readInt()];
				dis.readFully(file);
				FileOutputStream fos = new FileOutputStream(targetPath);
				try
				{
					fos.write(file);
				}
				finally
				{
					fos.close();
				}
				System.out.println("Saved " + file.length + " bytes to " + targetPath);
				// This message only signals that the file was written and carries no body.
				msg = new ArmsMessage(ArmsMessage.FILE_CONTAINER);
			}
			else
			{
				msg = new ArmsMessage();
				// With no positive length the reply is treated as a regular message and parsed
				// straight from the stream.
				msg.receive(new DataInputStream(new BufferedInputStream(is)));
				System.out.println("Message received: " + msg.getType());
			}

			is.close();
			is = null;

		} 
		catch (Exception e)
		{
			System.out.println("Exception occured: " + e);
			if (getCommunicationState() == 1)
				System.out.println("Cannot open servlet URL(" + servlet + "): " + Core.getStackTrace(e));
		}
		finally
		{
			// These closes matter only on the exception path, since on success both streams were
			// already closed and set to null.
			if (is != null)
				try { is.close(); } catch (Exception ex) {}
			if (os != null)
				try { os.close(); } catch (Exception ex) {}
			if (servletConnection != null)
				servletConnection.disconnect();
		}
		
		if (msg != null)
		{
			System.out.println("Returning with msg: " + msg.getTypeAsString());
			
			return msg;
		}
		else
		{
			System.out.println("returning with null");
			return null;
		}
	}
	
	public static void main(String[] args)
	{
		ObserverFileContainerTest test = new ObserverFileContainerTest();
		// Arguments: server address, target path; each defaults to the values used so far.
		String address = args.length > 0 ? args[0] : "192.168.7.65";
		String targetPath = args.length > 1 ? args[1] : "d:\\tmp\\ObserverClient.zip";
		// The loop body runs exactly once.
		for (int i = 0; i < 1; i++)
		{
			test.exchangeFileContainerMessage(address, "ObserverClient.zip", targetPath);
		}
	}
}
