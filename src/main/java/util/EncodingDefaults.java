/*
 * Exposes UTF-8 as a shared constant; the class cannot be instantiated.
 */
package util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class EncodingDefaults {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private EncodingDefaults() {
    }
}
