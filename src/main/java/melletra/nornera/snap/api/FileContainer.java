package melletra.nornera.snap.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import melletra.nornera.snap.common.Base64;

/**
 * This class represents a file in the SNAP client/server file transfer protocol.
 * 
 * You can use this class to upload, or to download a file to the server. These operations are initiated with
 * the <code>uploadFiles</code> and <code>downloadFiles</code> methods, respectively.
 * 
 * If <code>FileContainer</code> is to be used for wrapping an existing file 
 * (like one of a downloadFiles operation), the file descriptor is passed to it, referencing a file that already existed,
 * or was downloaded before. In this case the <code>getDataBuffer</code>
 * and <code>getDataSize</code> methods are used to access the data received.
 * If <code>FileContainer</code> is used for preparing a file for upload, <code>FileContainer</code> reads in the file data;
 * files larger than 2097152 bytes are transferred in parts.
 *
 */
public class FileContainer {
	
	// the context the file relates to
	private String fDomain;
    private String fScope;
    // the name of the file
    private String fName; 
    // the type of file control data
    private String fType;
    // is the file zipped
    private boolean fZipped;
    // the filehandle of the file we work on
    private File fHandle;
    // file data are stored here
    private byte[] fFileDataBuffer;
    // how long data we have in the buffer
    private int fFileDataSize;
    // is this a partial file or not
    private boolean fPartial;
    // the partial part number
    private int fPartNumber;
    // the total number of the partials
    private int fParts;	
    

    /**
     * Shared by every public constructor. It sets only the identity fields, so the handle, buffer
     * and part fields keep their defaults (null, 0, false) unless the caller sets them.
     */
    private FileContainer(String domain, String scope, String name, String type, boolean zipped) {
        fDomain = domain;
        fScope = scope;
        fName = name;
        fType = type;
        fZipped = zipped;
    }
    
    /**
     * Creates a <code>FileContainer</code> instance. The FileContainer instance holds downloaded, or
     * uploaded files. The <code>name</code> denotes the filename. If used for uploading, <code>name</code>
     * acts as the destination filename.
     *  
     * @param domain relates to the context/indexer name
     * @param scope the scope the file relates to
     * @param name the name of the file
     * @param zipped is the file zipped
     * @param handle the filehandle of the file
     */  
	public FileContainer(String domain, String scope, String name, boolean zipped, File handle) {
		// A part of -1 means no part was asked for. The file is still split if it is larger than
		// one 2097152-byte block.
		this(domain, scope, name, zipped,handle,-1);

	}
	
    /**
     * Creates a <code>FileContainer</code> instance. The FileContainer instance holds downloaded, or
     * uploaded files. The <code>name</code> denotes the filename. If used for uploading, <code>name</code>
     * acts as the destination filename.
     *  
     * @param domain relates to the context/indexer name
     * @param scope the scope the file relates to
     * @param name the name of the file
     * @param zipped is the file zipped
     * @param handle the filehandle of the file
     * @param part the partnumber
     */ 	
	public FileContainer(String domain, String scope, String name, boolean zipped, File handle,int part) {
		this(domain, scope, name, null,zipped);
		fHandle = handle;
		// files bigger than one 2097152 byte block are split into parts
		if (part > -1 || fHandle.length()>2097152L) {
			// The length test is strictly greater, so a file of exactly 2097152 bytes is sent
			// whole unless a part number is given.
			this.fPartial = true;
			if(part > -1){
				this.fPartNumber = part;
			}else{
				// Without an explicit part number, a file that is too large starts at the first
				// part.
				this.fPartNumber = 0;
			}	
			// egesz is the count of whole 2097152-byte blocks, and a remainder adds one more part.
			// For 5,000,000 bytes, egesz = 2 and 2*2097152 = 4194304 < 5000000, so fParts = 3. A
			// file of 4194304 bytes gives exactly 2 parts.
			int egesz = Long.valueOf(handle.length()/2097152L).intValue();
			this.fParts = egesz + (handle.length()>egesz*2097152?1:0);
		}		
	}
    
