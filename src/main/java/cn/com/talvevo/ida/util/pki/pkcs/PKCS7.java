/*
 * Builds a PKCS#7 signed-and-enveloped message as DER through a Session. The data is encrypted
 * under the sys key of the first P7Param, and that key is encrypted to each recipient certificate.
 * When a sign key and signer certificate are given, the data is also signed. genP7_SignEnv wraps
 * the result of get_SignEnvObj in a ContentInfo. Both the outer type and the inner data type
 * follow isSMP7, which is read when the message is built.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import cn.com.talvevo.ida.exception.PKI23ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7CertInfo;

/**
 * PKCS#7 messages made with a Session. With setIsSMP7(true) the content types are the SM-format
 * (GM/T 0010) OIDs 1.2.156.10197.6.1.4.2.x instead of 1.2.840.113549.1.7.x.
 */
public class PKCS7 {
	/**
	 * SM data and signed-and-enveloped content types, and the SM3 digest named for SM2 signers.
	 */
	private static final ASN1ObjectIdentifier SM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final ASN1ObjectIdentifier SM_SIGNED_AND_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");
	private static final ASN1ObjectIdentifier SM3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

	private Session session;
	private boolean isSMP7 = false;
	/**
	 * Draws only the CBC IVs; key and signature randomness come from the Session.
	 */
	private SecureRandom random = new SecureRandom();

	public PKCS7(Session session) {
		this.session = session;
	}

	public void setIsSMP7(boolean isSMP7) {
		this.isSMP7 = isSMP7;
	}

	/**
	 * DER of the ContentInfo holding the signed-and-enveloped data of get_SignEnvObj.
	 */
	public byte[] genP7_SignEnv(byte[] data, P7Param[] params) throws PKIException {
		SignedAndEnvelopedData sed = get_SignEnvObj(data, params);
		ASN1ObjectIdentifier type = this.isSMP7 ? SM_SIGNED_AND_ENVELOPED : PKCSObjectIdentifiers.signedAndEnvelopedData;
		return Parser.writeDERObj2Bytes(new ContentInfo(type, sed));
	}

