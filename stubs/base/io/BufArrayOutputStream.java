// Stands in for the SLOG-2 library's base.io.BufArrayOutputStream (no registry serves that library).
package base.io;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer to write a drawable's info values into.
 */
public class BufArrayOutputStream extends ByteArrayOutputStream {
    public BufArrayOutputStream(int size) {
        super(size);
    }

    /** The bytes written so far, in an array of exactly their length. */
    public byte[] getByteArrayBuf() {
        return toByteArray();
    }
}
