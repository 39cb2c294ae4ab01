/*
 * A non-instantiable holder for one entry check; a null or empty entry never matches.
 */
package text;

public final class ServiceMatcher {
    private ServiceMatcher() {
    }

    /** True when an enabled-services entry names the flattened component, ignoring case. */
    public static boolean matches(String entry, String flattenedComponent) {
        return entry != null && !entry.isEmpty() && entry.equalsIgnoreCase(flattenedComponent);
    }
}
