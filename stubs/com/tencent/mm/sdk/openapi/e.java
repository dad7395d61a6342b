package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's response handler, not the SDK itself.
 */
public interface e {

    void a(b resp);
}
