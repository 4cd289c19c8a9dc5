package com.sina.weibo.sdk.exception;

/**
 * Stands for the Weibo SDK's error.
 */
public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