	/**
	 * Signed-and-enveloped data of params[0]: the data encrypted with the sys key and its
	 * mechanism, the sys key encrypted to each recipient certificate (named by the matching
	 * p7CertInfo when given), and, when a sign key and a signer certificate are given, the
	 * signer's signature of the data (the signature is not encrypted again).
	 */
	public SignedAndEnvelopedData get_SignEnvObj(byte[] data, P7Param[] params) throws PKIException {
		// Only params[0] is read; an empty array throws ArrayIndexOutOfBoundsException.
		P7Param param = params[0];
		JKey sysKey = param.getSysKey();
		String cipherType = param.getSysKeyMech().getMechanismType();
		byte[] iv = null;
		// The IV is one block long: 8 bytes for DESede, 16 for SM4 and AES. ECB leaves iv null,
		// which contentEncAlg reads as ECB.
		if (cipherType.contains("CBC")) {
			iv = new byte[cipherType.startsWith("DESede") ? 8 : 16];
			this.random.nextBytes(iv);
		}
		// With padding on, 20 bytes of data under SM4 give 32 bytes of ciphertext.
		byte[] encrypted = this.session.encrypt(param.getSysKeyMech(), sysKey, iv, data);
		EncryptedContentInfo eci = new EncryptedContentInfo(this.isSMP7 ? SM_DATA : PKCSObjectIdentifiers.data,
				contentEncAlg(cipherType, sysKey.getKey().length, iv), new DEROctetString(encrypted));

		try {
			ASN1EncodableVector recipients = new ASN1EncodableVector();
			X509Cert[] encCerts = param.getEncCerts();
			p7CertInfo[] infos = param.getEncCertInfos();
			// Recipient i is named by infos[i] when that entry exists and is non-null, otherwise
			// by its certificate's issuer and serial. Extra infos entries are ignored.
			for (int i = 0; i < encCerts.length; i++) {
				IssuerAndSerialNumber ias;
				if (infos != null && i < infos.length && infos[i] != null)
					ias = new IssuerAndSerialNumber(new X500Name(infos[i].getIssuer()), infos[i].getSerialNumber());
				else
					ias = issuerAndSerial(encCerts[i]);
				JKey pub = encCerts[i].getPublicKey();
				// The key type set by X509Cert.getPublicKey picks both this OID and the cipher
				// Session.encrypt uses.
				AlgorithmIdentifier keyEncAlg = "SM2_Public".equals(pub.getKeyType())
						? new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt)
						: new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
				byte[] encKey = this.session.encrypt(pub, sysKey.getKey());
				recipients.add(new KeyTransRecipientInfo(new RecipientIdentifier(ias.toASN1Primitive()), keyEncAlg, new DEROctetString(encKey)));
			}

			ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
			ASN1EncodableVector signers = new ASN1EncodableVector();
			ASN1EncodableVector certs = new ASN1EncodableVector();
			X509Cert[] signerCerts = param.getSignerCerts();
			// Without a sign key or signer certificate, digestAlgorithms and signerInfos are
			// written as empty SETs.
			if (param.getSignKey() != null && signerCerts != null && signerCerts.length > 0) {
				String signType = param.getSignMech().getMechanismType();
				byte[] sig = this.session.sign(param.getSignMech(), param.getSignKey(), data);
				AlgorithmIdentifier digestAlg;
				AlgorithmIdentifier sigAlg;
				if (signType.equalsIgnoreCase("SM3WithSM2")) {
					digestAlg = new AlgorithmIdentifier(SM3);
					sigAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign);
				} else {
					// Session.sign has already rejected unknown names, so only SHA256WithRSA
					// reaches the SHA-256 branch.
					digestAlg = signType.equalsIgnoreCase("SHA1WithRSA")
							? new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE)
							: new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
					sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
				}
				digestAlgs.add(digestAlg);
				// Version 1 with no attributes, so the signature covers the plain data itself. The
				// signer is signerCerts[0].
				signers.add(new SignerInfo(new ASN1Integer(1), issuerAndSerial(signerCerts[0]), digestAlg, null, sigAlg,
						new DEROctetString(sig), null));
			}
			// Every signer certificate is included even when no signature was made.
			if (signerCerts != null)
				for (X509Cert c : signerCerts)
					certs.add(Certificate.getInstance(c.getEncoded()));

			return new SignedAndEnvelopedData(new DERSet(recipients), new DERSet(digestAlgs), eci,
					certs.size() > 0 ? new DERSet(certs) : null, null,
					new DERSet(signers));
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException from ASN.1 parsing, such as a bad issuer DN in a
			// p7CertInfo, becomes PK23E8121. PKIExceptions from the Session pass through
			// unchanged.
			throw new PKIException(PKI23ExceptionMessage.PK23E8121, e);
		}
	}

	private static IssuerAndSerialNumber issuerAndSerial(X509Cert cert) {
		Certificate c = Certificate.getInstance(cert.getEncoded());
		return new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue());
	}

	/**
	 * SM4 1.2.156.10197.1.104.1/.2, AES (by key length) 2.16.840.1.101.3.4.1.x, DESede ECB
	 * 1.3.14.3.2.17 and CBC 1.2.840.113549.3.7; a CBC IV is the OCTET STRING parameter.
	 */
	private static AlgorithmIdentifier contentEncAlg(String type, int keyLen, byte[] iv) {
		// A non-null IV marks CBC. A type not starting with SM4 or DESede is treated as AES,
		// chosen by key length: 32 bytes gives AES-256, 24 gives AES-192, and anything else
		// AES-128.
		boolean cbc = iv != null;
		ASN1ObjectIdentifier oid;
		if (type.startsWith("SM4"))
			oid = cbc ? GMObjectIdentifiers.sms4_cbc : GMObjectIdentifiers.sms4_ecb;
		else if (type.startsWith("DESede"))
			oid = cbc ? PKCSObjectIdentifiers.des_EDE3_CBC : OIWObjectIdentifiers.desEDE;
		else if (keyLen == 32)
			oid = cbc ? NISTObjectIdentifiers.id_aes256_CBC : NISTObjectIdentifiers.id_aes256_ECB;
		else if (keyLen == 24)
			oid = cbc ? NISTObjectIdentifiers.id_aes192_CBC : NISTObjectIdentifiers.id_aes192_ECB;
		else
			oid = cbc ? NISTObjectIdentifiers.id_aes128_CBC : NISTObjectIdentifiers.id_aes128_ECB;
		return cbc ? new AlgorithmIdentifier(oid, new DEROctetString(iv)) : new AlgorithmIdentifier(oid);
	}
}
