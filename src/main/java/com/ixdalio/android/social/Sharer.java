/*
 * Starts sharing a url or text from an Activity. When a network is given, Facebook and SMS go
 * through their own helpers, and other networks get an ACTION_SEND aimed at the network's
 * component if that app is installed, or a web share URL from getShareUrl if not. With no network,
 * or when a network has neither an app nor a URL, a dialog lists every text/plain ACTION_SEND
 * handler through AppAdapter, and the tapped handler receives the intent. The adapter field is
 * reassigned for each dialog and read by its click listener.
 */
package com.ixdalio.android.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdalio.android.R;
import com.ixdalio.android.util.ViewUtil;

import java.util.List;

public class Sharer {

	private static final boolean LOG = false;

	private AppAdapter adapter = null;
	
	/**
	 * All five comparisons are evaluated because | does not short-circuit; the result is true only
	 * for Pinterest, Facebook, LinkedIn, Xing and Qzone.
	 */
	public boolean forceShareApp(SocialNetwork network) {
		return network == SocialNetwork.PINTEREST
                | network == SocialNetwork.FACEBOOK
                | network == SocialNetwork.LINKEDIN
                | network == SocialNetwork.XING
                | network == SocialNetwork.QZONE;

	}
	
	public void share(final Activity activity, SocialNetwork network, final String url, final String text, final String subject, final String facebookAppId) {
		// Network not specified : choose one
		final Dialog dialog = new Dialog(activity);
		// The dialog is built and titled on every call but shown only in the null-network branch;
		// a blank subject falls back to the title from the string resource.
		if (subject != null && !subject.equals("")) {
			dialog.setTitle(subject);
		} else {
			dialog.setTitle(R.string.share_list_dialog_title);
		}
		// Lists every activity that accepts a text/plain ACTION_SEND, the same query that
		// isInstalled runs.
		if (network == null) {
			ListView lv = new ListView(activity);
			Intent intent = new Intent(Intent.ACTION_SEND, null);
			intent.setType("text/plain");
			final List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, 0);
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Reads the adapter field at click time; the code below sets it before the
					// dialog is shown.
					ResolveInfo resolveInfo = (ResolveInfo) adapter.getItem(position);
					ActivityInfo activityInfo = resolveInfo.activityInfo;
					// Matching is done on the activity class name. Facebook targets get only the
					// url, whatever text was given.
					if (resolveInfo.activityInfo.name.indexOf("com.facebook.") != -1) {
						shareUrlViaFacebook(activity, url, facebookAppId);
					} else if (resolveInfo.activityInfo.name.indexOf("com.android.mms.") != -1) {
						// The MMS composer is sent the text without any subject extra.
						ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
						Intent i = new Intent(Intent.ACTION_SEND, null);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text != null && text.length() > 0 ? text : url);
						i.setComponent(name);
						parent.getContext().startActivity(i);
					} else {
						ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
						Intent i = new Intent(Intent.ACTION_SEND, null);
						i.setType("text/plain");
						if (subject != null) {
							i.putExtra(Intent.EXTRA_SUBJECT, subject);
						}
						// Text is used when it is non-empty; when text is null, the url itself
						// becomes the message.
						i.putExtra(Intent.EXTRA_TEXT, text != null && text.length() > 0 ? text : url);
						i.setComponent(name);
						parent.getContext().startActivity(i);
					}
					dialog.dismiss();
				}
			});
			adapter = new AppAdapter(activity, apps);
			lv.setAdapter(adapter);
			dialog.setContentView(lv);
			dialog.show();
			// Returning here keeps the direct-network code below from running once the dialog is
			// shown.
			return;
		}
		if (network == SocialNetwork.FACEBOOK) {
			shareUrlViaFacebook(activity, url, facebookAppId);
		} else if (network == SocialNetwork.SMS) {
			shareTextViaSMS(activity, text);
		} else {
			boolean shared = false;
			if (network.isInstalled(activity)) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				if (subject != null) {
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				intent.putExtra(Intent.EXTRA_TEXT, text != null && text.length() > 0 ? text : url);
				intent.setComponent(network.getComponentName());
				activity.startActivity(intent);
				shared = true;
			}
			if (!shared) {
				// No via value is passed, so a Twitter link built here never gets a via parameter.
				String shareUrl = network.getShareUrl(url, subject, text, null , facebookAppId);
				if (shareUrl == null) {
					// Falls back to the chooser dialog. The recursion ends there because the null
					// branch returns.
					Sharer.this.share(activity, null, url, text, subject, facebookAppId);
				} else {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl)));
				}
			}
		}
	}

	/**
	 * Uses the SMS composer component when its package handles ACTION_SEND; otherwise opens an
	 * sms: URI with the text in the sms_body extra.
	 */
	public void shareTextViaSMS(Context ctx, String text) {
		boolean shared = false;
		if (SocialNetwork.SMS.isInstalled(ctx)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setComponent(SocialNetwork.SMS.getComponentName());
			ctx.startActivity(intent);
			shared = true;
		}
		if (!shared) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
			intent.putExtra("sms_body", text);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Sends only the url, either to the Facebook app when it is installed or to a Facebook web
	 * share page. getShareUrl always returns a string for FACEBOOK, so Uri.parse always gets a
	 * value.
	 */
	public void shareUrlViaFacebook(Context ctx, String url, String facebookAppId) {
		Intent intent = null;
		if (SocialNetwork.FACEBOOK.isInstalled(ctx)) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url);
			intent.setComponent(SocialNetwork.FACEBOOK.getComponentName());
		} else {
			String shareUrl = SocialNetwork.FACEBOOK.getShareUrl(url, null, null, null, facebookAppId);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
		}
		ctx.startActivity(intent);
	}

	private static class AppAdapter extends BaseAdapter {

		private List<ResolveInfo> apps;

		public AppAdapter(Context context, List<ResolveInfo> apps) {
			this.apps = apps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			ImageView imageView = null;
			View row = convertView;
			// A new row is a RelativeLayout holding the icon as child 0 and the label as child 1.
			// The recycled-row branch below reads the views back by that order.
			if (row == null) {
				int iconSize = parent.getResources().getDimensionPixelSize(R.dimen.share_list_icon_width);
				int padding = parent.getResources().getDimensionPixelSize(R.dimen.share_list_padding);
				RelativeLayout layout = new RelativeLayout(parent.getContext());
				layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); 
				layout.setPadding(padding, padding, padding, padding);
				row = layout;

				// A generated id lets the label's RIGHT_OF and ALIGN rules refer to the icon.
				int imageViewId = ViewUtil.generateViewId();
				imageView = new ImageView(parent.getContext());
				imageView.setId(imageViewId);
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize)); 
				layout.addView(imageView);

				textView = new TextView(parent.getContext());
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.RIGHT_OF, imageViewId);
				textParams.addRule(RelativeLayout.ALIGN_TOP, imageViewId);
				textParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewId);
				textParams.leftMargin = padding;
				textView.setLayoutParams(textParams);
				// getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX
				// to avoid scaling it a second time.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.share_list_text));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				layout.addView(textView);
			} else {
				RelativeLayout layout = (RelativeLayout)row;
				imageView = (ImageView) layout.getChildAt(0);
				textView = (TextView) layout.getChildAt(1);
			}
			PackageManager pm = parent.getContext().getPackageManager();
			ResolveInfo resolveInfo = (ResolveInfo) getItem(position);

			// Label and icon are loaded from the PackageManager on every bind, for new and
			// recycled rows alike.
			textView.setText(resolveInfo.loadLabel(pm));
			imageView.setImageDrawable(resolveInfo.loadIcon(pm));
			return row;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position itself serves as the id.
			return position;
		}

	}
}