    /**
     * Creates an instance of the file wrapper container, encapsulating an already existing file.
     * 
     * Note that this constructor is intended to be used for wrapping existing (nonpartial) files, ones that
     * are downloaded or already stored.
     * 
     * @param domain relates to the context/indexer name
     * @param scope the scope the file relates to
     * @param name the name of the file
     * @param type the type of the file
     * @param zipped the zipped state of the file
     * @param handle a filehandle denoting the existing file
     */
    public FileContainer(String domain, String scope, String name, String type, boolean zipped, File handle) {
        // fPartial stays false here, so getBase64FileContent reads the whole file however large it
        // is.
        this(domain, scope, name, type, zipped);
        fHandle = handle;
    }
    
    /**
     * The buffer is kept as passed. Only its first fileDataSize bytes count as file data.
     */
    public FileContainer(String domain, String scope, String name, String type, boolean zipped, byte[] fileDataBuffer, int fileDataSize) {
        this(domain, scope, name, type, zipped);
        fFileDataBuffer = fileDataBuffer;
        fFileDataSize = fileDataSize;
    }

    public FileContainer(String domain, String scope, String name, String type, boolean zipped, String base64CodedData) {
        this(domain, scope, name, type, zipped);
        // The data is decoded and unzipped here, so the buffer holds plain data. fZipped only
        // records the form used in transfer.
        fFileDataBuffer = decodeBase64Data(base64CodedData, zipped);
        fFileDataSize = fFileDataBuffer.length;
    }
	
	public FileContainer(String domain, String scope, String name, String type, boolean zipped, String base64CodedData, int part, int parts) {
        this(domain, scope, name, type, zipped);
        fFileDataBuffer = decodeBase64Data(base64CodedData, zipped);
        fFileDataSize = fFileDataBuffer.length;
		// A part counts as partial only when there is more than one part, so part 0 of 1 is
		// handled as a whole file.
		fPartial = part>-1 && parts>1;
		fPartNumber = part;
		fParts = parts;
	}
	
	/**
	 * Writes to standard output with a fixed prefix.
	 */
	private static void log(String txt){
		System.out.println("SNAP-FC: "+txt);
	}

    /** 
     * Get the domain for the file
     * 
     * @return name of the indexer/context
     *
     */
	public String getDomain() {
		return fDomain;
	}
 	
    /** 
     * Get the scope for the file
     * 
     * @return scope name
     *
     */
	public String getScope() {
		return fScope;
	}
 
    /** 
     * Get the name of the file
     * 
     * @return name
     *
     */
	public String getName() {
		return fName;
	}

    /** 
     * Get the type of the file
     * 
     * @return type of the file
     *
     */
    public String getType() {
        return fType;
    }
    
    /** 
     * Get the zipped state of the file
     * 
     * @return true if the file is zipped
     *
     */
    public boolean isZipped() {
        return fZipped;
    }
    
    /**
     * Returns a byte array representing the file data that was downloaded using the 
     * downloadFiles method, or that was set at instanciation time. After a file download 
     * this method returns the file downloaded from the server. The limit of the size of this buffer
     * is the max of the heap. Do not call this method on a large file.
     * The actual file data is [0..getDataSize()-1]
     * 
     * @return byte buffer with file data
     * @see  melletra.nornera.snap.api.FileContainer#getDataSize()
     */
 	public byte[] getDataBuffer() {
		return fFileDataBuffer;
	}
    
    /**
     * Returns the file data size. Works in concert with the getDataBuffer method.
     * The actual file data is [0..getDataSize()-1]
     * 
     * @return number of bytes of valid file data in the databuffer
     * @see  melletra.nornera.snap.api.FileContainer#getDataBuffer()
     */
 	public int getDataSize() {
		return fFileDataSize;
	}
 
