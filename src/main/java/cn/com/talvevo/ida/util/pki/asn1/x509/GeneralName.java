package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * A GeneralName holding a directory name.
 */
public class GeneralName extends org.bouncycastle.asn1.x509.GeneralName {

	public GeneralName(X509Name name) {
		super(X500Name.getInstance(name));
	}
}
