/*
 * Filters repeated messages by keeping the MD5 hex digests of the last six accepted messages in
 * the "gcm_hist" preferences, newest under h0. processHistory records a message and returns true
 * only when its digest is not already stored.
 */
package jp.co.belvatia.android.lib.mypush;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCMUtils {
	// This is a class to avoid duplicate push notification.
	
	public GCMUtils() {

	}
	
    /**
     * Returns 32 lowercase hex characters, two per digest byte, of the default-charset bytes; if
     * MD5 is unavailable the input comes back unchanged.
     */
    public static String md5(String original) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(original.getBytes());
            byte[] digest = md.digest();
 
            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking prints byte -1 as "ff" instead of a sign-extended value.
                md5.append(String.format("%02x", digest[i] & 0xFF));
            }
            original = md5.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return original;
    }
    
    public static boolean processHistory(Context ctx, String message) {
        // A null message is rejected like a repeat.
        if(message == null) {
            return false;
        }

        message = md5(message);

        SharedPreferences sp = ctx.getSharedPreferences("gcm_hist", Context.MODE_PRIVATE);
        String[] hist = new String[6];
        hist[0] = sp.getString("h0", "");
        hist[1] = sp.getString("h1", "");
        hist[2] = sp.getString("h2", "");
        hist[3] = sp.getString("h3", "");
        hist[4] = sp.getString("h4", "");
        hist[5] = sp.getString("h5", "");

        for(String h : hist) {
            if(message.equals(h)) {
                return false;
            }
        }

        // Each older digest moves down one slot and the old h5 value is dropped, so a seventh
        // distinct message evicts the oldest.
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("h0", message);
        ed.putString("h1", hist[0]);
        ed.putString("h2", hist[1]);
        ed.putString("h3", hist[2]);
        ed.putString("h4", hist[3]);
        ed.putString("h5", hist[4]);
        ed.commit();
        return true;
    }
}
