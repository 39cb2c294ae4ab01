/*
 * Offers the negation of Validators.isBlank under a positive name.
 */
package metadata;

import text.Validators;

public final class MetadataReader {
    private MetadataReader() {
    }

    /** True when s has at least one non-whitespace char. */
    public static boolean isNotBlank(String s) {
        return !Validators.isBlank(s);
    }
}
