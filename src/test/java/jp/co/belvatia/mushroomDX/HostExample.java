/*
 * Runs one pass of the host's work with this project's code, reading its inputs from system
 * properties. It unzips zip into out in the background and lists the extracted files, reports the
 * URL each screen loads, tells whether each push message is new, and prints the little-endian
 * bytes of a number along with the values read back. Nothing is asserted; all results are printed.
 */
package jp.co.belvatia.mushroomDX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.garbevan.api.util.PNDataInputStream;
import com.garbevan.api.util.PNDataOutputStream;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jp.co.belvatia.android.lib.archive.ZipUtilClass;
import jp.co.belvatia.android.lib.mypush.GCMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the hosts' part (Unity's and Android's) on the user's input, given as
 * -Dzip, -Dout, -Dlang (optional), -Durl, -Dpush (messages split by commas) and -Dnumber.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		// Unity: unzip in the background, then wait for the task and its message
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		String out = System.getProperty("out");
		new ZipUtilClass().unzipAsync(System.getProperty("zip"), out, "HostExample", "OnUnzipped");
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Waits at most 60 seconds for the marker queued behind the unzip task; idle then runs its
		// onPostExecute on the main looper.
		done.await(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		try (Stream<Path> files = Files.walk(new File(out).toPath())) {
			files.filter(Files::isRegularFile).forEach(f -> System.out.println("extracted: " + f));
		}

		// Android: the two screens
		Intent help = new Intent();
		// Without -Dlang the extra is left out, and the help screen treats that like any value
		// other than 1.
		if (System.getProperty("lang") != null) {
			help.putExtra("lang", Integer.parseInt(System.getProperty("lang")));
		}
		System.out.println("help screen loads: " + loaded(help, HTMLHelpActivity.class));
		System.out.println("web screen loads: " + loaded(new Intent().putExtra("url", System.getProperty("url")), HTMLWebActivity.class));

		// push messages
		for (String message : System.getProperty("push").split(",")) {
			System.out.println("push \"" + message + "\" is new: " + GCMUtils.processHistory(UnityPlayer.currentActivity, message));
		}

		// little-endian data
		double number = Double.parseDouble(System.getProperty("number"));
		PNDataOutputStream data = new PNDataOutputStream();
		// A double cast to short goes through int, so 70000.9 becomes 70000 and then 70000 - 65536
		// = 4464, while the int keeps 70000.
		data.writeShort((short) number);
		data.writeInt((int) number);
		data.writeDouble(number);
		StringBuilder hex = new StringBuilder();
		for (byte b : data.toByteArray()) {
			// %02x on a byte prints its unsigned value, so -1 gives ff, and the 2 + 4 + 8 bytes
			// give 14 pairs.
			hex.append(String.format("%02x ", b));
		}
		System.out.println("short, int, double bytes: " + hex.toString().trim());
		PNDataInputStream back = new PNDataInputStream(data.toByteArray());
		// Values must be read in the order they were written: short, then int, then double.
		System.out.println("read back: " + back.readShort() + ", " + back.readInt() + ", " + back.readDouble());
	}

	private static String loaded(Intent intent, Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
