/*
 * Pins the behaviour of RequestParams: keys sorted, values form-encoded as UTF-8, a later put
 * replacing an earlier one, null encoding as empty and printing as "null", and a 10000 ms default
 * timeout that setShortTimeout cuts to 1000 ms.
 */
package com.beltanex.sdk.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestParamsTest {

	@Test
	public void encodesInKeyOrderWithUtf8FormEncoding() {
		RequestParams p = new RequestParams(RequestParams.Method.POST, "http://127.0.0.1/");
		p.putParam("b", "a b&c");
		p.putParam("a", "电话");
		p.putIntParam("c", 7);
		p.putParam("c", null);
		assertEquals("a=%E7%94%B5%E8%AF%9D&b=a+b%26c&c=", p.toEncodedString());
		assertEquals("a=电话,b=a b&c,c=null,", p.toString());
	}

	@Test
	public void timeoutIsTenSecondsUnlessShort() {
		RequestParams p = new RequestParams(RequestParams.Method.GET, "http://127.0.0.1/");
		assertEquals(10000, p.getTimeout());
		p.setShortTimeout();
		assertEquals(1000, p.getTimeout());
	}
}
