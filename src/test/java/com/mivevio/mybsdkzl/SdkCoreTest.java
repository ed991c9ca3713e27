/*
 * Drives MainController directly against a test CA server. Results are checked by code ("0"
 * success, "1" failure) and by exact localised messages built from LocalUtil keys. Many checks
 * depend on state kept between calls: PIN counters in a file beside the container, certificates in
 * local storage, and whitelist entries that issuing consumes on the server. Running init again
 * with the server URL acts as a restart within a test.
 */
package com.mivevio.mybsdkzl;

import static cn.com.talvevo.android.ida.util.internation.LocalUtil.getDec;
import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.control.MainController;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.vo.Result;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import javax.crypto.Cipher;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Init, PIN, lists, issue, auth credentials, signing and encryption through MainController against the CA stand-in. */
public class SdkCoreTest extends SdkTestBase {

    @Test
    public void initKeepsDeviceNumber() {
        // An empty server address fails, while the device number already set is kept through the
        // later init.
        assertFails(MainController.init("", RuntimeEnvironment.getApplication()), null);
        String device = MYBConfig.deviceNum;
        assertFalse(device.isEmpty());
        init(ca.url());
        assertEquals(device, MYBConfig.deviceNum);
        // Re-init leaves the PIN at 123456.
        assertEquals("0", MainController.verifyPin("123456").getResultCode());
    }

    @Test
    public void changeAndResetPin() {
        assertEquals("0", MainController.changePin(PIN, "654321").getResultCode());
        // After the change the old PIN answers "1". resetPin sets the PIN to its argument without
        // the current one.
        assertEquals("1", MainController.verifyPin(PIN).getResultCode());
        assertEquals("0", MainController.verifyPin("654321").getResultCode());
        assertEquals("0", MainController.resetPin(PIN).getResultCode());
        assertEquals("0", MainController.verifyPin(PIN).getResultCode());
    }

    @Test
    public void pinCountsLocksSurviveRestartUntilReset() throws Exception {
        // Each wrong try raises a count shown between two message parts. "654321" is count 1, and
        // the five-digit "12345" is count 2 under a different first part.
        assertFails(MainController.verifyPin("654321"), getDec("P0000006") + 1 + getDec("P0000005"));
        assertFails(MainController.verifyPin("12345"), getDec("P0000004") + 2 + getDec("P0000005"));
        // A 17-character PIN gets a message of its own. After these three failures even the right
        // PIN answers with count 3 and the first lock message.
        assertFails(MainController.verifyPin("12345678901234567"), getDec("P0000007"));
        assertFails(MainController.verifyPin(PIN), getDec("P0000000") + 3 + getDec("P0000001"));
        // A restart does not clear the lock.
        init(ca.url());
        assertFails(MainController.verifyPin(PIN), getDec("P0000000") + 3 + getDec("P0000001"));
        expireLock();
        // Once the lock runs out, counting goes on from 3, so this wrong try is count 4.
        assertFails(MainController.verifyPin("654321"), getDec("P0000006") + 4 + getDec("P0000005"));
        MainController.verifyPin("654321");
        // The sixth failure gives a different message, and the right PIN then shows count 6 with
        // the second lock message.
        assertFails(MainController.verifyPin("654321"), getDec("P0000008"));
        assertFails(MainController.verifyPin(PIN), getDec("P0000000") + 6 + getDec("P0000002"));
        expireLock();
        MainController.verifyPin("654321");
        MainController.verifyPin("654321");
        // Failures seven to nine end in the lasting lock. changePin with the right PIN is then
        // refused too, showing count 9.
        assertFails(MainController.verifyPin("654321"), getDec("P0000009"));
        assertFails(MainController.changePin(PIN, "111111"), getDec("P0000000") + 9 + getDec("P0000003"));
        // A five-digit new PIN is refused; a six-digit one unlocks and becomes the PIN.
        assertFails(MainController.resetPin("12345"), getDec("P0000010"));
        assertEquals("0", MainController.resetPin("111111").getResultCode());
        assertEquals("0", MainController.verifyPin("111111").getResultCode());
        // a right PIN clears the count: two more wrong tries do not lock
        MainController.verifyPin("654321");
        assertEquals("0", MainController.verifyPin("111111").getResultCode());
        MainController.verifyPin("654321");
        // Two wrong tries after a right one give count 2, not 4.
        assertFails(MainController.verifyPin("654321"), getDec("P0000006") + 2 + getDec("P0000005"));
    }

