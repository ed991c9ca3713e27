/*
 * Models the authority key identifier certificate extension, holding a key identifier (or a public
 * key to derive one from), an issuer name string and an issuer certificate serial number.
 * Instances come from a decoded ASN.1 sequence, an XML node, a public key or raw identifier bytes,
 * and setters can then change the issuer, serial and criticality. encode builds an
 * AuthorityKeyIdentifier from whichever fields are set and returns its DER bytes, using the public
 * key ahead of the identifier bytes. The issuer and serial getters work for the sequence and XML
 * forms, while getAuthorityKeyIdentifier needs the decoded form.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.AuthorityKeyIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralName;
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralNames;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.math.BigInteger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AuthorityKeyIdentifierExt extends AbstractStandardExtension {
	private JKey pubKey = null;
	private String certIssuer = null;
	private AuthorityKeyIdentifier spki = null;
	private byte[] keyIdentifier = null;
	private BigInteger certSerialNumber = null;

	/**
	 * Decodes an existing extension value, and an empty sequence leaves every field null. The
	 * issuer is kept as the string form of the GeneralNames and the serial as its integer value.
	 */
	public AuthorityKeyIdentifierExt(ASN1Sequence seq) {
		if (seq.size() == 0)
			return;
		this.spki = new AuthorityKeyIdentifier(seq);
		GeneralNames generalNames = this.spki.getGeneralNames();
		if (generalNames != null)
			this.certIssuer = generalNames.toString();
		if (this.spki.getCertserno() != null)
			this.certSerialNumber = this.spki.getCertserno().getValue();
	}

	public AuthorityKeyIdentifierExt(JKey pubKey) {
		this.pubKey = pubKey;
		this.critical = false;
		this.OID = X509Extensions.AuthorityKeyIdentifier.getId();
	}

	/**
	 * Reads children named keyIdentifier, AuthorityCertIssuer and AuthorityCertSerialNumber and
	 * skips any other child, including whitespace text nodes. The first child of keyIdentifier and
	 * AuthorityCertSerialNumber must be a text node, or the cast fails.
	 */
	public AuthorityKeyIdentifierExt(Node xmls) throws PKIException {
		critical = false;
		OID = X509Extensions.AuthorityKeyIdentifier.getId();

		NodeList lists = xmls.getChildNodes();
		if (lists.getLength() == 0) {
			throw new PKIException(
					"XML content is missing, AuthorityKeyIdentifierExt.AuthorityKeyIdentifierExt (), AuthorityKeyIdentifierExtension No child nodes");
		}

		for (int i = 0; i < lists.getLength(); i++) {
			Node list = lists.item(i);
			String tagName = list.getNodeName();

			if (tagName.equals("keyIdentifier")) {
				Node node = list.getFirstChild();
				String value = ((Text) node).getData();
				// Hex text becomes raw bytes, so "0a1b" yields the two bytes 0x0A and 0x1B.
				this.keyIdentifier = Hex.decode(value.trim());
			}
			if (tagName.equals("AuthorityCertIssuer")) {
				certIssuer = generalAuthorityCertIssuer(list);
			}
			if (tagName.equals("AuthorityCertSerialNumber")) {
				Node node = list.getFirstChild();
				String value = ((Text) node).getData();
				// The serial is read in base 16, so "1F" gives 31, while the String setter below
				// reads base 10.
				certSerialNumber = new BigInteger(value.trim(), 16);
			}
		}
	}

	/**
	 * 根据密钥标识构造AuthorityKeyIdentifier
	 * 
	 * @param keyIdentifier
	 */
	public AuthorityKeyIdentifierExt(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
		this.critical = false;
		this.OID = X509Extensions.AuthorityKeyIdentifier.getId();
	}

	/**
	 * Only the sequence constructor sets spki, so this getter needs an instance decoded from a
	 * sequence. Identifier bytes given to the other constructors are not returned here.
	 */
	public byte[] getAuthorityKeyIdentifier() {
		return this.spki.getKeyIdentifier();
	}

	/**
	 * Joins the trimmed text of each GeneralName child in document order, so "CN=A" and "CN=B"
	 * give "CN=A;CN=B". Returns null when there is no GeneralName child.
	 */
	public String generalAuthorityCertIssuer(Node xmls) throws PKIException {

		NodeList lists = xmls.getChildNodes();
		if (lists.getLength() == 0) {
			throw new PKIException(
					"XML content is missing, AuthorityKeyIdentifierExt.generalAuthorityCertIssuer (), AuthorityCertIssuer No child nodes");
		}

		// 多个GeneralName以";"连接
		String certIssuer = null;
		for (int i = 0; i < lists.getLength(); i++) {
			Node list = lists.item(i);
			String tagName = list.getNodeName();

			if (tagName.equals("GeneralName")) {
				Node node = list.getFirstChild();
				String value = ((Text) node).getData();
				if (certIssuer == null)
					certIssuer = value.trim();
				else
					certIssuer += (";" + value.trim());
			}
		}
		return certIssuer;
	}

	/**
	 * 取得authority public key
	 */
	public JKey getAuthorityPublicKey() {
		return this.pubKey;
	}

	public void setAuthorityCertIssuer(String identifier) {
		this.certIssuer = identifier;
	}

	public String getAuthorityCertIssuer() {
		return this.certIssuer;
	}

	public void setAuthorityCertSerialNumber(BigInteger serialNumber) {
		this.certSerialNumber = serialNumber;
	}

	public BigInteger getAuthorityCertSerialNumber() {
		return this.certSerialNumber;
	}

	/**
	 * Goes through the decimal string form, so -5 becomes the BigInteger -5.
	 */
	public void setAuthorityCertSerialNumber(int serialNumber) {
		this.certSerialNumber = new BigInteger(String.valueOf(serialNumber));
	}

	/**
	 * Parses base 10, unlike the XML constructor, so "12" gives 12 here but 18 when read from XML.
	 */
	public void setAuthorityCertSerialNumber(String serialNumber) {
		this.certSerialNumber = new BigInteger(serialNumber);
	}

	/**
	 * Returns the serial in decimal form. The serial must be set first, or this throws
	 * NullPointerException.
	 */
	public String getAuthorityCertSerialNumberStringType() {
		return this.certSerialNumber.toString();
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

	public byte[] encode() throws PKIException {
		GeneralNames gn = null;
		// A null or empty issuer string leaves out the issuer names. Otherwise the whole string is
		// parsed as one X509Name and wrapped as a single GeneralName.
		if (this.certIssuer != null && !this.certIssuer.equals("")) {
			X509Name name = new X509Name(this.certIssuer);
			GeneralName generalName = new GeneralName(name);
			gn = new GeneralNames(new DERSequence(generalName));
		}
		AuthorityKeyIdentifier akey = null;
		// A public key takes precedence: its SubjectPublicKeyInfo is handed to
		// AuthorityKeyIdentifier and keyIdentifier is ignored.
		if (this.pubKey != null) {
			SubjectPublicKeyInfo info = Parser.key2SPKI(this.pubKey);
			akey = new AuthorityKeyIdentifier(info, gn, certSerialNumber);
		} else {

			akey = new AuthorityKeyIdentifier(this.keyIdentifier, gn,
					this.certSerialNumber);
		}
		// Wrapping in a DEROctetString and taking its octets returns the DER encoding of the
		// AuthorityKeyIdentifier, which is the value carried inside the extension.
		return new DEROctetString(akey.getDERObject()).getOctets();
	}

}
