/*
 * Reads the SDK level by reflection once, at class load, so this code also loads where the Android
 * Build class is absent.
 */
package sdkversion;

public final class SdkVersionHolder {
    /** The runtime's SDK level, or null when it cannot be read. */
    public static final Integer LEVEL = read();

    private SdkVersionHolder() {
    }

    private static Integer read() {
        try {
            return (Integer) Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
