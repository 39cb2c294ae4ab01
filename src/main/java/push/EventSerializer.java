/*
 * Builds one Gson with a Date adapter; every other type uses Gson's defaults.
 */
package push;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/** The client's Gson, writing and reading dates as ISO-8601 UTC text. */
public final class EventSerializer {
    public final Gson jsonParser = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Instant.toString gives UTC ISO-8601 text ending in Z; a null Date becomes JSON null.
            out.value(value == null ? null : value.toInstant().toString());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A JSON null must be consumed with nextNull, or the reader stays on that token.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Instant.parse reads the instant form written above; text it cannot parse throws
            // DateTimeParseException.
            return Date.from(Instant.parse(in.nextString()));
        }
    }).create();
}
