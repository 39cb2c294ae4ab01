/*
 * Supplies a raw List of items.
 */
package plugin;

import java.util.List;

public interface ListSource {
    List items();
}
