package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stands for the WeChat SDK's factory. The API talks to the WeChat app (package com.tencent.mm)
 * when it is installed: its support level is the app's meta-data OPEN_SDK_VERSION, and a request
 * goes to it as an intent carrying the message. With no WeChat the level is 0 and nothing is sent.
 */
public class WXAPIFactory {
	static final String WECHAT = "com.tencent.mm";
	static final String OPEN_SDK_VERSION = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here, while the SDK then checks WeChat's signing certificate.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return getWXAppSupportAPI() > 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(WECHAT,
							PackageManager.GET_META_DATA);
					return info.metaData == null ? 0 : info.metaData.getInt(OPEN_SDK_VERSION);
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (getWXAppSupportAPI() == 0 || !(req instanceof SendMessageToWX.Req)) {
					return false;
				}
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				WXMediaMessage msg = send.message;
				Intent intent = new Intent().setClassName(WECHAT, WECHAT + ".plugin.base.stub.WXEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("appId", appId).putExtra("transaction", req.transaction)
						.putExtra("scene", send.scene).putExtra("title", msg.title)
						.putExtra("description", msg.description).putExtra("thumbData", msg.thumbData);
				if (msg.mediaObject instanceof WXWebpageObject) {
					intent.putExtra("webpageUrl", ((WXWebpageObject) msg.mediaObject).webpageUrl);
				} else if (msg.mediaObject instanceof WXImageObject) {
					intent.putExtra("imageUrl", ((WXImageObject) msg.mediaObject).imageUrl);
				}
				context.startActivity(intent);
				return true;
			}
		};
	}
}
