/*
 * Does asymmetric encryption with a public key given by the caller, and decryption with the
 * container's encryption key. Both paths choose the cipher by key type through cipher():
 * RSA/ECB/PKCS1Padding for RSA, and BC's SM2 cipher for any other key.
 */
package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.CertSupport;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 非对称加解密
 */
public class SysCrypto {
    private final CertSupport certSupport;

    public SysCrypto(CertSupport certSupport) {
        this.certSupport = certSupport;
    }

    /** Encrypts source to a public key given as X.509 SubjectPublicKeyInfo DER (SM2, or RSA PKCS#1 v1.5). */
    public byte[] asySMEncrpt(byte[] source, byte[] publicKey) throws PNXCryptoException {
        try {
            // The key type is read from the SubjectPublicKeyInfo algorithm OID. rsaEncryption
            // gives RSA; any other OID is parsed as EC, so a key that is neither fails in the
            // KeyFactory.
            boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(
                    SubjectPublicKeyInfo.getInstance(publicKey).getAlgorithm().getAlgorithm());
            PublicKey key = KeyFactory.getInstance(rsa ? "RSA" : "EC", "BC").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = cipher(key);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(source);
        } catch (Exception e) {
            throw new PNXCryptoException("加密失败", e);
        }
    }

    /** Decrypts Base64 data with the encryption key of alias, opened with pin. */
    public byte[] asyDecrypt(String base64Data, String alias, String pin) throws PNXCryptoException {
        try {
            // true selects the _enc entry, so only an entry imported with a double certificate can
            // decrypt. The pin goes through the container's PIN check.
            PrivateKey key = certSupport.getPrivateKey(alias, pin, true);
            Cipher cipher = cipher(key);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(Base64.decode(base64Data));
        } catch (PNXCertException e) {
            // Container errors keep their user-facing text; other failures become "解密失败".
            throw new PNXCryptoException(e.getErrorDesc(), e);
        } catch (Exception e) {
            throw new PNXCryptoException("解密失败", e);
        }
    }

    private static Cipher cipher(Key key) throws Exception {
        return Cipher.getInstance("RSA".equals(key.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "SM2", "BC");
    }
}
