/*
 * Asks a version server, on a background thread, whether a newer build of the running package
 * exists, and if so shows a dialog that can open the download link. Check() reads the installed
 * versionCode and requests URL_CHECK with the package name and that code. It parses the JSON body
 * for "version" and "url" and compares the numbers. Only a strictly larger version is posted to
 * the UI thread, where showPrompt builds the dialog. Any failure along the way, whether network,
 * HTTP status or JSON, ends the check with at most a log line.
 */
package cn.solrelin.checkversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.solrelin.checkversion.scrap.CloseButton;
import cn.solrelin.checkversion.scrap.FrontButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Asks the version server for the latest version of this app off the UI thread. A newer version
 * than the installed versionCode shows a prompt: tapping it opens the download URL, its close
 * button dismisses it. The same version or no answer shows nothing.
 */
public class CheckVersion {

	/**
	 * The %s is filled with the package name and the %d with the installed versionCode, in that
	 * order, so the server can answer per package.
	 */
	public static final String URL_CHECK = "http://help.solrelin.cn/checkversion/check.php?game=%s&version=%d";

	private Activity mActivity;

	public CheckVersion(Activity activity) {
		mActivity = activity;
	}

	public void Check() {
		new Thread() {
			public void run() {
				try {
					// getPackageInfo can throw NameNotFoundException, which the catch below
					// handles like any network failure.
					int iVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
					HttpURLConnection conn = (HttpURLConnection) new URL(String.format(URL_CHECK,
							mActivity.getPackageName(), iVersion)).openConnection();
					// A status other than 200 ends the check silently, with no log line and no
					// prompt.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					InputStream is = conn.getInputStream();
					// The "\A" delimiter matches only at the start of input, so next() returns the
					// whole body as one token; an empty body makes next() throw, and the catch
					// logs it.
					JSONObject json = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
					is.close();
					// getInt and getString throw JSONException when a key is missing, so an answer
					// without both fields shows no prompt.
					final int iLatest = json.getInt("version");
					final String sUrl = json.getString("url");
					Log.v("qq", "version " + iVersion + " latest " + iLatest);
					// Example: installed 1 and server 2 posts the prompt; installed 1 and server 1
					// only logs "version 1 latest 1".
					if (iLatest > iVersion) {
						// Views may only be built on the UI thread, so the prompt is posted there
						// instead of being built on this worker.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								showPrompt(iLatest, sUrl);
							}
						});
					}
				} catch (Exception e) {
					Log.v("qq", "check version failed: " + e);
				}
			}
		}.start();
	}

	private void showPrompt(int iLatest, final String sUrl) {
		// The answer arrives asynchronously, so the activity may already be closing; a dialog
		// shown then would have no live window.
		if (mActivity.isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout layout = new FrameLayout(mActivity);
		TextView text = new TextView(mActivity);
		text.setText("发现新版本 (" + iLatest + "), 点击下载");
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(0xFF2E7D32);
		text.setPadding(60, 60, 60, 60);
		layout.addView(text);

		// Added after the text and sized MATCH_PARENT, this button lies on top of the whole
		// message in the FrameLayout, so a tap anywhere on the prompt opens the link.
		FrontButton front = new FrontButton(mActivity);
		front.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
			}
		});
		layout.addView(front, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Added last and anchored top-right, the close button sits above the full-size button and
		// takes the taps in its corner without opening the link.
		CloseButton close = new CloseButton(mActivity);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		dialog.setContentView(layout);
		dialog.show();
	}
}
