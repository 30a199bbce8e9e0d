package melletra.nornera.snap.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for multipart HTTP replies: header lines are read with {@link #readLine}, content
 * parts with {@link #read(byte[], int, int)}, which fills the whole length unless the stream ends.
 */
public class MPInputStream extends FilterInputStream {

    public MPInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads len bytes, blocking until all are there.
     * @return the bytes read: len, fewer only at the end of the stream, -1 if it ended before any
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n == -1) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    /**
     * Reads bytes up to and including the next '\n', at most len of them.
     * @return the bytes read, -1 at the end of the stream
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int c = in.read();
            if (c == -1) {
                break;
            }
            b[off + count++] = (byte) c;
            if (c == '\n') {
                break;
            }
        }
        return count == 0 ? -1 : count;
    }
}
