/*
 * Reuses RotationLockActivityTest's static helpers: it sets up the phone once, then on each tap
 * starts the launcher activity and prints the newest toast, if this tap showed one, and the text
 * of the lock notification.
 */
package org.alneria.tools.rotationlockpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone's part in starting the app, not a test: a phone with an accelerometer and auto-rotate
 * on, whose launcher icon is tapped -Dtaps times (default 1), a little over a second apart. Prints
 * what each tap shows. Run with: mvn -q test -Dtest=Launch -Dtaps=3
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void tapLauncherIcon() throws Exception {
		RotationLockActivityTest.phone();
		for (int tap = 1; tap <= Integer.getInteger("taps", 1); tap++) {
			// The 1100 ms pause outlasts the 1000 ms window in which a second start does not
			// toggle, so every tap can change the lock.
			Thread.sleep(1100);
			// Counting toasts before the tap shows whether this tap added one; the latest toast's
			// text alone could be left over from an earlier tap.
			int toasts = ShadowToast.shownToastCount();
			RotationLockActivityTest.tap();
			Notification notification = RotationLockActivityTest.lockNotification();
			System.out.println("tap " + tap + ": toast: "
					+ (ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "(none)")
					+ "; notification: "
					+ (notification == null ? "(none)" : shadowOf(notification).getContentText()));
		}
	}
}
