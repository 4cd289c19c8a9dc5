package com.belvarex.ui.shares.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenKeeperTest {

	@Test
	public void aStoredTokenStaysValidSoTheShareSkipsSignIn() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(AccessTokenKeeper.readAccessToken(context).isSessionValid());
		Bundle values = new Bundle();
		values.putString("access_token", "t1");
		values.putString("expires_in", "3600");
		AccessTokenKeeper.writeAccessToken(context, Oauth2AccessToken.parseAccessToken(values));
		Oauth2AccessToken read = AccessTokenKeeper.readAccessToken(context);
		assertTrue(read.isSessionValid());
		assertEquals("t1", read.getToken());
	}
}
