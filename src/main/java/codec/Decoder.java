/*
 * decode takes an input stream and a raw list; each implementation decides what role the list
 * plays.
 */
package codec;

import java.io.InputStream;
import java.util.List;

public interface Decoder {
    Object decode(InputStream stream, List items);
}
