package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stands for the QQ SDK (share and sign-in). QQ is not here: a share reports an error at once,
 * and there is never a result to hand back.
 */
public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Always reports an error with code -1 and opens nothing, unlike the SDK.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ不可用", appId));
	}

	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}
}
