// Stand-in for Flutter's FlutterEngine: it holds the DartExecutor through which the Dart side
// reaches the platform channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return this.dartExecutor;
    }
}
