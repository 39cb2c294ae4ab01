/*
 * Holds the decoder a request's stream is decoded with.
 */
package plugin;

import codec.Decoder;

public final class PluginHolder {
    // May be null; decoding then fails before the request's stream is read.
    public final Decoder decoder;

    public PluginHolder(Decoder decoder) {
        this.decoder = decoder;
    }
}
