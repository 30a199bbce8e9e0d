/*
 * Collects the log files beside a given log path and turns each one into a gzip-compressed
 * Attachment named after the file. getFileContents reads a file as text and compressGzip packs it
 * as UTF-8, while decompressGzip reverses that. For the active .log file, packLogFiles stops the
 * appender with Log.closeLogFile during the read and restarts it with Log.openLogFile.
 */
package common.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogPacker
{
	public static List<Attachment> packLogFiles(String logFilename)
	{
		final ArrayList<Attachment> pack = new ArrayList<>();
		
		final File lf = new File(logFilename);
		final String dir = lf.getAbsoluteFile().getParent();
    	final File parentDir = new File(dir);
    	
    	// Sanity check - the log directory should exist
    	if (parentDir.exists() == true)
    	{
    		// Get the list of log files
    		final File[] list = parentDir.listFiles(new FilenameFilter() 
    		{
    				@Override
    				public boolean accept(File dir, String name) 
    				{
    					// Rejects any name containing old or lck anywhere, which excludes the .old
    					// copies left by Log's cleanup.
    					if (name.indexOf("old") == -1 && name.indexOf("lck") == -1)
    					{
    						return true;
    					}
    					return false;
    				}                     
    		});

    		for (int i = 0; i < list.length; i++)
    		{
    			String content = null;
    			// Only names ending in .log get the close and reopen around the read; rolled files
    			// such as client.log.1 are read directly.
    			if (list[i].getName().endsWith(".log"))
    			{
    				//----------------------------------------------------
    				// the last log file we need to close so we can get all data
    				//----------------------------------------------------
    				Log.closeLogFile();
    				content = getFileContents(list[i]);
    				// Reopen the log file
    	        	try 
    	        	{
    	        		// Exceptions from reopening are swallowed here.
    	        		Log.openLogFile();
    	        	}
    	        	catch (Exception e)
    	        	{
    	        	}
    			}
    			else
    			{
    				content = getFileContents(list[i]);
    			}
    			
				// A null content, from an unreadable or zero-length file, adds no attachment.
				if (content != null)
				{
	        		try
					{
						final byte[] gzippedContent = compressGzip(content);
                        pack.add(new Attachment(list[i].getName(), gzippedContent));
					}
	        		catch (final IOException ex)
					{
						Log.debug("ERROR, Gzip compression failed: ", ex);
					}
				}
				else
				{
					Log.debug("ERROR, Log directory does not exist: " + dir);
				}
    		}
    	}
    	else 
    	{
    		Log.debug("ERROR, Log directory does not exist: " + dir);
    	}
		
		return pack;
	}
	
	/**
	 * Returns a <code>String</code> that contains the contents of a
	 * <code>File</code>.
	 * 
	 * @param pFile Any <code>File</code> for which the contents are of interest.
	 * @return a <code>String</code> that contains the contents of the <code>File</code>,
	 *         or null if the file is unreadable or empty
	 */
	public static String getFileContents(final File pFile) 
    {
		final StringBuffer contents = new StringBuffer();
		BufferedReader input = null;
		// Reads line by line, so every line ending becomes the platform separator and a
		// zero-length file returns null; FileReader decodes with the platform default charset.
		if (pFile.exists() && pFile.canRead() && pFile.isFile())
		{
			try 
			{
				input = new BufferedReader(new FileReader(pFile));
				String line = null;
				while ((line = input.readLine()) != null) 
				{
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
			}
			catch (FileNotFoundException ex) 
			{
				Log.debug("ERROR, getFileContents failed: ", ex);
			}
			catch (IOException iex)
			{
				Log.debug("ERROR, getFileContents failed: ", iex);
			}
			finally 
			{
				try 
				{
					if (input != null) 
					{
						input.close();
					}
				}
				catch (IOException ex)
				{
				}
			}
		}
		else
		{
			Log.debug("ERROR, File: '" + pFile + "' can NOT read!");
		}
		return contents.length() > 0 ? contents.toString() : null;
	}  
	
	public static byte[] compressGzip(String data) throws IOException 
	{
	    final ByteArrayOutputStream out = new ByteArrayOutputStream();
	    final GZIPOutputStream gz = new GZIPOutputStream(out);
	    gz.write(data.getBytes("UTF-8"));
	    // finish writes the gzip trailer, which must be in place before the bytes are taken.
	    gz.finish();
	    gz.close();
	    out.close();
	    return out.toByteArray();
	}

	public static String decompressGzip(byte[] compressed) throws IOException {

	    final ByteArrayOutputStream out = new ByteArrayOutputStream();

	    ByteArrayInputStream in = new ByteArrayInputStream(compressed);
	    GZIPInputStream gz = new GZIPInputStream(in);

	    // Reads in 64 KB chunks until read stops returning a positive count, then decodes the
	    // whole result as UTF-8.
	    byte[] buf = new byte[64*1024];
	    int len;
	    while ((len = gz.read(buf)) > 0)
	    {
	      out.write(buf, 0, len);
	    }
	    gz.close();
	    in.close();
	    out.close();

		return out.toString("UTF-8");
	}
	
	/**
	 * Holder of a file name and its gzip bytes; the array is stored and returned as given.
	 */
	public static class Attachment 
	{
		private String fFileName;
		private byte[] fGzippedContent;
		
		public Attachment(String fileName, byte[] content) 
		{
			this.fFileName = fileName;
			this.fGzippedContent = content;
		}
		
		public String getFFileName() 
		{
			return fFileName;
		}
		
		public byte[] getFGzippedContent() 
		{
			return fGzippedContent;
		}
	}
}
