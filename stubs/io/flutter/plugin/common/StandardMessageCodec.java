// Stand-in for Flutter's StandardMessageCodec: values pass in-process, so nothing is encoded.
package io.flutter.plugin.common;

/**
 * Has no encode or decode methods, unlike Flutter's codec.
 */
public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
