/*
 * Round-trips key identifier extensions through encode and through the project's own ASN.1 and XML
 * parsers. BouncyCastle's X.509 classes serve as the reference decoder.
 */
package cn.com.talvevo.ida.util.pki.extension;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.bouncycastle.asn1.x509.*;
import org.junit.Test;

public class KeyIdentifierExtTest {

	// BouncyCastle's own parser reads the same identifier, issuer and serial back
	static void assertAki(byte[] der, byte[] keyId, String issuer, long serial) {
		AuthorityKeyIdentifier bc = AuthorityKeyIdentifier.getInstance(der);
		assertArrayEquals(keyId, bc.getKeyIdentifier());
		assertEquals(issuer, bc.getAuthorityCertIssuer().getNames()[0].getName().toString());
		assertEquals(BigInteger.valueOf(serial), bc.getAuthorityCertSerialNumber());
	}

	@Test
	public void keyIdsFromKeyAreSha1OfKeyBitsAndParseBack() throws Exception {
		byte[] key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded();
		// The expected ID is SHA-1 over the contents of the public key BIT STRING, without its
		// tag, length or unused-bits byte.
		byte[] sha1 = MessageDigest.getInstance("SHA-1")
				.digest(SubjectPublicKeyInfo.getInstance(key).getPublicKeyData().getBytes());
		byte[] ski = new SubjectKeyIdentifierExt(new JKey("SM2_Public", key)).encode();
		assertArrayEquals(sha1, SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier());

		AuthorityKeyIdentifierExt ext = new AuthorityKeyIdentifierExt(new JKey("SM2_Public", key));
		ext.setAuthorityCertIssuer("CN=Root,O=T,C=CN");
		ext.setAuthorityCertSerialNumber(1234);
		byte[] der = ext.encode();
		assertAki(der, sha1, "CN=Root,O=T,C=CN", 1234);
		// Parses the same DER with the project's sequence type, so encoding and decoding are
		// checked against each other.
		AuthorityKeyIdentifierExt parsed = new AuthorityKeyIdentifierExt(ASN1Sequence.getInstance(der));
		assertArrayEquals(sha1, parsed.getAuthorityKeyIdentifier());
		// The issuer must come back as it was set, and the serial must print as decimal.
		assertEquals("CN=Root,O=T,C=CN 1234", parsed.getAuthorityCertIssuer() + " " + parsed.getAuthorityCertSerialNumber());
	}

	@Test
	public void xmlKeyIdentifierSetsTheIdentifierNotTheOid() throws Exception {
		// The spaces around the hex must be trimmed: " 0a0b0c " gives bytes 10, 11, 12. The serial
		// "1A" is read as hex, giving 26.
		String xml = "<a><keyIdentifier> 0a0b0c </keyIdentifier><AuthorityCertIssuer><GeneralName>CN=a</GeneralName>"
				+ "</AuthorityCertIssuer><AuthorityCertSerialNumber>1A</AuthorityCertSerialNumber></a>";
		AuthorityKeyIdentifierExt ext = new AuthorityKeyIdentifierExt(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		// The keyIdentifier element must set only the key ID. The extension OID stays 2.5.29.35.
		assertEquals("2.5.29.35", ext.getOID());
		assertAki(ext.encode(), new byte[] {10, 11, 12}, "CN=a", 26);
	}
}
