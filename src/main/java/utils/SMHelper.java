/*
 * Wraps SM4 encryption, SM3 hashing and SM2 key generation, encryption and signing behind static
 * String methods. Text goes in as UTF-8 bytes, and ciphertexts, digests, signatures and keys come
 * back as hex; each decrypt or verify method parses that hex back before calling SM2Util, SM3Util
 * or SM4Util. The SM2 methods rebuild key objects on every call from SM2Util's domain parameters,
 * so keys must be passed in the hex form sm2GenerateKeys produces. Failures inside the try blocks
 * are rethrown as RuntimeException.
 */
package utils;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

import utils.util.SM2Util;
import utils.util.SM3Util;
import utils.util.SM4Util;

public class SMHelper {
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static String sm4Encrypt(String key,String text){
        try {
            // The key string's UTF-8 bytes are used directly as the SM4 key. A 128-bit key
            // therefore needs 16 bytes, such as the 16 ASCII characters abcdefgh12345678; any
            // non-ASCII character takes two or more bytes.
            byte[]  data = SM4Util.encryptEbc(key.getBytes(DEFAULT_ENCODING),text.getBytes(DEFAULT_ENCODING));
            return ByteUtils.toHexString(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sm4Decrypt(String key,String cipherText){
        try {
            // Reverses sm4Encrypt: it needs that method's hex output and the same key string, and
            // reads the plaintext bytes back as UTF-8.
            byte[]  data = SM4Util.decryptEbc(key.getBytes(DEFAULT_ENCODING),ByteUtils.fromHexString(cipherText));
            return new String(data,DEFAULT_ENCODING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sm3Hash(String text){
        try {
            return ByteUtils.toHexString(SM3Util.hash(text.getBytes(DEFAULT_ENCODING)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recomputes the digest and compares the two strings, so the hash must match sm3Hash's hex
     * output exactly, letter case included. A null hash throws NullPointerException.
     */
    public static boolean sm3verify(String text,String hash){
        return hash.equals(sm3Hash(text));
    }
    public static SM2Keys sm2GenerateKeys(){
        AsymmetricCipherKeyPair keyPair = SM2Util.generateKeyPair();
        ECPrivateKeyParameters priKey = (ECPrivateKeyParameters) keyPair.getPrivate();
        // BigInteger.toByteArray is two's complement. A scalar whose top bit is set gains a
        // leading zero byte (66 hex chars), and one with high zero bytes loses them. Radix-16
        // parsing in sm2Decrypt and sm2Sign recovers the same value from any of these lengths.
        String priKeyStr = ByteUtils.toHexString(priKey.getD().toByteArray());

        ECPublicKeyParameters pubKey = (ECPublicKeyParameters) keyPair.getPublic();
        // Uncompressed point encoding: a 04 byte followed by X and Y, the form decodePoint reads
        // back in sm2Encrypt and sm2Verify.
        String pubKeyStr = ByteUtils.toHexString(pubKey.getQ().getEncoded(false));
        return new SM2Keys(priKeyStr,pubKeyStr);
    }

    public static class SM2Keys{
        private String privateKey;
        private String publicKey;

        public SM2Keys(String privateKey, String publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }
    }

    public static String sm2Encrypt(String publicKey,String text){
        try {
            ECDomainParameters domainParams = SM2Util.getDomainParams();
            // The hex is decoded as a point on the shared curve; an encoding the curve rejects
            // throws and is wrapped below.
            ECPoint point = domainParams.getCurve().decodePoint(ByteUtils.fromHexString(publicKey));
            ECPublicKeyParameters ecpKey = new ECPublicKeyParameters(point,domainParams);
            byte[]  encData = SM2Util.encrypt(ecpKey,text.getBytes(DEFAULT_ENCODING));
            return ByteUtils.toHexString(encData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sm2Decrypt(String privateKey,String cipherText){
        try {
            BigInteger biKey = new BigInteger(privateKey,16);
            ECPrivateKeyParameters ecpKey = new ECPrivateKeyParameters(biKey,SM2Util.getDomainParams());
            byte[]  decData = SM2Util.decrypt(ecpKey,ByteUtils.fromHexString(cipherText));
            return new String(decData,DEFAULT_ENCODING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String sm2Sign(String privateKey,String text){
        try {
            BigInteger biKey = new BigInteger(privateKey,16);
            ECPrivateKeyParameters ecpKey = new ECPrivateKeyParameters(biKey,SM2Util.getDomainParams());
            byte[]  signData = SM2Util.sign(ecpKey,null,text.getBytes(DEFAULT_ENCODING));
            return ByteUtils.toHexString(signData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean sm2Verify(String publicKey,String text,String sign){
        try {
            ECDomainParameters domainParams = SM2Util.getDomainParams();
            ECPoint point = domainParams.getCurve().decodePoint(ByteUtils.fromHexString(publicKey));
            ECPublicKeyParameters ecpKey = new ECPublicKeyParameters(point,domainParams);
            // A key or signature that cannot be parsed throws RuntimeException rather than
            // returning false.
            return SM2Util.verify(ecpKey,null,text.getBytes(DEFAULT_ENCODING),ByteUtils.fromHexString(sign));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
