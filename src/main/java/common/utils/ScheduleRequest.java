/*
 * Holds one entity's schedule request as four immutable values and moves it over a binary stream.
 * The stream constructor reads two ints and two longs, 24 bytes per element, in the same order
 * that writeTo writes them. Equality compares all four fields, so a decoded copy equals the
 * original.
 */
package common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * One element of a SCHEDULE_REQUEST (START_ICA, STOP_ICA, START_EVTR, STOP_EVTR) message: a
 * schedule of one entity for a time span.
 */
public class ScheduleRequest {
	private final int fEntityID;
	private final int fScheduleType;
	private final long fStart;
	private final long fEnd;

	public ScheduleRequest(int entityID, int scheduleType, long start, long end) {
		fEntityID = entityID;
		fScheduleType = scheduleType;
		fStart = start;
		fEnd = end;
	}

	public ScheduleRequest(DataInputStream in) throws IOException {
		// Java evaluates arguments left to right, so the reads happen in the order writeTo writes
		// the fields; swapping any two reads would mix up the fields.
		this(in.readInt(), in.readInt(), in.readLong(), in.readLong());
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(fEntityID);
		out.writeInt(fScheduleType);
		out.writeLong(fStart);
		out.writeLong(fEnd);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScheduleRequest))
			return false;
		ScheduleRequest s = (ScheduleRequest) o;
		return fEntityID == s.fEntityID && fScheduleType == s.fScheduleType && fStart == s.fStart && fEnd == s.fEnd;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fEntityID, fScheduleType, fStart, fEnd);
	}

	@Override
	public String toString() {
		return "ScheduleRequest eid:" + fEntityID + " type:" + fScheduleType + " " + fStart + "-" + fEnd;
	}
}
