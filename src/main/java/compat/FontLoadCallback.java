/*
 * Base class for the emoji font-load callback, with one success method and one failure method,
 * plus a helper that trims trace labels.
 */
package compat;

import metadata.EmojiMetadataRepo;

/**
 * Receives the outcome of an emoji font load.
 */
public abstract class FontLoadCallback {
    public abstract void onLoaded(EmojiMetadataRepo repo);

    public abstract void onFailed(Throwable failure);

    // Trace section names are limited to 127 characters.
    public static String traceLabel(String label) {
        // A label of 200 characters becomes its first 127 characters; shorter labels come back
        // unchanged.
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
