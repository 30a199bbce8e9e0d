package melletra.nornera.snap.common;

/**
 * Base64 coding of file contents in SNAP XML (standard alphabet, no line breaks); hands on to
 * java.util.Base64.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** Decodes; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
