/*
 * A TypeToken subclass that captures the generic event type for Gson.
 */
package push;

import com.google.gson.reflect.TypeToken;
import com.posthog.PostHogEvent;
import java.lang.reflect.Type;

/** The Gson type of a legacy event entry. */
public final class EventDecoder extends TypeToken<PostHogEvent> {
    public final Type type = getType();
}
