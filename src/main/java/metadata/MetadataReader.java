package metadata;

public final class MetadataReader {
    private MetadataReader() {
    }

    /** True when s has at least one non-whitespace char. */
    public static boolean isNotBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
