/*
 * Wraps BouncyCastle SM2 operations around one set of curve domain parameters: key-pair
 * generation, public-key encryption with private-key decryption, and signing with verification.
 * Each call builds a fresh engine or signer, so the static parameters are the only shared state.
 */
package utils.util;

import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2 on the sm2p256v1 curve: key pair, public key encryption (C1C2C3) and signature.
 */
public class SM2Util {
    private static final X9ECParameters X9_PARAMS = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Built from the named curve's points, order and cofactor; generateKeyPair uses it, and
     * getDomainParams exposes it.
     */
    private static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(
            X9_PARAMS.getCurve(), X9_PARAMS.getG(), X9_PARAMS.getN(), X9_PARAMS.getH());

    public static ECDomainParameters getDomainParams() {
        return DOMAIN_PARAMS;
    }

    public static AsymmetricCipherKeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        // Uses a fresh SecureRandom for each key pair.
        generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
        return generator.generateKeyPair();
    }

    public static byte[] encrypt(ECPublicKeyParameters pubKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        // Encryption needs randomness, so two calls with the same key and data give different
        // ciphertexts.
        engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(ECPrivateKeyParameters priKey, byte[] cipher) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        engine.init(false, priKey);
        // Throws InvalidCipherTextException when the ciphertext does not decrypt under this key.
        return engine.processBlock(cipher, 0, cipher.length);
    }

    /**
     * @param withId 用户标识，为 null 时用 SM2Signer 的默认标识 "1234567812345678"
     * @return DER 编码的签名 (r, s)
     */
    public static byte[] sign(ECPrivateKeyParameters priKey, byte[] withId, byte[] data) throws CryptoException {
        CipherParameters param = new ParametersWithRandom(priKey, new SecureRandom());
        if (withId != null) {
            // The ID wraps the random-carrying parameters; verify must be given the same withId,
            // null included, or the signature will not check.
            param = new ParametersWithID(param, withId);
        }
        SM2Signer signer = new SM2Signer();
        signer.init(true, param);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public static boolean verify(ECPublicKeyParameters pubKey, byte[] withId, byte[] data, byte[] sign) {
        CipherParameters param = pubKey;
        if (withId != null) {
            // Public-key verification needs no randomness, so the ID wraps the key directly.
            param = new ParametersWithID(param, withId);
        }
        SM2Signer signer = new SM2Signer();
        signer.init(false, param);
        signer.update(data, 0, data.length);
        // Returns false rather than throwing when the signature does not match.
        return signer.verifySignature(sign);
    }
}
