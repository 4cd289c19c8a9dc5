/*
 * Composes the request URL of every server call from a server URL stored in the default
 * SharedPreferences. Instance methods use the URL read at construction. The static share and
 * account builders use lastServerUrl, the URL of the most recently constructed instance, so they
 * see the default until some GenerateApiUrl has been made. Every builder goes through build, which
 * adds call=<name> and then the encoded name/value pairs in the order given.
 */
package com.belvarex.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URLs of the app's server calls. Each URL is the server URL, "?call=<name>" and the
 * call's parameters with their values URL-encoded (a space as %20, never '+'). Callers GET or POST
 * a URL as it is, or split its query string into POST parameters without decoding them, so the
 * server decodes the values of a form body once more.
 */
public class GenerateApiUrl {
	/** Key of the server URL in the app's default SharedPreferences. */
	public static final String SERVER_URL_KEY = "server_url";
	/**
	 * Used when the preference is absent.
	 */
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/api";

	/** The server URL of the latest instance, for the static builders. */
	private static String lastServerUrl = DEFAULT_SERVER_URL;

	/**
	 * Read once, so a later change to the preference affects only new instances.
	 */
	private String serverUrl;

	public GenerateApiUrl(Context context) {
		serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
		// Updated on every construction, so the static builders follow the most recent preference
		// read.
		lastServerUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * A null value gives an empty one.
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder writes a space as '+', and the replace turns that into %20. A literal '+'
			// is already %2B, so it is untouched. Example: "a b+c" becomes "a+b%2Bc", then
			// "a%20b%2Bc".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * names and values alternate: name1, value1, name2, value2 ...
	 */
	private static String build(String base, String call, String... namesAndValues) {
		StringBuilder sb = new StringBuilder(base).append("?call=").append(call);
		// A trailing name without a value is skipped. Null names and values become empty strings,
		// so a pair of nulls yields "&=".
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			sb.append('&').append(encode(namesAndValues[i])).append('=')
					.append(encode(namesAndValues[i + 1]));
		}
		return sb.toString();
	}

	private String url(String call, String... namesAndValues) {
		return build(serverUrl, call, namesAndValues);
	}

	public String getAppVersion(String extensionId) {
		return url("appVersion", "extensionId", extensionId);
	}

	public String getExtensionValidateCode(String phoneNumber, String phoneId, String phoneInfo) {
		return url("validateCode", "phoneNumber", phoneNumber, "phoneId", phoneId,
				"phoneInfo", phoneInfo);
	}

	public String extensionValidate(String phoneNumber, String authCode, String sex) {
		return url("activate", "phoneNumber", phoneNumber, "authCode", authCode, "sex", sex);
	}

	public String getHarassNumberUrl(String appKey, String sign, String sinceDate) {
		return url("harassMarkers", "appKey", appKey, "sign", sign, "sinceDate", sinceDate);
	}

	public String getExtensionUpdateUrl(String extensionId, String name1, String value1,
			String name2, String value2) {
		// name1 and name2 are whichever extension fields the caller updates, and they are sent
		// exactly as given.
		return url("updateExtension", "extensionId", extensionId, name1, value1, name2, value2);
	}

	public String getHeadPicUpdateUrl(String extensionId, String picId) {
		return url("updateHeadPic", "extensionId", extensionId, "picId", picId);
	}

	public String getPaymentTypes() {
		// No parameters, so the result is only the server URL plus call=paymentTypes.
		return url("paymentTypes");
	}

	public String getBonusUrl(String appKey, String sign, String extensionId) {
		return url("bonus", "appKey", appKey, "sign", sign, "extensionId", extensionId);
	}

	public String getMoneyUrl(String appKey, String sign, String extensionId,
			String extensionPaymentId) {
		return url("withdraw", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"extensionPaymentId", extensionPaymentId);
	}

	public String bindPaymentUrl(String appKey, String sign, String extensionId,
			String paymentTypeId, String account, String accountName) {
		return url("bindPayment", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"paymentTypeId", paymentTypeId, "account", account, "accountName", accountName);
	}

	public String updateBindPaymentUrl(String appKey, String sign, String extensionId,
			String extensionPaymentId, String account, String accountName) {
		return url("updatePayment", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"extensionPaymentId", extensionPaymentId, "account", account,
				"accountName", accountName);
	}

	public String unbindPaymentUrl(String appKey, String sign, String extensionId,
			String extensionPaymentId) {
		return url("unbindPayment", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"extensionPaymentId", extensionPaymentId);
	}

	/**
	 * offset is "call" (after a web call) or "install".
	 */
	public String getRedEnvelopeUrl(String appKey, String sign, String extensionId,
			String targetId, String targetPhone, String offset, String gameResult,
			String callTime) {
		return url("redEnvelope", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"targetId", targetId, "targetPhone", targetPhone, "offset", offset,
				"gameResult", gameResult, "callTime", callTime);
	}

	public String getActivityRedEnvelopeUrl(String extensionId, String activityId) {
		return url("activityRedEnvelope", "extensionId", extensionId, "activityId", activityId);
	}

	public String openRedEnvelopeUrl(String appKey, String sign, String extensionId,
			String billNo, String type) {
		return url("openRedEnvelope", "appKey", appKey, "sign", sign, "extensionId", extensionId,
				"billNo", billNo, "type", type);
	}

	/**
	 * The web-call account of a phone number or of a web-call id.
	 */
	public String queryFYCount(String phoneNumber, String fyId) {
		return url("queryAccount", "phoneNumber", phoneNumber, "fyId", fyId);
	}

	/**
	 * Tells the server that extensionId (phoneNumber) calls targetId (targetPhone).
	 */
	public String getNotifyUrl(String extensionId, String phoneNumber, String targetId,
			String targetPhone) {
		// The parameter names differ from the arguments: the caller's number goes as "from" and
		// the target's number as "phoneNumber".
		return url("notify", "extensionId", extensionId, "from", phoneNumber,
				"targetId", targetId, "phoneNumber", targetPhone);
	}

	/**
	 * The contacts file goes in the POST parameter "contacts", encoded with encode(): one line
	 * per number, extensionId〒realName〒headImage〒email〒phoneNumber. Answer {"result":bool}.
	 */
	public String getPostContactsUrl(String extensionId) {
		return url("postContacts", "extensionId", extensionId);
	}

	/**
	 * Answer {"extensions":[...]}: the registered ones among the posted contacts, or {"code":..}.
	 */
	public String getFreeContactsUrl(String extensionId) {
		return url("freeContacts", "extensionId", extensionId);
	}

	/**
	 * The log text goes in the POST parameter "log", encoded with encode().
	 */
	public String getClickLogUrl() {
		return url("clickLog");
	}

	/**
	 * Uses the server URL of the latest GenerateApiUrl made.
	 */
	public static String getShareUrl(String extensionId, String content) {
		// content is encoded by build like any other value, with spaces as %20.
		return build(lastServerUrl, "share", "extensionId", extensionId, "content", content);
	}

	/**
	 * The web-call account of a web-call id, for the web-call SDK, which has no Context; uses the
	 * server URL of the latest GenerateApiUrl made.
	 */
	public static String getFYAccountUrl(String fyId) {
		// phoneNumber is sent with an empty value, giving "...&phoneNumber=&fyId=<id>".
		return build(lastServerUrl, "queryAccount", "phoneNumber", "", "fyId", fyId);
	}
}
