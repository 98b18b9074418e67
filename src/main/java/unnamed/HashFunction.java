package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 helpers. digestBytes returns the 32 raw digest bytes, and hashString returns the same
 * digest as 64 hex characters.
 */
public final class HashFunction {

    private HashFunction() {
    }

    private static byte[] computeDigest(byte[] data) throws Exception {
        try {
            SHA256Digest digest = new SHA256Digest();
            byte[] result = new byte[digest.getDigestSize()];
            digest.reset();
            digest.update(data, 0, data.length);
            digest.doFinal(result, 0);
            return result;
        } catch (Exception ex) {
            throw new Exception("Hash generation failed.");
        }
    }

    public static byte[] digestBytes(String input) throws Exception {
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across devices.
        return computeDigest(input.getBytes());
    }

    public static String hashString(String input) throws Exception {
        byte[] digest = HashFunction.digestBytes(input);
        return new String(CodecUtil.encode(digest));
    }
}
