/*
 * Wraps the varargs array in a read-only, fixed-size view. The view reads through to the array, so
 * changes to an array passed in directly still show.
 */
package B3;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Collections.unmodifiableList(Arrays.asList(elements));
    }
}
