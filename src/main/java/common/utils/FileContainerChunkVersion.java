package common.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class implements a container for file. The file contains usually is used
 * by PA to customize the visualization of the information. FileContainer
 * contains an array of bytes, which represents this file. This container is
 * encoded into ArmsMessage object e.g. to be sent over sockets.
 * 
 */
public class FileContainerChunkVersion {
    
    /**
     * This variable contains name of the file
     */
    private String fFileName;
    
    /**
     * This variable contains the length of the included part of the file.
     */
    private int fContainerLength;

    /**
     * This variable contains the contents of the included part of the file (in a view of array of
     * bytes)
     */
    private byte[] fContainer;
    
    /**
     * This variable contains the total file size.
     */
    private long fFullLength;
    
    /**
     * This variable points to the possition in the original file from where
     * the next chunk should be read.
     */
    private long fNextChunkOffset;

    /**
     * Creates a new empty instance of this object
     */
    public FileContainerChunkVersion() {
        reset();
    }
    
    /**
     * Creates a FileContainer object using values from the ArmsMessage
     * 
     * @param mes
     *            ArmsMessage object containing of the file object
     */
    public FileContainerChunkVersion(ArmsMessage mes) {
        reset();
        encode(mes);
    }


    /**
     * Resets internals of the object (to values of empty object)
     */
    public void reset() {
        fContainerLength = 0;
        fContainer = null;
        fFileName = "";
        fFullLength = 0;    
        fNextChunkOffset = 0;
    }

    /**
     * Sets name of the file.
     * 
     * @param name
     *            File name.
     */
    public void setFileName(String name) {
        fFileName = name;
    }

    /**
     * Returns name of the file
     * 
     * @return name of the file
     */
    public String getFileName() {
        return fFileName;
    }

    /**
     * Sets the length of the included file part.
     * 
     * @param value
     *            length of the file included part.
     */
    public void setContainerLength(int value) {
        // Must be kept consistent with setContainer, because writeObject sends only this many
        // leading bytes of the array.
        fContainerLength = value;
    }

    /**
     * Returns the length of the included file part.
     *
     * @return the length of the included file part.
     */
    public int getContainerLength() {
        return fContainerLength;
    }
    
    /**
     * Sets contents of the file
     * 
     * @param buf
     *            Array of bytes representing the file part
     */
    public void setContainer(byte[] buf) {
        fContainer = buf;
    }

    /**
     * Returns included file part.
     * 
     * @return chunk (array of bytes).
     */
    public byte[] getContainer() {
        return fContainer;
    }
    
    /**
     * Sets the full file size.
     * 
     * @param value
     *            full file size.
     */
    public void setFullLength(long value) {
        fFullLength = value;
    }

    /**
     * Returns the full file size.
     *
     * @return the full file size.
     */
    public long getFullLength() {
        return fFullLength;
    }
    
    /**
     * Sets the offset from whem the next chunk should be read.
     * 
     * @param value
     *            offset of the next chunk.
     */
    public void setNextChunkOffset(long value) {
        fNextChunkOffset = value;
    }

    /**
     * Returns the offset from whem the next chunk should be read.
     *
     * @return the offset of the next chunk.
     */
    public long getNextChunkOffset() {
        return fNextChunkOffset;
    }

    /**
     * Packs the current state of filecontainer into ArmsMessage object
     * 
     * @return ArmsMessage object containing of current state of file container
     */
    public ArmsMessage createMessage() {
        ArmsMessage mes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream oos = new DataOutputStream(new BufferedOutputStream(baos));

            writeObject(oos);
            // Closing flushes the BufferedOutputStream into baos, so toByteArray sees the whole
            // payload.
            oos.close();

            mes = new ArmsMessage(181);

            byte[] buf = baos.toByteArray();
            // Same body layout as FileContainer: the length twice, then the payload, which encode
            // reads from index 2.
            mes.addToBody(buf.length);
            mes.addToBody(buf.length);
            mes.addToBody(buf);

        } catch (IOException e) {
            Log.debug("create: " + e);
        }

        return mes;
    }

    /**
     * Creates current instance from the ArmsMessage object containing of the
     * file container
     * 
     * @param mes
     *            ArmsMessage object containing of the file container
     */
    private void encode(ArmsMessage mes) {
        try {
            byte buf[] = (byte[]) mes.getBody().elementAt(2);

            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream ois = new DataInputStream(bais);

            readObject(ois);
            ois.close();

        } catch (Exception e) {
        }
    }

    /**
     * Writes the current filecontainer into stream
     * 
     * @param out
     * 			  The stream to write the current filecontainer
     * @throws IOException
     * 			  Thrown if a write to the stream failed.
     */
    private void writeObject(DataOutputStream out) throws IOException {
        //swap the last and the third-to-last character of the file name
        int len = fFileName.length();
        char[] fn = fFileName.toCharArray();
        // Swaps the last and third-to-last characters, e.g. "data.xml" becomes "data.lmx". A name
        // under three characters, such as the empty name set by reset(), is sent unchanged.
        if (len >= 3) {
            char save = fn[len-1];
            fn[len-1] = fn[len-3];
            fn[len-3] = save;
        }
        String name = new String(fn);
        out.writeUTF(name);

        // Nothing is sent when the array is null or the length is 0. Otherwise fContainerLength
        // must lie between 1 and fContainer.length; only that prefix is written, and a larger
        // value throws IndexOutOfBoundsException.
        if (fContainer == null || fContainerLength == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(fContainerLength);
            out.write(fContainer, 0, fContainerLength);
        }
        // The two longs come after the chunk bytes, and readObject reads them in this same order.
        out.writeLong(fFullLength);
        out.writeLong(fNextChunkOffset);
    }

    /**
     * Reads file container from this stream
     * 
     * @param in
     *            input stream
     * @throws IOException
     * 			  Thrown if a read from the stream failed.
     */
    private void readObject(DataInputStream in) throws IOException {
        String name = in.readUTF();

        //swap back the characters of the received file name.
        int len = name.length();
        char[] fn = name.toCharArray();
        // Applying the same swap again restores the name, e.g. "data.lmx" gives "data.xml". A
        // name under three characters was sent unchanged.
        if (len >= 3) {
            char save = fn[len-1];
            fn[len-1] = fn[len-3];
            fn[len-3] = save;
        }
        fFileName = new String(fn);
        
        fContainerLength = in.readInt();

        // available() counts the unread payload bytes, so a negative or oversized length is
        // rejected before allocation.
        if (fContainerLength < 0 || fContainerLength > in.available()) {
            throw new IOException("Invalid container length: " + fContainerLength);
        }

        // A zero length leaves both fContainer null and fContainerLength 0.
        if (fContainerLength == 0) {
            fContainer = null;
        } else {
            fContainer = new byte[fContainerLength];
            in.readFully(fContainer, 0, fContainerLength);
        }
        // Throws EOFException if the payload ends before the two longs.
        fFullLength = in.readLong();
        fNextChunkOffset = in.readLong();
    }

}
