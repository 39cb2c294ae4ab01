/*
 * build wraps the file in a new EventFileHandle each call; forceLegacy is stored for the caller,
 * and build does not read it.
 */
package storage;

import java.io.File;
import java.io.IOException;
import push.EventFileHandle;

/** Opens a queue file in the legacy format, the only one read here (its caller sets forceLegacy). */
public final class EventFileReader {
    public final File file;
    public boolean forceLegacy;

    public EventFileReader(File file) {
        this.file = file;
    }

    public EventFileHandle build() throws IOException {
        return new EventFileHandle(file);
    }
}
