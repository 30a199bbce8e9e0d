package common.NNS;

import common.utils.ArmsMessage;

/**
 * Read-only view of an NNS_REQUEST message (body length, body bytes), used to log it.
 */
public class NNSPacket {
	private final int fLength;
	private final byte[] fBody;

	public NNSPacket(ArmsMessage msg) {
		fLength = (Integer) msg.get(0);
		fBody = msg.getBody().size() > 1 ? (byte[]) msg.get(1) : new byte[0];
	}

	/** @return the length and the first bytes of the packet in hex */
	public String getDebugInfo() {
		StringBuilder sb = new StringBuilder("NNS len:").append(fLength).append(" [");
		for (int i = 0; i < Math.min(fLength, Math.min(16, fBody.length)); i++) {
			sb.append(String.format("%02x", fBody[i]));
		}
		return sb.append(fLength > 16 ? "...]" : "]").toString();
	}
}
