package com.tencent.mm.sdk.openapi;

/**
 * Stands for the WeChat SDK's share request.
 */
public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}
}
