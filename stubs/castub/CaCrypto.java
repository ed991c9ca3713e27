// Stand-in for the CA service and the QR signing service that the SDK talks to; used by tests and
// the start command. This file holds the crypto helpers (all BouncyCastle) of that stand-in.
package castub;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

final class CaCrypto {
    private CaCrypto() {}

    static void ensureProvider() {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    /** Base64 decode, tolerant of line breaks and of '+' turned into ' ' by a sloppy form encoder. */
    static byte[] b64d(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("missing Base64 value");
        return Base64.getMimeDecoder().decode(s.replace(' ', '+'));
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static KeyPair sm2Pair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    static KeyPair rsaPair(int bits) throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    static boolean isSm2(PublicKey k) {
        return k instanceof ECPublicKey;
    }

    /** A key pair of the same kind as the given public key: SM2, or RSA of the same size. */
    static KeyPair pairLike(PublicKey k) throws GeneralSecurityException {
        if (isSm2(k)) return sm2Pair();
        if (k instanceof RSAPublicKey) return rsaPair(((RSAPublicKey) k).getModulus().bitLength());
        throw new GeneralSecurityException("unsupported key algorithm " + k.getAlgorithm());
    }

    /** Parses a Base64 DER PKCS#10 request, checks its signature and returns its public key. */
    static PublicKey p10Key(String p10) throws Exception {
        JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(b64d(p10)).setProvider("BC");
        PublicKey pub = req.getPublicKey();
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(pub)))
            throw new GeneralSecurityException("p10 signature does not verify");
        return pub;
    }

    static X509Certificate issue(X500Name issuer, PrivateKey caKey, X500Name subject, PublicKey pub,
                                 BigInteger serial, Date notBefore, Date notAfter, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder b =
                new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, pub);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                b.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(caKey)));
    }

    /** Base64 DER of a certs-only CMS SignedData holding the given certs. */
    static String p7b(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(List.of(certs)));
        return b64(g.generate(new CMSAbsentContent()).toASN1Structure().getEncoded(ASN1Encoding.DER));
    }

    static X509Certificate parseCert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    static byte[] symEncrypt(String alg, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(alg + "/ECB/PKCS5Padding", "BC");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg));
        return c.doFinal(data);
    }

    private static Cipher asym(java.security.Key k) throws GeneralSecurityException {
        String alg = k.getAlgorithm();
        return Cipher.getInstance("RSA".equals(alg) ? "RSA/ECB/PKCS1Padding" : "SM2", "BC");
    }

    /** "SM2" (BC default mode) for SM2 keys, "RSA/ECB/PKCS1Padding" for RSA keys. */
    static byte[] asymEncrypt(PublicKey k, byte[] data) throws GeneralSecurityException {
        Cipher c = asym(k);
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(data);
    }

    static byte[] asymDecrypt(PrivateKey k, byte[] data) throws GeneralSecurityException {
        Cipher c = asym(k);
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(data);
    }

    /** True when sig is a CMS signature over data whose every signer verifies with cert. */
    static boolean verifyDetached(byte[] sig, byte[] data, X509Certificate cert) throws Exception {
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(data), sig);
        if (sd.getSignerInfos().size() == 0) return false;
        for (SignerInformation si : sd.getSignerInfos().getSigners())
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) return false;
        return true;
    }
}
