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
public class FileContainer {
    
    /**
     * This variable contains name of the file
     */
    private String fFileName;

    /**
     * This variable contains the contents of the file (in a view of array of
     * bytes)
     */
    private byte[] fContainer;

    /**
     * Creates a new empty instance of this object
     */
    public FileContainer() {
        // Starts with no content and an empty name rather than null.
        reset();
    }
    
    /**
     * Creates a FileContainer object using values from the ArmsMessage
     * 
     * @param mes
     *            ArmsMessage object containing of the file object
     */
    public FileContainer(ArmsMessage mes) {
        reset();
        // If reading stops part way, fields decoded before the failure keep their values and the
        // rest keep the reset values.
        encode(mes);
    }


    /**
     * Resets internals of the object (to values of empty object)
     */
    public void reset() {
        fContainer = null;
        fFileName = "";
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
     * Sets contents of the file
     * 
     * @param buf
     *            Array of bytes representing the file
     */
    public void setContainer(byte[] buf) {
        fContainer = buf;
    }

    /**
     * Return the container.
     * 
     * @return the container (array of bytes) or null if not created.
     */
    public byte[] getContainer() {
        return fContainer;
    }

    /**
     * Return the size of the container.
     * 
     * @return the size of the container in bytes or 0 if it does not exists.
     */
    public int getContainerLength() {
        int len = 0;

        if (fContainer != null) {
            len = fContainer.length;
        }
        return len;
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
            // Closing flushes the BufferedOutputStream into baos. Calling toByteArray before this
            // could give an empty or partial payload.
            oos.close();

            mes = new ArmsMessage(172);

            byte[] buf = baos.toByteArray();
            // The body order is fixed: the payload length twice, then the payload. encode reads
            // the payload from index 2, so nothing may be inserted before it. For example, name
            // "a.txt" with 10 content bytes gives 2+5 bytes from writeUTF, 4 for the length and 10
            // for the data, so 21.
            mes.addToBody(buf.length);
            mes.addToBody(buf.length);
            mes.addToBody(buf);

        } catch (IOException e) {
            Log.debug("create: " + e);
        }

        // Stays null when writing failed. For example, a name longer than 65535 bytes in modified
        // UTF-8 makes writeUTF throw.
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
            // Only the payload element is read; the two length entries are not compared with it.
            byte buf[] = (byte[]) mes.getBody().elementAt(2);

            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream ois = new DataInputStream(bais);

            readObject(ois);
            ois.close();

        } catch (Exception e) {
            Log.debug("encode: " + e);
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
        // The field order must match readObject: the name, a 4-byte length, then exactly that many
        // bytes.
        out.writeUTF(fFileName);

        if (fContainer == null) {
            // A null container is written as length 0 and read back as null, so an empty array
            // also comes back as null.
            out.writeInt(0);
        } else {
            int len = fContainer.length;
            out.writeInt(len);
            out.write(fContainer, 0, len);
        }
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
        fFileName = in.readUTF();
        int len = in.readInt();

        // On the backing ByteArrayInputStream, available() is the count of unread bytes. A
        // negative or oversized length is therefore rejected before the array is allocated.
        if (len < 0 || len > in.available()) {
            throw new IOException("Invalid container length: " + len);
        }

        if (len == 0) {
            fContainer = null;
        } else {
            fContainer = new byte[len];
            in.readFully(fContainer, 0, len);
        }
    }

}
