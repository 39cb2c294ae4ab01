/*
 * Declares the persisted key-value contract: read with a fallback, write or remove, wipe all but a
 * kept set of keys, and snapshot everything.
 */
package push;

import java.util.Map;
import java.util.Set;

/** The client's key-value store (identity, groups, opt-out, super properties). */
public interface Preferences {
    Object getValue(String key, Object defaultValue);

    /** A null value removes the key. */
    void setValue(String key, Object value);

    void clearExcept(Set keys);

    /** A copy of every stored entry. */
    Map<String, Object> getAll();
}
