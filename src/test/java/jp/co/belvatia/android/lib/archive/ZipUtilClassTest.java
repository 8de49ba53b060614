/*
 * Runs ZipUtilClass on zips built in a temporary folder: extraction into new and existing folders,
 * entries aimed outside the folder, non-zip and corrupt input, the asynchronous calls, and
 * dropping a second request until ReleaseCurrentUnzipTask. Messages for Unity are seen by
 * capturing System.out, where UnityPlayer.UnitySendMessage prints them. finishTasks has to run
 * before any check on an asynchronous result.
 */
package jp.co.belvatia.android.lib.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilClassTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ByteArrayOutputStream told = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void listenToUnity() {
		stdout = System.out;
		// Every message printed by UnityPlayer.UnitySendMessage lands in told, and autoflush makes
		// each println visible at once.
		System.setOut(new PrintStream(told, true));
		// The asset test passes this activity as the Context whose assets are read.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopListening() {
		System.setOut(stdout);
	}

	/** Entries are name, content pairs; a name ending in / is a folder. */
	private File zip(String... entries) throws Exception {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Steps two at a time, so an odd number of arguments would make entries[i + 1] run
			// past the end.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private int unityMessages() {
		// split takes a regex, hence the escaped parenthesis; limit -1 keeps every piece, so the
		// piece count minus one is the number of messages, e.g. two messages give three pieces and
		// 2.
		return told.toString().split("UnitySendMessage\\(", -1).length - 1;
	}

	/** Tasks run one after another: once a marker queued behind them has run, they are done. */
	private static void finishTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs what was posted to the main looper, such as the task's onPostExecute, which sends
		// the Unity message.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unzipExtractsFoldersAndFilesIntoANewFolderAndOverwrites() throws Exception {
		// Neither new nor new/dest exists yet, so unzip has to create the whole path.
		File dest = new File(tmp.getRoot(), "new/dest");
		new ZipUtilClass().unzip(zip("maps/", "", "data/stage/1.txt", "first version").getPath(), dest.getPath());
		assertTrue(new File(dest, "maps").isDirectory());
		assertEquals("first version", read(new File(dest, "data/stage/1.txt")));

		// A destination with a trailing separator must reach the same folder, and the existing
		// 1.txt must be replaced by the new content.
		new ZipUtilClass().unzip(zip("data/stage/1.txt", "second").getPath(), dest.getPath() + "/");
		assertEquals("second", read(new File(dest, "data/stage/1.txt")));
	}

	@Test
	public void entriesOutsideTheFolderAreSkippedAndANonZipIsIgnored() throws Exception {
		File dest = new File(tmp.getRoot(), "dest");
		new ZipUtilClass().unzip(zip("../outside.txt", "escape", "inside.txt", "kept").getPath(), dest.getPath());
		// dest is tmp/dest, so ../outside.txt would resolve to the temporary root.
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
		assertEquals("kept", read(new File(dest, "inside.txt")));

		File empty = new File(tmp.getRoot(), "empty");
		new ZipUtilClass().unzip(tmp.newFile().getPath(), empty.getPath());
		// An empty file is not a zip, yet unzip throws nothing; the folder must still be created
		// and left empty, since list() on a missing folder gives null and fails this check.
		assertArrayEquals(new String[0], empty.list());
	}

	@Test
	public void aCorruptArchiveThrowsAndUnityIsToldOfTheFailure() throws Exception {
		File corrupt = zip("a.txt", "data");
		byte[] bytes = Files.readAllBytes(corrupt.toPath());
		// the first byte of the entry's deflated data, after the local header, its name and extra field
		bytes[30 + bytes[26] + bytes[28]] = (byte) 0xFF;
		Files.write(corrupt.toPath(), bytes);
		File dest = new File(tmp.getRoot(), "dest");
		assertThrows(IOException.class, () -> new ZipUtilClass().unzip(corrupt.getPath(), dest.getPath()));

		new ZipUtilClass().unzipAsync(corrupt.getPath(), dest.getPath(), "Loader", "OnUnzipped");
		finishTasks();
		// The failure reaches Unity as an empty third argument.
		assertTrue(told.toString().contains("UnitySendMessage(Loader, OnUnzipped, )"));
	}

	@Test
	public void unzipAsyncExtractsInTheBackgroundThenTellsUnity() throws Exception {
		File dest = new File(tmp.getRoot(), "dest");
		new ZipUtilClass().unzipAsync(zip("a/b.txt", "data").getPath(), dest.getPath(), "Loader", "OnUnzipped");
		finishTasks();
		assertEquals("data", read(new File(dest, "a/b.txt")));
		assertTrue(told.toString().contains("UnitySendMessage(Loader, OnUnzipped, " + dest.getPath() + ")"));
	}

	@Test
	public void onlyOneTaskRunsUntilItIsReleased() throws Exception {
		ZipUtilClass util = new ZipUtilClass();
		File first = new File(tmp.getRoot(), "first");
		File second = new File(tmp.getRoot(), "second");
		File third = new File(tmp.getRoot(), "third");
		util.unzipAsync(zip("1.txt", "1").getPath(), first.getPath(), "Loader", "OnUnzipped");
		finishTasks();
		util.unzipAsync(zip("2.txt", "2").getPath(), second.getPath(), "Loader", "OnUnzipped");
		finishTasks();
		// The first task was never released, so the second request extracts nothing.
		assertFalse(second.exists());
		assertEquals(1, unityMessages());

		util.ReleaseCurrentUnzipTask();
		util.unzipAsync(zip("3.txt", "3").getPath(), third.getPath(), "Loader", "OnUnzipped");
		finishTasks();
		assertEquals("3", read(new File(third, "3.txt")));
		// Two messages, from the first and third tasks, show that the second request was dropped
		// rather than held for later.
		assertEquals(2, unityMessages());
	}

	@Test
	public void unzipAsyncFromAssetExtractsAZipFromTheAssets() throws Exception {
		File dest = new File(tmp.getRoot(), "dest");
		// Expects an asset named sample.zip that holds docs/readme.txt with the text checked
		// below.
		new ZipUtilClass().unzipAsyncFromAsset(UnityPlayer.currentActivity, "sample.zip", dest.getPath(), "Loader", "OnAssetUnzipped");
		finishTasks();
		assertEquals("from the assets\n", read(new File(dest, "docs/readme.txt")));
		assertTrue(told.toString().contains("UnitySendMessage(Loader, OnAssetUnzipped, " + dest.getPath() + ")"));
	}
}
