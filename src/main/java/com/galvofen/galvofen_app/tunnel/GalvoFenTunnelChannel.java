/*
 * Routes calls on the "galvofen/tunnel" Flutter method channel to a GalvoFenTunnelBridge. The
 * constructor creates the channel on the engine's binary messenger, but calls are only received
 * after attach registers this object as the handler, and detach removes it. handleActivityResult
 * passes activity results to the bridge so it can answer a waiting consent request.
 */
package com.galvofen.galvofen_app.tunnel;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class GalvoFenTunnelChannel implements MethodChannel.MethodCallHandler {

    private final Activity activity;

    private final MethodChannel channel;

    private final GalvoFenTunnelBridge bridge;

    public static final String CHANNEL_NAME = "galvofen/tunnel";

    public static final GalvoFenTunnelChannel.Companion Companion = new Companion();

    public GalvoFenTunnelChannel(Activity activity, FlutterEngine flutterEngine, GalvoFenTunnelBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        // The name must match the Dart side.
        this.channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
    }

    public final void attach() {
        // Calls sent before attach, or after detach, do not reach this handler.
        this.channel.setMethodCallHandler(this);
    }

    public final void detach() {
        this.channel.setMethodCallHandler(null);
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.bridge.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null or unknown method name falls through to notImplemented. Each known name returns
        // right after delegating, so the bridge alone answers the Result.
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "status":
                    this.bridge.status(result);
                    return;
                case "prepare":
                    this.bridge.prepare(result);
                    return;
                case "disconnect":
                    this.bridge.disconnect(call, result);
                    return;
                case "requestPermission":
                    this.bridge.requestPermission(result);
                    return;
                case "connect":
                    this.bridge.connect(call, result);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * Has no members besides a private constructor; its only instance is the Companion field.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
