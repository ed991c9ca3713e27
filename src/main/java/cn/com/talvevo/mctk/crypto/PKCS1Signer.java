package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.mctk.cert.CertSupport;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * PKCS#1 签名
 */
public class PKCS1Signer {
    private final CertSupport certSupport;
    // the key type picks the algorithm: SM3withSM2 for SM2 keys, SHA256withRSA for RSA keys
    private String digestAlg;
    private String certPwd;

    public PKCS1Signer(CertSupport certSupport) {
        this.certSupport = certSupport;
    }

    /** "SHA256withRSA" for an RSA key, "SM3withSM2" for any other. */
    public static String signAlg(Key key) {
        return "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
    }

    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public void setCertPwd(String certPwd) {
        this.certPwd = certPwd;
    }

    /** The raw signature of source with the sign key of alias. */
    public byte[] sign(byte[] source, String alias) throws PNXCryptoException {
        try {
            PrivateKey key = certSupport.getPrivateKey(alias, certPwd, false);
            Signature signature = Signature.getInstance(signAlg(key), "BC");
            signature.initSign(key);
            signature.update(source);
            return signature.sign();
        } catch (PNXCertException e) {
            throw new PNXCryptoException(e.getErrorDesc(), e);
        } catch (Exception e) {
            throw new PNXCryptoException("签名失败", e);
        }
    }
}
