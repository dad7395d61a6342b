package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the WeChat SDK's API, not the SDK itself: no WeChat app is reached. A caller acting
 * as WeChat puts the result code in the intent's EXTRA_RESULT extra.
 */
public class d {

    public static final String TAG = "WeChatStub";

    public static final String EXTRA_RESULT = "wechat_stub_result";

    private final String appId;

    d(String appId) {
        this.appId = appId;
    }

    /**
     * Registers the app id; the stand-in only logs it.
     */
    public boolean a(String appId) {
        Log.i(TAG, "register " + appId);
        return null != appId && appId.equals(this.appId);
    }

    /**
     * Reads the response that the intent carries and hands it to the handler.
     *
     * @return false when the intent carries no response
     */
    public boolean a(Intent intent, e handler) {
        if (null == intent || !intent.hasExtra(EXTRA_RESULT)) {
            return false;
        }
        b resp = new b();
        resp.a = intent.getIntExtra(EXTRA_RESULT, 0);
        handler.a(resp);
        return true;
    }
}
