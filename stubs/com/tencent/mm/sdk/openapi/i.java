package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's API factory, not the SDK itself.
 */
public class i {

    public static d a(Context context, String appId) {
        return new d(appId);
    }
}
