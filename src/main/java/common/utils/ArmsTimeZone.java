package common.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The Class ArmsTimeZone defines some additional methods and is able to
 * translate zone IDs to Unix time zone names.
 *
 */
public class ArmsTimeZone {

	/** The java time zone. */
	public SimpleTimeZone fJavaTimeZone;

	/** The unix name. */
	public String fUnixName;

	/** The Constant ONE_HOUR. */
	private static final int ONE_HOUR = 1000 * 60 * 60;

	/**
	 * Main.
	 *
	 * @param args
	 *            the args
	 */
	public static void main(String[] args) {
		// Requires one argument; with none, the zone list is printed and then args[0] throws
		// ArrayIndexOutOfBoundsException.
		listZones();
		String n = getUnixNameForNorneraName(args[0]);
		System.out.println(n);
	}

	/**
	 * Instantiates a new arms time zone.
	 *
	 * @param stz
	 *            the stz
	 * @param uname
	 *            the uname
	 */
	public ArmsTimeZone(SimpleTimeZone stz, String uname) {
		fJavaTimeZone = stz;
		fUnixName = uname;
	}

	/**
	 * Gets the ID.
	 *
	 * @return the ID
	 */
	public String getID() {
		// The ID is the short code given to SimpleTimeZone, e.g. "CET", and is also the key of the
		// lookup table.
		return fJavaTimeZone.getID();
	}

	/**
	 * Gets the all.
	 *
	 * @return the all
	 */
	public static final Hashtable<String, ArmsTimeZone> getAll() {
		return lookup;
	}

	/**
	 * Gets the.
	 *
	 * @param ID
	 *            the id
	 * @return the simple time zone
	 */
	public static final SimpleTimeZone get(String ID) {
		ArmsTimeZone atz = lookup.get(ID);
		// An unknown ID yields null rather than an exception.
		return (atz == null) ? null : atz.fJavaTimeZone;
	}

	/**
	 * Gets the arms time zone.
	 *
	 * @param id
	 *            the id
	 * @return the arms time zone
	 */
	public static final ArmsTimeZone getArmsTimeZone(String id) {
		return lookup.get(id);
	}

	/**
	 * Returns the Java time zone for the Unix name of the given zone id.
	 *
	 * @param id
	 *            the id
	 * @return the non custom time zone
	 */
	@NonNull
	public static final TimeZone getNonCustomTimeZone(String id) {
		// The id must be a key of the lookup table, because getArmsTimeZone returns null for
		// others; a Unix name the platform does not know makes TimeZone.getTimeZone return GMT.
		return TimeZone.getTimeZone(getArmsTimeZone(id).fUnixName);
	}

	/**
	 * Gets the unix name for the given zone name.
	 *
	 * @param nname
	 *            the nname
	 * @return the unix name, or "Unknown"
	 */
	public static String getUnixNameForNorneraName(String nname) {
		String name = "Unknown";
		ArmsTimeZone atz = lookup.get(nname);
		if (atz != null)
			name = atz.fUnixName;
		return name;
	}

	/**
	 * Gets the zone names used for offsets.
	 *
	 * @param offset
	 *            the offset
	 * @return the zone names for offset
	 */
	public static String[] getZoneNamesForOffset(int offset) {
		ArrayList<String> al = new ArrayList<String>();
		for (ArmsTimeZone atz : zones) {
			// Raw offset excludes daylight saving, e.g. 0 matches GMT, IST and BST in table order.
			if (atz.fJavaTimeZone.getRawOffset() == offset)
				al.add(atz.fJavaTimeZone.getID());
		}
		return al.toArray(new String[0]);
	}

	/**
	 * Gets the zone name depending on offset and dstoffset.
	 *
	 * @param offset
	 *            the offset
	 * @param dstoffset
	 *            the dstoffset
	 * @return the zone name
	 */
	public static String getZoneName(int offset, int dstoffset) {
		String name = "";
		for (ArmsTimeZone atz : zones) {
			// The first match in table order wins; zones without DST rules report 0 savings, those
			// with rules 3600000, so (0, 0) gives "GMT" and (0, 3600000) gives "IST", never "BST".
			// No match gives "".
			if (atz.fJavaTimeZone.getRawOffset() == offset
					&& atz.fJavaTimeZone.getDSTSavings() == dstoffset) {
				name = atz.fJavaTimeZone.getID();
				break;
			}
		}
		return name;
	}

