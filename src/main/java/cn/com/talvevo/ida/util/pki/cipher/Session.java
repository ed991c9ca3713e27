package cn.com.talvevo.ida.util.pki.cipher;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import cn.com.talvevo.ida.exception.PKI23ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * Software crypto session over BouncyCastle: makes symmetric keys, encrypts and signs.
 */
public class Session {
	private SecureRandom random = new SecureRandom();

	/**
	 * Random key of the mechanism's type ("SM4", "AES", "DESede", "SCB2"). The length is in bits
	 * when above 32, else in bytes, so 128 and 16 both give a 16-byte key. An SM4 or SCB2 key is
	 * always 16 bytes.
	 */
	public JKey generateKey(Mechanism mech, int length) throws PKIException {
		String type = mech.getMechanismType();
		int len = length > 32 ? length / 8 : length;
		if (type.equals("SM4") || type.equals("SCB2"))
			len = 16;
		else if (!type.equals("AES") && !type.equals("DESede"))
			throw new PKIException(PKI23ExceptionMessage.PK23E8120, "invalid key mech " + type);
		byte[] key = new byte[len];
		this.random.nextBytes(key);
		return new JKey(type, key);
	}

	/**
	 * Symmetric encryption with an ECB or CBC mechanism of SM4, AES or DESede ("SM4_CBC",
	 * "AES/ECB/PKCS7Padding"...); iv is used by CBC only. SCB2 has no implementation here and
	 * answers a PKIException.
	 */
	public byte[] encrypt(Mechanism mech, JKey key, byte[] iv, byte[] data) throws PKIException {
		String type = mech.getMechanismType();
		if (type.startsWith("SCB2"))
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, "SCB2 is not supported: " + type);
		BlockCipher engine;
		if (type.startsWith("SM4"))
			engine = new SM4Engine();
		else if (type.startsWith("AES"))
			engine = AESEngine.newInstance();
		else if (type.startsWith("DESede"))
			engine = new DESedeEngine();
		else
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, "invalid cipher mech " + type);
		boolean cbc = type.contains("CBC");
		if (cbc)
			engine = CBCBlockCipher.newInstance(engine);
		BufferedBlockCipher cipher = mech.isPad() ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
				: new DefaultBufferedBlockCipher(engine);
		try {
			KeyParameter kp = new KeyParameter(key.getKey());
			cipher.init(true, cbc ? new ParametersWithIV(kp, iv) : kp);
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			return Arrays.copyOf(out, n);
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, e);
		}
	}

	/**
	 * Encryption with a public key: SM2 (GM/T 0009 ASN.1 ciphertext: x, y, SM3 hash, ciphertext)
	 * for "SM2_Public", RSA PKCS#1 v1.5 for "RSA_Public".
	 */
	public byte[] encrypt(JKey pubKey, byte[] data) throws PKIException {
		try {
			AsymmetricKeyParameter pub = PublicKeyFactory.createKey(pubKey.getKey());
			if (!"SM2_Public".equals(pubKey.getKeyType())) {
				PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
				rsa.init(true, new ParametersWithRandom(pub, this.random));
				return rsa.processBlock(data, 0, data.length);
			}
			SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
			sm2.init(true, new ParametersWithRandom(pub, this.random));
			byte[] c = sm2.processBlock(data, 0, data.length);
			// c = 04 || x || y || C3 (32) || C2
			int n = (((ECPublicKeyParameters) pub).getParameters().getCurve().getFieldSize() + 7) / 8;
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 1 + n))));
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1 + n, 1 + 2 * n))));
			v.add(new DEROctetString(Arrays.copyOfRange(c, 1 + 2 * n, 1 + 2 * n + 32)));
			v.add(new DEROctetString(Arrays.copyOfRange(c, 1 + 2 * n + 32, c.length)));
			return new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, e);
		}
	}

	/**
	 * Signature of the data with a private key: "SM3WithSM2" (DER r, s; default user ID),
	 * "SHA1WithRSA" or "SHA256WithRSA" (PKCS#1 v1.5).
	 */
	public byte[] sign(Mechanism mech, JKey priKey, byte[] data) throws PKIException {
		String type = mech.getMechanismType();
		Signer signer;
		if (type.equalsIgnoreCase("SM3WithSM2"))
			signer = new SM2Signer();
		else if (type.equalsIgnoreCase("SHA1WithRSA"))
			signer = new RSADigestSigner(new SHA1Digest());
		else if (type.equalsIgnoreCase("SHA256WithRSA"))
			signer = new RSADigestSigner(new SHA256Digest());
		else
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, "invalid sign mech " + type);
		try {
			signer.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(priKey.getKey()), this.random));
			signer.update(data, 0, data.length);
			return signer.generateSignature();
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8122, e);
		}
	}
}
