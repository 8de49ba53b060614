/*
 * Starts HTMLHelpActivity and HTMLWebActivity under Robolectric and reads, through the WebView's
 * shadow, the URL each one loaded into R.id.webView1. It covers the help page's choice of
 * language, the url extra, links loading in place, and back stepping through page history before
 * it closes the screen.
 */
package jp.co.belvatia.mushroomDX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTMLScreensTest {
	private static final String JP = "file:///android_asset/help/html/jp/index_jp.html";
	private static final String EN = "file:///android_asset/help/html/en/index_en.html";

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String loaded(Activity screen) {
		// Reads the last URL handed to the WebView, which is the only visible result of the
		// screens here.
		return shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	private static void pressBack(Activity screen) {
		// Both the down and the up event are sent, as a real key press gives, so a handler on
		// either one sees it.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void helpScreenShowsEnglishForLang1AndJapaneseOtherwise() {
		assertEquals(EN, loaded(start(HTMLHelpActivity.class, new Intent().putExtra("lang", 1))));
		assertEquals(JP, loaded(start(HTMLHelpActivity.class, new Intent())));
		assertEquals(JP, loaded(start(HTMLHelpActivity.class, new Intent().putExtra("lang", 0))));
		// Only lang 1 picks English; a missing extra, 0 and any other value such as 7 all give
		// Japanese.
		assertEquals(JP, loaded(start(HTMLHelpActivity.class, new Intent().putExtra("lang", 7))));
	}

	@Test
	public void webScreenLoadsTheUrlExtra() {
		String url = "https://example.com/news.html";
		assertEquals(url, loaded(start(HTMLWebActivity.class, new Intent().putExtra("url", url))));
	}

	@Test
	public void aFollowedLinkLoadsInTheSameWebView() {
		Activity screen = start(HTMLHelpActivity.class, new Intent());
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		String link = "file:///android_asset/help/html/jp/other.html";
		// true means the client took the link itself and loaded it in this WebView instead of
		// leaving it to the system.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertEquals(link, loaded(screen));
	}

	@Test
	public void backGoesBackInHistoryAndClosesTheScreenWithoutIt() {
		Activity screen = start(HTMLWebActivity.class, new Intent().putExtra("url", "https://example.com/a.html"));
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		// a WebView under Robolectric loads nothing, so the history of two pages is laid by hand
		shadowOf(webView).pushEntryToHistory("https://example.com/a.html");
		shadowOf(webView).pushEntryToHistory("https://example.com/b.html");

		pressBack(screen);
		assertFalse(screen.isFinishing());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// With two entries, one goBack leaves a single page and nothing further back.
		assertFalse(webView.canGoBack());

		pressBack(screen);
		// With no history left, back closes the screen instead.
		assertTrue(screen.isFinishing());
	}
}
