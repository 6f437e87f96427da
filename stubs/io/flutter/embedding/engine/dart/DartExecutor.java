// Stand-in for the Flutter embedding, which no registry serves: carries method calls between the
// platform's channels and whatever plays the Dart side.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartSide = (channel, call) -> { };

    /**
     * Flutter's DartExecutor keeps binary message handlers per channel. This one keeps method call
     * handlers instead.
     */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Receives each call that a channel makes to Dart, with the channel's name. */
    public void setDartSide(BiConsumer<String, MethodCall> dartSide) {
        this.dartSide = dartSide;
    }

    /** A call from Dart: it reaches the channel's handler, or answers not implemented when there is none. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void invokeDart(String channel, MethodCall call) {
        dartSide.accept(channel, call);
    }
}
