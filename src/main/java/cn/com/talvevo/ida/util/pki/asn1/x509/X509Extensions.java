package cn.com.talvevo.ida.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

/**
 * OIDs of the X.509 extensions.
 */
public class X509Extensions {
	/** 2.5.29.35 */
	public static final ASN1ObjectIdentifier AuthorityKeyIdentifier = Extension.authorityKeyIdentifier;
	/** 2.5.29.14 */
	public static final ASN1ObjectIdentifier SubjectKeyIdentifier = Extension.subjectKeyIdentifier;
}
