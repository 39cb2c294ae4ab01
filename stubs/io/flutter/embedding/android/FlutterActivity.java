// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter embedding).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    /** The real one registers the generated plugins; there are none here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Protected in the real embedding; public so a driver can reach the messenger. */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onDestroy() {
        if (engine != null) {
            engine.destroy();
        }
        super.onDestroy();
    }
}
