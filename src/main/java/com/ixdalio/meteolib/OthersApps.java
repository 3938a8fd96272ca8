/*
 * Shows a remote page in a WebView and turns its "mogo:" links into native actions: opening an
 * external link, listing apps, sharing, composing a mail, or a bug report with device details.
 * Sharing starts Launcher for a result with request code 1, and a RESULT_OK reply starts Facebook
 * authorization with this activity as the DialogListener. When authorization completes, the user
 * edits a share text in a dialog, and confirming posts it to the feed in the background.
 * MyAsyncFbListener and the error callbacks report outcomes through the one shared toast.
 */
package com.ixdalio.meteolib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class OthersApps extends Activity implements Facebook.DialogListener {
	private Facebook facebookClient;
	/**
	 * One toast is reused for every message, so a new text replaces the one on screen instead of
	 * stacking toasts.
	 */
	private Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(this.getResources().getString(R.string.wait));
		mToast.show();

		final WebView wv = (WebView) findViewById(R.id.webview);
		wv.setBackgroundColor(0xFF000000); // black	
		wv.setWebViewClient(new WebViewClient() {

			// Every URL is consumed by returning true, so the WebView never navigates by itself;
			// links without one of the mogo markers below simply do nothing.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The marker is found with contains but stripped by length, so it is expected at
				// the start: "mogo:extlink:some/target" gives "some/target". After the launch the
				// activity closes with RESULT_OK; if parsing or the launch throws, the error is
				// swallowed and the activity stays open.
				if (url.contains("mogo:extlink:")) {
					try {
						String nurl = url.substring("mogo:extlink:".length());
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(nurl));
						startActivity(i);

						setResult(Activity.RESULT_OK);
						finish();
					} catch (Exception e) {

					}
				}

				// The text after the marker goes unchanged to ListApps as the "param" extra.
				if (url.contains("mogo:down:")) {
					String param = url.substring("mogo:down:".length());
					Intent it = new Intent(getApplicationContext(),
							ListApps.class);
					it.putExtra("param", param);
					startActivity(it);
				} else if (url.contains("mogo:share:")) {
					// The text is handed to Launcher with request code 1, and its answer is
					// handled in onActivityResult.
					String urlTEXT = getString(R.string.share_app)
						+ " http://market.android.com/details?id="
						+ MeteoActivity.PACKAGE_FREE_VERSION;

					Intent ilauncher = new Intent(getApplicationContext(),
							Launcher.class);
					ilauncher.putExtra("text", urlTEXT);
					startActivityForResult(ilauncher, 1);
				} else if (url.contains("mogo:mail:")) {
					// Fields are split on ":" as address, subject and body, and missing ones stay
					// empty because the index exceptions are caught. For example "mogo:mail:x:Hi"
					// gives address "x", subject "Hi" and body ""; "mogo:mail:x:Hi:a:b" gives body
					// "a", since only the first three fields are read.
					String t = url.substring("mogo:mail:".length());
					String[] p = t.split(":");
					String mail = "";
					String subject = "";
					String body = "";
					
					try {
						mail = p[0];
					} catch (Exception e) {}
					
					try {
						subject = p[1];
					} catch (Exception e) {}
					
					try {
						body = p[2];
					} catch (Exception e) {}

					String[] emails = { mail };

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(intent, "Mail"));
				} else if (url.contains("mogo:problem")) {
					// The body starts with two blank lines and a separator, then the app version,
					// locale, manufacturer, model, OS release and build display. Any exception
					// while building or launching the mail is swallowed.
					try {
						final Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "appsupport@vendor.example" });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"bug report: " + getString(R.string.app_name));
						final StringBuffer sb = new StringBuffer();
						sb.append("\n\n");
						sb.append("-----------------");
						sb.append("\n");
						sb.append(getString(R.string.app_name))
								.append(" version: ")
								.append(readVersionCode(MeteoActivity.PACKAGE_NAME));
						sb.append("\n");
						sb.append("locale: ")
								.append(getResources().getConfiguration().locale
										.toString());
						sb.append("\n");
						sb.append("MANUFACTURER: ")
								.append(Build.MANUFACTURER);
						sb.append("\n");
						sb.append("MODEL: ").append(Build.MODEL);
						sb.append("\n");
						sb.append("OS: ").append(
								Build.VERSION.RELEASE);
						sb.append("\n");
						sb.append("BUILD: ").append(
								Build.DISPLAY);

						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								sb.toString());
						startActivity(Intent.createChooser(intent, "Mail"));
					} catch (Exception e) {

					}
				}

				return true;
			}
		});

		// The two-letter language code, such as "fr" or "es".
		String lang = getResources().getConfiguration().locale
				.getLanguage();
		String version = readVersionCode(MeteoActivity.PACKAGE_NAME);

		String host = "pages.vendor.example";
		// The page request carries the app identifiers, language, country and installed version
		// code, built from constants and the locale.
		String url = "https://" + host + "/multipage?"
				+ "p0=" + MeteoActivity.P0
				+ "&p1=android-moreapps-New2" + "&lang=" + lang + "&country="
				+ MeteoActivity.COUNTRY_ISO2 + "&app=" + MeteoActivity.PAPP
				+ "&ver=" + version + "&dev=android";
		wv.loadUrl(url);
	}
	
	// Version code of the package: "-" without info, "" if not installed
	public String readVersionCode(String packageName) {
		// "-" stays when getPackageInfo returns null; NameNotFoundException, meaning the package
		// is absent, gives "".
		String version = "-";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			if (pi != null) {
				version = String.valueOf(pi.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		return version;
	}

	
	/**
	 * Request code 1 is the Launcher started from a share link. Any other code is passed to the
	 * Facebook client's authorizeCallback to finish single sign-on. Exceptions from either branch
	 * are swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			try {
				if (requestCode == 1) {
					if (resultCode == Activity.RESULT_OK) {
						facebookClient = new Facebook(MeteoActivity.APP_API_ID);
						// This activity is both the caller and the listener, so the outcome
						// arrives in onComplete, onCancel, onError or onFacebookError.
						facebookClient.authorize(this, new String[] { "publish_stream", "read_stream", "offline_access" }, this);
					}
				} else {
					// SSO Post Facebook
					facebookClient.authorizeCallback(requestCode, resultCode, data);
				}
			} catch (final Exception e) {
			    }
	}

	
	/**
	 * A cancelled authorization shows nothing.
	 */
	public void onCancel() {
	}

	public void onComplete(final Bundle bundle) {
		// An empty bundle, or one holding "post_id", is ignored; any other completed authorization
		// opens the editing dialog.
		if (!bundle.isEmpty() && !bundle.containsKey("post_id")) {
			try {
			final EditText input = new EditText(this);
			String text = getString(R.string.share_app)
				+ " http://market.android.com/details?id="
				+ MeteoActivity.PACKAGE_FREE_VERSION;
			// The text is capped at 420 characters twice: it is cut here, and the LengthFilter
			// stops the user from typing past the same limit.
			if (text.length() > 420) {
				text = text.substring(0, 420);
			}
			input.setText(text);

			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(420);
			input.setFilters(filterArray);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(input);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.post_fb);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The trimmed text and the access token are sent as a POST to
							// "/me/feed" on an AsyncFacebookRunner, and the result reaches
							// MyAsyncFbListener, not this dialog.
							final String value = input.getText().toString()
									.trim();

							Bundle params = new Bundle();
							params.putString("access_token",
									facebookClient.getAccessToken());
							params.putString("message", value);
							
							final AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
									facebookClient);
							asyncRunner.request("/me/feed", params, "POST",
									new MyAsyncFbListener(), null);
						}
					});
			// A null listener makes Cancel just close the dialog.
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.show();
			} catch (Exception e) {
				// Failures while building the dialog are only printed to standard output.
				System.out.println(e.getMessage());
			}
		}
	}

	public void onError(final DialogError e) {
		// A null message becomes empty, so the toast then reads just "facebook error:"; the other
		// error callbacks use the same format.
		mToast.setText("facebook error:" + (e.getMessage() == null ? ""
				: e.getMessage()));
		mToast.show();
	}

	public void onFacebookError(final FacebookError e) {
		mToast.setText("facebook error:" + (e.getMessage() == null ? ""
				: e.getMessage()));
		mToast.show();
	}

	/**
	 * Reports the outcome of the feed post: a success text on completion, and the shared "facebook
	 * error:" format for each kind of failure.
	 */
	final class MyAsyncFbListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(final String response, final Object state) {
			mToast.setText(R.string.fb_post_ok);
			mToast.show();
		}

		public void onIOException(final IOException e, final Object state) {
			mToast.setText("facebook error:" + (e.getMessage() == null ? ""
					: e.getMessage()));
			mToast.show();
		}

		public void onFileNotFoundException(final FileNotFoundException e,
				final Object state) {
			mToast.setText("facebook error:" + (e.getMessage() == null ? ""
					: e.getMessage()));
			mToast.show();
		}

		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			mToast.setText("facebook error:" + (e.getMessage() == null ? ""
					: e.getMessage()));
			mToast.show();
		}

		public void onFacebookError(final FacebookError e, final Object state) {
			mToast.setText("facebook error:" + (e.getMessage() == null ? ""
					: e.getMessage()));
			mToast.show();
		}
	}
}
