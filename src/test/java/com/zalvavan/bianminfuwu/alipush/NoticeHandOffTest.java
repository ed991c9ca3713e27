/*
 * Tests how push notices reach the web page through MyEventManager. A listener on "onShow" acts as
 * the page: it records every payload and, at a chosen delivery, posts "onRead" half a second
 * later. The shadowed ActivityManager task decides the path. When the task's base is
 * io.dcloud.PandoraEntryActivity, the notice is posted repeatedly to the page until it is read.
 * Otherwise the activity restarts MyPandoraEntry with the notice extras and shows nothing. run
 * advances the main looper 30 seconds, so every delayed post fires within one test.
 */
package com.zalvavan.bianminfuwu.alipush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.zalvavan.bianminfuwu.listener.MyEventManager;
import com.zalvavan.bianminfuwu.listener.MyListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeHandOffTest {
    /**
     * The attr field holds nested JSON as text; assertNotice reads it back through getJSONObject.
     */
    private static final String EXTRA = "{\"title\":\"t\",\"content\":\"c\",\"type\":\"1\",\"url\":\"u\",\"attr\":\"{\\\"k\\\":\\\"v\\\"}\"}";
    private final List<String> shown = new ArrayList<>();
    private int answerAt; // the page answers "onRead" half a second after this "onShow"; 0 = never
    /**
     * The listener is added in listen and removed in stop, so no page listener carries over
     * between tests.
     */
    private final MyListener page = e -> {
        shown.add((String) e.getData());
        if (shown.size() == answerAt) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> MyEventManager.postMsg("read", "onRead"), 500);
        }
    };
    private final ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

    @Before
    public void listen() {
        MyEventManager.getMyEventManager().addListener(page, "onShow");
    }

    @After
    public void stop() {
        MyEventManager.getMyEventManager().removeListener(page);
    }

    private static Intent notice() {
        return new Intent().putExtra("title", "T").putExtra("summary", "S").putExtra("extraMap", EXTRA);
    }

    private Activity run(Class<? extends Activity> c, Intent intent) {
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        // Thirty seconds of virtual time covers the whole post sequence, so the counts the tests
        // check are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        return a;
    }

    private static void assertNotice(String json) {
        JSONObject o = JSONObject.parseObject(json);
        assertEquals("t", o.getString("title"));
        assertEquals("v", o.getJSONObject("attr").getString("k"));
    }

    /** This activity on top of a task whose base activity is the given class. */
    private void task(String baseActivity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the task's base activity varies between tests; the top is always ThirdPushActivity.
        task.topActivity = new ComponentName("p", ThirdPushActivity.class.getName());
        task.baseActivity = new ComponentName("p", baseActivity);
        shadowOf(am).setTasks(List.of(task));
    }

    @Test
    public void handOffStopsAtAnswerOrAfter20RePosts() {
        task("io.dcloud.PandoraEntryActivity");
        for (Class<? extends Activity> c : List.of(MyPandoraEntry.class, ThirdPushActivity.class)) {
            for (int at : new int[]{3, 0}) {
                shown.clear();
                answerAt = at;
                assertTrue(run(c, notice()).isFinishing());
                // With answerAt 3, delivery stops at the third show. With 0 no onRead ever comes,
                // and delivery ends after the first show plus 20 reposts, 21 in all.
                assertEquals(c + " " + at, at == 0 ? 21 : 3, shown.size());
                assertNotice(shown.get(0));
            }
        }
        shown.clear();
        // Without notice extras, MyPandoraEntry neither finishes nor shows anything.
        assertFalse(run(MyPandoraEntry.class, new Intent()).isFinishing());
        assertTrue(shown.isEmpty());
    }

    private void assertRestart(Activity a) {
        // On the restart path the next started activity is MyPandoraEntry carrying title, summary
        // and extraMap, and the page was never shown the notice.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyPandoraEntry.class.getName(), next.getComponent().getClassName());
        assertEquals("T", next.getStringExtra("title"));
        assertEquals("S", next.getStringExtra("summary"));
        assertNotice(next.getStringExtra("extraMap"));
        assertTrue(shown.isEmpty());
    }

    @Test
    public void pushRestartsAppWhenWebContainerIsNotLoaded() {
        task(ThirdPushActivity.class.getName());
        assertRestart(run(ThirdPushActivity.class, notice()));
    }

    private Activity openSysNotice(String baseActivity, String title) {
        task(baseActivity);
        Bundle extraMap = new Bundle();
        JSONObject extra = JSONObject.parseObject(EXTRA);
        // In the sysNotice form, extraMap arrives as a Bundle of strings rather than JSON text,
        // and the attr value stays a JSON string inside it.
        for (String key : extra.keySet()) extraMap.putString(key, extra.getString(key));
        Bundle sysNotice = new Bundle();
        sysNotice.putString("title", title);
        sysNotice.putString("summary", "S");
        sysNotice.putBundle("extraMap", extraMap);
        return run(ThirdPushActivity.class, new Intent().putExtra("sysNotice", sysNotice));
    }

    @Test
    public void sysNoticeHandsOffWhenDcloudRunsElseRestarts() {
        // The page answers at the second show, and that second payload must still hold the full
        // notice.
        answerAt = 2;
        openSysNotice("io.dcloud.PandoraEntryActivity", "T");
        assertEquals(2, shown.size());
        assertNotice(shown.get(1));
        shown.clear();
        assertRestart(openSysNotice("com.other.MainActivity", "T"));
        // A null title makes the notice invalid. The activity finishes without starting anything
        // and without showing the page.
        Activity invalid = openSysNotice("com.other.MainActivity", null);
        assertTrue(invalid.isFinishing());
        assertNull(shadowOf(invalid).getNextStartedActivity());
        assertTrue(shown.isEmpty());
    }
}
