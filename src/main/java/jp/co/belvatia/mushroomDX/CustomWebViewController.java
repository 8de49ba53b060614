/*
 * Keeps tapped links inside the same WebView by loading each URL itself and returning true.
 */
package jp.co.belvatia.mushroomDX;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewController extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// urlリンクをクリックした時に自分のWebViewで開くようにする
		view.loadUrl(url);
		return true;
	}
}
