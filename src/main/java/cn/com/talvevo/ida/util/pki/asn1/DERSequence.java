package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A DER SEQUENCE of one element.
 */
public class DERSequence extends org.bouncycastle.asn1.DERSequence {

	public DERSequence(ASN1Encodable obj) {
		super(obj);
	}
}
