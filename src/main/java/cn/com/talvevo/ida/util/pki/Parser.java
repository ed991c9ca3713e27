/*
 * Converts ASN.1 values to DER bytes and a JKey public key to a SubjectPublicKeyInfo. Any failure
 * becomes a PKIException with code PK23E8121, so callers catch one error type.
 */
package cn.com.talvevo.ida.util.pki;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

import cn.com.talvevo.ida.exception.PKI23ExceptionMessage;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

/**
 * ASN.1 conversions.
 */
public class Parser {

	public static byte[] writeDERObj2Bytes(ASN1Encodable obj) throws PKIException {
		try {
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8121, e);
		}
	}

	/**
	 * The SubjectPublicKeyInfo of a public key (its bytes are that DER).
	 */
	public static SubjectPublicKeyInfo key2SPKI(JKey key) throws PKIException {
		// key.getKey() must hold SubjectPublicKeyInfo DER, as public JKeys do. Other bytes throw
		// here and come out as PK23E8121.
		try {
			return new SubjectPublicKeyInfo(key.getKey());
		} catch (Exception e) {
			throw new PKIException(PKI23ExceptionMessage.PK23E8121, e);
		}
	}
}
