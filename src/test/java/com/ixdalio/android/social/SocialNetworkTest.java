/*
 * Checks that Twitter's share URL carries two values back whole, each in one query parameter: a
 * page address that has its own query, and a text holding '&' and '#'. The URL is parsed with
 * android.net.Uri under Robolectric.
 */
package com.ixdalio.android.social;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkTest {

	@Test
	public void shareUrlsCarryTextAndUrlWhole() {
		String page = "https://shop.example/a?b=1&c=2";
		Uri tweet = Uri.parse(SocialNetwork.TWITTER.getShareUrl(page, null, "Rain & snow #today", null, null));
		assertEquals(page, tweet.getQueryParameter("url"));
		assertEquals("Rain & snow #today", tweet.getQueryParameter("text"));
	}
}
