/*
 * Exercises three uni-app modules through AbsSDKInstance.callModuleMethod on a Robolectric
 * activity: the fingerprint dialog, AliOAuthService login and DingShareService sharing. Every
 * callback answer is appended to answers. call idles the main looper so that posted answers arrive
 * before it returns the latest one. The tests also compare answers.size to prove which calls
 * answered and which stayed silent.
 */
package io.dcloud.feature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.OpenAuthTask;
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.finger.FingerService;
import io.dcloud.feature.finger.R;
import io.dcloud.feature.oauth.ali.AliOAuthService;
import io.dcloud.feature.share.ding.DingShareService;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

@RunWith(RobolectricTestRunner.class)
public class UniModulesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AbsSDKInstance page = new AbsSDKInstance(activity);
    private final List<Object> answers = new ArrayList<>();

    private Object call(UniModule module, String method, String json) {
        page.callModuleMethod(module, method, json, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest answer, which may belong to an earlier call if this one answered
        // nothing.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    @Test
    public void fingerDialogShowsTitleAndCallsBackOnlyOnUserClose() {
        FingerService finger = page.createModule(FingerService.class);
        // The type "0" dialog closes on back press, and the next dismiss call answers the close
        // message.
        call(finger, "showFingerDialog", "{\"title\":\"请按压指纹\",\"type\":\"0\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请按压指纹", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.onBackPressed();
        assertEquals("用户已关闭", call(finger, "dismiss", null));

        // The type "1" dialog ignores back press, and only closeFingerDialog hides it. That close
        // sends no answer, so the test ends with one answer.
        call(finger, "showFingerDialog", "{\"title\":\"t\",\"type\":\"1\"}");
        dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        call(finger, "closeFingerDialog", "{}");
        assertFalse(dialog.isShowing());
        assertEquals(1, answers.size());
    }

    @Test
    public void aliLoginAnswersAuthCodeOnlyWhenAuthorised() {
        AliOAuthService ali = page.createModule(AliOAuthService.class);
        // Before OpenAuthTask.authorise sets a code, authAliLogin answers null; afterwards it
        // answers the code. Both calls answer, which gives two entries.
        assertNull(call(ali, "authAliLogin", "{\"authInfo\":\"a\"}"));
        OpenAuthTask.authorise("code-1");
        assertEquals("code-1", call(ali, "authAliLogin", "{}"));
        assertEquals(2, answers.size());
    }

    private String share(DingShareService ding, String json) {
        return JSONObject.parseObject((String) call(ding, "sendShare", json)).getString("code");
    }

    @Test
    public void dingShareAnswersEachCode() {
        DingShareService ding = page.createModule(DingShareService.class);
        String full = "{\"mTitle\":\"t\",\"mUrl\":\"https://example.org/\"}";
        // Codes by state: no url gives 301; app not installed gives 303; installed but share
        // intent unresolved gives 304; everything present gives 200; DING_APPID removed gives 302;
        // no meta-data at all gives 300.
        assertEquals("301", share(ding, "{\"mTitle\":\"t\"}"));
        assertEquals("303", share(ding, full));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo dd = new PackageInfo();
        dd.packageName = DDShareApiFactory.DD_PACKAGE;
        pm.installPackage(dd);
        assertEquals("304", share(ding, full));
        Intent send = new Intent(DDShareApiFactory.ACTION_SHARE).setPackage(DDShareApiFactory.DD_PACKAGE);
        pm.addResolveInfoForIntent(send, new ResolveInfo());
        assertEquals("200", share(ding, full));
        // The share intent carries title, url and a thumbnail byte array.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("t", "https://example.org/"), Arrays.asList(sent.getStringExtra("title"), sent.getStringExtra("url")));
        assertNotNull(sent.getByteArrayExtra("thumbData"));
        // Editing the shadow package info changes the manifest meta-data the module reads on its
        // next call.
        Bundle meta = pm.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.remove("DING_APPID");
        assertEquals("302", share(ding, full));
        pm.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertEquals("300", share(ding, full));
    }
}
