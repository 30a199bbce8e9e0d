package melletra.nornera.snap.api;

import melletra.nornera.snap.common.TimeFilter;

/**
 * Milisecond based time filter. The three possible filter parameters
 * provide the possibility to set the start date, the end date or the duration.
 * Every results, which are not described by these parameters are listed with the
 * reason of being violated.
 * 
 */
public class MillisFilter extends TimeFilter {

	private long fStartMillis;
	private long fEndMillis;
	private long fDurationMillis;
	
	/**
	 * Creates a new <code>MillisFilter</code>.
	 * 
	 * Provide any of the following parameters to specify which objects should match
	 * the argument when searched: </br>
	 * <ul>
	 * <li>Start time
	 * <li>End time
	 * <li>Duration
	 * </ul>
	 * 
	 * @param endMillis The latest possible time to accept an entry,
	 * @param startMillis The earliest possible time to accept an entry
	 * @param durationMillis The maximum duration for the entry
	 */
	public MillisFilter(long startMillis, long endMillis, long durationMillis) {		
		// All three values are stored as given. Nothing checks that start comes before end or that
		// the duration agrees with them.
		fStartMillis = startMillis;
		fEndMillis = endMillis;
		fDurationMillis = durationMillis;
	}
	
	public long getStartMillis() {
		return fStartMillis;
	}

	public long getEndMillis() {
		return fEndMillis;
	}

	public long getDurationMillis() {
		return fDurationMillis;
	}

}
