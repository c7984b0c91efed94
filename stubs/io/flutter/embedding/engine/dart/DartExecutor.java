// Stand-in for Flutter's DartExecutor: the BinaryMessenger between the Dart side and the channel
// handlers. dispatch is the Dart side's call on a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, handler);
        }
    }

    /**
     * Delivers a call from the Dart side to the handler of the channel, which answers through
     * result. Returns false, leaving result unanswered, when the channel has no handler (the Dart
     * side then sees a missing plugin). A RuntimeException from the handler is answered as an error
     * with code "error" and the exception's message.
     */
    public boolean dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = this.handlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        return true;
    }
}
