/*
 * Keeps a device-local certificate container made of two files: a BouncyCastle BKS key store and a
 * Properties file that holds the random store password, the salted PIN hash, the wrong-PIN count
 * and the lock time. The constructor loads both files, or creates them with the default PIN.
 * requestP10WitchCredential makes a key pair and keeps it in memory until importCertWithP7b pairs
 * it with the issued certificate and writes it to the store. Each call that opens a private key
 * first passes checkPwd, which accepts the store password or sends the value through verifyPwd's
 * counting and locking. Every write to the store goes through saveStore, which rewrites both
 * files.
 */
package cn.com.talvevo.mctk.cert;

import cn.com.talvevo.android.ida.util.internation.LocalUtil;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 证书容器: 应用文件目录中的密钥库, PIN码保护
 *
 * The key store (BKS) is protected by a store password the container keeps; the PIN gates every
 * use of a key. A key is opened for the store password (the SDK after its own PIN check) or for a
 * PIN that verifyPwd accepts. Wrong-PIN counts and lock times are kept in a file beside the store.
 */
public class CertSupport {
    /**
     * PIN set on a newly created container; it stays in force until resetPwd replaces it.
     */
    public static final String DEFAULT_PIN = "123456";
    /**
     * Suffix that turns a sign entry's alias into the alias of its encryption key and certificate;
     * getCertEntryList skips aliases that end with it.
     */
    private static final String ENC_SUFFIX = "_enc";
    /**
     * Milliseconds per minute, used for the lock durations in verifyPwd.
     */
    private static final long MINUTE = 60 * 1000L;

    private final File storeFile;
    private final File pinFile;
    /**
     * In-memory copy of the PIN file, holding storePwd, pinSalt, pinHash, failCount and lockUntil;
     * saveState writes it back whole.
     */
    private final Properties state = new Properties();
    private final KeyStore keyStore;
    // key pairs made for a PKCS#10 and waiting for their certificate, by Base64 public key
    private final Map<String, KeyPair> pendingPairs = Collections.synchronizedMap(new HashMap<String, KeyPair>());

