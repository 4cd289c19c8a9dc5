package com.tencent.mm.sdk.openapi;

/**
 * Stands for the WeChat SDK's API (share and sign-in).
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);
}
