/*
 * Hidden activity that reads the app id from AppConfig, hands it and the launching intent to api
 * with itself as the e callback, then in a(b) records one of three event names chosen by the
 * response code and closes.
 */
package com.lanbenia.manager.move.app.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanbenia.manager.move.app.config.AppConfig;
import com.tencent.mm.sdk.openapi.b;
import com.tencent.mm.sdk.openapi.d;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.i;
import com.umeng.a.a_2;

public class WXEntryActivity extends Activity implements e {
	private Context context;
	private d api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisible(false);
		// Kept so that a(b), which runs after onCreate, has a context for a_2.a.
		context = this.getApplicationContext();
		String appid = "";
		try{
			appid = AppConfig.getValue(this.getApplicationContext(), "weixin_appid");
			// Fall back to the built-in app id when none is configured
			if (TextUtils.isEmpty(appid)) appid = "YOUR_WEIXIN_APP_ID";
			api = i.a(this, appid);
			api.a(appid);
			api.a(getIntent(), this);
		}catch(Exception e){
			
		}
		
	}

	@Override
	public final void a(b resp) {
		// Report the share result as an analytics event
		switch (resp.a) {
        case -2:
            a_2.a(context, "weixin_share_canceled");
            break;
        case -4:
            a_2.a(context, "weixin_share_denied");
            break;
        case 0:
            a_2.a(context, "weixin_share_succeed");
            break;
		}
		// Runs for every code, so an unmatched one such as -3 logs nothing but still closes.
		finish();
	}
}
