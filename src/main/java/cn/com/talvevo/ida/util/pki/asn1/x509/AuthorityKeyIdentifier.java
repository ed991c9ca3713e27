package cn.com.talvevo.ida.util.pki.asn1.x509;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { keyIdentifier [0] OPTIONAL, authorityCertIssuer [1]
 * OPTIONAL, authorityCertSerialNumber [2] OPTIONAL }. Null parts are left out.
 */
public class AuthorityKeyIdentifier extends org.bouncycastle.asn1.x509.AuthorityKeyIdentifier {

	public AuthorityKeyIdentifier(ASN1Sequence seq) {
		super(org.bouncycastle.asn1.ASN1Sequence.getInstance(seq));
	}

	/**
	 * The key identifier is the SHA-1 of the key bits.
	 */
	public AuthorityKeyIdentifier(SubjectPublicKeyInfo info, GeneralNames names, BigInteger serialNumber) {
		this(info.keyIdentifier(), names, serialNumber);
	}

	public AuthorityKeyIdentifier(byte[] keyIdentifier, GeneralNames names, BigInteger serialNumber) {
		super(keyIdentifier, org.bouncycastle.asn1.x509.GeneralNames.getInstance(names), serialNumber);
	}

	/**
	 * The issuer names, or null when absent.
	 */
	public GeneralNames getGeneralNames() {
		org.bouncycastle.asn1.x509.GeneralNames names = getAuthorityCertIssuer();
		return names == null ? null : new GeneralNames(names);
	}

	/**
	 * The issuer's certificate serial number, or null when absent.
	 */
	public ASN1Integer getCertserno() {
		BigInteger serial = getAuthorityCertSerialNumber();
		return serial == null ? null : new ASN1Integer(serial);
	}

	public ASN1Primitive getDERObject() {
		return toASN1Primitive();
	}
}
