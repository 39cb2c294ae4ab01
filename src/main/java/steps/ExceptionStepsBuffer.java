/*
 * Callers must hold lock while touching entries; the constructor takes a serializer and a logger
 * but keeps neither.
 */
package steps;

import java.util.ArrayList;
import java.util.List;
import push.EventSerializer;
import push.Logger;

/** The recent steps kept for exception events; entries is guarded by lock. */
public final class ExceptionStepsBuffer {
    public final Object lock = new Object();
    public final List entries = new ArrayList();

    public ExceptionStepsBuffer(EventSerializer serializer, Logger logger) {
    }
}
