/*
 * Frame with setters, region and request stamps, and binary serialization for the binary channel.
 * writeObject and readObject must keep the same field order after the ChannelObject part: entity
 * ID, type code, millis stamp, ROI, request stamp, length, and then that many bytes of data.
 */
package melletra.nornera.snap.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import melletra.nornera.snap.api.Frame;

public class FrameImpl extends Frame
{
	protected long fROI = 0;
	protected long fSingleFrameRequestStamp = 0;

	public String getType()
	{
		return getFrameTypeAsString(fTypeCode);
	}

	public void setEntityID(int id)
	{
		fEntityID = id;
	}

	public void setBuffer(byte[] buffer) 
	{
		fBuffer = buffer;
	}

	public void setLength(int id)
	{
		fLength = id;
	}

	public void setTypeCode(int t)
	{
		fTypeCode = t;
	}

	public void setTypeCode(String type)
	{
		fTypeCode = parseFrameType(type);
	}

	public void setMillisStamp(long s)
	{
		fMillisStamp = s;
	}	

	public void setDateTimeStamp(String s)
	{
		fDateTimeStamp = s;
	}	
	
	public boolean isBusy()
	{
		return fBusy;
	}
	
	public long getROI()
	{
		return fROI;
	}	
	
	public void setROI(long r)
	{
		fROI = r;
	}
	
	public long getSingleFrameRequestStamp()
	{
		return fSingleFrameRequestStamp;
	}	
	
	public void setSingleFrameRequestStamp(long r)
	{
		fSingleFrameRequestStamp = r;
	}
	
	public void writeObject(DataOutputStream out) throws IOException 
	{
		super.writeObject(out);
		
		out.writeInt(fEntityID);
		out.writeInt(fTypeCode);
		out.writeLong(fMillisStamp);
		out.writeLong(fROI);
		out.writeLong(fSingleFrameRequestStamp);
		out.writeInt(fLength);
		if(fLength > 0) {
			out.write(fBuffer, 0, fLength);
		}
	}

	public void readObject(DataInputStream in) throws IOException 
	{
		super.readObject(in);
		
		fEntityID = in.readInt();
		fTypeCode = in.readInt();
		fMillisStamp = in.readLong();
		fROI = in.readLong();
		fSingleFrameRequestStamp = in.readLong();
		fLength = in.readInt();
		
		// With a length of zero or less, no data is read and the previous buffer stays in place.
		if(fLength > 0) {
			fBuffer = readBytes(in, fLength);
		}
	}

	/**
	 * Reads exactly length bytes. The array starts at no more than 64 KiB and doubles as data
	 * arrives, so a large length is only allocated once the bytes actually come in. Example: for
	 * length 200000 the array grows from 65536 to 131072 and then to 200000. The result is always
	 * exactly length long, and a stream that ends early throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		byte[] buf = new byte[Math.min(length, 65536)];
		int pos = 0;
		while (pos < length) {
			if (pos == buf.length) {
				buf = Arrays.copyOf(buf, (int)Math.min((long)length, 2L * buf.length));
			}
			int n = in.read(buf, pos, buf.length - pos);
			if (n < 0)
				throw new EOFException();
			pos += n;
		}
		return buf;
	}
}