	/**
	 * Gets the zone name for a given index.
	 *
	 * @param offset
	 *            the offset
	 * @return the zone name for index
	 */
	public static String getZoneNameForIndex(int offset) {
		String name = "No such element";
		// The index is 1-based, matching the numbers printed by listZones; e.g. 1 gives "MIT",
		// while 0 or anything above the table length gives the placeholder.
		if (offset >= 1 && offset <= zones.length) {
			name = zones[offset - 1].getID();
		}
		return name;
	}

	/**
	 * Debug.
	 */
	public static void listZones() {
		int col = 0;
		String line = "";
		for (int i = 0; i < zones.length; i++) {
			// Milliseconds to hours, e.g. -12600000 / 3600000 = -3.5 for CNT.
			float off = (float) zones[i].fJavaTimeZone.getRawOffset() / (float) ONE_HOUR;
			String m = String.format("%2d. %4s (%+5.1fh) ", i + 1, zones[i].getID(), off);
			line += m;
			// Four zones per printed line; a last partial line is printed after the loop.
			if (++col == 4) {
				col = 0;
				System.out.println(line);
				line = "";
			}
		}
		if (!line.equals(""))
			System.out.println(line);

	}

	/**
	 * Table order is significant: index lookups are positional and offset lookups return the first
	 * match. Rules like APRIL, 1, -SUNDAY mean the first Sunday on or after April 1; MARCH, -1,
	 * SUNDAY means the last Sunday of March.
	 */
	static ArmsTimeZone[] zones = {
			new ArmsTimeZone(new SimpleTimeZone(-11 * ONE_HOUR, "MIT"), "Pacific/Apia"), // West Samoa Time
			new ArmsTimeZone(new SimpleTimeZone(-10 * ONE_HOUR, "HST"), "US/Hawaii"), // Hawaii Standard Time
			new ArmsTimeZone(new SimpleTimeZone(-9 * ONE_HOUR, "AST", Calendar.APRIL, 1, -Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * ONE_HOUR), "US/Alaska"), // Alaska Standard Time
			new ArmsTimeZone(
					new SimpleTimeZone(-8 * ONE_HOUR, "PST", Calendar.APRIL, 1, -Calendar.SUNDAY, 2 * ONE_HOUR,
							Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * ONE_HOUR),
					"US/Pacific"), // Pacific Standard Time
			new ArmsTimeZone(
					new SimpleTimeZone(-7 * ONE_HOUR, "MST", Calendar.APRIL, 1, -Calendar.SUNDAY, 2 * ONE_HOUR,
							Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * ONE_HOUR),
					"US/Mountain"), // Mountain Standard Time
			new ArmsTimeZone(
					new SimpleTimeZone(-6 * ONE_HOUR, "CST", Calendar.APRIL, 1, -Calendar.SUNDAY, 2 * ONE_HOUR,
							Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * ONE_HOUR),
					"US/Central"), // Central Standard Time
			new ArmsTimeZone(
					new SimpleTimeZone(-5 * ONE_HOUR, "EST", Calendar.APRIL, 1, -Calendar.SUNDAY, 2 * ONE_HOUR,
							Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * ONE_HOUR),
					"US/Eastern"), // Eastern Standard/Daylight Time
			new ArmsTimeZone(new SimpleTimeZone(-4 * ONE_HOUR, "PRT"), "America/Puerto_Rico"), // Puerto Rico and US Virgin Islands Time
			new ArmsTimeZone(new SimpleTimeZone(-(3 * ONE_HOUR + 30 * 60 * 1000), "CNT", Calendar.APRIL, 1,
					-Calendar.SUNDAY, 2 * ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY,
					2 * ONE_HOUR), "America/St_Johns"), // Canada Newfoundland Time
			new ArmsTimeZone(new SimpleTimeZone(-3 * ONE_HOUR, "AGT"), "America/Buenos_Aires"), // Argentina Eastern Time
			new ArmsTimeZone(new SimpleTimeZone(0, "GMT"), "GMT"), // Greenwich Mean Time
			new ArmsTimeZone(new SimpleTimeZone(0, "IST", Calendar.MARCH, -1, Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY, 3 * ONE_HOUR), "Europe/Dublin"), // Irish Summer Time
			new ArmsTimeZone(new SimpleTimeZone(0, "BST", Calendar.MARCH, -1, Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY, 3 * ONE_HOUR), "Europe/London"), // British Summer Time
			new ArmsTimeZone(new SimpleTimeZone(1 * ONE_HOUR, "CET", Calendar.MARCH, -1, Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY, 3 * ONE_HOUR), "Europe/Paris"), // Central European Time
			new ArmsTimeZone(new SimpleTimeZone(2 * ONE_HOUR, "ART"), "Africa/Cairo"), // (Arabic) Egypt Standard Time
			new ArmsTimeZone(new SimpleTimeZone(2 * ONE_HOUR, "EET", Calendar.MARCH, -1, Calendar.SUNDAY,
					ONE_HOUR, Calendar.OCTOBER, -1, Calendar.SUNDAY, ONE_HOUR), "Europe/Istanbul"), // Eastern European Time
			new ArmsTimeZone(new SimpleTimeZone(3 * ONE_HOUR, "EAT"), "Africa/Addis_Ababa"), // Eastern African Time
			new ArmsTimeZone(new SimpleTimeZone((int) (3.5 * ONE_HOUR), "MET", Calendar.MARCH, 20, 0, 0,
					Calendar.SEPTEMBER, 22, 0, 0), "Asia/Tehran"), // Middle East Time
			new ArmsTimeZone(new SimpleTimeZone(4 * ONE_HOUR, "NET"), "Asia/Dubai"), // Near East Time
			new ArmsTimeZone(new SimpleTimeZone(5 * ONE_HOUR, "PLT"), "Asia/Karachi"), // Pakistan Lahore Time
			new ArmsTimeZone(new SimpleTimeZone(5 * ONE_HOUR + 30 * 60 * 1000, "INST"), "Asia/Calcutta"), // India Standard Time
			new ArmsTimeZone(new SimpleTimeZone(6 * ONE_HOUR, "BDST"), "Asia/Dacca"), // Bangladesh Standard Time
			new ArmsTimeZone(new SimpleTimeZone(7 * ONE_HOUR, "VST"), "Asia/Saigon"), // Vietnam Standard Time
			new ArmsTimeZone(new SimpleTimeZone(8 * ONE_HOUR, "CTT"), "Asia/Shanghai"), // China Taiwan Time
			new ArmsTimeZone(new SimpleTimeZone(9 * ONE_HOUR, "JST"), "Asia/Tokyo"), // Japan Standard Time
			new ArmsTimeZone(new SimpleTimeZone((int) (9.5 * ONE_HOUR), "ACT"), "Australia/Darwin"), // Australia Central Time
			new ArmsTimeZone(new SimpleTimeZone(10 * ONE_HOUR, "AET", Calendar.OCTOBER, -1, Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.MARCH, -1, Calendar.SUNDAY, 2 * ONE_HOUR), "Australia/Sydney"), // Australia Eastern Time
			new ArmsTimeZone(new SimpleTimeZone(11 * ONE_HOUR, "SST"), "Pacific/Guadalcanal"), // Solomon Standard Time
			new ArmsTimeZone(new SimpleTimeZone(12 * ONE_HOUR, "NST", Calendar.OCTOBER, 1, -Calendar.SUNDAY,
					2 * ONE_HOUR, Calendar.MARCH, 15, -Calendar.SUNDAY, 3 * ONE_HOUR), "Pacific/Auckland") // New Zealand Standard Time
	};

	/**
	 * Must be declared after zones, because static initializers run in textual order and
	 * zones.length is read here and in the static block below.
	 */
	private static Hashtable<String, ArmsTimeZone> lookup = new Hashtable<>(zones.length);

	/**
	 * Fill the Hashtable with elements from the zone table.
	 */
	static {
		for (int i = 0; i < zones.length; i++) {
			// Keys must stay unique: a duplicate ID would replace the earlier entry, leaving it
			// reachable only by index or offset.
			lookup.put(zones[i].getID(), zones[i]);
		}
	}
}
