/*
 * Drives the certificate life cycle through MainController and the individual controllers against
 * the CaServer started by SdkTestBase. Each test checks both the SDK's Result and the server's own
 * state for each serial. Most tests begin with a freshly applied certificate and then reissue it,
 * update it, change its subject, hold it, revoke it or scan QR jobs with it. The replace flows
 * must leave the old serial revoked and the new one valid on the server, a single local entry, and
 * MYBConfig.certSnString pointing at the new serial. The last test moves the SDK onto a server
 * that answers empty bodies and checks the failure message of each call.
 */
package com.mivevio.mybsdkzl;

import static cn.com.talvevo.android.ida.util.internation.LocalUtil.getDec;
import static org.junit.Assert.*;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.control.CertApplyController;
import com.mivevio.mybsdkzl.control.CertReissuer;
import com.mivevio.mybsdkzl.control.CertRevoker;
import com.mivevio.mybsdkzl.control.CertStatusController;
import com.mivevio.mybsdkzl.control.CertUpdateController;
import com.mivevio.mybsdkzl.control.CertUpdater;
import com.mivevio.mybsdkzl.control.MainController;
import com.mivevio.mybsdkzl.control.WaitApplyCertLoader;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.vo.Result;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Lost and reissue, update, change, hold, cancel, revoke, QR jobs and the wait-list loader through MainController and the public controllers against the CA/QR stand-in. */
public class SdkFlowTest extends SdkTestBase {

    /**
     * Unwraps a successful certificate result. The resultValue is the assertion message, so a
     * failed call shows the SDK's reason; the new serial is read from the first CertInfo.
     */
    private static String newSn(Result r) {
        assertEquals(r.getResultValue(), "0", r.getResultCode());
        return r.getCertInfoList().get(0).getCertSN();
    }

    /**
     * Checks what reissue, update and change all promise. The server has revoked the old serial
     * and holds the new one as valid, the local card list has exactly one entry with the new
     * serial, and MYBConfig.certSnString has been switched to it.
     */
    private void assertReplaced(String old, String sn) {
        assertEquals("revoked", ca.certState(old));
        assertEquals("valid", ca.certState(sn));
        List<CertInfo> local = MainController.getCertList(P, CARD).getCertInfoList();
        assertEquals(1, local.size());
        assertEquals(sn, local.get(0).getCertSN());
        assertEquals(sn, MYBConfig.certSnString);
    }

