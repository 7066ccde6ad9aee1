// Stand-in for Flutter's Dart executor and its messenger. Dart's end is played in-process: it sends
// method calls to the handlers set on the Android side and keeps the calls sent to Dart, in order.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The reply of a handler that answered notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "not implemented";
        }
    };
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<MethodCall> callsToDart = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only records the call; Flutter's executor passes the message on to Dart.
        callsToDart.add(call);
    }

    /** Dart's end: the calls that the Android side sent to Dart, in order. */
    public List<MethodCall> getCallsToDart() {
        return callsToDart;
    }

    /**
     * Dart's end: sends a method call on a channel and returns the reply; an error reply reads
     * "error <code>: <message>". What the handler throws reaches the caller, with no reply.
     */
    public Object invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Object[] reply = new Object[1];
        // Flutter's MethodChannel catches a handler's exception and replies with an error instead.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + ": " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // A reply given later is lost here; Flutter delivers it whenever the handler answers.
        return reply[0];
    }
}
