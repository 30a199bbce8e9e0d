/*
 * Checked exception pairing its message with an integer code, such as the response codes defined
 * in SNAP.
 */
package melletra.nornera.snap.api;

/**
 * Exception carrying a SNAP API error code.
 */
public class SNAPException extends Exception {
    private int fCode = 0;

    /**
     * Keeps only the message and code; the source exception is not set as the cause.
     */
    public SNAPException(SNAPException source_ex) {
        super(source_ex.getMessage());
        fCode = source_ex.getCode();
    }

    public SNAPException(int code, String text) {
        super(text);
        fCode = code;
    }

    public int getCode() {
        return fCode;
    }
}
