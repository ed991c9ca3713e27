/*
 * Wraps BouncyCastle's GeneralNames so the names can be read from a DER sequence, encoded again
 * and printed as text.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * A sequence of GeneralName.
 */
public class GeneralNames extends ASN1Object {
	private org.bouncycastle.asn1.x509.GeneralNames names;

	public GeneralNames(DERSequence seq) {
		this.names = org.bouncycastle.asn1.x509.GeneralNames.getInstance(seq);
	}

	/**
	 * Package-private so that AuthorityKeyIdentifier can wrap the names it already holds without
	 * re-encoding them.
	 */
	GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
		this.names = names;
	}

	/**
	 * The names joined with ";"; a directory name gives its DN text ("CN=a,O=b"), which X509Name
	 * reads back.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		GeneralName[] list = this.names.getNames();
		for (int i = 0; i < list.length; i++) {
			// The separator goes before every name but the first. One name gives no ";" and an
			// empty list gives an empty string.
			if (i > 0)
				sb.append(";");
			// A directory name prints as DN text, so two directory names CN=a,O=b and CN=c give
			// "CN=a,O=b;CN=c".
			if (list[i].getTagNo() == GeneralName.directoryName)
				sb.append(X500Name.getInstance(list[i].getName()).toString());
			else
				sb.append(list[i].getName().toString());
		}
		return sb.toString();
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return this.names.toASN1Primitive();
	}
}
