/*
 * Memory-maps, read-only, the font behind a content Uri.
 */
package compat;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps a font file into memory.
 */
public final class FontFileMapper {
    private FontFileMapper() {
    }

    // Returns null when the file cannot be opened or mapped.
    public static MappedByteBuffer mmap(Context context, Uri uri) {
        // Closing the descriptor and stream after mapping does no harm, because a mapping stays
        // valid once its channel is closed.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                // The whole file is mapped, from offset 0 up to the channel's current size.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException | SecurityException e) {
            // A SecurityException covers a provider refusing access; it and I/O failures both
            // collapse into the null result.
            return null;
        }
    }
}
