/*
 * Tests WXEntryActivity by launching it with a result code in the extra that d reads, then
 * returning what was logged under the tags of d and a_2. The activity must finish during create.
 * It registers the app id from the weixin_appid meta-data, or a built-in value when none is set.
 */
package com.lanbenia.manager.move.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.d;
import com.umeng.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Starts the activity as WeChat would and returns the messages logged under the tag. */
    private List<String> respond(int code, String tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtra(d.EXTRA_RESULT, code);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        // The response is handled inside create(), after which the activity finishes itself.
        assertTrue(activity.isFinishing());
        List<String> messages = new ArrayList<>();
        // Log items build up across calls within one test, so each list includes earlier messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void logsTheShareResult() {
        assertEquals(List.of("weixin_share_succeed"), respond(0, a_2.TAG));
        assertEquals(List.of("weixin_share_succeed", "weixin_share_canceled"), respond(-2, a_2.TAG));
        // Third call, so the denial is the third message.
        assertEquals("weixin_share_denied", respond(-4, a_2.TAG).get(2));
        // After three logged results, -1 adds no message and the list stays at three.
        assertEquals(3, respond(-1, a_2.TAG).size());
    }

    @Test
    public void registersTheBuiltInAppIdWhenNoneIsConfigured() {
        // Without weixin_appid meta-data the built-in placeholder id is registered.
        assertEquals(List.of("register YOUR_WEIXIN_APP_ID"), respond(0, d.TAG));
    }

    @Test
    public void registersTheConfiguredAppId() {
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("weixin_appid", "wx0123");
        // Sets the meta-data on Robolectric's package info for this app, so it is present when the
        // activity starts.
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals(List.of("register wx0123"), respond(0, d.TAG));
    }
}
