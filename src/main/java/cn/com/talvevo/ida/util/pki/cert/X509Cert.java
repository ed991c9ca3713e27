package cn.com.talvevo.ida.util.pki.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import cn.com.talvevo.ida.exception.PKI23ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

/**
 * An X.509 certificate.
 */
public class X509Cert {
	private Certificate cert;

	/**
	 * Takes the DER bytes or their Base64 text.
	 */
	public X509Cert(byte[] data) throws PKIException {
		try {
			// DER starts with the SEQUENCE tag 0x30; the Base64 text of a certificate starts with 'M'
			byte[] der = (data.length > 0 && data[0] == 0x30) ? data : Base64.decode(data);
			this.cert = Certificate.getInstance(der);
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8121, e);
		}
	}

	/**
	 * The subject public key, typed "RSA_Public" for an RSA key and "SM2_Public" for any other.
	 */
	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo info = this.cert.getSubjectPublicKeyInfo();
		String type = PKCSObjectIdentifiers.rsaEncryption.equals(info.getAlgorithm().getAlgorithm())
				? "RSA_Public" : "SM2_Public";
		try {
			return new JKey(type, info.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8121, e);
		}
	}

	/**
	 * The DER encoding.
	 */
	public byte[] getEncoded() {
		try {
			return this.cert.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
