/*
 * Reads a whole queue file into memory at open, serves removals from that copy and rewrites the
 * file after each one. entries is shared with EventIterator, which walks the list and removes by
 * index. Positions in the file are absolute and wrap back to just past the header.
 */
package push;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A Tape-style queue file in the legacy format: a 16-byte header (file length, element count,
 * first and last element position) and a ring of elements, each a 4-byte length and its bytes.
 * The elements are read at open; each removal rewrites the file compactly.
 */
public final class EventFileHandle implements Closeable {
    private static final int HEADER = 16;
    public final File file;
    final List<byte[]> entries = new ArrayList<>();
    /**
     * Mirrors entries.size() after open and after every removal.
     */
    public int elementCount;

    public EventFileHandle(File file) throws IOException {
        this.file = file;
        ByteBuffer raw = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        int length = raw.getInt(0);
        int count = raw.getInt(4);
        // Reading starts at the first-element position; the last-element field at offset 12 is not
        // needed for reading.
        int position = raw.getInt(8);
        for (int i = 0; i < count; i++) {
            byte[] size = read(raw, length, position, 4);
            byte[] data = read(raw, length, wrap(position + 4, length), ByteBuffer.wrap(size).getInt());
            entries.add(data);
            // The next element follows the data, wrapped; read also wraps byte by byte, so a
            // length or a body may straddle the end of the ring.
            position = wrap(position + 4 + data.length, length);
        }
        elementCount = count;
    }

    /** Reads n bytes from the ring, wrapping past the end to just after the header. */
    private static byte[] read(ByteBuffer raw, int length, int position, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = raw.get(wrap(position + i, length));
        }
        return out;
    }

    private static int wrap(int position, int length) {
        // With length 4096, position 4098 maps to 16 + 2 = 18, just past the header.
        return position < length ? position : HEADER + position - length;
    }

    /** Removes the head element. */
    public synchronized void remove() throws IOException {
        if (entries.isEmpty()) {
            // An empty queue throws before the file is touched.
            throw new NoSuchElementException();
        }
        removeAt(0);
    }

    synchronized void removeAt(int index) throws IOException {
        entries.remove(index);
        elementCount = entries.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // last ends as the offset of the final element; with no entries it stays at HEADER, but 0
        // is written for both positions.
        int last = HEADER;
        int size = HEADER;
        for (byte[] entry : entries) {
            last = size;
            size += 4 + entry.length;
        }
        // The length is at least 4096; entries of 10 and 20 bytes sit at 16 and 30, give size 54
        // and 4042 padding bytes.
        out.writeInt(Math.max(4096, size));
        out.writeInt(elementCount);
        out.writeInt(elementCount == 0 ? 0 : HEADER);
        out.writeInt(elementCount == 0 ? 0 : last);
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            out.write(entry);
        }
        out.write(new byte[Math.max(4096, size) - size]);
        // The whole file is replaced on each removal, so the cost of a removal grows with the
        // queue.
        Files.write(file.toPath(), bytes.toByteArray());
    }

    @Override
    public void close() {
    }
}
