/*
 * Tests KMSM2EncKey's wrapped private keys by opening them as the recipient would. The recipient
 * decrypts the session key with the encryption certificate's private key, then decrypts the
 * content and compares it with the wrapped key. For the GM form the signer's signature is also
 * verified. Symmetric mechanisms the GM paths can't use must raise PKIException.
 */
package cn.com.talvevo.ida.util.pki.km;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.*;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.*;
import java.math.BigInteger;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.*;
import org.junit.Test;

public class KMSM2EncKeyTest {
	/**
	 * A provider instance passed straight to each getInstance call; this test does not register
	 * it.
	 */
	static final Provider BC = new BouncyCastleProvider();

	static KeyPair pair(boolean sm2) throws Exception {
		var g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
		// SM2 pairs use the sm2p256v1 curve. RSA pairs are 1024-bit.
		if (sm2) g.initialize(new ECGenParameterSpec("sm2p256v1")); else g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * Builds a self-signed certificate for the key: subject and issuer CN=t, serial 10, and a
	 * validity that starts and ends at the same instant. The signature algorithm follows the key
	 * type.
	 */
	static X509Cert cert(KeyPair kp) throws Exception {
		var n = new X500Name("CN=t");
		var alg = kp.getPublic().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
		return new X509Cert(new JcaX509v3CertificateBuilder(n, BigInteger.TEN, new Date(), new Date(), n, kp.getPublic())
				.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(kp.getPrivate())).getEncoded());
	}

	static byte[] oct(ASN1Sequence s, int i) { return ASN1OctetString.getInstance(s.getObjectAt(i)).getOctets(); }

	/**
	 * Left-pads to exactly 32 unsigned bytes. A value needing more than 32 bytes makes
	 * BouncyCastle throw.
	 */
	static byte[] b32(BigInteger v) { return BigIntegers.asUnsignedByteArray(32, v); }

	static byte[] b32(ASN1Sequence s, int i) { return b32(ASN1Integer.getInstance(s.getObjectAt(i)).getValue()); }

	// what the recipient does
	static byte[] open(ASN1Sequence sed, PrivateKey to, String cipher) throws Exception {
		// Element 1 of the structure is the recipient set. Element 3 of its first recipient is the
		// encrypted session key.
		byte[] ek = oct((ASN1Sequence) ((ASN1Set) sed.getObjectAt(1)).getObjectAt(0), 3), key;
		if (to.getAlgorithm().equals("RSA")) {
			var c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
			c.init(Cipher.DECRYPT_MODE, to);
			key = c.doFinal(ek);
		} else { // SEQUENCE {x, y, hash, ciphertext} -> 04 x y hash ciphertext
			var s = ASN1Sequence.getInstance(ek);
			// The coordinates are padded to 32 bytes because DER INTEGERs drop leading zeros or
			// add a sign byte. The leading 04 marks the uncompressed point SM2Engine expects, and
			// hash before ciphertext matches C1C3C2.
			byte[] c = Arrays.concatenate(new byte[] {4}, b32(s, 0), b32(s, 1), Arrays.concatenate(oct(s, 2), oct(s, 3)));
			var e = new SM2Engine(SM2Engine.Mode.C1C3C2);
			e.init(false, PrivateKeyFactory.createKey(to.getEncoded()));
			key = e.processBlock(c, 0, c.length);
		}
		// Element 3 holds the encrypted content. Its algorithm parameters, when present, are the
		// IV as an OCTET STRING.
		var eci = EncryptedContentInfo.getInstance(sed.getObjectAt(3));
		var iv = eci.getContentEncryptionAlgorithm().getParameters();
		var c = Cipher.getInstance(cipher, BC);
		// The key algorithm is the cipher's first segment, e.g. "SM4/CBC/NoPadding" gives "SM4".
		// ECB ciphers get a null IV.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, cipher.split("/")[0]),
				iv == null ? null : new IvParameterSpec(ASN1OctetString.getInstance(iv).getOctets()));
		return c.doFinal(eci.getEncryptedContent().getOctets());
	}

	@Test
	public void gmWrapOpensToZeroPrefixedKeyAndSignatureVerifies() throws Exception {
		KeyPair enc = pair(true), signer = pair(true), wrap = pair(true);
		var ci = ContentInfo.getInstance(KMSM2EncKey.genWrapPriKey_gm(new JKey("SM2_Private", signer.getPrivate().getEncoded()),
				new Mechanism("SM3WithSM2"), null, new Mechanism("SM4_CBC"), null, cert(enc), cert(signer),
				new JKey("SM2_Private", wrap.getPrivate().getEncoded()), new Session()));
		assertEquals("1.2.156.10197.6.1.4.2.4", ci.getContentType().getId());
		var sed = ASN1Sequence.getInstance(ci.getContent());
		// The expected plaintext is 32 zero bytes then the 32-byte private scalar d, 64 bytes in
		// all. That is a multiple of SM4's 16-byte block, so NoPadding opens it.
		byte[] expected = Arrays.concatenate(new byte[32], b32(((ECPrivateKey) wrap.getPrivate()).getD()));
		assertArrayEquals(expected, open(sed, enc.getPrivate(), "SM4/CBC/NoPadding"));

		var v = Signature.getInstance("SM3withSM2", BC);
		v.initVerify(signer.getPublic());
		v.update(expected);
		// The first signer info's encrypted digest must verify with the signer's public key over
		// those same 64 bytes.
		assertTrue(v.verify(SignerInfo.getInstance(((ASN1Set) sed.getObjectAt(5)).getObjectAt(0)).getEncryptedDigest().getOctets()));
	}

	@Test
	public void rsaRecipientOpensRawNonSm2Key() throws Exception {
		KeyPair enc = pair(false), wrap = pair(false);
		// Here the result is the bare structure, not wrapped in a ContentInfo, and no signing key
		// or signer certificate is passed.
		var sed = ASN1Sequence.getInstance(Parser.writeDERObj2Bytes(KMSM2EncKey.genWrapPriKey(null, null, null,
				new Mechanism("AES/ECB/PKCS7Padding"), null, cert(enc), null,
				new JKey("RSA_Private", wrap.getPrivate().getEncoded()), new Session())));
		// For an RSA wrap the plaintext is the whole encoded private key, with no zero prefix.
		assertArrayEquals(wrap.getPrivate().getEncoded(), open(sed, enc.getPrivate(), "AES/ECB/PKCS7Padding"));
	}

	@Test
	public void unusableSysKeyMechanismsAnswerPKIException() throws Exception {
		var to = cert(pair(true));
		var wrapKey = new JKey("SM2_Private", pair(true).getPrivate().getEncoded());
		// the gm paths make SM4 or SCB2 keys only
		for (String mech : new String[] {"RC4", "DESede/ECB/PKCS7Padding"}) {
			try {
				KMSM2EncKey.genWrapPriKeyCnt_gm(null, null, null, new Mechanism(mech), null, to, null, wrapKey, new Session());
				fail(mech);
			} catch (PKIException e) {
				// Each mechanism must fail with exactly this message.
				assertEquals("PK23E8120: invalid sys key mech", e.getMessage());
			}
		}
		try { // SCB2: the key is made, its use fails
			KMSM2EncKey.genWrapPriKey(null, null, null, new Mechanism("SCB2_ECB"), null, to, null, wrapKey, new Session());
			fail();
		} catch (PKIException e) {
			// Only the error description is checked, for a mention of SCB2.
			assertTrue(e.getErrDesc().contains("SCB2"));
		}
	}
}
