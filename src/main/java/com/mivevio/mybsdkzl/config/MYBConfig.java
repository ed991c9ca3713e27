/*
 * Holds the SDK's process-wide state in static fields: the server base path, the device number,
 * the certificate container with the signers and crypto object built on it, and the local record
 * database. initKeyStory must run before any cert, sign, crypto or database method, because they
 * use the objects it creates. initCertPwd must run before signing or decrypting, since those pass
 * certPwd. Certificates are found in the container by serial number through findEntry, and local
 * records are joined to them on the same serial. Most operations report through a Result, with "0"
 * for success and "1" for failure, instead of throwing.
 */
package com.mivevio.mybsdkzl.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.path.DefDevPath;
import cn.com.talvevo.android.ida.util.path.DevPathChainImpl;
import cn.com.talvevo.android.ida.util.path.InternalDevPath;
import cn.com.talvevo.android.ida.util.path.JITDevPath;
import cn.com.talvevo.android.ida.util.path.PkiDevPath;
import cn.com.talvevo.android.ida.util.path.WriteInternalDevPath;
import cn.com.talvevo.android.ida.util.path.WritePkiDevPath;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.CertSupport;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.crypto.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.SysCrypto;

import com.mivevio.mybsdkzl.control.QrCodeController;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SDK 配置与本地证书管理
 */
public class MYBConfig {
    /**
     * Operation type codes kept as strings; businessOptType below starts with the same value as
     * OPTTYPE_ADD.
     */
    public static final String OPTTYPE_ADD = "1";
    public static final String OPTTYPE_OTHER_UPDATE = "2";
    public static final String OPTTYPE_OTHER_REISSUE = "3";
    public static final String OPTTYPE_ALTER = "4";

    /**
     * Stays empty until initServerAddress runs; sendCertAppLog appends the endpoint name directly
     * to it.
     */
    public static String caPath = "";
    /**
     * Null until initCertPwd runs; the sign and decrypt methods hand it to the container.
     */
    public static String certPwd;
    public static String deviceNum;
    /**
     * Comma-joined serials rebuilt by initCert, e.g. two entries "11" and "22" give "11,22".
     */
    public static String certSnString = "";
    /**
     * Replaced as a whole by initCert; AuthCredentialTask scans this list, not the container.
     */
    public static List<CertEntry> certEntryList = new ArrayList<CertEntry>();
    public static String systemFlag = "android";
    public static String businessOptType = "1";

    public static CertSupport certSupport;
    public static PKCS7Signer pKCS7Signer;
    public static PKCS1Signer pKCS1Signer;
    public static SysCrypto sysCrypto;

    private static final String TAG = "MYBConfig";
    /**
     * Created by initKeyStory; each database method dereferences it, so none of them works before
     * that call.
     */
    private static CertDBHelper dbHelper;

    /**
     * Adds a trailing slash only when it is missing: "host/api" becomes "host/api/" and
     * "host/api/" stays the same. caPath + "saveCertAppLog" therefore always forms a new path
     * segment.
     */
    public void initServerAddress(String serverAddress) {
        caPath = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
    }

