/*
 * A single-method callback through which an activity host receives the b_2 listener from the
 * Flutter embedding.
 */
package activity;

import io.flutter.embedding.android.b_2;

public interface ActivityHost {
    // Hands the Flutter listener to the host.
    void handleListener(b_2 listener);
}
