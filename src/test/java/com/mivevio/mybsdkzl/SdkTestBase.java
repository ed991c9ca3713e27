/*
 * Shared Robolectric base for the SDK tests. Before each test it starts a CaServer on a free port
 * and initialises MainController against its url with the Robolectric application, and after each
 * test it stops that server. Subclasses use the fixed project, card, phone, PIN and subject
 * constants. They also use helpers that apply certificates and assert a success code "0" or a
 * failure code "1".
 */
package com.mivevio.mybsdkzl;

import static org.junit.Assert.assertEquals;

import castub.CaServer;
import com.mivevio.mybsdkzl.control.MainController;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.vo.Result;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the CA stand-in on loopback and inits the SDK against it (a fresh app and container per test). */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String P = "P001", CARD = "110101199001011234", PHONE = "13800000000", PIN = "123456";
    static final String SM2_SUBJECT = "CN=Zhang San,O=Demo,C=CN", RSA_SUBJECT = "CN=Zhang San RSA,O=Demo,C=CN";
    /**
     * Set fresh in startCa for each test; subclasses script server state and read it back through
     * this field.
     */
    CaServer ca;

    @Before
    public void startCa() throws Exception {
        // Port 0 lets the operating system pick any free port.
        ca = CaServer.start(0);
        init(ca.url());
    }

    @After
    public void stopCa() {
        ca.stop();
    }

    static void init(String url) {
        // Init must answer "0". A test can call this again mid-run to point the SDK at another
        // server.
        assertEquals("0", MainController.init(url, RuntimeEnvironment.getApplication()).getResultCode());
    }

    static CertInfo apply(String whiteListId, String secretType, String subject) {
        Result r = MainController.applyCert(P, CARD, "1", subject, secretType, whiteListId, PIN);
        assertEquals(r.getResultValue(), "0", r.getResultCode());
        return r.getCertInfoList().get(0);
    }

    static String applySm2() {
        return apply("W1", "SM2", SM2_SUBJECT).getCertSN();
    }

    static String sign(Result r) throws Exception {
        assertEquals(r.getResultValue(), "0", r.getResultCode());
        return new JSONObject(r.getResultValue()).getString("sign");
    }

    /**
     * Failure means code "1". A null message skips the text check for failures whose wording the
     * caller does not pin.
     */
    static void assertFails(Result r, String message) {
        assertEquals("1", r.getResultCode());
        if (message != null) assertEquals(message, r.getResultValue());
    }

    /** A server on 127.0.0.1 that answers every request with an empty body; answers its url. */
    static String emptyServer() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // A length of -1 sends the headers with no body, so every request gets HTTP 200 with
            // an empty answer.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }
}
