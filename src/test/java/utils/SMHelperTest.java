/*
 * Plain JUnit tests, without Robolectric, for SMHelper's SM2, SM3 and SM4 helpers and the SMTest
 * console program. Keys, signatures and SM4 ciphertexts pass between the helpers as hex strings,
 * which the tests decode with ByteUtils to cross-check against Bouncy Castle's SM2Signer and
 * SM4Engine. The SM2 checks cover round trips, randomised encryption, wrong keys, altered text and
 * a flipped signature bit; the SM4 checks show ECB mode with PKCS7 padding.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.junit.Test;

import utils.test.SMTest;
import utils.util.SM2Util;

public class SMHelperTest {

    /** The SMTest program, as its users run it: the fixed pair round-trips and signs. */
    @Test
    public void smTestProgramRunsSm2() throws Exception {
        // System.out is redirected to a buffer for the program's output and restored in finally
        // even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SMTest.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        // SM2 ciphertext starts with the uncompressed point tag 04, and a DER-encoded signature
        // starts with the SEQUENCE tag 30.
        assertTrue(text, text.contains("公钥加密信息:04"));
        assertTrue(text, text.contains("私钥签名信息:30"));
        assertTrue(text, text.contains("----SM2测试结束----"));
    }

    @Test
    public void sm2FreshKeysRoundTripSignAndVerify() throws Exception {
        SMHelper.SM2Keys keys = SMHelper.sm2GenerateKeys();
        SMHelper.SM2Keys other = SMHelper.sm2GenerateKeys();
        String text = "另一段文本 with ascii 0123456789";

        String cipher = SMHelper.sm2Encrypt(keys.getPublicKey(), text);
        // Two encryptions of the same text differ, yet either decrypts back to it.
        assertNotEquals(cipher, SMHelper.sm2Encrypt(keys.getPublicKey(), text)); // random k
        assertEquals(text, SMHelper.sm2Decrypt(keys.getPrivateKey(), cipher));
        try {
            SMHelper.sm2Decrypt(other.getPrivateKey(), cipher);
            // AssertionError is not a RuntimeException, so it escapes the catch below and fails
            // the test if decryption with the other key returns.
            throw new AssertionError("decrypted with another private key");
        } catch (RuntimeException expected) {
        }

        String sign = SMHelper.sm2Sign(keys.getPrivateKey(), text);
        assertTrue(SMHelper.sm2Verify(keys.getPublicKey(), text, sign));
        assertFalse(SMHelper.sm2Verify(keys.getPublicKey(), text + "x", sign));
        assertFalse(SMHelper.sm2Verify(other.getPublicKey(), text, sign));
        byte[] bad = ByteUtils.fromHexString(sign);
        // Flipping the lowest bit of the signature's last byte must make verification fail.
        bad[bad.length - 1] ^= 1;
        assertFalse(SMHelper.sm2Verify(keys.getPublicKey(), text, ByteUtils.toHexString(bad)));

        // a null id is the standard default user id "1234567812345678"
        ECDomainParameters dp = SM2Util.getDomainParams();
        ECPublicKeyParameters pub = new ECPublicKeyParameters(
                dp.getCurve().decodePoint(ByteUtils.fromHexString(keys.getPublicKey())), dp);
        SM2Signer signer = new SM2Signer();
        // Verification with the default user id and the text's UTF-8 bytes succeeds only if
        // sm2Sign used that id and encoding.
        signer.init(false, new ParametersWithID(pub, "1234567812345678".getBytes(StandardCharsets.US_ASCII)));
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        signer.update(data, 0, data.length);
        assertTrue(signer.verifySignature(ByteUtils.fromHexString(sign)));
    }

    @Test
    public void sm3HashAndVerify() {
        // The expected value is the known SM3 digest of "abc", written in lower-case hex.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                SMHelper.sm3Hash("abc"));
        String hash = SMHelper.sm3Hash("加密文本abcs_santi");
        assertTrue(SMHelper.sm3verify("加密文本abcs_santi", hash));
        // One changed last character must fail verification.
        assertFalse(SMHelper.sm3verify("加密文本abcs_santj", hash));
    }

    @Test
    public void sm4EcbPkcs7RoundTripAndWrongKey() throws Exception {
        // 16 ASCII bytes, the 128-bit key length SM4 needs.
        String key = "abcdefgh12345678";
        String text = "加密文本abc";
        String cipher = SMHelper.sm4Encrypt(key, text);
        assertEquals(text, SMHelper.sm4Decrypt(key, cipher));
        String wrong;
        // A wrong key either fails on padding and throws, or gives other text; both are accepted.
        try {
            wrong = SMHelper.sm4Decrypt("abcdefgh12345679", cipher);
        } catch (RuntimeException e) {
            wrong = null; // bad padding
        }
        assertNotEquals(text, wrong);

        // ECB with PKCS7: a 16-byte text gives its block and a full padding block, each SM4 alone
        byte[] c = ByteUtils.fromHexString(SMHelper.sm4Encrypt(key, "0123456789abcdef"));
        // 16 bytes of text give 32 bytes of ciphertext: the text block plus a full padding block.
        assertEquals(32, c.length);
        SM4Engine engine = new SM4Engine();
        // The engine uses the key's UTF-8 bytes directly, so the blocks only match if the helper
        // does the same.
        engine.init(true, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] block = new byte[16];
        // Each block is encrypted alone with no IV or chaining, which is ECB.
        engine.processBlock("0123456789abcdef".getBytes(StandardCharsets.UTF_8), 0, block, 0);
        assertTrue(Arrays.equals(block, Arrays.copyOfRange(c, 0, 16)));
        byte[] pad = new byte[16];
        // PKCS7 pads a 16-byte multiple with a whole block of sixteen bytes of value 16.
        Arrays.fill(pad, (byte) 16);
        engine.processBlock(pad, 0, block, 0);
        assertTrue(Arrays.equals(block, Arrays.copyOfRange(c, 16, 32)));
        // Empty text encrypts to a single padding block and decrypts back to the empty string.
        assertEquals("", SMHelper.sm4Decrypt(key, SMHelper.sm4Encrypt(key, "")));
    }
}
