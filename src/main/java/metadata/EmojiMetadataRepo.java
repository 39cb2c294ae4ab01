/*
 * Parses a flatbuffer metadata blob once, in the constructor, into a version and a map from emoji
 * text to item id.
 */
package metadata;

import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * The emoji font and its metadata: the flatbuffer MetadataList indexed by code point sequence.
 */
public final class EmojiMetadataRepo {
    public final Typeface typeface;

    public final int version;

    /** Item id by emoji text (its code points). */
    public final Map<String, Integer> ids = new HashMap<>();

    public EmojiMetadataRepo(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        // duplicate gives its own byte order, so the caller's buffer keeps its order; every read
        // uses absolute offsets.
        ByteBuffer b = metadata.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int root = b.getInt(0);
        // Root field 0 is the version and field 1 the item vector; an absent field gives version 0
        // or an empty list.
        int field = field(b, root, 0);
        version = field == 0 ? 0 : b.getInt(root + field);
        field = field(b, root, 1);
        int count = field == 0 ? 0 : b.getInt(deref(b, root + field));
        for (int i = 0; i < count; i++) {
            // Element i's offset sits at vector start + 4 + 4i, after the int count.
            int item = deref(b, deref(b, root + field) + 4 + 4 * i);
            int idField = field(b, item, 0);
            int pointsField = field(b, item, 6);
            // Items without a code point vector are skipped and a missing id becomes 0; a repeated
            // sequence keeps the later id.
            if (pointsField == 0) {
                continue;
            }
            int points = deref(b, item + pointsField);
            int[] codePoints = new int[b.getInt(points)];
            for (int j = 0; j < codePoints.length; j++) {
                codePoints[j] = b.getInt(points + 4 + 4 * j);
            }
            ids.put(new String(codePoints, 0, codePoints.length),
                idField == 0 ? 0 : b.getInt(item + idField));
        }
    }

    // Offset of field n within the table, or 0 when the field is absent.
    private static int field(ByteBuffer b, int table, int n) {
        // A table starts with a signed offset back to its vtable, whose first short is the vtable
        // size.
        int vtable = table - b.getInt(table);
        int slot = 4 + 2 * n;
        // Slot 4+2n skips the two size shorts; n=6 is slot 16, absent when the vtable is 16 bytes
        // or shorter.
        return slot < b.getShort(vtable) ? b.getShort(vtable + slot) : 0;
    }

    private static int deref(ByteBuffer b, int position) {
        // Follows a stored relative offset: position 100 holding 24 gives 124.
        return position + b.getInt(position);
    }
}
