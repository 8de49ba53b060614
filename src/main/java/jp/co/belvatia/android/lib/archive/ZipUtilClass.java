/*
 * Extracts a zip archive into a folder, either directly through unzip or by starting an
 * UnzipAsyncTask, and can cancel that task. A new task starts only while currentUnzip is null, and
 * it stays set until ReleaseCurrentUnzipTask clears it. The task object is created on the calling
 * thread, but execute and cancel run on the UI thread of UnityPlayer.currentActivity. The asset
 * variant hands its arguments to that runnable through instance fields.
 */
package jp.co.belvatia.android.lib.archive;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtilClass {
	private String goName;
	private String methodName;
	private String assetPath;
	private String location;
	
	private Context appContext;
	private UnzipAsyncTask currentUnzip;
	/**
	 * Shared by the copy buffer and both buffered streams; static and not final, so changing it
	 * affects every instance.
	 */
	static int BUFFER_SIZE = 65536;
	static String TAG = "unity";

	//IOから解凍
	public void unzip(String zipFile, String location) throws IOException {
		FileInputStream fin = null;
		ZipInputStream zin = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		
		try {
			// Entry names are joined to location by plain concatenation, so "out" must become
			// "out/" for "a.txt" to give "out/a.txt".
			if(location.endsWith("/") == false) {
				location = location + "/";
			}

			File locationFolder = new File(location);
			if(locationFolder.isDirectory() == false) {
				locationFolder.mkdirs();
			}

			// zipファイルとして開けるか確認する
			boolean zipOpenResult = true;
			// A zero-length or non-zip file makes ZipFile throw ZipException, and the method then
			// returns with nothing extracted and no error; other IOExceptions, such as a missing
			// file, go to the outer catch.
			try{
				ZipFile zfile = new ZipFile(zipFile);
				zfile.size();
				zfile.close();
			}catch(ZipException e){
				// サイズ0のファイルをZipFileのコンストラクタに渡すとException
				zipOpenResult = false;
			}
			if(zipOpenResult == false){
				return;
			}

			fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(new BufferedInputStream(fin, BUFFER_SIZE));

			// 展開先フォルダの外を指すエントリを判定するための基準パス
			String canonicalLocation = locationFolder.getCanonicalPath() + File.separator;
		
			try {
				// 一つのZIPファイルを解凍し終わるまでループ
				while(true){
					BufferedOutputStream fout = null;
					// ZIPアーカイブから次のZipEntryを取得
					ZipEntry ze = zin.getNextEntry();
					if(ze == null) {
						break;
					}
					
					// Canonical paths resolve "..", so with /data/out/ as the base an entry "../x"
					// becomes /data/x and fails the prefix test; the separator on the base keeps a
					// sibling such as /data/out2 from passing.
					File unzipFile = new File(location + ze.getName());
					// 展開先フォルダの外に出るエントリは飛ばす
					if(unzipFile.getCanonicalPath().startsWith(canonicalLocation) == false) {
						continue;
					}
					if (ze.isDirectory()) {
						// ZipEntryがフォルダだった場合
						// フォルダがまだ存在していなかったら作成する
						if(unzipFile.isDirectory() == false) {
							unzipFile.mkdirs(); 
						}
					} else {
						// ZipEntryがファイルだった場合
						// 親フォルダがまだ存在していなかったら作成する
						File unzipDir = unzipFile.getParentFile();
						if(unzipDir != null && unzipDir.isDirectory() == false) {
						    unzipDir.mkdirs();
						}

						// false truncates any existing file, so a re-extraction overwrites it.
						FileOutputStream fileout = new FileOutputStream(unzipFile, false);
						fout = new BufferedOutputStream(fileout, BUFFER_SIZE);
						try {
							int len;
							// read returns -1 at the end of the current entry, not of the whole
							// archive.
							while ((len = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, len);
							}
							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
						}
					}
				}
			} finally {
				// Closing zin also closes the underlying FileInputStream.
				zin.close();
			}
		} catch (Exception ex){
			// Any exception ends extraction here, is logged and reaches the caller as an IOException;
			// files already written stay on disk.
			Log.e(TAG, "Unzip exception", ex);
			throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
		}
	}
	
	/**
	 * Must be called once a task is finished, or every later start request is ignored.
	 */
	public void ReleaseCurrentUnzipTask () {
		currentUnzip = null;
	}
	
	/**
	 * Ignored while a task is held.
	 */
	public void unzipAsync (final String zipFile, final String location, final String goName, final String methodName) {
		if(currentUnzip == null) {
			// Held at once, so a call made before the UI thread runs this task starts none.
			currentUnzip = new UnzipAsyncTask();
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {			
					currentUnzip.FromAssetBundle = false;
					currentUnzip.Ctx = null;
					currentUnzip.execute(zipFile, location, goName, methodName);
				}
			});
		}
	}

	//zipファイルがAssetBundleに入っている場合
	public void unzipAsyncFromAsset(final Context ctx, final String path, final String location, final String goName, final String methodName) {
		// The fields keep the arguments for the runnable; FromAssetBundle is set true and the
		// context is passed, so path is treated as an asset path rather than a file.
		if(currentUnzip == null) {
			appContext = ctx;
			assetPath = path;
			this.location = location;
			this.goName = goName;
			this.methodName = methodName;
			// Held at once, so a call made before the UI thread runs this task overwrites no field.
			currentUnzip = new UnzipAsyncTask();
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					currentUnzip.FromAssetBundle = true;
					currentUnzip.Ctx = appContext;
					currentUnzip.execute(assetPath, ZipUtilClass.this.location, ZipUtilClass.this.goName, ZipUtilClass.this.methodName);
				}
			});
		}
	}
	
	/**
	 * Does nothing when no task is held, and does not clear currentUnzip, so
	 * ReleaseCurrentUnzipTask is still needed before the next start.
	 */
	public void stopCurrentUnzip() {
		if(currentUnzip != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					currentUnzip.cancel(true);
				}
			});
		}
	}
}
