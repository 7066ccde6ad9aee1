// Stand-in for Flutter's messenger between Android and Dart; calls pass as they are, not encoded.
package io.flutter.plugin.common;

/**
 * Flutter's messenger sends ByteBuffer messages and sets message handlers instead.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
