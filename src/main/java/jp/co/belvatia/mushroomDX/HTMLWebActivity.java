/*
 * Loads the URL from the "url" extra in a full-screen WebView, keeping tapped links inside it.
 * Back returns through the page history before the default handling applies.
 */
package jp.co.belvatia.mushroomDX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class HTMLWebActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title has to happen before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.htmlwebmain);

		WebView wv = (WebView) findViewById(R.id.webView1);
		Intent intent = getIntent();

		String url = "";

		if (intent.hasExtra("url")) {
			url = intent.getStringExtra("url");
		}

		wv.setWebViewClient(new CustomWebViewController());
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// キーイベントを捕まえる
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻れる場合
			WebView webview = (WebView) findViewById(R.id.webView1);

			// Only when no earlier page exists does Back reach the activity's default handling.
			if (!webview.canGoBack()) {
				result = super.onKeyDown(keyCode, event);
			} else {
				webview.goBack();
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
