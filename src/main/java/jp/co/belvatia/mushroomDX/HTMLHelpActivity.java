/*
 * Shows bundled help pages in a full-screen WebView, choosing Japanese or English through the
 * "lang" int extra. Back steps through the page history first and falls back to the default
 * activity handling only when there is no history.
 */
package jp.co.belvatia.mushroomDX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class HTMLHelpActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.htmlhelpmain);

		WebView wv = (WebView) findViewById(R.id.webView1);
		Intent intent = getIntent();

		String helpUrl = "file:///android_asset/help/html/jp/index_jp.html";

		// An absent extra, 0, or any value other than 1 keeps the Japanese page; 1 selects
		// English.
		if (intent.hasExtra("lang")) {
			int lang = intent.getIntExtra("lang", 0);
			switch (lang) {
			case 0:
				helpUrl = "file:///android_asset/help/html/jp/index_jp.html";
				break;
			case 1:
				helpUrl = "file:///android_asset/help/html/en/index_en.html";
				break;
			default:
				break;
			}
		}

		// Links tapped in help pages stay in this view, so Back can step through them.
		wv.setWebViewClient(new CustomWebViewController());
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.loadUrl(helpUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// キーイベントを捕まえる
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 戻れる場合
			WebView webview = (WebView) findViewById(R.id.webView1);

			// With no history, default handling applies, which normally closes the activity.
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