    /** Lets a timed lock run out (the state file beside the container keeps it), then restarts. */
    private void expireLock() throws Exception {
        // The lock state is a Properties file in the files directory. Only lockUntil is replaced;
        // the other keys are written back unchanged.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mctk_container.pin");
        Properties state = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { state.load(in); }
        state.setProperty("lockUntil", "1");
        try (FileOutputStream out = new FileOutputStream(f)) { state.store(out, null); }
        // init reads the file again, acting as a restart.
        init(ca.url());
    }

    @Test
    public void waitListAndApplySm2AndRsa() {
        Result wait = MainController.getWaitApplyCerts(P, CARD, PHONE);
        assertEquals("0", wait.getResultCode());
        assertEquals(2, wait.getCertInfoList().size());
        for (CertInfo w : wait.getCertInfoList()) {
            // Each pending entry is applied with its own whitelist ID, key type and subject, and
            // afterwards no longer appears as pending.
            CertInfo c = apply(w.getWhiteListId(), w.getSecretType(), w.getCertSubject());
            assertEquals(w.getCertSubject(), c.getCertSubject());
            assertEquals("valid", ca.certState(c.getCertSN()));
            assertTrue(c.getNotBefore().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            // Dates are fixed-width "yyyy-MM-dd HH:mm:ss" text, so string order matches time
            // order.
            assertTrue(c.getNotAfter().compareTo(c.getNotBefore()) > 0);
        }
        assertTrue(MainController.getWaitApplyCerts(P, CARD, PHONE).getCertInfoList().isEmpty());
    }

    @Test
    public void localListAndInfo() {
        String sn = applySm2();
        Result list = MainController.getCertList(P, CARD);
        assertEquals(1, list.getCertInfoList().size());
        assertEquals(sn, list.getCertInfoList().get(0).getCertSN());
        // Another card number sees no certificates.
        assertTrue(MainController.getCertList(P, "other").getCertInfoList().isEmpty());
        CertInfo info = MainController.getCertInfo(sn).getCertInfoList().get(0);
        assertEquals(SM2_SUBJECT, info.getCertSubject());
        assertEquals("1", info.getCertType());
        assertFalse(info.getBase64Cert().isEmpty());
    }

    @Test
    public void signAndVerify() throws Exception {
        for (CertInfo c : new CertInfo[]{apply("W1", "SM2", SM2_SUBJECT), apply("W2", "RSA--2048", RSA_SUBJECT)}) {
            String sn = c.getCertSN();
            // The same checks run for an SM2 and an RSA-2048 certificate. Each signature form
            // verifies for "text" and fails for "texT".
            String p1 = sign(MainController.signP1("text", "0", sn, PIN));
            assertEquals("0", MainController.verifySignP1(p1, "text", c.getBase64Cert()).getResultCode());
            assertEquals("1", MainController.verifySignP1(p1, "texT", c.getBase64Cert()).getResultCode());
            String attach = sign(MainController.signAttach("text", "0", sn, PIN));
            assertEquals("0", MainController.verifySignAttach(attach).getResultCode());
            // With flag "1" the input is taken as encoded, and the detached signature is expected
            // to verify against the plain "text".
            String detach = sign(MainController.signDetach("dGV4dA==", "1", sn, PIN));
            assertEquals("0", MainController.verifySignDetach(detach, "text").getResultCode());
            assertEquals("1", MainController.verifySignDetach(detach, "texT").getResultCode());
            // A detached signature is rejected by the attached check.
            assertEquals("1", MainController.verifySignAttach(detach).getResultCode());
        }
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        for (String sn : new String[]{applySm2(), apply("W2", "RSA--2048", RSA_SUBJECT).getCertSN()}) {
            // Three encryption routes must each round-trip the same mixed Chinese and ASCII text
            // for both key types.
            Result asy = MainController.asyEncrpt("明文 text", sn);
            assertEquals("明文 text", MainController.asyDecrypt(asy.getResultValue(), sn, PIN).getResultValue());
            Result env = MainController.encrpt("明文 text", sn);
            assertEquals("明文 text", MainController.decrypt(env.getResultValue(), sn, PIN).getResultValue());
            Result pub = MainController.encryptByPubkey("明文 text", sn);
            assertEquals("0", pub.getResultCode());
            // The encryptByPubkey output must open with the private key fetched with flag false,
            // through the "BC" provider, while asyDecrypt answers "1" for it.
            java.security.PrivateKey signKey = MYBConfig.certSupport.getPrivateKey(sn, MYBConfig.certPwd, false);
            Cipher cipher = Cipher.getInstance("RSA".equals(signKey.getAlgorithm()) ? "RSA/ECB/PKCS1Padding" : "SM2", "BC");
            cipher.init(Cipher.DECRYPT_MODE, signKey);
            assertEquals("明文 text", new String(cipher.doFinal(Base64.decode(pub.getResultValue())), "UTF-8"));
            assertEquals("1", MainController.asyDecrypt(pub.getResultValue(), sn, PIN).getResultCode());
        }
    }

    @Test
    public void authCredentials() throws Exception {
        String sn = applySm2();
        for (Result r : new Result[]{MainController.authOnWg(sn, "127.0.0.1:8443", PIN),
                MainController.createAuthCredential(sn, PIN, "app-7")}) {
            // Each credential is JSON whose original field is itself a JSON string holding the
            // serial, a timestamp, and a gateway or an app ID.
            JSONObject cred = new JSONObject(r.getResultValue());
            JSONObject original = new JSONObject(cred.getString("original"));
            assertEquals(sn, original.getString("certSn"));
            assertTrue(original.has("timestamp") && (original.has("gateway") || original.has("appId")));
            assertEquals(MainController.getCertInfo(sn).getCertInfoList().get(0).getBase64Cert(), cred.getString("cert"));
            // sign must be a detached signature over the exact original string, and cert must
            // equal the certificate from getCertInfo.
            assertEquals("0", MainController.verifySignDetach(cred.getString("sign"), cred.getString("original")).getResultCode());
        }
        assertEquals("127.0.0.1:8443", new JSONObject(new JSONObject(MainController.authOnWg(sn, "127.0.0.1:8443", PIN)
                .getResultValue()).getString("original")).getString("gateway"));
        // An unknown serial yields no credential.
        assertFails(MainController.createAuthCredential("ABC123", PIN, "app-7"), null);
    }

    @Test
    public void wrongPinUnknownSerialRefusalAndEmptyAnswer() throws Exception {
        // A wrong PIN during apply counts as failure 1 and leaves both pending entries in place.
        assertFails(MainController.applyCert(P, CARD, "1", SM2_SUBJECT, "SM2", "W1", "000000"),
                getDec("P0000006") + 1 + getDec("P0000005"));
        assertEquals(2, MainController.getWaitApplyCerts(P, CARD, PHONE).getCertInfoList().size());
        assertFails(MainController.getCertInfo("ABC123"), null);
        assertFails(MainController.signDetach("text", "0", "ABC123", PIN), null);
        // A null text with an unknown serial also fails for each signing form.
        for (Result r : new Result[]{MainController.signP1(null, "0", "ABC123", PIN),
                MainController.signAttach(null, "0", "ABC123", PIN), MainController.signDetach(null, "0", "ABC123", PIN)})
            assertFails(r, null);
        assertFails(MainController.asyEncrpt("text", "ABC123"), null);
        // An unknown whitelist ID is refused with this exact message and installs nothing locally.
        assertFails(MainController.applyCert(P, CARD, "1", SM2_SUBJECT, "SM2", "W9", PIN), "unknown whitelist entry");
        assertTrue(MainController.getCertList(P, CARD).getCertInfoList().isEmpty());
        // After re-init against emptyServer(), fetching the pending entries and fetching the
        // issued certificate fail with their fixed messages.
        init(emptyServer());
        assertFails(MainController.getWaitApplyCerts(P, CARD, PHONE), ErrorMessages.pendingCertFetchFailed);
        assertFails(MainController.applyCert(P, CARD, "1", SM2_SUBJECT, "SM2", "W1", PIN), ErrorMessages.p7bFetchFailed);
    }
}
