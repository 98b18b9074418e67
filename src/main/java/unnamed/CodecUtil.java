package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.HexEncoder;

/**
 * Hex conversion through the Bouncy Castle HexEncoder. Encoding yields two ASCII hex characters
 * per input byte.
 */
public final class CodecUtil {

    private static final HexEncoder encoder = new HexEncoder();

    public static byte[] encode(byte[] data) {
        return encodeRange(data, 0, data.length);
    }

    private static byte[] encodeRange(byte[] data, int offset, int length) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();

        try {
            // The IOException is rethrown unchecked, so callers need not declare it.
            encoder.encode(data, offset, length, encoded);
        } catch (IOException ex) {
            throw new RuntimeException("exception encoding Hex string: " + ex);
        }

        return encoded.toByteArray();
    }

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();

        try {
            encoder.decode(data, 0, data.length, decoded);
        } catch (IOException ex) {
            throw new RuntimeException("exception decoding Hex string: " + ex);
        }

        return decoded.toByteArray();
    }
}
