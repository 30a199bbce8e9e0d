/*
 * Unpacks zip archives into a directory, checks that an archive can be read to the end, and packs
 * a directory tree into an in-memory zip. The path-based extract and verifyZip open the file, hand
 * the stream to their stream overloads and close it in a finally block, logging start and end
 * through UpdateLogger. compress gathers all files with the recursive getFiles before writing any
 * entry.
 */
package common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTools {

	/**
	 * Extracts zipped file
	 * 
	 * @param outputDirectory
	 *            Target path
	 * @param zipFile
	 *            Input zipped file
	 * @throws Exception
	 */
	public static void extract(String outputDirectory, String zipFile) throws Exception {
		UpdateLogger.log("ZipTools.extract: '" + zipFile + "', outputDir: '" + outputDirectory + "'");

		FileInputStream byteStream = null;
		try {
			byteStream = new FileInputStream(zipFile);
			extract(outputDirectory, byteStream);
			Log.debug("Zip extracted");
		} finally {
			if (byteStream != null)
				byteStream.close();
		}

		UpdateLogger.log("'" + zipFile + "' zip file extracted");
	}

	/**
	 * Extracts zipped file
	 * 
	 * @param outputDirectory
	 *            Target path
	 * @param in
	 *            Input zipped file
	 * @throws Exception
	 */
	public static void extract(String outputDirectory, InputStream in) throws Exception {

		ZipInputStream zipStream = new ZipInputStream(in);

		ZipEntry zipEntry = null;

		String nameZipEntry = null;

		// Canonical form resolves .. and links, so the containment test below compares real
		// locations.
		Path targetRoot = new File(outputDirectory).getCanonicalFile().toPath();

		while ((zipEntry = zipStream.getNextEntry()) != null) {

			// Example: with target /out, an entry ../etc/x resolves to /etc/x, which does not
			// start with /out, so extraction stops with an IOException; entries already written
			// stay on disk.
			nameZipEntry = outputDirectory + File.separator + zipEntry.getName();

			// refuse entries that would be written outside the target directory
			if (!new File(nameZipEntry).getCanonicalFile().toPath().startsWith(targetRoot)) {
				throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
			}

			if (zipEntry.isDirectory()) {
				File file = new File(nameZipEntry);
				file.mkdirs();
			} else {
				byte[] buf = new byte[1024];
				int c = 0;

				File entryFile = new File(nameZipEntry);

				// Existing files are replaced by the entry's content.
				if (entryFile.exists()) {
					entryFile.delete();// clean up the file if it is already there
				}

				// Entries may arrive without their directory entries, so parent folders are
				// created on demand.
				if (!entryFile.getParentFile().exists()) { // check if parent folder is there
					entryFile.getParentFile().mkdirs();
				}

				FileOutputStream out = new FileOutputStream(nameZipEntry);

				try {
					// read returns -1 at the end of the current entry, not of the whole archive.
					while ((c = zipStream.read(buf)) != -1) {
						out.write(buf, 0, c);
					}
				} finally {
					out.close();
				}
				zipStream.closeEntry();
			}
		}

		zipStream.close();
	}

	/**
	 * Verifies zipped file
	 * 
	 * @param zipFile
	 *            Input zipped file
	 * @throws java.io.IOException
	 */
	public static void verifyZip(String zipFile) throws IOException {

		UpdateLogger.log("ZipTools.verifyZip: '" + zipFile + "'");

		FileInputStream fStream = null;

		try {
			fStream = new FileInputStream(zipFile);
			verifyZip(fStream);
			Log.debug("Zip OK");
		} finally {
			if (fStream != null)
				fStream.close();
		}

		UpdateLogger.log("'" + zipFile + "' zip file verified");
	}

	/**
	 * Verifies zipped file by reading every entry completely
	 * 
	 * @param in
	 *            Input zipped file
	 * @throws java.io.IOException
	 */
	public static void verifyZip(InputStream in) throws IOException {

		ZipInputStream zipStream = new ZipInputStream(in);

		ZipEntry zipEntry = null;

		int dimZipEntry = 0;

		try {
			// Reading every entry to its end makes ZipInputStream check its data, so a damaged
			// archive surfaces here as an IOException such as ZipException.
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				if (!zipEntry.isDirectory()) {
					int c = -1;
					byte[] buf = new byte[1024];
					while ((c = zipStream.read(buf)) != -1) {
						dimZipEntry += c;
					}

					dimZipEntry = 0;

					zipStream.closeEntry();
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the stream passed in.
			zipStream.close();
		}
	}

	private static void getFiles(String dir, List<File> files) throws IOException {
		// listFiles returns null when dir is not a readable directory, and the loop would then
		// throw NullPointerException.
		File[] filesInDir = new File(dir).listFiles();
		for (File file : filesInDir) {
			if (file.isDirectory()) {
				// Subdirectories are walked by canonical path, so files found below the top level
				// carry absolute canonical paths.
				getFiles(file.getCanonicalPath(), files);
			} else {
				files.add(file);
			}
		}
	}

	public static byte[] compress(String inputDirectory) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<File> files = new ArrayList<File>();

		ZipOutputStream out = null;

		try {
			getFiles(inputDirectory, files);

			out = new ZipOutputStream(bos);
			for (int i = 0; i < files.size(); ++i) {
				byte[] buf = new byte[1024];
				FileInputStream in = null;
				try {
					in = new FileInputStream(files.get(i));
					// The entry name is the file's full path string as built by getFiles, not a
					// path relative to inputDirectory; directories get no entries of their own, so
					// empty ones are left out.
					out.putNextEntry(new ZipEntry(files.get(i).getPath()));
					int len;
					while ((len = in.read(buf, 0, buf.length)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
					in=null;
				}
				finally {
					try {
						if (in!=null) {
							in.close();
						}
					}
					catch (Exception e) {
						// nop
					}
				}
			}
			// The zip must be closed before toByteArray so its central directory is written;
			// setting out to null keeps the finally block from closing it a second time.
			out.close();
			out=null;
			return bos.toByteArray();
		}
		finally {
			try {
				if (out!=null) {
					out.close();
				}
			}
			catch (Exception e) {
				// nop
			}
		}
	}

}
