/*
 * Empty class with no fields or methods of its own.
 */
package melletra.nornera.snap.common;

public class FileItemImpl 
{
}
