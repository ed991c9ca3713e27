package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * X.509 SubjectPublicKeyInfo of a public key.
 */
public class SubjectPublicKeyInfo extends ASN1Object {
	private org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	/**
	 * Reads the DER bytes; bytes that are not a SubjectPublicKeyInfo throw IllegalArgumentException.
	 */
	public SubjectPublicKeyInfo(byte[] der) {
		this.info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(der);
	}

	/**
	 * SHA-1 of the subjectPublicKey bits (RFC 5280 4.2.1.2, method 1).
	 */
	byte[] keyIdentifier() {
		byte[] bits = this.info.getPublicKeyData().getBytes();
		org.bouncycastle.crypto.digests.SHA1Digest sha1 = new org.bouncycastle.crypto.digests.SHA1Digest();
		byte[] out = new byte[sha1.getDigestSize()];
		sha1.update(bits, 0, bits.length);
		sha1.doFinal(out, 0);
		return out;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return this.info.toASN1Primitive();
	}
}
