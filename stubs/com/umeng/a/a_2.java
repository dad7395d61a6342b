package com.umeng.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng analytics, not the SDK itself: its server can't be had, so an event is only
 * logged.
 */
public class a_2 {

    public static final String TAG = "UmengStub";

    public static void a(Context context, String event) {
        Log.i(TAG, event);
    }
}
