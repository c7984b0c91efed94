// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host that no registry here
// serves): it creates the engine with the activity and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(this.flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return this.flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
