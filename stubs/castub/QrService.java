// Stand-in for the QR signing service that the SDK talks to (served by CaServer under "qr/"); used by
// tests and the start command. A job is made with CaServer.addQrJob; the client fetches it with
// getInitMessage and reports with saveCaMessageResult, whose value is checked for real.
package castub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

final class QrService {
    private static final class Job {
        String type, message, sent;
        Map<String, String> result;
    }

    private final CaServer ca;
    private final Map<String, Job> jobs = new HashMap<>();

    QrService(CaServer ca) {
        this.ca = ca;
    }

    /** Adds a job; answers the QR text {"url", "guid"}. Type 3 messages go out encrypted to certSn's enc cert. */
    String add(String type, String message, String certSn) {
        Job j = new Job();
        j.type = type;
        j.message = message;
        j.sent = message;
        if ("3".equals(type)) {
            CaServer.Cert c = ca.cert(certSn);
            if (c == null) throw new IllegalArgumentException("unknown certificate " + certSn);
            try {
                j.sent = CaCrypto.b64(CaCrypto.asymEncrypt(c.encCert.getPublicKey(),
                        message.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("cannot encrypt QR message", e);
            }
        }
        String guid = UUID.randomUUID().toString().replace("-", "");
        jobs.put(guid, j);
        return CaServer.GSON.toJson(CaServer.map("url", ca.url() + "qr", "guid", guid));
    }

    Map<String, String> result(String guid) {
        Job j = jobs.get(guid);
        return j == null || j.result == null ? null : new LinkedHashMap<>(j.result);
    }

    Map<String, Object> handle(String name, Map<String, String> p) {
        Job j = jobs.get(p.get("guid"));
        if (j == null) return fail("unknown guid");
        if (name.equals("getInitMessage")) return CaServer.map("invokeCode", "1", "type", j.type, "message", j.sent);
        if (!name.equals("saveCaMessageResult")) return fail("unknown method " + name);
        String status = p.get("status"), value = p.get("value"), ext = p.get("extMessage");
        if ("3".equals(status)) {
            record(j, status, value, ext, false);
            return CaServer.map("invokeCode", "0");
        }
        if (!"2".equals(status)) return fail("unknown status " + status);
        String why;
        try {
            why = check(j, value, ext);
        } catch (Exception e) {
            why = "check failed: " + e;
        }
        record(j, status, value, ext, why == null);
        return why == null ? CaServer.map("invokeCode", "1") : fail(why);
    }

    private static Map<String, Object> fail(String why) {
        return CaServer.map("invokeCode", "0", "failMessage", why);
    }

    private static void record(Job j, String status, String value, String ext, boolean checked) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("value", value);
        r.put("extMessage", ext);
        r.put("checked", String.valueOf(checked));
        j.result = r;
    }

    /** Null when the reported value is right for the job, else the reason it is not. */
    private String check(Job j, String value, String ext) throws Exception {
        byte[] msg = j.message.getBytes(StandardCharsets.UTF_8);
        if ("3".equals(j.type)) return j.message.equals(value) ? null : "decrypted text does not match";
        JsonObject o = JsonParser.parseString(ext == null ? "" : ext).getAsJsonObject();
        String caCert = CaServer.str(o, "caCert");
        if (caCert == null) return "extMessage has no caCert";
        CaServer.Cert c = ca.issuedSignCert(CaCrypto.b64d(caCert));
        if (c == null) return "certificate was not issued by this CA";
        switch (j.type) {
            case "1":
            case "4":
                return CaCrypto.verifyDetached(CaCrypto.b64d(value), msg, c.signCert) ? null : "signature does not verify";
            case "2":
                return Arrays.equals(CaCrypto.asymDecrypt(c.encKey, CaCrypto.b64d(value)), msg)
                        ? null : "ciphertext does not open to the message";
            case "5": {
                String subject = CaServer.str(o, "certSubject");
                if (subject == null) return "extMessage has no certSubject";
                boolean same = subject.equals(c.subject)
                        || new X500Name(subject).equals(new JcaX509CertificateHolder(c.signCert).getSubject());
                return same ? null : "certSubject does not match the certificate";
            }
            default:
                return "unknown job type " + j.type;
        }
    }
}