    /**
     * Opens the container in dir, creating dir if needed. The files are loaded only when both
     * exist, the state first because it holds the store password. Otherwise a new random 16-byte
     * store password and the default PIN are set and an empty store is written, replacing
     * whichever of the two files was there. Any failure comes out as PNXClientException.
     */
    public CertSupport(File dir) throws PNXClientException {
        ensureProvider();
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            storeFile = new File(dir, "mctk_container.bks");
            pinFile = new File(dir, "mctk_container.pin");
            // BKS comes from the BC provider, which ensureProvider registers just before this.
            keyStore = KeyStore.getInstance("BKS", "BC");
            if (pinFile.exists() && storeFile.exists()) {
                try (InputStream in = new FileInputStream(pinFile)) {
                    state.load(in);
                }
                try (InputStream in = new FileInputStream(storeFile)) {
                    keyStore.load(in, getStorePwd().toCharArray());
                }
            } else {
                byte[] pwd = new byte[16];
                new SecureRandom().nextBytes(pwd);
                state.setProperty("storePwd", Hex.encodeToString(pwd));
                setPin(DEFAULT_PIN);
                // Loading with a null stream makes an empty store, which saveStore then writes
                // together with the new state.
                keyStore.load(null, null);
                saveStore();
            }
        } catch (Exception e) {
            throw new PNXClientException("容器初始化失败", e);
        }
    }

    /** Registers BouncyCastle as "BC" unless BouncyCastle's provider already is. */
    public static synchronized void ensureProvider() {
        Provider bc = Security.getProvider("BC");
        // A provider named BC that is not BouncyCastleProvider is removed first, because
        // addProvider does not add a second provider under a name that is already installed.
        if (!(bc instanceof BouncyCastleProvider)) {
            if (bc != null) {
                Security.removeProvider("BC");
            }
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** The password of the key store; MYBConfig.certPwd holds it after init. */
    public String getStorePwd() {
        return state.getProperty("storePwd");
    }

    /**
     * Checks the PIN against the container's rules: 6 to 16 characters, the 3rd wrong try locks
     * for a minute, the 6th for an hour, the 9th for good; a right PIN clears the count.
     */
    public synchronized boolean verifyPwd(String alias, String pin) throws PNXCertException {
        long now = System.currentTimeMillis();
        int count = Integer.parseInt(state.getProperty("failCount", "0"));
        long lockUntil = Long.parseLong(state.getProperty("lockUntil", "0"));
        // While locked, even the right PIN is refused and the count does not change. The message
        // suffix is chosen by the count reached: 9 or more, 6 to 8, or below 6.
        if (lockUntil > now) {
            String tail = count >= 9 ? "P0000003" : count >= 6 ? "P0000002" : "P0000001";
            throw new PNXCertException(LocalUtil.getDec("P0000000") + count + LocalUtil.getDec(tail));
        }
        // A PIN outside 6 to 16 characters is never compared, but it still counts as a wrong try,
        // only with a different message.
        boolean legal = pin != null && pin.length() >= 6 && pin.length() <= 16;
        if (legal && hash(pin).equals(state.getProperty("pinHash"))) {
            // The file is rewritten only when there was a count to clear.
            if (count != 0) {
                state.setProperty("failCount", "0");
                state.setProperty("lockUntil", "0");
                saveState();
            }
            return true;
        }
        count++;
        state.setProperty("failCount", String.valueOf(count));
        String message = LocalUtil.getDec(legal ? "P0000006" : "P0000004") + count + LocalUtil.getDec("P0000005");
        // Locks fire only on reaching exactly 3 and 6, so after the one-minute lock the 4th and
        // 5th wrong tries just add to the count. From 9 on, lockUntil is Long.MAX_VALUE and stays
        // ahead of now. Example: with count 2, a wrong 6-digit PIN at time t gives count 3 and
        // lockUntil t + 60000.
        if (count == 3) {
            state.setProperty("lockUntil", String.valueOf(now + MINUTE));
            message = LocalUtil.getDec("P0000007");
        } else if (count == 6) {
            state.setProperty("lockUntil", String.valueOf(now + 60 * MINUTE));
            message = LocalUtil.getDec("P0000008");
        } else if (count >= 9) {
            state.setProperty("lockUntil", String.valueOf(Long.MAX_VALUE));
            message = LocalUtil.getDec("P0000009");
        }
        // The count is saved before the exception is thrown, so it survives a restart.
        saveState();
        throw new PNXCertException(message);
    }

    /** Sets a new PIN without asking for the old one; clears the wrong count and any lock. */
    public synchronized void resetPwd(String newPin) throws PNXCertException {
        if (newPin == null || newPin.length() < 6 || newPin.length() > 16) {
            throw new PNXCertException(LocalUtil.getDec("P0000010"));
        }
        // setPin draws a new salt, so the old pinHash can no longer match.
        setPin(newPin);
        saveState();
    }

    /**
     * Makes a key pair and a PKCS#10 request for subject signed with it, and returns the request
     * as Base64. RSA uses keyLen and SHA256withRSA; any other keyType gives an SM2 pair on the
     * sm2p256v1 curve with SM3withSM2, and keyLen is not used.
     */
    public String requestP10WitchCredential(String subject, String pin, int keyLen, String keyType) throws PNXCertException {
        checkPwd(pin);
        try {
            KeyPair pair;
            String sigAlg;
            if ("RSA".equals(keyType)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
                g.initialize(keyLen);
                pair = g.generateKeyPair();
                sigAlg = "SHA256withRSA";
            } else {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
                g.initialize(new ECGenParameterSpec("sm2p256v1"));
                pair = g.generateKeyPair();
                sigAlg = "SM3withSM2";
            }
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name(subject), pair.getPublic())
                    .build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(pair.getPrivate()))
                    .getEncoded();
            // The map key is the Base64 of the public key's X.509 encoding, the same form
            // importCertWithP7b builds from the issued certificate.
            pendingPairs.put(new String(Base64.encode(pair.getPublic().getEncoded())), pair);
            return new String(Base64.encode(p10));
        } catch (Exception e) {
            throw new PNXCertException("生成证书请求失败", e);
        }
    }

    /**
     * Installs the sign cert of p7b with the pending key pair of its public key and, when a double
     * cert is given, the encryption cert with its private key: the session key is opened with the
     * sign private key, the encryption private key (PKCS#8) with the session key. The key type
     * follows the pending key pair.
     */
    public synchronized boolean importCertWithP7b(String pin, String keyType, String p7b, String doubleP7b, String encPrivateKey,
                                                  String sessionKeyAlg, String encSessionKey) throws PNXCertException {
        checkPwd(pin);
        try {
            X509Certificate signCert = leafCert(p7b);
            // A certificate whose public key was not requested through this instance has no
            // pending pair and is refused.
            KeyPair pair = pendingPairs.get(new String(Base64.encode(signCert.getPublicKey().getEncoded())));
            if (pair == null) {
                throw new PNXCertException("证书与密钥不匹配");
            }
            boolean rsa = "RSA".equals(pair.getPrivate().getAlgorithm());
            // The alias is the serial in upper-case hex: a serial of 255 gives "FF", and its
            // encryption entry is "FF_enc". Importing the same serial again overwrites the
            // entries.
            String alias = signCert.getSerialNumber().toString(16).toUpperCase();
            char[] pwd = getStorePwd().toCharArray();
            if (doubleP7b != null && !"".equals(doubleP7b)) {
                X509Certificate encCert = leafCert(doubleP7b);
                // The session key is encrypted to the sign public key, so the pending private key
                // opens it with the cipher for its own type.
                Cipher asym = Cipher.getInstance(rsa ? "RSA/ECB/PKCS1Padding" : "SM2", "BC");
                asym.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                byte[] sessionKey = asym.doFinal(Base64.decode(encSessionKey));
                // sessionKeyAlg names both the cipher and the key: "SM4" gives
                // SM4/ECB/PKCS5Padding.
                Cipher sym = Cipher.getInstance(sessionKeyAlg + "/ECB/PKCS5Padding", "BC");
                sym.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, sessionKeyAlg));
                byte[] pkcs8 = sym.doFinal(Base64.decode(encPrivateKey));
                // The encryption key is parsed as the same type as the sign key.
                PrivateKey encKey = KeyFactory.getInstance(rsa ? "RSA" : "EC", "BC")
                        .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
                keyStore.setKeyEntry(alias + ENC_SUFFIX, encKey, pwd, new Certificate[]{encCert});
            }
            keyStore.setKeyEntry(alias, pair.getPrivate(), pwd, new Certificate[]{signCert});
            saveStore();
            // The pending pair is dropped only after the store is saved, so a failed import can be
            // retried with it.
            pendingPairs.remove(new String(Base64.encode(signCert.getPublicKey().getEncoded())));
            return true;
        } catch (PNXCertException e) {
            throw e;
        } catch (Exception e) {
            throw new PNXCertException("导入证书失败", e);
        }
    }

    /**
     * Lists one CertEntry per sign entry, reading each entry's encryption certificate through its
     * _enc alias; no PIN is needed. The key type is RSA for an RSA public key and SM2 for any
     * other. The encryption certificate is "" when absent, and an empty store gives an empty list.
     */
    public synchronized List<CertEntry> getCertEntryList() throws PNXCertException {
        List<CertEntry> list = new ArrayList<CertEntry>();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.endsWith(ENC_SUFFIX)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                Certificate encCert = keyStore.getCertificate(alias + ENC_SUFFIX);
                String keyType = "RSA".equals(cert.getPublicKey().getAlgorithm()) ? "RSA" : "SM2";
                list.add(new CertEntry(alias, cert.getSerialNumber().toString(16).toUpperCase(),
                        X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString(),
                        cert.getNotBefore(), cert.getNotAfter(), keyType,
                        new String(Base64.encode(cert.getEncoded())),
                        encCert == null ? "" : new String(Base64.encode(encCert.getEncoded()))));
            }
        } catch (Exception e) {
            throw new PNXCertException("读取证书失败", e);
        }
        return list;
    }

    /** The sign (enc false) or encryption private key of the entry alias. */
    public synchronized PrivateKey getPrivateKey(String alias, String pwd, boolean enc) throws PNXCertException {
        checkPwd(pwd);
        try {
            // Entries are protected by the store password, not the PIN; checkPwd is what checks
            // the caller. A missing alias gives null, which becomes "证书不存在".
            PrivateKey key = (PrivateKey) keyStore.getKey(enc ? alias + ENC_SUFFIX : alias, getStorePwd().toCharArray());
            if (key == null) {
                throw new PNXCertException("证书不存在");
            }
            return key;
        } catch (PNXCertException e) {
            throw e;
        } catch (Exception e) {
            throw new PNXCertException("读取私钥失败", e);
        }
    }

    /** The sign (enc false) or encryption certificate of the entry alias, or null. */
    public synchronized X509Certificate getCert(String alias, boolean enc) throws PNXCertException {
        try {
            // No PIN check is made; a missing alias gives null.
            return (X509Certificate) keyStore.getCertificate(enc ? alias + ENC_SUFFIX : alias);
        } catch (Exception e) {
            throw new PNXCertException("读取证书失败", e);
        }
    }

    /**
     * Removes the sign entry and its encryption entry, each only if present, and saves the files
     * even when neither existed.
     */
    public synchronized void deleteCert(String alias) throws PNXCertException {
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
            if (keyStore.containsAlias(alias + ENC_SUFFIX)) {
                keyStore.deleteEntry(alias + ENC_SUFFIX);
            }
            saveStore();
        } catch (Exception e) {
            throw new PNXCertException("删除证书失败", e);
        }
    }

    /**
     * The store password skips the PIN rules and the wrong count. Any other value, null included,
     * goes through verifyPwd, so it may count as a wrong try or throw.
     */
    private void checkPwd(String pwd) throws PNXCertException {
        if (pwd == null || !pwd.equals(getStorePwd())) {
            verifyPwd("", pwd);
        }
    }

    /** The leaf (non-CA) certificate of a Base64 certs-only PKCS#7. */
    private static X509Certificate leafCert(String p7b) throws Exception {
        CMSSignedData signedData = new CMSSignedData(Base64.decode(p7b));
        X509Certificate leaf = null;
        // Any certificate without CA basic constraints (getBasicConstraints() < 0) is a leaf; if
        // there are several, the last one in the set is returned.
        for (Object holder : signedData.getCertificates().getMatches(null)) {
            X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
                    .getCertificate((X509CertificateHolder) holder);
            if (cert.getBasicConstraints() < 0) {
                leaf = cert;
            }
        }
        if (leaf == null) {
            throw new PNXCertException("证书文件中没有用户证书");
        }
        return leaf;
    }

    /**
     * The salt must be stored before hash reads it back. A new PIN also clears the count and the
     * lock. Callers save the state.
     */
    private void setPin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        state.setProperty("pinSalt", Hex.encodeToString(salt));
        state.setProperty("pinHash", hash(pin));
        state.setProperty("failCount", "0");
        state.setProperty("lockUntil", "0");
    }

    /**
     * Hex of the SHA-256 over the salt bytes followed by the PIN's UTF-8 bytes.
     */
    private String hash(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Hex.decode(state.getProperty("pinSalt")));
            return Hex.encodeToString(digest.digest(pin.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rewrites the whole PIN file from state.
     */
    private void saveState() throws PNXCertException {
        try (OutputStream out = new FileOutputStream(pinFile)) {
            state.store(out, null);
        } catch (Exception e) {
            throw new PNXCertException("保存PIN码状态失败", e);
        }
    }

    private void saveStore() throws PNXCertException {
        // The state is written first because it holds the store password. Without it the store
        // file cannot be opened again, and the constructor loads only when both files exist.
        saveState();
        try (OutputStream out = new FileOutputStream(storeFile)) {
            keyStore.store(out, getStorePwd().toCharArray());
        } catch (Exception e) {
            throw new PNXCertException("保存证书容器失败", e);
        }
    }
}
