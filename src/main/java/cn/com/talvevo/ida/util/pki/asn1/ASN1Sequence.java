package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 SEQUENCE, read with BouncyCastle.
 */
public class ASN1Sequence extends ASN1Object {
	private org.bouncycastle.asn1.ASN1Sequence seq;

	private ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		this.seq = seq;
	}

	/**
	 * Takes the DER bytes of a sequence or any BouncyCastle ASN.1 value that is one; anything else
	 * throws IllegalArgumentException.
	 */
	public static ASN1Sequence getInstance(Object obj) {
		return new ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(obj));
	}

	public int size() {
		return this.seq.size();
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return this.seq;
	}
}
