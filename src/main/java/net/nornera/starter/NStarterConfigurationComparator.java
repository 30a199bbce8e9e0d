/*
 * Orders configurations by name, ignoring case, so "alpha" comes before "Beta".
 */
package net.nornera.starter;

import java.util.Comparator;
import java.util.Locale;

/**
 * The class to compare Configuration objects
 */

public class NStarterConfigurationComparator implements
		Comparator<NStarterConfiguration> {

	@Override
	public int compare(NStarterConfiguration conf1, NStarterConfiguration conf2) {
		// Lowercases with Locale.ENGLISH so the order does not depend on the default locale. A
		// null fName in either argument throws NullPointerException.
		return conf1.fName.toLowerCase(Locale.ENGLISH).compareTo(conf2.fName.toLowerCase(Locale.ENGLISH));
	}

}
