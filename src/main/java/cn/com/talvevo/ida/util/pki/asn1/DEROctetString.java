package cn.com.talvevo.ida.util.pki.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

/**
 * A DER OCTET STRING. Built from an ASN.1 value, its octets are that value's DER encoding.
 */
public class DEROctetString extends org.bouncycastle.asn1.DEROctetString {

	public DEROctetString(byte[] octets) {
		super(octets);
	}

	public DEROctetString(ASN1Encodable obj) {
		super(derOf(obj));
	}

	private static byte[] derOf(ASN1Encodable obj) {
		try {
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalArgumentException("DER encoding failed", e);
		}
	}
}
