/*
 * Calls PostRequest.parseNetworkResponse directly on hand-built NetworkResponse objects, with no
 * network, to check how a body's bytes and its Content-Type charset become a JSONObject or a
 * ParseError.
 */
package com.belvarex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostRequestTest {

	/**
	 * Only parsing and delivery are exercised, so no request is ever queued.
	 */
	private final PostRequest request = new PostRequest("http://127.0.0.1/", null, null, null);

	private Response<JSONObject> parse(byte[] body, String contentType) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		return request.parseNetworkResponse(new NetworkResponse(body, headers));
	}

	@Test
	public void parsesBodyInTheHeaderCharset() throws Exception {
		// The bytes are GBK, so reading them as UTF-8 would garble the text; the charset named in
		// Content-Type must be used.
		Response<JSONObject> r = parse("{\"message\":\"成功\"}".getBytes("GBK"), "application/json; charset=GBK");
		assertTrue(r.isSuccess());
		assertEquals("成功", r.result.getString("message"));
		// deliverResponse is called with the null listener given above and must not throw.
		request.deliverResponse(r.result);
	}

	@Test
	public void badJsonOrCharsetIsAParseError() throws Exception {
		Response<JSONObject> r = parse("<html>".getBytes("UTF-8"), "text/html; charset=UTF-8");
		assertFalse(r.isSuccess());
		assertTrue(r.error instanceof ParseError);
		assertTrue(r.error.getCause() instanceof JSONException);
		// An unknown charset name comes back as a ParseError wrapping
		// UnsupportedEncodingException, not as a thrown exception.
		r = parse("{}".getBytes("UTF-8"), "application/json; charset=no-such");
		assertTrue(r.error instanceof ParseError);
		assertTrue(r.error.getCause() instanceof UnsupportedEncodingException);
	}
}
