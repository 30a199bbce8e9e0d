/*
 * Abstract base whose toString prints a hash-tagged label plus start, end and duration when the
 * instance is a DateTimeFilter or a MillisFilter.
 */
package melletra.nornera.snap.common;

import melletra.nornera.snap.api.DateTimeFilter;
import melletra.nornera.snap.api.MillisFilter;

public abstract class TimeFilter {

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder("TimeFilter#" + hashCode());
		// Any other subclass gets only the label, for example TimeFilter#12345.
		if (this instanceof DateTimeFilter) {
			DateTimeFilter dtf = (DateTimeFilter) this;
			sb.append("::" + dtf.getStartDateTime() + "-"
					+ dtf.getEndDateTime() + "/" + dtf.getDuration());
		} else if (this instanceof MillisFilter) {
			MillisFilter mf = (MillisFilter) this;
			sb.append("::" + mf.getStartMillis() + "-" + mf.getEndMillis() + "/"
					+ mf.getDurationMillis());
		}

		return sb.toString();
	}
}
