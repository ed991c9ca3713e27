package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.500 distinguished name parsed from text such as "CN=a,O=b" (BouncyCastle's X500Name).
 */
public class X509Name extends ASN1Object {
	private X500Name name;

	public X509Name(String dirName) {
		this.name = new X500Name(dirName);
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return this.name.toASN1Primitive();
	}
}
