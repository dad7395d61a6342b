package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's response, not the SDK itself: only its result code.
 */
public class b {

    /**
     * The result code: 0 succeeded, -2 canceled by the user, -4 denied.
     */
    public int a;
}
