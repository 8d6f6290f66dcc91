/*
 * Encrypts and decrypts whole arrays in one buffered pass, sharing the process method; no cipher
 * state survives a call.
 */
package utils.util;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 ECB 模式，PKCS7 填充；密钥 16 字节。
 */
public class SM4Util {

    public static byte[] encryptEbc(byte[] key, byte[] data) throws InvalidCipherTextException {
        return process(true, key, data);
    }

    public static byte[] decryptEbc(byte[] key, byte[] cipher) throws InvalidCipherTextException {
        return process(false, key, cipher);
    }

    private static byte[] process(boolean forEncryption, byte[] key, byte[] input) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(forEncryption, new KeyParameter(key));
        // Sized to an upper bound; when decrypting, the padding is removed in doFinal, so e.g. 20
        // bytes of plaintext padded to 32 come back with len 20.
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int len = cipher.processBytes(input, 0, input.length, out, 0);
        len += cipher.doFinal(out, len);
        // When encrypting, the bound is exact and the buffer is returned without a copy.
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
