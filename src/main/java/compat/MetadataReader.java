/*
 * Walks the sfnt table directory of a font buffer to the meta table and returns a slice over one
 * data map inside it.
 */
package compat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds the emoji metadata in a font file: the data map tagged "Emji" in the sfnt "meta" table.
 */
public final class MetadataReader {
    private static final int META_TAG = 0x6d657461;

    private static final int EMJI_TAG = 0x456d6a69;

    private MetadataReader() {
    }

    /** Returns the Emji data (a flatbuffer MetadataList) as a buffer of its own. */
    public static ByteBuffer read(ByteBuffer font) throws IOException {
        // Works on a big-endian duplicate, so the caller's buffer keeps its position, limit and
        // byte order.
        ByteBuffer b = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int tables = b.getShort(4) & 0xffff;
        for (int i = 0; i < tables; i++) {
            // Table records start after the 12-byte header and are 16 bytes each (tag, checksum,
            // offset, length), so the table offset sits at record + 8.
            int record = 12 + 16 * i;
            if (b.getInt(record) != META_TAG) {
                continue;
            }
            int meta = b.getInt(record + 8);
            // The meta header holds the data-map count at byte 12, and its 12-byte map records
            // start at byte 16. Each record's data offset is relative to the start of the meta
            // table.
            int maps = b.getInt(meta + 12);
            for (int j = 0; j < maps; j++) {
                int map = meta + 16 + 12 * j;
                if (b.getInt(map) == EMJI_TAG) {
                    b.position(meta + b.getInt(map + 4));
                    b.limit(b.position() + b.getInt(map + 8));
                    return b.slice();
                }
            }
            // Only the first meta table found is searched.
            throw new IOException("Cannot find Emji data in the meta table.");
        }
        throw new IOException("Cannot find the meta table.");
    }
}
