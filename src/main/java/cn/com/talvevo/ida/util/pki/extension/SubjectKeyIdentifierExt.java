/*
 * Models the subject key identifier extension, either decoded from an existing value or built from
 * a public key or explicit identifier bytes. encode turns the identifier bytes, or failing that
 * the key's SubjectPublicKeyInfo, into a SubjectKeyIdentifier and returns its DER bytes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectKeyIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

public class SubjectKeyIdentifierExt extends AbstractStandardExtension {
	private JKey subjectPublicKey = null;
	private byte[] keyIdentifier = null;
	private SubjectKeyIdentifier ski = null;

	/**
	 * The octets themselves become the identifier that getSubKeyIdentifier returns.
	 */
	public SubjectKeyIdentifierExt(DEROctetString seq) {
		this.ski = new SubjectKeyIdentifier(seq.getOctets());
	}

	public SubjectKeyIdentifierExt(JKey subjectPublicKey) {
		this.subjectPublicKey = subjectPublicKey;
		this.OID = X509Extensions.SubjectKeyIdentifier.getId();
		this.critical = false;
	}

	public SubjectKeyIdentifierExt(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
		this.OID = X509Extensions.SubjectKeyIdentifier.getId();
		this.critical = false;
	}

	/**
	 * Returns null for instances built from a key or from bytes, because only the decoding
	 * constructor sets ski.
	 */
	public byte[] getSubKeyIdentifier() {
		if (ski != null)
			return ski.getKeyIdentifier();

		return null;
	}

	public String getOID() {
		return this.OID;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public boolean getCritical() {
		return this.critical;
	}

	public JKey getSubjectPublicKey() {
		return this.subjectPublicKey;
	}

	public byte[] encode() throws PKIException {
		// Explicit identifier bytes win over a public key. The key is used only when keyIdentifier
		// is null.
		if (this.keyIdentifier != null) {
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(
					this.keyIdentifier);
			return new DEROctetString(ski.getDERObject()).getOctets();
		} else {
			SubjectPublicKeyInfo info = Parser.key2SPKI(this.subjectPublicKey);
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(info);
			return new DEROctetString(ski.getDERObject()).getOctets();
		}

	}
}
