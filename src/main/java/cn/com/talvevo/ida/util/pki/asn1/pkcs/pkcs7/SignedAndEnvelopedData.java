/*
 * Holds the parts of a PKCS#7 signed-and-enveloped content and encodes them as one DER SEQUENCE in
 * the field order of the ASN.1 definition. The version is fixed at 1. The optional certificates
 * and CRLs are written under context tags 0 and 1, and only when they are set.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 (RFC 2315 section 11) signed-and-enveloped content:
 * 
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version,                           -- 1
 *   recipientInfos RecipientInfos,             -- SET OF RecipientInfo
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Object {
	private ASN1Integer version = new ASN1Integer(1);
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	/**
	 * certificates and crls may be null (left out).
	 */
	public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.version);
		v.add(this.recipientInfos);
		v.add(this.digestAlgorithms);
		v.add(this.encryptedContentInfo);
		// Implicit tagging (explicit flag false) replaces the SET tag with [0] or [1], so a reader
		// must already know the field is a SET. Null fields are left out entirely, which keeps
		// signerInfos as the last element.
		if (this.certificates != null)
			v.add(new DERTaggedObject(false, 0, this.certificates));
		if (this.crls != null)
			v.add(new DERTaggedObject(false, 1, this.crls));
		v.add(this.signerInfos);
		// Elements are added in definition order, and readers depend on that order, so reordering
		// the adds above changes the encoding.
		return new DERSequence(v);
	}
}
