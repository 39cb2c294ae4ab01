/*
 * Copies any Iterable into a new LinkedHashSet, dropping duplicates and keeping first-seen order;
 * for example, [b, a, b] becomes {b, a}.
 */
package collections;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static Set toSet(Iterable values) {
        Set set = new LinkedHashSet();
        for (Object value : values) {
            set.add(value);
        }
        return set;
    }
}
