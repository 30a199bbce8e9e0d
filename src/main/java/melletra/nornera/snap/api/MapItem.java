package melletra.nornera.snap.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents an item in the recordmap that contains and encoded status information about
 * the recording process of a camera.
 * The mapitemlist includes the scale of the map (i.e. 10 secounds)
 * A mapitem will then display [for every 10th secound over a period of time] if data are available for that camera.
 * So we reduce the amount of information and only have to perform simple queries without analyzing large amounts
 * of data.
 * <pre>
 * for instance mapitem.framecount=100 and mapitem.slots="###.#.#.___.#" will be 0=#, 1=#, 2=#, 3=., ...
 * </pre>
 * Attention: the ### relates to the past. Ends with the most actual scale position.
 *  
 *
 */
public class MapItem {
	
	private int fFrameCount;
	private char[] fSlots;
	
	public MapItem() {
		
	}
	
    protected MapItem(int fc,String slots) {
    	// A null slots string leaves the frame count at 0 even when fc is given.
    	if(slots!=null){
        	this.fSlots = new char[slots.length()];
        	// Copies the characters, so the item does not share storage with the string.
        	slots.getChars(0,slots.length(),this.fSlots,0);
			this.fFrameCount = fc;
    	}
	}

	public int getFrameCount() {
		return fFrameCount;
	}

	public char[] getSlots() {
		return fSlots;
	}
	
	/**
	 * Needs fSlots to be set: new String of a null array throws NullPointerException. writeUTF
	 * also fails when the slots encode to more than 65535 bytes.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(fFrameCount);
		out.writeUTF(new String(fSlots));	}
	
	/**
	 * Reads in the same order writeObject writes: the int first, then the UTF string.
	 */
	public void readObject(ObjectInputStream in) throws IOException {
		fFrameCount = in.readInt();
		String slots = in.readUTF();
    	this.fSlots = new char[slots.length()];
    	slots.getChars(0,slots.length(),this.fSlots,0);
	}

}
