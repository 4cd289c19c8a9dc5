/*
 * Holds one click-log record whose fields are all strings, including the count and click time, so
 * serialized JSON carries them as quoted text. All thirteen values are set once through the
 * constructor. The class has no accessors, so only reflection-based serialization reads them.
 */
package com.belvarex.clicklog;

/**
 * One line of the click-log file (Gson, names = field names).
 */
public class ClickLogBean {

	private String action;
	private String channel;
	private String appKey;
	private String clientVersion;
	private String userId;
	private String count;
	private String clickTime;
	private String extensionId;
	private String info;
	private String actionName;
	private String logType;
	private String imei;
	private String imsi;

	public ClickLogBean(String action, String channel, String appKey, String clientVersion, String userId,
			String count, String clickTime, String extensionId, String info, String actionName, String logType,
			String imei, String imsi) {
		this.action = action;
		this.channel = channel;
		this.appKey = appKey;
		this.clientVersion = clientVersion;
		this.userId = userId;
		this.count = count;
		this.clickTime = clickTime;
		this.extensionId = extensionId;
		this.info = info;
		this.actionName = actionName;
		this.logType = logType;
		this.imei = imei;
		this.imsi = imsi;
	}
}
