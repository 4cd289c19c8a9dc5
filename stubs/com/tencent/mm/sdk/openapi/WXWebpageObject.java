package com.tencent.mm.sdk.openapi;

/**
 * Stands for the WeChat SDK's web page object.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
