package com.tencent.tauth;

/**
 * Stands for the QQ SDK's result listener.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
