package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * SubjectKeyIdentifier ::= KeyIdentifier (OCTET STRING).
 */
public class SubjectKeyIdentifier extends org.bouncycastle.asn1.x509.SubjectKeyIdentifier {

	public SubjectKeyIdentifier(byte[] keyIdentifier) {
		super(keyIdentifier);
	}

	/**
	 * The identifier is the SHA-1 of the key bits.
	 */
	public SubjectKeyIdentifier(SubjectPublicKeyInfo info) {
		super(info.keyIdentifier());
	}

	public ASN1Primitive getDERObject() {
		return toASN1Primitive();
	}
}
