/*
 * Reads the call file line by line, replaces each ${name} with a remembered value, and sends the
 * line by its first word to one handler per kind of call; each handler drives the Robolectric app
 * and returns the text printed after "< ". The fields carry state between lines: vars fills from
 * answers and QR jobs, web and page are built on first use and then reused, and callbackId grows
 * with every bridge call. A failing line prints "error: ..." and the next line still runs, so
 * later lines can depend on values remembered from earlier ones.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dranemex.tycert.WebActivity;
import com.google.gson.GsonBuilder;
import com.lhc.webviewjsbridge.WebViewJsBridge;
import com.mivevio.mybsdkzl.control.MainController;
import com.zalvavan.bianminfuwu.alipush.MyPandoraEntry;
import com.zalvavan.bianminfuwu.alipush.ThirdPushActivity;
import com.zalvavan.bianminfuwu.listener.MyEventManager;

import castub.CaServer;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command: runs the app under Robolectric with the CA/QR stand-in on 127.0.0.1 and does
 * the host's part for each line of the call file named by -Dcalls, printing each answer.
 * <pre>
 * bridge METHOD JSON          the page calls METHOD of WebActivity's bridge (scanCode also runs
 *                             the scanner and hands its result to the activity)
 * uni CLASS METHOD ARG        the uni-app runtime calls a module's method
 * sdk METHOD [ARGS...]        a MainController call (a Context parameter gets the app)
 * push {title,summary,extraMap} a push notice opens ThirdPushActivity; the page answers onShow
 * qr [type,message,certSn]    a QR job on the stand-in; its QR text is what the scanner sees next
 * newphone                    the app's data (certificates, PIN, device number) is wiped
 * </pre>
 * ${name} is replaced by a value remembered so far (JSON-escaped): ca (the stand-in's url),
 * serial, signature, encrypt, source (from the last answer holding them), qr, scan (the last QR
 * text made and scanned).
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    /**
     * Remembered values by name, read by substitute; filled by run (ca), call (qr), bridge (scan)
     * and remember (signature, encrypt, source, serial).
     */
    private final Map<String, String> vars = new HashMap<>();
    private Application app;
    /**
     * Null until a WebActivity is first built; openWebActivity replaces it whenever the app starts
     * another one.
     */
    private WebActivity web;
    private Activity page;
    /**
     * Incremented before each bridge call, so the first call passes "1".
     */
    private int callbackId;
    /**
     * Data of the last onShow event, set by the listener in run and reset to null by push.
     */
    private String shown;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name the call file: -Dcalls=FILE");
        app = RuntimeEnvironment.getApplication();
        CaServer ca = CaServer.start(0);
        vars.put("ca", ca.url());
        // Registered once, before any call, so every push line finds it; it records the page's
        // data and answers with onRead.
        MyEventManager.getMyEventManager().addListener(event -> {
            shown = String.valueOf(event.getData());
            MyEventManager.postMsg("read", "onRead");
        }, "onShow");
        try {
            System.out.println("CA/QR stand-in at " + ca.url());
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String answer;
                try {
                    answer = call(substitute(line), ca);
                } catch (InvocationTargetException e) {
                    answer = "error: " + e.getCause();
                } catch (Exception e) {
                    answer = "error: " + e;
                }
                System.out.println("< " + answer);
            }
        } finally {
            // Stops the local CA/QR server even when reading the call file fails.
            ca.stop();
        }
    }

    private String substitute(String line) {
        // Matches ${word}, word characters only; each match is replaced in turn, and a name not
        // yet remembered throws, which run prints as an error for that line.
        Matcher m = Pattern.compile("\\$\\{(\\w+)}").matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            if (v == null) throw new IllegalArgumentException("nothing remembered as " + m.group());
            // The value is JSON-encoded with HTML escaping off and its quotes cut off, so it fits
            // inside a JSON string: a"b becomes a\"b; quoteReplacement keeps $ and \ in it
            // literal.
            String q = new GsonBuilder().disableHtmlEscaping().create().toJson(v);
            m.appendReplacement(sb, Matcher.quoteReplacement(q.substring(1, q.length() - 1)));
        }
        return m.appendTail(sb).toString();
    }

    private String call(String line, CaServer ca) throws Exception {
        // At most three words, so JSON with spaces stays whole: "bridge sign {"a": 1}" gives
        // bridge, sign and {"a": 1}.
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "bridge":
                return bridge(w[1], w.length > 2 ? w[2] : "");
            case "uni":
                // The rest is split again into method and argument; a uni line with no method
                // throws here and is printed as an error.
                String[] u = w[2].split("\\s+", 2);
                return uni(w[1], u[0], u.length > 1 ? u[1] : "");
            case "sdk":
                return sdk(w[1], new JSONArray(w.length > 2 ? w[2] : "[]"));
            case "push":
                // Cutting the first four characters drops "push" and leaves the notice's JSON
                // object.
                return push(new JSONObject(line.substring(4)));
            case "qr":
                // Cutting "qr" leaves the JSON array [type,message,certSn].
                JSONArray a = new JSONArray(line.substring(2));
                String qr = ca.addQrJob(a.getString(0), a.getString(1), a.getString(2));
                File f = File.createTempFile("qrcode", ".txt");
                f.deleteOnExit();
                Files.write(f.toPath(), qr.getBytes(StandardCharsets.UTF_8));
                // The scanner.file property names a temporary file holding the QR text, removed
                // when the JVM exits.
                System.setProperty("scanner.file", f.getPath());
                vars.put("qr", qr);
                return qr;
            case "newphone":
                // Only the contents go; the data folder itself stays.
                wipe(app.getDataDir());
                return "the app's data is gone, as on a new phone";
            default:
                throw new IllegalArgumentException("unknown kind of call " + w[0]);
        }
    }

    private String bridge(String method, String json) throws Exception {
        // The page is opened lazily at the CA server's index.html and then reused by every later
        // bridge line.
        if (web == null) {
            WebActivity.start(app, vars.get("ca") + "index.html");
            openWebActivity();
        }
        ShadowWebView view = shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0));
        // Kept so that an unchanged last script shows the call handed nothing back.
        String before = view.getLastEvaluatedJavascript();
        ((WebViewJsBridge) view.getJavascriptInterface(WebViewJsBridge.NAME)).call(method, json, String.valueOf(++callbackId));
        // When the call started an activity for a result, such as the scanner, it is built and
        // run, and its result code and intent are fed back to the WebActivity.
        ShadowActivity.IntentForResult scan = shadowOf(web).getNextStartedActivityForResult();
        if (scan != null) {
            Activity scanner = Robolectric.buildActivity(
                    Class.forName(scan.intent.getComponent().getClassName()).asSubclass(Activity.class), scan.intent)
                    .setup().get();
            shadowOf(web).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        }
        String js = view.getLastEvaluatedJavascript();
        if (js == null || js.equals(before)) return "(nothing handed to the page)";
        // The script's arguments become a JSON array: receive("scan","abc") gives ["scan","abc"].
        JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
        // A receive call carries a scan result, remembered as scan; any other script holds the
        // answer in its second argument.
        if (js.startsWith(WebViewJsBridge.NAME + ".receive")) {
            vars.put("scan", args.getString(1));
            return "page received " + args.getString(0) + ": " + args.getString(1);
        }
        remember(args.getString(1));
        return args.getString(1);
    }

    /** Builds the WebActivity the app last started and makes it the page the bridge calls go to. */
    private String openWebActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !WebActivity.class.getName().equals(started.getComponent().getClassName())) {
            return "";
        }
        web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        return " (WebActivity opened " + shadowOf(view).getLastLoadedUrl() + ")";
    }

    private void remember(String answer) throws Exception {
        // Only answers that are JSON objects are read; empty fields leave earlier values in place.
        if (!answer.startsWith("{")) return;
        JSONObject o = new JSONObject(answer);
        for (String k : new String[]{"signature", "encrypt", "source"}) {
            if (!o.optString(k).isEmpty()) vars.put(k, o.optString(k));
        }
        JSONObject cert = o.optJSONObject("cert");
        JSONArray list = o.optJSONArray("certList");
        // Without a cert object the serial comes from the first entry of certList.
        if (cert == null && list != null && list.length() > 0) cert = list.getJSONObject(0);
        if (cert != null && !cert.optString("serial").isEmpty()) vars.put("serial", cert.optString("serial"));
    }

    private String uni(String moduleClass, String method, String json) throws Exception {
        // The uni-app page runs in the DCloud runtime's activity, the app's launcher.
        if (page == null) page = Robolectric.buildActivity(MyPandoraEntry.class).setup().get();
        // A new SDK instance is made for every call, over the one launcher activity.
        AbsSDKInstance instance = new AbsSDKInstance(page);
        UniModule module = instance.createModule(Class.forName(moduleClass).asSubclass(UniModule.class));
        StringBuilder answers = new StringBuilder();
        // Each callback's data is appended, separated by ", ".
        instance.callModuleMethod(module, method, json, data -> answers.append(answers.length() > 0 ? ", " : "").append(data));
        // Runs the tasks posted to the main looper so that callbacks made later land before the
        // answer is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // Also builds any WebActivity the module started, so later bridge lines go to that page.
        return answers + openWebActivity();
    }

    private String sdk(String method, JSONArray args) throws Exception {
        for (Method m : MainController.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int n = 0;
            for (int i = 0; i < types.length; i++) {
                // String parameters take the texts in order and any other parameter gets the app:
                // for m(Context, String) and ["abc"], values are [app, "abc"].
                values[i] = types[i] == String.class ? (n < args.length() ? args.getString(n++) : null) : app;
            }
            // n stops at the number of texts, so a method with more String parameters also
            // matches, its extra ones getting null; the first match in getMethods order wins.
            if (m.getName().equals(method) && n == args.length()) {
                // Invoked with no receiver, so only a static method runs; a null result prints as
                // null.
                return new GsonBuilder().disableHtmlEscaping().create().toJson(m.invoke(null, values));
            }
        }
        throw new IllegalArgumentException("MainController has no " + method + " taking " + args.length() + " texts");
    }

    private static void wipe(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                wipe(f);
                // Runs after the recursive call because a folder must be empty before it can be
                // deleted.
                f.delete();
            }
        }
    }

    private String push(JSONObject notice) throws Exception {
        shown = null;
        // The app is running: the notice opens on top of the task of the DCloud web container.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ThirdPushActivity.class);
        task.baseActivity = new ComponentName(app.getPackageName(), "io.dcloud.PandoraEntryActivity");
        // With this task on record, the app sees ThirdPushActivity on top of the DCloud entry
        // activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        Intent intent = new Intent(app, ThirdPushActivity.class)
                .putExtra("title", notice.getString("title"))
                .putExtra("summary", notice.getString("summary"))
                .putExtra("extraMap", notice.get("extraMap").toString());
        Activity activity = Robolectric.buildActivity(ThirdPushActivity.class, intent).setup().get();
        // Advances the main looper two seconds so that delayed posts, the onShow event and the
        // onRead answer run before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return "page got onShow " + shown + ", answered onRead; ThirdPushActivity finished: " + activity.isFinishing();
    }
}
