/*
 * Produces CMS SignedData with a key and certificate from CertSupport. sign fetches the sign key
 * with certPwd, which must pass the PIN check, then the matching certificate, and builds one
 * signer with the algorithm PKCS1Signer.signAlg picks for the key. certPwd must be set before
 * sign, because a null value counts as a wrong PIN.
 */
package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.mctk.cert.CertSupport;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * PKCS#7 签名(ATTACH/DETACH)
 */
public class PKCS7Signer {
    private final CertSupport certSupport;
    /**
     * Any value other than exactly "ATTACH" leaves the content out of the signature.
     */
    private String signType = "DETACH";
    // the key type picks the algorithm: SM3withSM2 for SM2 keys, SHA256withRSA for RSA keys
    private String digestAlg;
    private String certPwd;

    public PKCS7Signer(CertSupport certSupport) {
        this.certSupport = certSupport;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public void setCertPwd(String certPwd) {
        this.certPwd = certPwd;
    }

    /** CMS SignedData over source, holding the content when the sign type is "ATTACH". */
    public byte[] sign(byte[] source, String alias) throws PNXCryptoException {
        try {
            // The key is fetched first, so a missing alias fails here with the container's
            // message, before the certificate lookup, which would return null.
            PrivateKey key = certSupport.getPrivateKey(alias, certPwd, false);
            X509Certificate cert = certSupport.getCert(alias, false);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                    .build(new JcaContentSignerBuilder(PKCS1Signer.signAlg(key)).setProvider("BC").build(key), cert));
            // The signer certificate is carried in the SignedData.
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            return generator.generate(new CMSProcessableByteArray(source), "ATTACH".equals(signType)).getEncoded();
        } catch (PNXCertException e) {
            throw new PNXCryptoException(e.getErrorDesc(), e);
        } catch (Exception e) {
            throw new PNXCryptoException("签名失败", e);
        }
    }
}
