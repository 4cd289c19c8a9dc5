package com.tencent.mm.sdk.openapi;

/**
 * Stands for the WeChat SDK's image object.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
}
