/*
 * A non-instantiable holder for a stream copy helper.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies until end of input and returns the byte count; closes neither stream. */
    public static long copyTo(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be at least 1: with an empty buffer every read returns 0 and the loop
        // never ends.
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        // Only -1 ends the loop; a read of 0 writes nothing and the loop goes on.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
