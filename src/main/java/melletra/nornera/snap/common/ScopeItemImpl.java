/*
 * Empty class with no fields or methods.
 */
package melletra.nornera.snap.common;

public class ScopeItemImpl {
}
