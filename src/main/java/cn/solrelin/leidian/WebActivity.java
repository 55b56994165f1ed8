package cn.solrelin.leidian;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a server page in layout myweb: the "url" extra followed by the "data" query string.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myweb);

		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		web.setWebViewClient(new WebViewClient());
		// The extras are joined with no separator. A missing extra becomes the text "null" in the
		// URL.
		web.loadUrl(getIntent().getStringExtra("url") + getIntent().getStringExtra("data"));
	}
}
