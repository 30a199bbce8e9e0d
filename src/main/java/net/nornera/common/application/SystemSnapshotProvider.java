/*
 * Supplies a SystemSnapshot on request; with NonNullByDefault the result is declared non-null.
 */
package net.nornera.common.application;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public interface SystemSnapshotProvider {

    SystemSnapshot getSystemSnapshot();
    
}
