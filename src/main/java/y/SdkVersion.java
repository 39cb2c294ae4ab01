/*
 * Reports whether the running Android release is at least API 33 or API 35. A pre-release build of
 * the level just below also counts when its preview codename sorts at or after the target name,
 * and both level checks share isAtLeastPreview for that comparison. A static initializer reads
 * several SDK extension versions when the device is at API 30 or higher.
 */
package y;

import D.SdkExtensionReader;

import N3.ParamChecks;

import android.os.Build;

import java.util.Locale;

public abstract class SdkVersion {
    // Queries the SDK extension versions on devices that support them.
    static {
        // Each of the four reads sits behind the same API 30 check.
        if (Build.VERSION.SDK_INT >= 30) {
            SdkExtensionReader.getVersion(30);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            SdkExtensionReader.getVersion(31);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            SdkExtensionReader.getVersion(33);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            SdkExtensionReader.getVersion(1000000);
        }
    }

    // True when the build's preview codename is at or after the given codename.
    public static final boolean isAtLeastPreview(String codename, String buildCodename) {
        // A release build reports "REL" as its codename, which never counts as a preview.
        if ("REL".equals(buildCodename)) {
            return false;
        }
        // The root locale keeps case mapping independent of the device language. The comparison is
        // lexicographic, so for the target "Tiramisu" and build codename "UpsideDownCake",
        // "UPSIDEDOWNCAKE" sorts after "TIRAMISU" and the result is true.
        Locale rootLocale = Locale.ROOT;
        String upperBuildCodename = buildCodename.toUpperCase(rootLocale);
        ParamChecks.checkNotNullValue("this as java.lang.String).toUpperCase(Locale.ROOT)", upperBuildCodename);
        String upperCodename = codename.toUpperCase(rootLocale);
        ParamChecks.checkNotNullValue("this as java.lang.String).toUpperCase(Locale.ROOT)", upperCodename);
        return upperBuildCodename.compareTo(upperCodename) >= 0;
    }

    public static final boolean isAtLeastTiramisu() {
        if (Build.VERSION.SDK_INT < 33) {
            // Only API 32 builds are judged by codename: SDK 32 with CODENAME "Tiramisu" gives
            // true, while "REL" gives false.
            if (Build.VERSION.SDK_INT >= 32) {
                String CODENAME = Build.VERSION.CODENAME;
                ParamChecks.checkNotNullValue("CODENAME", CODENAME);
                if (isAtLeastPreview("Tiramisu", CODENAME)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static final boolean isAtLeastVanillaIceCream() {
        if (Build.VERSION.SDK_INT < 35) {
            // Only API 34 builds are judged by codename, and they pass when named VanillaIceCream
            // or a name that sorts after it.
            if (Build.VERSION.SDK_INT >= 34) {
                String CODENAME = Build.VERSION.CODENAME;
                ParamChecks.checkNotNullValue("CODENAME", CODENAME);
                if (isAtLeastPreview("VanillaIceCream", CODENAME)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
