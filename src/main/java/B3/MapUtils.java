/*
 * Builds a LinkedHashMap from android.util.Pair values. When a key repeats, its value is replaced
 * but the key keeps its first position: pairs (a,1), (b,2), (a,3) give {a=3, b=2}.
 */
package B3;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** A map in argument order; null values are kept and a repeated key keeps the last value. */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
