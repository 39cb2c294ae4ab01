package storage;

import java.io.File;
import java.io.IOException;
import push.EventFileHandle;

/** Opens a queue file; only the legacy format (forceLegacy) is read. */
public final class EventFileReader {
    public final File file;
    public boolean forceLegacy;

    public EventFileReader(File file) {
        this.file = file;
    }

    public EventFileHandle build() throws IOException {
        if (!forceLegacy) {
            throw new IOException("Only the legacy queue file format is supported.");
        }
        return new EventFileHandle(file);
    }
}
