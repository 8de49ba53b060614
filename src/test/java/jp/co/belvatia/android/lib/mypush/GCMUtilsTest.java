/*
 * Checks GCMUtils.processHistory, which returns true only for a message that is not among the ones
 * it has recently recorded, and false for null.
 */
package jp.co.belvatia.android.lib.mypush;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMUtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aNewMessageIsTrueARepeatAndNullAreFalse() {
		assertTrue(GCMUtils.processHistory(ctx, "event started"));
		assertFalse(GCMUtils.processHistory(ctx, "event started"));
		assertFalse(GCMUtils.processHistory(ctx, null));
	}

	@Test
	public void aMessageCountsAsNewOnceSixNewerOnesPushedItOut() {
		assertTrue(GCMUtils.processHistory(ctx, "first"));
		for (int i = 1; i <= 5; i++) {
			assertTrue(GCMUtils.processHistory(ctx, "newer " + i));
		}
		// The history now holds first and newer 1 to 5, six messages, so first is still a repeat.
		assertFalse(GCMUtils.processHistory(ctx, "first"));
		assertTrue(GCMUtils.processHistory(ctx, "newer 6"));
		// newer 6 is the seventh and pushes first out; since the repeat above did not keep first,
		// a repeat does not renew its place.
		assertTrue(GCMUtils.processHistory(ctx, "first"));
	}
}