    @Test
    public void lostCertListAndReissue() {
        String old = applySm2();
        // While the certificate is still stored locally, getLoseCerts reports "false". Only after
        // both the stored certificate and its DB row are deleted does the serial the server still
        // knows come back in the lost list.
        assertEquals("false", MainController.getLoseCerts(P, CARD, PHONE).getResultValue());
        MYBConfig.deleteCert(old);
        MYBConfig.deleteDBCertInfo(old);
        Result lost = MainController.getLoseCerts(P, CARD, PHONE);
        CertInfo l = lost.getCertInfoList().get(0);
        assertEquals(old, l.getCertSN());
        // The expiry is returned as text in the pattern yyyy-MM-dd HH:mm:ss.
        assertTrue(l.getNotAfter().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Type, subject and key type are taken from the lost entry, so the reissued certificate
        // matches the one that went missing.
        String sn = newSn(MainController.applyReissueCert(P, CARD, l.getCertType(), old, l.getCertSubject(), l.getSecretType(), PIN));
        assertReplaced(old, sn);
    }

    @Test
    public void updateReplacesOldCert() {
        String old = applySm2();
        // Code "0" means the serial may be updated. After the update the same query on the old
        // serial answers "1", and getCertInfo no longer finds the old serial locally.
        assertEquals("0", MainController.getIsUpdateCert(P, old).getResultCode());
        String sn = newSn(MainController.applyUpdateCert(SM2_SUBJECT, old, P, PIN));
        assertReplaced(old, sn);
        assertEquals("1", MainController.getCertInfo(old).getResultCode());
        assertEquals("1", MainController.getIsUpdateCert(P, old).getResultCode());
    }

    @Test
    public void changeToSubjectTheCaHolds() {
        // The project key type is set to "RSA--2048" before applying, so the change must keep an
        // RSA key; the last assertion reads it back from certEntryList.
        ca.setProjectKeyType(P, "RSA--2048");
        String old = apply("W2", "RSA--2048", RSA_SUBJECT).getCertSN();
        // While the server whitelist still holds the certificate's own subject, the answer is "1".
        // Once setWhitelistSubject replaces it, the answer is "0" and carries the new subject,
        // which is passed straight to changeCert.
        assertEquals("1", MainController.getIsChangeCert(P, old).getResultCode());
        ca.setWhitelistSubject("W2", "CN=Zhang San New,O=Demo,C=CN");
        Result change = MainController.getIsChangeCert(P, old);
        assertEquals("0", change.getResultCode());
        assertEquals("CN=Zhang San New,O=Demo,C=CN", change.getCertSubject());
        Result r = MainController.changeCert(P, old, change.getCertSubject(), PIN);
        String sn = newSn(r);
        assertEquals("CN=Zhang San New,O=Demo,C=CN", r.getCertInfoList().get(0).getCertSubject());
        assertReplaced(old, sn);
        assertEquals("RSA", MYBConfig.certEntryList.get(0).getKeyType());
    }

    @Test
    public void holdCancelAndRevoke() {
        String sn = applySm2();
        CertStatusController status = new CertStatusController();
        // certIsHold answers "1" for a certificate that is not held and "0" once the server holds
        // it. CertStatusController uses the same codes, and isCertCancelled flips from "1" to "0"
        // after revocation.
        assertEquals("1", MainController.certIsHold(P, sn).getResultCode());
        ca.holdCert(sn);
        assertEquals("0", MainController.certIsHold(P, sn).getResultCode());
        assertEquals("0", status.isCertHeld(sn, P).getResultCode());
        assertEquals("1", status.isCertCancelled(sn, P).getResultCode());
        // Revoking through CertRevoker empties the local card list and sets MYBConfig.certSnString
        // to "". The replace flows instead point it at the new serial.
        assertEquals("0", new CertRevoker().revokeCert(sn, "1", "lost", P).getResultCode());
        assertEquals("revoked", ca.certState(sn));
        assertTrue(MainController.getCertList(P, CARD).getCertInfoList().isEmpty());
        assertEquals("", MYBConfig.certSnString);
        assertEquals("0", status.isCertCancelled(sn, P).getResultCode());
        // fetchCancelList takes comma-separated serials and answers only the revoked one; the
        // unknown ABC123 is left out.
        assertEquals(sn, status.fetchCancelList(sn + ",ABC123").getResultValue());
    }

    @Test
    public void reusedControllersAnswerForTheirOwnCall() {
        // Each controller instance is reused for a failing call, a succeeding call and a failing
        // call in turn, so its Result must describe only the latest call. The subject "no subject"
        // makes the request fail with certRequestFailed.
        CertApplyController apply = new CertApplyController();
        assertFails(apply.applyCert(P, CARD, "1", SM2_SUBJECT, "SM2", "W9"), "unknown whitelist entry");
        String sn = newSn(apply.applyCert(P, CARD, "1", SM2_SUBJECT, "SM2", "W1"));
        assertFails(apply.applyCert(P, CARD, "1", "no subject", "SM2", "W2"), ErrorMessages.certRequestFailed);
        CertUpdateController update = new CertUpdateController();
        assertFails(update.updateCert("ABC123", SM2_SUBJECT, P), "unknown certificate serial ABC123");
        // Each success hands its new serial to the next controller, so one certificate is applied,
        // updated, changed, reissued and finally revoked.
        sn = newSn(update.updateCert(sn, SM2_SUBJECT, P));
        assertFails(update.updateCert(sn, "no subject", P), ErrorMessages.certRequestFailed);
        CertUpdater change = new CertUpdater();
        assertFails(change.updateCert(P, "ABC123", SM2_SUBJECT), "unknown certificate serial ABC123");
        sn = newSn(change.updateCert(P, sn, SM2_SUBJECT));
        assertFails(change.updateCert(P, sn, "no subject"), ErrorMessages.certRequestFailed);
        CertReissuer reissue = new CertReissuer();
        assertFails(reissue.reissueCert(P, "ABC123", SM2_SUBJECT, CARD, "1", "SM2"), "unknown certificate serial ABC123");
        sn = newSn(reissue.reissueCert(P, sn, SM2_SUBJECT, CARD, "1", "SM2"));
        assertFails(reissue.reissueCert(P, sn, "no subject", CARD, "1", "SM2"), ErrorMessages.certRequestFailed);
        CertRevoker revoker = new CertRevoker();
        // Only the failure code is checked here, because no message is pinned for revoking an
        // unknown serial.
        assertFails(revoker.revokeCert("ABC123", "1", "lost", P), null);
        assertEquals("0", revoker.revokeCert(sn, "1", "lost", P).getResultCode());
        assertEquals("revoked", ca.certState(sn));
    }

    @Test
    public void scanEachJobType() throws Exception {
        String sn = applySm2();
        // Job types 1 to 5 are each accepted, and the server then marks each job "checked". The
        // five scans leave five app logs, and the last one names the scanned serial.
        for (int type = 1; type <= 5; type++) {
            String qr = ca.addQrJob(String.valueOf(type), "job " + type, sn);
            assertEquals("0", MainController.scan(qr, sn, PIN).getResultCode());
            // The guid is read back from the QR JSON that addQrJob returned, so the server's
            // record of that job can be looked up.
            assertEquals("true", ca.qrResult(new JSONObject(qr).getString("guid")).get("checked"));
        }
        assertEquals(5, ca.appLogs().size());
        assertEquals(sn, ca.appLogs().get(4).get("certSn"));
    }

    @Test
    public void scanFailures() throws Exception {
        String sn = applySm2();
        // Type 9 is refused with its own message and the server sets that job's status to "3".
        // Malformed JSON and an unknown guid fail without a pinned message.
        String badType = ca.addQrJob("9", "x", sn);
        assertFails(MainController.scan(badType, sn, PIN), "业务编码错误");
        assertEquals("3", ca.qrResult(new JSONObject(badType).getString("guid")).get("status"));
        assertFails(MainController.scan("{not json", sn, PIN), null);
        assertFails(MainController.scan("{\"url\":\"" + ca.url() + "qr\",\"guid\":\"none\"}", sn, PIN), null);
        // A serial the SDK does not hold fails with its own message before any job handling.
        assertFails(MainController.scan(ca.addQrJob("1", "x", sn), "ABC123", PIN), "获取证书失败");
        // A validity of -1 days makes the CA issue the certificate for the new whitelist entry W3
        // already past its end date, and the scan refuses it.
        ca.setValidityDays(-1);
        ca.addWhitelist(P, CARD, PHONE, "W3", "1", "SM2", "CN=Old,O=Demo,C=CN");
        String expired = apply("W3", "SM2", "CN=Old,O=Demo,C=CN").getCertSN();
        assertFails(MainController.scan(ca.addQrJob("1", "x", expired), expired, PIN), "证书已过期");
        // None of the failed scans wrote an app log.
        assertTrue(ca.appLogs().isEmpty());
    }

    @Test
    public void loaderGivesTheWaitList() {
        // Queried with an empty second argument, the loader gives the same two whitelist entries,
        // in the same order, as MainController.getWaitApplyCerts.
        Result loaded = new WaitApplyCertLoader().queryWaitApplyCerts(P, "", CARD, PHONE);
        Result wait = MainController.getWaitApplyCerts(P, CARD, PHONE);
        assertEquals(2, loaded.getCertInfoList().size());
        for (int i = 0; i < 2; i++) {
            assertEquals(wait.getCertInfoList().get(i).getWhiteListId(), loaded.getCertInfoList().get(i).getWhiteListId());
            assertEquals(wait.getCertInfoList().get(i).getCertSubject(), loaded.getCertInfoList().get(i).getCertSubject());
        }
    }

    @Test
    public void wrongPinRefusalAndEmptyAnswer() throws Exception {
        String sn = applySm2();
        // With a wrong PIN, reissue and update fail with a number (1 or 2) placed between two
        // getDec strings, and changeCert fails with another getDec string. The server certificate
        // stays valid afterwards.
        assertFails(MainController.applyReissueCert(P, CARD, "1", sn, SM2_SUBJECT, "SM2", "000000"),
                getDec("P0000006") + 1 + getDec("P0000005"));
        assertFails(MainController.applyUpdateCert(SM2_SUBJECT, sn, P, "000000"), getDec("P0000006") + 2 + getDec("P0000005"));
        assertFails(MainController.changeCert(P, sn, SM2_SUBJECT, "000000"), getDec("P0000007"));
        assertEquals("valid", ca.certState(sn));
        // After the wrong attempts, resetPin with the original PIN still succeeds.
        assertEquals("0", MainController.resetPin(PIN).getResultCode());
        assertFails(MainController.getIsUpdateCert(P, "ABC123"), "unknown certificate serial ABC123");
        assertFails(MainController.applyUpdateCert(SM2_SUBJECT, "ABC123", P, PIN), "unknown certificate serial ABC123");
        assertFails(MainController.applyReissueCert(P, CARD, "1", "ABC123", SM2_SUBJECT, "SM2", PIN), "unknown certificate serial ABC123");
        // No failed call above moved MYBConfig.certSnString off the applied serial.
        assertEquals(sn, MYBConfig.certSnString);
        // The SDK is re-initialised against emptyServer. The queries fail with their empty-answer
        // messages, reissue fails fetching the p7b, revoke fails with certRevokeFailed, and update
        // and change fail earlier on the key-type fetch.
        init(emptyServer());
        assertFails(MainController.getLoseCerts(P, CARD, PHONE), "获取补发证书异常");
        assertFails(MainController.getIsUpdateCert(P, sn), "判断是否更新返回信息为空");
        assertFails(MainController.getIsChangeCert(P, sn), "判断是否变更返回信息为空");
        assertFails(MainController.certIsHold(P, sn), "判断证书是否冻结返回信息为空");
        assertFails(MainController.applyReissueCert(P, CARD, "1", sn, SM2_SUBJECT, "SM2", PIN), ErrorMessages.p7bFetchFailed);
        assertFails(new CertRevoker().revokeCert(sn, "1", "lost", P), ErrorMessages.certRevokeFailed);
        assertFails(new CertStatusController().fetchCancelList(sn), "证书注销列表查询返回信息为空");
        assertFails(MainController.applyUpdateCert(SM2_SUBJECT, sn, P, PIN), ErrorMessages.keyTypeFetchFailed);
        assertFails(MainController.changeCert(P, sn, SM2_SUBJECT, PIN), ErrorMessages.keyTypeFetchFailed);
        // Even the server failures leave the current serial in place.
        assertEquals(sn, MYBConfig.certSnString);
    }
}
