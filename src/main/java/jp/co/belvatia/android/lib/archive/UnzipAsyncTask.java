package jp.co.belvatia.android.lib.archive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extracts (path, location, goName, methodName) in the background with ZipUtilClass.unzip, then
 * tells Unity with UnitySendMessage(goName, methodName, location), or with an empty message when
 * the extraction failed.
 */
public class UnzipAsyncTask extends AsyncTask<String, Void, Void> {
	// path is an asset of Ctx when true, else a file
	public boolean FromAssetBundle;
	public Context Ctx;

	private String location;
	private String goName;
	private String methodName;

	@Override
	protected Void doInBackground(String... params) {
		location = params[1];
		goName = params[2];
		methodName = params[3];
		try {
			if (FromAssetBundle) {
				// ZipUtilClass.unzip reads a file, so the asset is copied to the cache folder first
				File zipFile = File.createTempFile("unzip", ".zip", Ctx.getCacheDir());
				try {
					copyAsset(params[0], zipFile);
					new ZipUtilClass().unzip(zipFile.getPath(), location);
				} finally {
					zipFile.delete();
				}
			} else {
				new ZipUtilClass().unzip(params[0], location);
			}
		} catch (IOException e) {
			Log.e(ZipUtilClass.TAG, "Unzip exception", e);
			// an empty message tells Unity that the extraction failed
			location = "";
		}
		return null;
	}

	private void copyAsset(String assetPath, File to) throws IOException {
		byte[] buffer = new byte[ZipUtilClass.BUFFER_SIZE];
		InputStream in = Ctx.getAssets().open(assetPath);
		OutputStream out = new FileOutputStream(to);
		try {
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		UnityPlayer.UnitySendMessage(goName, methodName, location);
	}
}
