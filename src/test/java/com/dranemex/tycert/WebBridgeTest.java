/*
 * Drives the web page bridge end to end under Robolectric. Each test starts a local CA server,
 * opens WebActivity at its page, calls bridge methods as page script would, and decodes the script
 * the activity evaluates in reply. The helpers build on each other: init must succeed before
 * install, and install before signing, encryption or listing local certificates. Server state and
 * the app's files directory carry across the calls within one test.
 */
package com.dranemex.tycert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import castub.CaServer;
import com.lhc.webviewjsbridge.WebViewJsBridge;
import com.mivevio.mybsdkzl.control.MainController;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import scanner.ScanActivity;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Member text without braces, spliced into request bodies so every request names the same
     * user.
     */
    static final String USER = "\"projectId\":\"P001\",\"cardNum\":\"110101199001011234\",\"phoneNum\":\"13800000000\"";
    /**
     * Adds the PIN, subject, key type and certificate type carried by install and recovery
     * requests.
     */
    static final String CERT = "\"pin\":\"123456\",\"certCN\":\"CN=Zhang San,O=Demo,C=CN\",\"secretType\":\"SM2\",\"certType\":\"1\"," + USER;
    final Application app = RuntimeEnvironment.getApplication();
    CaServer ca;
    WebActivity web;
    ShadowWebView view;
    /**
     * Callback counter. Each call raises it, so every reply can be matched to its request.
     */
    int id;

    @Before
    public void open() throws Exception {
        // WebActivity.start only queues an intent. page builds the activity from it, and init
        // points the SDK at the server.
        ca = CaServer.start(0);
        WebActivity.start(app, ca.url() + "page");
        web = page(ca.url() + "page");
        init();
    }

    @After
    public void close() {
        // Stops the server after every test so its state does not leak into the next.
        ca.stop();
    }

    WebActivity page(String url) {
        // Pops the next started intent, so each page call consumes one activity launch. The
        // WebView is taken as the first child of the content view.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        view = shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(url, view.getLastLoadedUrl());
        return a;
    }

    JSONObject call(String method, String json) throws Exception {
        ((WebViewJsBridge) view.getJavascriptInterface("JsBridge")).call(method, json, "" + ++id);
        // The reply arrives as evaluated script. Everything between the first '(' and the last ')'
        // is read as a JSON array, e.g. f("3","{\"code\":\"0\"}") gives ["3","{\"code\":\"0\"}"],
        // and the second element is then parsed as an object.
        String js = view.getLastEvaluatedJavascript();
        JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        // The first argument must echo this call's ID, which shows the reply belongs to it.
        assertEquals("" + id, a.getString(0));
        return new JSONObject(a.getString(1));
    }

    void init() throws Exception {
        assertEquals("0", call("init", "{\"serverUrl\":\"" + ca.url() + "\"}").getString("code"));
    }

    String install(String wl) throws Exception {
        // Returns the new certificate's serial from the reply's cert object.
        return call("installCert", "{" + CERT + ",\"whitelistId\":\"" + wl + "\"}").getJSONObject("cert").getString("serial");
    }

    String sign(String type, String pin, String sn) throws Exception {
        // An empty type picks certSign. Otherwise the type is a member prefix such as
        // "factoryType":"1", and certSignature is called. A reply without a signature gives "".
        return call(type.isEmpty() ? "certSign" : "certSignature", "{" + type + "\"pin\":\"" + pin + "\",\"serial\":\"" + sn + "\",\"text\":\"hi\"}").optString("signature");
    }

    List<String> list(String method, String type, String key) throws Exception {
        // Each list call carries USER, optionally preceded by the type prefix, and one field is
        // collected from every certList entry.
        JSONArray a = call(method, "{" + type + USER + "}").getJSONArray("certList");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString(key));
        return l;
    }

    void newPhone(File dir) throws Exception {
        // Deletes children before their directory, since File.delete refuses a non-empty
        // directory. The directory passed in stays in place.
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) newPhone(f);
            f.delete();
        }
    }

    @Test
    public void initResetsPin() throws Exception {
        // init is expected to restore the PIN to 123456 after it was changed.
        call("modifyCertPIN", "{\"oldPin\":\"123456\",\"newPin\":\"654321\"}");
        init();
        assertEquals("0", MainController.verifyPin("123456").getResultCode());
    }

    @Test
    public void getInstallCertList() throws Exception {
        assertEquals(List.of("W1", "W2"), list("getInstallCertList", "", "whitelistId"));
    }

    @Test
    public void installCert() throws Exception {
        assertEquals("valid", ca.certState(install("W1")));
    }

    @Test
    public void getLocalCertListOnBothTypes() throws Exception {
        String sn = install("W1");
        assertEquals(List.of(sn), list("getLocalCertList", "", "serial"));
        // The factoryType 1 path must list the same local certificate as the default path.
        assertEquals(List.of(sn), list("getLocalCertList", "\"factoryType\":\"1\",", "serial"));
    }

    @Test
    public void getCertInfoAnswersOnce() throws Exception {
        String sn = install("W1");
        assertEquals(sn, call("getCertInfo", "{\"certSN\":\"" + sn + "\"}").getJSONObject("cert").getString("serial"));
    }

    @Test
    public void certSign() throws Exception {
        String sn = install("W1");
        // The certSign output is checked as a detached signature over the same "hi".
        assertEquals("0", MainController.verifySignDetach(sign("", "123456", sn), "hi").getResultCode());
    }

    @Test
    public void encryptDecrypt() throws Exception {
        // t closes the object, so both requests share the PIN and serial.
        String sn = install("W1"), t = ",\"pin\":\"123456\",\"serial\":\"" + sn + "\"}";
        String enc = call("certEncrypt", "{\"text\":\"hi\"" + t).getString("encrypt");
        assertEquals("hi", call("certDecrypt", "{\"text\":\"" + enc + "\"" + t).getString("source"));
    }

    @Test
    public void modifyCertPIN() throws Exception {
        String sn = install("W1");
        // A wrong old PIN gives code "1" and leaves the PIN unchanged, so signing with 123456
        // still works.
        assertEquals("1", call("modifyCertPIN", "{\"oldPin\":\"000000\",\"newPin\":\"654321\"}").getString("code"));
        assertNotEquals("", sign("", "123456", sn));
        call("modifyCertPIN", "{\"oldPin\":\"123456\",\"newPin\":\"654321\"}");
        // After the change the old PIN yields no signature.
        assertEquals("", sign("", "123456", sn));
        assertNotEquals("", sign("", "654321", sn));
    }

    @Test
    public void lostCertIsListedAndRecovered() throws Exception {
        String old = install("W1");
        // Wiping the files directory removes the local certificate, and init runs again on the
        // empty directory.
        newPhone(app.getFilesDir());
        init();
        assertEquals(List.of(old), list("getRecoverCertList", "", "serial"));
        String sn = call("recoverCert", "{" + CERT + ",\"certSN\":\"" + old + "\"}").getJSONObject("cert").getString("serial");
        assertEquals(List.of(sn), list("getLocalCertList", "", "serial"));
        // Recovery issues a new serial, lists only that one locally, and the server marks the old
        // serial revoked.
        assertEquals("revoked", ca.certState(old));
    }

    @Test
    public void getAllCertListStates() throws Exception {
        String lost = install("W1");
        newPhone(app.getFilesDir());
        init();
        ca.addWhitelist("P001", "110101199001011234", "13800000000", "W3", "1", "SM2", "CN=Li Si,O=Demo,C=CN");
        String local = install("W3");
        // Order matters: an entry with no serial and state "0", then the lost certificate with
        // "1", then the locally installed one with "2".
        assertEquals(List.of("", lost, local), list("getAllCertList", "", "serial"));
        assertEquals(List.of("0", "1", "2"), list("getAllCertList", "", "state"));
    }

    @Test
    public void scanCodeHandsScannedTextToPage() throws Exception {
        File f = File.createTempFile("qrcode", ".txt");
        Files.writeString(f.toPath(), "QR text");
        // The system property names the file whose text the scanner activity is expected to
        // return.
        System.setProperty("scanner.file", f.getPath());
        ((WebViewJsBridge) view.getJavascriptInterface("JsBridge")).call("scanCode", "{}", "1");
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        // The bridge starts the scanner for a result with request code 9999. The test replays that
        // result into WebActivity by hand.
        assertEquals(9999, scan.requestCode);
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get());
        shadowOf(web).receiveResult(scan.intent, scanner.getResultCode(), scanner.getResultIntent());
        // The scanned text reaches the page under the name scanCode rather than a numeric callback
        // ID.
        assertEquals("JsBridge.receive(\"scanCode\",\"QR text\")", view.getLastEvaluatedJavascript());
    }

    @Test
    public void scanDoesQrJob() throws Exception {
        String sn = install("W1"), qr = ca.addQrJob("1", "hi", sn);
        // The job text is quoted so it travels as a JSON string inside the text field.
        String text = JSONObject.quote(qr);
        assertEquals("0", call("scan", "{\"pin\":\"123456\",\"serial\":\"" + sn + "\",\"text\":" + text + "}").getString("code"));
        // The server records the job under the guid in the QR text, and checked "true" shows it
        // was carried out.
        assertEquals("true", ca.qrResult(new JSONObject(qr).getString("guid")).get("checked"));
    }

    @Test
    public void certSignatureOnlyOnBjScanOnlyOnSx() throws Exception {
        String sn = install("W1");
        // With factoryType 1, certSignature yields an attached signature.
        assertEquals("0", MainController.verifySignAttach(sign("\"factoryType\":\"1\",", "123456", sn)).getResultCode());
        // The default type and types 5 and 9 all answer "暂不支持" for certSignature, and scan with
        // factoryType 1 answers the same.
        for (String t : new String[]{"", "\"factoryType\":\"5\",", "\"factoryType\":\"9\","}) {
            assertEquals("暂不支持", call("certSignature", "{" + t + "\"pin\":\"1\",\"serial\":\"1\",\"text\":\"1\"}").getString("message"));
        }
        assertEquals("暂不支持", call("scan", "{\"factoryType\":\"1\"}").getString("message"));
    }

    @Test
    public void loadZLWebViewOpensGivenUrl() throws Exception {
        AbsSDKInstance host = new AbsSDKInstance(app);
        TycaWxMoudle module = host.createModule(TycaWxMoudle.class);
        List<Object> answers = new ArrayList<>();
        // The empty URL must answer -1 and start no activity; otherwise page below would pick up
        // the wrong launch.
        host.callModuleMethod(module, "loadZLWebView", "", answers::add);
        host.callModuleMethod(module, "loadZLWebView", ca.url() + "other", answers::add);
        assertEquals("[{\"code\":-1,\"msg\":\"url为空\"}, {\"code\":0,\"msg\":\"初始化成功\"}]", answers.toString());
        // Asserts that the second call launched WebActivity at the given URL.
        page(ca.url() + "other");
    }

    @Test
    public void emptyFieldsAnswerTheirMessage() throws Exception {
        // Each row holds the method, the request, the expected message, and an optional fourth
        // element marking that the message must also appear as a toast.
        String[][] cases = {
                {"init", "{\"serverUrl\":\"\"}", "服务器地址为空", "toast"},
                {"getInstallCertList", "{" + USER.replace("13800000000", "") + "}", "用户手机号码不能为空", "toast"},
                {"installCert", "{" + CERT + "}", "新制证书唯一标识不能为空"},
                {"recoverCert", "{" + CERT + "}", "证书序列号不能为空"},
                {"certSignature", "{\"factoryType\":\"1\",\"pin\":\"1\",\"serial\":\"1\"}", "签名原文不能为空"}};
        for (String[] c : cases) {
            // Clears the previous row's toast, so a row that shows none reads as null.
            ShadowToast.reset();
            JSONObject r = call(c[0], c[1]);
            assertEquals(c[0], "-1 " + c[2], r.getString("code") + " " + r.getString("message"));
            assertEquals(c[0], c.length > 3 ? c[2] : null, ShadowToast.getTextOfLatestToast());
        }
    }
}
