/*
 * Enumerates share targets, each carrying a lowercase name. getComponentName ties a network to a
 * fixed package and activity, or returns null. isInstalled checks that package against the
 * handlers of a text/plain ACTION_SEND, and getShareUrl builds a web share link from encoded
 * parameters, or returns null. Sharer uses the three together, preferring the app and falling back
 * to the link.
 */
package com.ixdalio.android.social;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public enum SocialNetwork
{
	FACEBOOK("facebook"), WHATSAPP("whatsapp"), TWITTER("twitter"), PINTEREST("pinterest"), VK("vk"), INSTAGRAM("instagram"), REDDIT("reddit"), VIBER(
			"viber"), TELEGRAM("telegram"), STEEM("steem"), TUMBLR("tumblr"), LINKEDIN("linkedin"), MESSENGER("messenger"), SNAPCHAT(
					"snapchat"), WECHAT("wechat"), XING("xing"), YOUTUBE("youtube"), ESTEEM("esteem"), STEEMIT("steemit"), STEEMER(
							"steemer"), ODNOKLASSNIKI("odnoklassniki"), QZONE("qzone"), LINE("line"), SMS("sms"), EMAIL("email"), GMAIL("gmail"), DISCORD("discord");


	/**
	 * The lowercase label given to each constant, returned by getName.
	 */
	private String name;

	SocialNetwork(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}


	/**
	 * Returns false without querying when there is no component. Only the package is compared, not
	 * the activity class, so WHATSAPP counts as installed if any com.whatsapp activity handles a
	 * text/plain send.
	 */
	public boolean isInstalled(Context ctx)
	{
		if (getComponentName() == null) {
			return false;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentActivities(sendIntent, 0);
		if (!resolveInfos.isEmpty()) {
			for (ResolveInfo resolveInfo : resolveInfos) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (getComponentName().getPackageName().equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a new ComponentName on each call. Twitter, Esteem, Steem, Steemit, Viber, YouTube and
	 * Reddit break out of the switch and get null, so isInstalled is false for them and Sharer
	 * goes straight to getShareUrl.
	 */
	public ComponentName getComponentName()
	{
		switch (this) {
		case PINTEREST:
			return new ComponentName("com.pinterest", "com.pinterest.activity.create.PinItActivity");
		case WHATSAPP:
			return new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
		case TWITTER:
			break;
		case TELEGRAM:
			return new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity");
		case ESTEEM:
			break;
		case INSTAGRAM:
			return new ComponentName("com.instagram.android", "com.instagram.direct.share.handler.DirectShareHandlerActivity");
		case STEEM:
			break;
		case STEEMIT:
			break;
		case LINKEDIN:
			return new ComponentName("com.linkedin.android", "com.linkedin.android.l2m.deeplink.DeepLinkHelperActivity");
		case FACEBOOK:
			return new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
		case MESSENGER:
			return new ComponentName("com.facebook.orca", "com.facebook.messenger.intents.ShareIntentHandler");
		case XING:
			return new ComponentName("com.xing.android", "com.xing.android.share.presentation.ui.activity.GlobalShareActivity");
		case VIBER:
			break;
		case WECHAT:
			return new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		case YOUTUBE:
			break;
		case REDDIT:
			break;
		case TUMBLR:
			return new ComponentName("com.tumblr", "com.tumblr.creation.receiver.ShareActivity");
		case VK:
			return new ComponentName("com.vkontakte.android", "com.vkontakte.android.SendActivity");
		case SNAPCHAT:
			return new ComponentName("com.snapchat.android", "com.snapchat.android.LandingPageActivity");
		case STEEMER:
			return new ComponentName("com.steemapp.lokisveil.steemapp", "com.steemapp.lokisveil.steemapp.MainActivity");
		case ODNOKLASSNIKI:
			return new ComponentName("ru.ok.android", "ru.ok.android.ui.activity.ChooseShareActivity");
		case QZONE:
			return new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
		case LINE:
			return new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
		case SMS:
			return new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
		case EMAIL:
			return new ComponentName("com.android.email", "com.android.email.activity.MessageCompose");
		case GMAIL:
			return new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		case DISCORD:
			return new ComponentName("com.discord", "com.discord.app.AppActivity$IncomingShare");
		}
		return null;
	}

	/**
	 * Only Pinterest, Twitter, Facebook, Messenger, Reddit, Tumblr and SMS get a URL. Every other
	 * network returns null, which Sharer.share turns into the chooser dialog. facebookAppId is
	 * inserted without encoding.
	 */
	public String getShareUrl(String url, String subject, String text, String via, String facebookAppId)
	{
		// Each value is encoded for its query parameter; null stays null.
		url = Uri.encode(url);
		subject = Uri.encode(subject);
		text = Uri.encode(text);
		via = Uri.encode(via);
		switch (this) {
		case PINTEREST:
			String pinUrl = "https://pinterest.com/pin/create/button/?url=" + url;
			if (text != null && text.length() > 0) {
				pinUrl += "&description=" + text;
			}
			return pinUrl;
		case WHATSAPP:
			break;
		case TWITTER:
			String tweetUrl = "https://twitter.com/intent/tweet?url=" + url;
			if (text != null && text.length() > 0) {
				tweetUrl += "&text=" + text;
			}
			// Optional parameters are appended only when their encoded value is non-empty.
			if (via != null && via.length() > 0) {
				tweetUrl += "&via=" + via;
			}
			return tweetUrl;
		case TELEGRAM:
			break;
		case ESTEEM:
			break;
		case INSTAGRAM:
			break;
		case STEEM:
			break;
		case STEEMIT:
			break;
		case LINKEDIN:
			break;
		case FACEBOOK:
		// Facebook and Messenger share the same choice: the dialog URL carrying an app id when one
		// is given, otherwise sharer.php. Either way a non-null string comes back.
		case MESSENGER:
			if (facebookAppId != null && !"".equals(facebookAppId)) {
				return "https://www.facebook.com/dialog/share?app_id=" + facebookAppId + "&display=popup&href="+ url;
			} else {
				return "https://www.facebook.com/sharer/sharer.php?u=" + url;
			}
		case XING:
			break;
		case VIBER:
			break;
		case WECHAT:
			break;
		case YOUTUBE:
			break;
		case REDDIT:
			return "https://www.reddit.com/submit?url=" + url;
		case TUMBLR:
			String tumblrUrl = "https://www.tumblr.com/share?data-content=" + url;
			// Title and caption are each optional and are appended after the required
			// data-content.
			if (subject != null && subject.length() > 0) {
				tumblrUrl += "&data-title=" + subject;
			}
			if (text != null && text.length() > 0) {
				tumblrUrl += "&data-caption=" + text;
			}
			return tumblrUrl;
		case VK:
			break;
		case SNAPCHAT:
			break;
		case STEEMER:
			break;
		case ODNOKLASSNIKI:
			break;
		case QZONE:
			break;
		case LINE:
			break;
		case SMS:
			// Text "hi there" becomes "sms:?body=hi%20there".
			return "sms:?body=" + text;
		case EMAIL:
			break;
		case GMAIL:
			break;
		case DISCORD:
			break;
		}
		return null;
	}
}
