/*
 * Computes the SM3 digest of a whole byte array in one pass, using a fresh digest for each call.
 */
package utils.util;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 摘要 (32 字节)。
 */
public class SM3Util {

    public static byte[] hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
