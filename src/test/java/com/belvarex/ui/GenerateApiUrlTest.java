/*
 * Checks the URLs GenerateApiUrl builds by sending them through the app's Volley queue to a
 * StubServer on a free local port and reading the server's answers back. send clears answer,
 * queues the request, and idles the main looper until a listener fills answer. A JSONObject result
 * means success, and a VolleyError means an HTTP failure. Most calls need an extension id, so the
 * tests first register a number. split parses a query the way the app does, so the same parameters
 * can also go out as a POST form.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.stubserver.StubServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The URL builders against what the stub server reads back, sent through Volley as the app sends
 * them: GET as built, POST with the query string, or the query string split into a form body.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateApiUrlTest {
	private StubServer server;
	private Context context;
	private GenerateApiUrl api;
	/**
	 * Written by ok or failed on the main looper and read by send; only one request is in flight
	 * at a time.
	 */
	private Object answer;

	@Before
	public void setUp() throws Exception {
		server = new StubServer();
		int port = server.start(0);
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(GenerateApiUrl.SERVER_URL_KEY, "http://127.0.0.1:" + port + "/api").commit();
		api = new GenerateApiUrl(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private final Response.Listener<JSONObject> ok = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			answer = response;
		}
	};
	private final Response.ErrorListener failed = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			answer = error;
		}
	};

	private Object send(Request<JSONObject> request) throws InterruptedException {
		answer = null;
		VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(request);
		// Up to 2000 rounds of 5 ms. On timeout answer stays null, and the caller's cast or
		// assertion fails.
		for (int i = 0; answer == null && i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return answer;
	}

	private JSONObject get(String url) throws InterruptedException {
		// A GET with no body, so every parameter travels in the URL.
		return (JSONObject) send(new JsonObjectRequest(Request.Method.GET, url, null, ok, failed));
	}

	private JSONObject post(String url, Map<String, String> params) throws InterruptedException {
		// The tests pass null when the URL alone carries the parameters, and a map from split when
		// they go as a form.
		return (JSONObject) send(new PostRequest(url, params, ok, failed));
	}

	/** As the app's getParamsFromUrl: after '?', on '&', then '=' with limit 2, no decoding. */
	private static Map<String, String> split(String url) {
		Map<String, String> map = new HashMap<String, String>();
		// Without a '?', indexOf returns -1 and substring(0) keeps the whole URL as the query.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			// Pairs without '=' are dropped, and a repeated key keeps its last value, so a=1&a=2
			// gives a=2.
			if (kv.length == 2) map.put(kv[0], kv[1]);
		}
		return map;
	}

	private String register(String phone) throws Exception {
		get(api.getExtensionValidateCode(phone, "imei", "info"));
		return get(api.extensionValidate(phone, server.codeFor(phone), "male"))
				.getJSONObject("extension").getString("extensionId");
	}

	@Test
	public void activationNeedsTheCodeIssuedForTheNumber() throws Exception {
		// 12345 is refused: the answer has a message and no result field.
		JSONObject refused = get(api.getExtensionValidateCode("12345", "imei", "info"));
		assertFalse(refused.has("result"));
		assertTrue(refused.has("message"));

		// The device info holds a space, non-ASCII text and '&'. The code request only succeeds if
		// the builder encodes them so the query is not split at that '&'.
		assertTrue(get(api.getExtensionValidateCode("13800138000", "imei", "型号 A&B")).getBoolean("result"));
		String code = server.codeFor("13800138000");
		// Picks a code that always differs from the issued one.
		String wrong = code.equals("111111") ? "222222" : "111111";
		// A wrong code makes the server answer with an HTTP error, so Volley delivers a
		// VolleyError instead of a JSON body.
		assertTrue(send(new JsonObjectRequest(Request.Method.GET,
				api.extensionValidate("13800138000", wrong, "female"), null, ok, failed)) instanceof VolleyError);

		JSONObject ext = get(api.extensionValidate("13800138000", code, "female")).getJSONObject("extension");
		assertEquals("13800138000", ext.getString("extensionCode"));
		assertEquals("127.0.0.1:" + StubServer.SIP_PORT, ext.getString("domain"));
		assertEquals("female", ext.getString("sex"));
		assertFalse(ext.getString("password").isEmpty());
		// Throws unless the id is a decimal integer.
		Integer.parseInt(ext.getString("extensionId"));
		assertTrue(ext.getBoolean("isNew"));
	}

	@Test
	public void queryStringValuesKeepReservedCharacters() throws Exception {
		String ext = register("13800138000");
		// '+', '&', '=', '@' and a literal %20 would each be altered by an unencoded query or a
		// double decode. Reading them back unchanged shows they survive the round trip.
		String account = "a+b&c=d@example.com";
		String name = "张 三%20";
		assertTrue(post(api.bindPaymentUrl("", "", ext, "1", account, name), null).getBoolean("result"));

		// A new extension has earned nothing, so amount is 0; the delta of 0 demands an exact
		// match.
		JSONObject bonus = post(api.getBonusUrl("", "", ext), null);
		JSONObject payee = bonus.getJSONArray("extensionPayments").getJSONObject(0);
		assertEquals(account, payee.getString("account"));
		assertEquals(name, payee.getString("accountName"));
		assertEquals(0.0, bonus.getDouble("amount"), 0);
	}

	@Test
	public void splitQueryPostedAsFormReadsBackAsBuilt() throws Exception {
		String ext = register("13800138000");
		String activityId = "春节 1&2+3%";
		server.giveActivityRedEnvelope(activityId, 4, "活动页", "http://127.0.0.1/?a=1&b=2");
		// The activity id holds space, '&', '+' and '%'. split does not decode, so the form values
		// are the encoded strings the builder produced, and the server must still match the
		// original id.
		Map<String, String> params = split(api.getActivityRedEnvelopeUrl(ext, activityId));
		JSONObject envelope = post(api.getServerUrl(), params);
		assertEquals(4, envelope.getInt("type"));
		assertEquals("http://127.0.0.1/?a=1&b=2", envelope.getString("url"));
		// Repeating the same request answers with type 3, not the 4 the envelope was given.
		assertEquals(3, post(api.getServerUrl(), params).getInt("type"));

		// values the caller puts in by hand are sent as they are
		params = split(api.getNotifyUrl(ext, "13800138000", "0", "13900000001"));
		// Replaces the built from value with raw text containing '+' and spaces, which the server
		// must still read unchanged.
		params.put("from", "+86 138 0013 8000");
		post(api.getServerUrl(), params);
		Map<String, String> notified = server.notifications().get(0);
		assertEquals("+86 138 0013 8000", notified.get("from"));
		assertEquals("13900000001", notified.get("phoneNumber"));
	}

	@Test
	public void emptyAndMissingParameters() throws Exception {
		String ext = register("13800138000");
		server.credit(ext, 5);
		// With a null payee, the answer has no result field and no withdrawal is recorded, even
		// though the account holds 5.
		JSONObject noPayee = post(api.getMoneyUrl("", "", ext, null), null);
		assertFalse(noPayee.has("result"));
		assertTrue(server.withdrawals(ext).isEmpty());

		long day = 24L * 3600 * 1000;
		server.addMarker("4001234567", "广告", System.currentTimeMillis() - 30 * day);
		server.addMarker("4007654321", "诈骗", System.currentTimeMillis());
		// since is seven days back, so the 30-day-old marker is left out and only today's is
		// returned.
		String since = new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(new java.util.Date(System.currentTimeMillis() - 7 * day));
		JSONArray markers = get(api.getHarassNumberUrl("", "", since)).getJSONArray("markers");
		assertEquals(1, markers.length());
		assertEquals("诈骗", markers.getJSONObject(0).getString("markerName"));
		// An empty since gets an answer without markers.
		assertFalse(get(api.getHarassNumberUrl("", "", "")).has("markers"));

		JSONObject unknown = get(api.queryFYCount("13900000009", ""));
		assertFalse(unknown.has("account"));
		// An unregistered number gets subErrors with a message and no account.
		assertTrue(unknown.getJSONArray("subErrors").getJSONObject(0).has("message"));
		// The number with country code and a space still finds the registered account, whose fyId
		// is fy followed by the extension id.
		assertEquals("fy" + ext, get(api.queryFYCount("+86 13800138000", "")).getJSONObject("account").getString("fyId"));
	}

	@Test
	public void freeContactsAreTheRegisteredAmongThePosted() throws Exception {
		String me = register("13800138000");
		String friend = register("13900000001");
		// Extension 0 has posted nothing, so the request answers with code 404.
		assertEquals("404", get(api.getFreeContactsUrl("0")).getString("code"));

		Map<String, String> params = split(api.getPostContactsUrl(me));
		// contacts is added by hand after split and encoded with GenerateApiUrl.encode. The first
		// number is the friend's, written in a formatted form, and the second is registered to
		// nobody.
		params.put("contacts", GenerateApiUrl.encode("〒李四〒〒〒+86 139-0000-0001\n〒王五〒〒〒13700000000\n"));
		assertTrue(post(api.getServerUrl(), params).getBoolean("result"));

		JSONArray free = get(api.getFreeContactsUrl(me)).getJSONArray("extensions");
		assertEquals(1, free.length());
		assertEquals(friend, free.getJSONObject(0).getString("extensionId"));
		// The match keeps the number as it was posted, not its digits only, and carries no
		// password.
		assertEquals("+86 139-0000-0001", free.getJSONObject(0).getString("phoneNumber"));
		assertFalse(free.getJSONObject(0).has("password"));
	}
}