    /**
     * The container in the app's files dir, the device number through the device ID chain (read,
     * or a new one written) and the local records.
     */
    public void initKeyStory(Context context) throws PNXClientException {
        // All paths handed to the library constants sit under the app's private files directory.
        File filesDir = context.getFilesDir();
        File externalDir = new File(filesDir, "sdkexternal");
        // The boolean from mkdirs is ignored; it is also false when the directory already exists.
        externalDir.mkdirs();
        PKIConstant.setDevidPath(new File(filesDir, "devid").getPath());
        PKIConstant.setJitModelAppPath(new File(filesDir, "jitmodel").getPath());
        PKIConstant.setSdkexternalPath(externalDir.getPath());

        DevPathChainImpl readChain = new DevPathChainImpl();
        readChain.add(new DefDevPath());
        readChain.add(new InternalDevPath());
        readChain.add(new PkiDevPath());
        readChain.add(new JITDevPath());
        // The readers are tried in the order they were added; an empty result means none of them
        // held an ID.
        String devId = readChain.getDevIDPath();
        if (CommonUtil.isEmpty(devId)) {
            // A new ID is the UUID's 32 hex digits without hyphens, in upper case. It is written
            // through both write paths so the read chain finds it on the next start.
            devId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            DevPathChainImpl writeChain = new DevPathChainImpl();
            writeChain.addWriteDev(new WriteInternalDevPath(devId));
            writeChain.addWriteDev(new WritePkiDevPath(devId));
            writeChain.writeIDPATH();
        }
        deviceNum = devId;

        // Both signers and sysCrypto wrap the same CertSupport, so one re-init replaces all four
        // together.
        certSupport = new CertSupport(filesDir);
        pKCS7Signer = new PKCS7Signer(certSupport);
        pKCS1Signer = new PKCS1Signer(certSupport);
        sysCrypto = new SysCrypto(certSupport);
        // Closing the earlier helper keeps a second initKeyStory call from leaving the old
        // database connection open.
        if (dbHelper != null) {
            dbHelper.close();
        }
        // The application context keeps the static helper from holding the caller's context, such
        // as an Activity.
        dbHelper = new CertDBHelper(context.getApplicationContext());
    }

    public static void initCert() throws PNXCertException {
        List<CertEntry> entries = certSupport.getCertEntryList();
        StringBuilder serials = new StringBuilder();
        // The comma goes before every entry except the first, so there is no leading or trailing
        // comma, and an empty list gives "".
        for (CertEntry entry : entries) {
            if (serials.length() > 0) {
                serials.append(",");
            }
            serials.append(entry.getStringSerialNumber());
        }
        // Both fields are set only after the loop, so if getCertEntryList throws, the previous
        // list and string stay in place.
        certEntryList = entries;
        certSnString = serials.toString();
    }

    public static void initCertPwd() {
        certPwd = certSupport.getStorePwd();
    }

    /**
     * Logs the failure instead of throwing, leaving the last good list and serial string;
     * getCertList, getCertInfo and deleteCert call it first.
     */
    public static void refreshCert() {
        try {
            initCert();
        } catch (PNXCertException e) {
            Log.e(TAG, "刷新证书列表失败", e);
        }
    }

    public Result resetPin(String newPin) {
        try {
            // No old PIN is checked here; the exception's error description becomes the Result
            // message.
            certSupport.resetPwd(newPin);
            return new Result("0", "PIN码重置成功");
        } catch (PNXCertException e) {
            return new Result("1", e.getErrorDesc());
        }
    }

    public Result changePin(String oldPin, String newPin) {
        try {
            // resetPwd is reached only if verifyPwd returns without throwing.
            certSupport.verifyPwd("", oldPin);
            certSupport.resetPwd(newPin);
            return new Result("0", "PIN码修改成功");
        } catch (PNXCertException e) {
            return new Result("1", e.getErrorDesc());
        }
    }

