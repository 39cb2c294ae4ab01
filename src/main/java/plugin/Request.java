/*
 * Wraps an input stream in a Source without reading or closing it.
 */
package plugin;

import java.io.InputStream;

public final class Request {
    public final Source source;

    public Request(InputStream stream) {
        this.source = new Source(stream);
    }

    public static final class Source {
        public final InputStream stream;

        Source(InputStream stream) {
            this.stream = stream;
        }
    }
}