	/**
     * Used internaly
     * @return the (optionally zipped) file content, base64 encoded
     */
	public String getBase64FileContent(){
		// readIn counts the bytes actually placed in fileContent. It is also the length handed to
		// the zipper.
		int readIn = 0;
		int read;
		byte[] fileContent;
		if(fHandle!=null){
			// Every part but the last is a full block, and the last part takes the remainder. With
			// 5,000,000 bytes and fParts = 3, part 2 is 5000000 - 2*2097152 = 805696 bytes.
			int len = fPartial?(fPartNumber+1<fParts?2097152:(int)(this.fHandle.length()-(fPartNumber*2097152L))):(int)this.fHandle.length();
			fileContent = new byte[len];
			read = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fHandle);
				//if we read a partial file, we skip all previous parts, then we start to read
				if(fPartial){
				    long skip = fPartNumber*2097152L;
				    log("skipping: "+skip);
				    fis.skip(skip);
				}									
				//we keep reading untill whe reach the end of stream or we have filled
				//ouer buffer with the requested part of the file
				while (readIn<len){
					read = fis.read(fileContent, readIn, len-readIn);
					if(read == -1){
						// A file shorter than expected ends with an error rather than sending a
						// half-filled buffer.
						throw new IOException("End of file");
					}	
					readIn += read;
				}
				fis.close();
				while (readIn<len){
					read = fis.read(fileContent, readIn, len-readIn);
					if(read == -1){
						throw new IOException("End of file");
					}	
					readIn += read;
				}    
			} catch (IOException ex) {
			    log("getBase64FileContent ERROR: "+ex);
				// Any read failure yields an empty string instead of an exception.
				return new String();
			} finally {
				if(fis!=null)
					try{fis.close();}catch(Exception ex){}
			}
			log("getBase64FileContent: file "+fHandle.getAbsolutePath()+" len: "+len);
			log("getBase64FileContent: read in "+readIn);
		}
		else {
		    // no file handle: use the in-memory data
		    readIn = fFileDataSize;
		    fileContent = fFileDataBuffer;
		}
		//first we zip the file
		if(this.fZipped){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try{
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				// Only the first readIn bytes are compressed, so a buffer longer than its data
				// size adds nothing.
				gzos.write(fileContent, 0, readIn);
				// Closing writes the gzip trailer, so toByteArray must come after it.
				gzos.close();
			}catch(IOException ex){
				log("getBase64FileContent GZIPOutputStream ERROR: "+ex);
			}
			fileContent = baos.toByteArray();
            log("getBase64FileContent: zipped file len: "+fileContent.length);
		}
		else if (fileContent.length != readIn){
			// unzipped: only the first readIn bytes are the file
			fileContent = java.util.Arrays.copyOf(fileContent, readIn);
		}
		//the we convert to base64
		byte encoded[] = Base64.encode(fileContent);

		log("getBase64FileContent: base64 encoded string length: "+encoded.length);
		return new String(encoded);
	}
	   
    /**
     * Used internaly
     * @param base64Data the base64 coded data
     * @param zipped whether the decoded data is gzipped
     * @return the decoded (and unzipped) data, or null if unzipping fails
     */
	public static byte[] decodeBase64Data(String base64Data, boolean zipped){
		// getBytes uses the platform default charset.
		byte[] decodedData = Base64.decode(base64Data.getBytes());

		if (zipped){
			byte[] readDataBuffer;
			int length;

			try {
				ByteArrayInputStream  bais = new ByteArrayInputStream(decodedData);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPInputStream gzis = new GZIPInputStream(bais);
				// Reads in 1024-byte chunks until end of stream, so the result is not bounded by
				// the size of the input.
				readDataBuffer = new byte[1024];
				while(( length = gzis.read(readDataBuffer,0,readDataBuffer.length)) != -1){
					baos.write(readDataBuffer,0,length);
				}
				return baos.toByteArray();
			} catch(IOException e){
			    log("getBase64FileContent GZIPInputStream ERROR: "+e);
				// Corrupt gzip data gives null, while the path without unzipping always returns
				// the decoded bytes.
				return null;
			}
		}	
		return decodedData;
	}
	
	/**
	 * Used internaly
	 * @return true if this is a partial file
	 */
	public boolean isPartial() {
		return fPartial;
	}
	
	/**
	 * Used internaly
	 * @return part number 
	 */
	public int getPartNumber() {
		return fPartNumber;
	}
	
	/**
	 * Used internaly
	 * @return total number of parts
	 */
	public int getParts() {
		return fParts;
	}	
}