    /** The local certs recorded for the project and the user (userName holds the card number). */
    public Result getCertList(String projectId, String cardNum) {
        refreshCert();
        List<CertInfo> certInfoList = new ArrayList<CertInfo>();
        // Filters on both project and user and sorts by id, so certificates come back in the order
        // their records were inserted.
        Cursor cursor = dbHelper.getReadableDatabase().query(CertDBHelper.TABLE, new String[]{"certSn", "certType"},
                "projectId = ? AND userName = ?", new String[]{projectId, cardNum}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Rows whose serial the container no longer holds are skipped, so only
                // certificates that are both recorded and present are listed.
                CertEntry entry = findEntry(cursor.getString(0));
                if (entry != null) {
                    certInfoList.add(toCertInfo(entry, cursor.getString(1)));
                }
            }
        } finally {
            // The cursor is closed even when a lookup or conversion throws.
            cursor.close();
        }
        // With no matching rows the list is empty but the code is still "0".
        return new Result("0", "", certInfoList, "");
    }

    public static Result getCertInfo(String certSn) {
        refreshCert();
        // The container is checked before the database, so a recorded serial with no certificate
        // gives "证书不存在".
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        String certType = "";
        Cursor cursor = dbHelper.getReadableDatabase().query(CertDBHelper.TABLE, new String[]{"certType"},
                "certSn = ?", new String[]{certSn}, null, null, null);
        try {
            // Without a row the type stays ""; with duplicate rows only the first one returned is
            // used.
            if (cursor.moveToFirst()) {
                certType = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        List<CertInfo> certInfoList = new ArrayList<CertInfo>();
        certInfoList.add(toCertInfo(entry, certType));
        // The fourth Result argument carries the certificate subject.
        return new Result("0", "获取证书信息成功", certInfoList, entry.getSubject());
    }

    /** Removes the cert and its keys from the container. */
    public static void deleteCert(String certSn) {
        try {
            // A failed delete is only logged and the refresh still runs. The local record stays;
            // deleteDBCertInfo removes it separately.
            certSupport.deleteCert(certSn);
        } catch (PNXCertException e) {
            Log.e(TAG, "删除证书失败", e);
        }
        refreshCert();
    }

    public static void addDBCertInfo(String projectId, String certSn, String userName, String certSubject, String certType) {
        ContentValues values = new ContentValues();
        values.put("projectId", projectId);
        values.put("certSn", certSn);
        values.put("userName", userName);
        values.put("certSubject", certSubject);
        values.put("certType", certType);
        // Always inserts without looking for an existing serial, so calling twice leaves two rows
        // for the same certificate.
        dbHelper.getWritableDatabase().insert(CertDBHelper.TABLE, null, values);
    }

    public static void updateDBCertInfo(String newCertSn, String oldCertSn) {
        ContentValues values = new ContentValues();
        values.put("certSn", newCertSn);
        // Moves every record of the old serial to the new one and keeps project, user, subject and
        // type. No matching rows means no change.
        dbHelper.getWritableDatabase().update(CertDBHelper.TABLE, values, "certSn = ?", new String[]{oldCertSn});
    }

    public static void updateDBCertInfo(String newCertSn, String oldCertSn, String certSubject) {
        ContentValues values = new ContentValues();
        values.put("certSn", newCertSn);
        values.put("certSubject", certSubject);
        // Same as the two-argument form, but the subject is replaced too.
        dbHelper.getWritableDatabase().update(CertDBHelper.TABLE, values, "certSn = ?", new String[]{oldCertSn});
    }

    public static void deleteDBCertInfo(String certSn) {
        // Removes every row with this serial, however many there are.
        dbHelper.getWritableDatabase().delete(CertDBHelper.TABLE, "certSn = ?", new String[]{certSn});
    }

    /** Posts the app log of a business operation to the CA server. */
    public static void sendCertAppLog(String certSn, String systemFlag, String businessOpt, String businessOptType, String optType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("certSn", certSn);
        // deviceNum is null until initKeyStory runs. The systemFlag and businessOptType sent here
        // are the parameters, which hide the static fields of the same names.
        params.put("deviceNum", deviceNum);
        params.put("systemFlag", systemFlag);
        params.put("businessOpt", businessOpt);
        params.put("businessOptType", businessOptType);
        params.put("optType", optType);
        try {
            new HttpUtil().post(caPath + "saveCertAppLog", params);
        } catch (Exception e) {
            Log.e(TAG, "发送应用日志失败", e);
        }
    }

    public Result signP1(byte[] source, String certSn) {
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        try {
            // The signer is a shared static object, so the password is set on every call rather
            // than relied on from an earlier one.
            pKCS1Signer.setCertPwd(certPwd);
            // The Result message is JSON of the form {"sign":"<Base64>"}, built by signResult.
            return signResult(pKCS1Signer.sign(source, entry.getAilas()));
        } catch (Exception e) {
            return new Result("1", "签名失败:" + e.getMessage());
        }
    }

    public Result signP7(byte[] source, String certSn, String signType) {
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        try {
            // The sign type is set on every call because AuthCredentialTask sets "DETACH" on this
            // same shared signer, and that setting would otherwise carry over.
            pKCS7Signer.setSignType(signType);
            pKCS7Signer.setCertPwd(certPwd);
            return signResult(pKCS7Signer.sign(source, entry.getAilas()));
        } catch (Exception e) {
            return new Result("1", "签名失败:" + e.getMessage());
        }
    }

    /** signData is the Base64 PKCS#7; source is null for an attached signature. */
    public Result getVerifySignResultByP7(byte[] signData, byte[] source) {
        try {
            // With null source the content must be inside the signed data; otherwise the given
            // bytes are supplied as the detached content.
            CMSSignedData signedData = source == null ? new CMSSignedData(Base64.decode(signData))
                    : new CMSSignedData(new CMSProcessableByteArray(source), Base64.decode(signData));
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            // Starts false when there are no signers, so a structure without signer infos fails.
            boolean verified = !signers.isEmpty();
            for (SignerInformation signer : signers) {
                // Each signer's certificate is looked up among the certificates embedded in the
                // message by its SID; if none is found, the result is a failure.
                Collection<X509CertificateHolder> certs = signedData.getCertificates().getMatches(signer.getSID());
                // The && short-circuits, so once any signer fails, no later signer is checked.
                // Only the first matching certificate is tried. Naming the "BC" provider requires
                // BouncyCastle to be registered.
                verified = verified && !certs.isEmpty() && signer.verify(
                        new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certs.iterator().next()));
            }
            return verified ? new Result("0", "验签成功") : new Result("1", "验签失败");
        } catch (Exception e) {
            return new Result("1", "验签失败:" + e.getMessage());
        }
    }

    /** signData is the Base64 raw signature, base64Cert the signer's certificate. */
    public Result getVerifySignResultByP1(byte[] signData, byte[] source, String base64Cert) {
        try {
            PublicKey key = publicKey(base64Cert);
            // The algorithm name comes from PKCS1Signer.signAlg for the key type, so RSA and EC
            // certificates each get their own algorithm.
            Signature signature = Signature.getInstance(PKCS1Signer.signAlg(key), "BC");
            signature.initVerify(key);
            signature.update(source);
            // The signature arrives as Base64 text bytes and is decoded before checking.
            return signature.verify(Base64.decode(signData)) ? new Result("0", "验签成功") : new Result("1", "验签失败");
        } catch (Exception e) {
            return new Result("1", "验签失败:" + e.getMessage());
        }
    }

    /** Raw asymmetric encryption to the encryption cert. */
    public Result asyEncrpt(String content, String certSn) {
        CertEntry entry = findEntry(certSn);
        // A certificate without an encryption certificate counts as missing here.
        if (entry == null || CommonUtil.isEmpty(entry.getBase64EncCert())) {
            return new Result("1", "证书不存在");
        }
        return encryptTo(content, entry.getBase64EncCert());
    }

    /** Raw asymmetric decryption with the encryption key pair. */
    public Result asyDecrypt(String content, String certSn) {
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        try {
            // The decrypted bytes are read as UTF-8, so content must have been UTF-8 text when
            // encrypted.
            return new Result("0", new String(sysCrypto.asyDecrypt(content, entry.getAilas(), certPwd), "UTF-8"));
        } catch (Exception e) {
            return new Result("1", "解密失败:" + e.getMessage());
        }
    }

    /** Digital envelope (CMS EnvelopedData) to the encryption cert. */
    public Result encrpt(String content, String certSn) {
        CertEntry entry = findEntry(certSn);
        try {
            // A missing entry leads to a null certificate, which gives the same "证书不存在" result as
            // a missing encryption certificate.
            X509Certificate encCert = entry == null ? null : certSupport.getCert(entry.getAilas(), true);
            if (encCert == null) {
                return new Result("1", "证书不存在");
            }
            // RSA keys use the default key transport. Any other key is wrapped under the
            // sm2encrypt_with_sm3 identifier mapped to the "SM2" cipher.
            boolean rsa = "RSA".equals(encCert.getPublicKey().getAlgorithm());
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(rsa ? new JceKeyTransRecipientInfoGenerator(encCert).setProvider("BC")
                    : new JceKeyTransRecipientInfoGenerator(encCert, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt_with_sm3))
                    .setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt_with_sm3, "SM2").setProvider("BC"));
            // The content is encrypted with a fresh AES-128-CBC key that is wrapped for the one
            // recipient. The DER output is returned as Base64 text.
            CMSEnvelopedData envelopedData = generator.generate(new CMSProcessableByteArray(content.getBytes("UTF-8")),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());
            return new Result("0", new String(Base64.encode(envelopedData.getEncoded())));
        } catch (Exception e) {
            return new Result("1", "加密失败:" + e.getMessage());
        }
    }

    /** Opens a digital envelope with the encryption key pair. */
    public Result decrypt(String content, String certSn) {
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        try {
            CMSEnvelopedData envelopedData = new CMSEnvelopedData(Base64.decode(content));
            JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(
                    certSupport.getPrivateKey(entry.getAilas(), certPwd, true));
            // The same SM2 mapping as in encrpt lets envelopes made there be opened here.
            recipient.setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt_with_sm3, "SM2");
            recipient.setProvider("BC");
            // Only the first recipient is tried; envelopes from encrpt have exactly one.
            RecipientInformation recipientInfo = envelopedData.getRecipientInfos().getRecipients().iterator().next();
            return new Result("0", new String(recipientInfo.getContent(recipient), "UTF-8"));
        } catch (Exception e) {
            return new Result("1", "解密失败:" + e.getMessage());
        }
    }

    /** Raw asymmetric encryption to the sign cert's public key. */
    public Result encryptByPubkey(String content, String certSn) {
        CertEntry entry = findEntry(certSn);
        if (entry == null) {
            return new Result("1", "证书不存在");
        }
        // Uses the signing certificate, unlike asyEncrpt, which needs the encryption certificate.
        return encryptTo(content, entry.getBase64Cert());
    }

    private Result encryptTo(String content, String base64Cert) {
        try {
            // The Base64 certificate text is read through getBytes with the platform charset. Only
            // the raw public key bytes go to asySMEncrpt.
            byte[] publicKey = new X509Cert(base64Cert.getBytes()).getPublicKey().getKey();
            return new Result("0", new String(Base64.encode(sysCrypto.asySMEncrpt(content.getBytes("UTF-8"), publicKey))));
        } catch (Exception e) {
            return new Result("1", "加密失败:" + e.getMessage());
        }
    }

    private static Result signResult(byte[] signature) throws Exception {
        JSONObject json = new JSONObject();
        json.put("sign", new String(Base64.encode(signature)));
        return new Result("0", json.toString());
    }

    private static PublicKey publicKey(String base64Cert) throws Exception {
        JKey key = new X509Cert(base64Cert.getBytes()).getPublicKey();
        // Only "RSA_Public" maps to RSA; every other key type is treated as EC. The key bytes are
        // read as an X.509 SubjectPublicKeyInfo.
        String alg = "RSA_Public".equals(key.getKeyType()) ? "RSA" : "EC";
        return KeyFactory.getInstance(alg, "BC").generatePublic(new X509EncodedKeySpec(key.getKey()));
    }

    private static CertEntry findEntry(String certSn) {
        // Creates a new QrCodeController on each call and leaves the lookup to it.
        return new QrCodeController().findCertEntry(certSn);
    }

    private static CertInfo toCertInfo(CertEntry entry, String certType) {
        // A new formatter is made per call because SimpleDateFormat cannot be shared safely across
        // threads. Times use the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CertInfo certInfo = new CertInfo();
        certInfo.setCertSN(entry.getStringSerialNumber());
        certInfo.setCertSubject(entry.getSubject());
        // A null type becomes "" so CertInfo never holds null there. secretType and whiteListId
        // keep their "" defaults.
        certInfo.setCertType(certType == null ? "" : certType);
        certInfo.setTime(format.format(entry.getNotBefore()), format.format(entry.getNotAfter()));
        certInfo.setBase64Cert(entry.getBase64Cert());
        return certInfo;
    }
}
