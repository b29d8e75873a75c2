/*
 * Robolectric tests for the activity behind the launch intent, which steps the system rotation
 * settings from unlocked to portrait lock to landscape lock and back. Static helpers build the
 * device (an accelerometer sensor plus ACCELEROMETER_ROTATION), start the app from its launch
 * intent and fetch the notification with id 8899; Launch uses the same helpers. Each test sets up
 * its device before tapping, because a start reads the sensors and settings it finds at that
 * moment. The pause before each test covers the static toggle time, which is kept between tests.
 */
package org.alneria.tools.rotationlockpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RotationLockActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** mTime is static: wait out the 1000 ms window that an earlier test's start may have opened. */
	@Before
	public void waitOutLastToggle() throws InterruptedException {
		Thread.sleep(1100);
	}

	static void addAccelerometer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor the app only toasts that accelerometer rotation is not supported.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** A phone with an accelerometer and auto-rotate on. */
	static void phone() {
		addAccelerometer();
		// 1 means auto-rotate on, the unlocked state from which the first tap locks to portrait.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 1);
	}

	/** Starts the app as the launcher does, from its launcher intent. */
	static Activity tap() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// Asks the package manager for the launcher intent instead of naming a class, so the
		// activity that is started is the one the manifest declares for the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and visible, so the toggle and its toast
		// have already happened when this returns.
		return Robolectric.buildActivity(activity, launch).setup().get();
	}

	static Notification lockNotification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 8899 is the id the lock notification is posted under; the result is null when nothing
		// has been posted under it.
		return shadowOf(manager).getNotification(8899);
	}

	private String setting(String name) {
		// An unset setting comes back as null, which the tests without an accelerometer or
		// auto-rotate setting assert.
		return Settings.System.getString(app.getContentResolver(), name);
	}

	/**
	 * The pairs are USER_ROTATION then ACCELEROMETER_ROTATION: "0","0" is portrait lock, "1","0"
	 * is landscape lock, and "1" for auto-rotate is unlocked.
	 */
	private void assertLock(String userRotation, String accelerometerRotation) {
		assertEquals(userRotation, setting(Settings.System.USER_ROTATION));
		assertEquals(accelerometerRotation, setting(Settings.System.ACCELEROMETER_ROTATION));
	}

	private void assertToast(int resid) {
		assertEquals(app.getString(resid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachStartCyclesUnlockedPortraitLandscape() throws Exception {
		phone();
		Activity first = tap();
		assertLock("0", "0");
		assertToast(R.string.portrait_orientation_locked);
		assertTrue(shadowOf(first).isTaskMovedToBack());

		Thread.sleep(1100);
		tap();
		assertLock("1", "0");
		assertToast(R.string.landscape_orientation_locked);

		Thread.sleep(1100);
		tap();
		// The third start unlocks again without a toast, so the count stays at the two toasts from
		// the lock steps.
		assertLock("0", "1");
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void noAccelerometerChangesNothing() throws Exception {
		// Auto-rotate is on but no sensor was added, so the start only toasts and leaves
		// USER_ROTATION unset.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		assertTrue(shadowOf(tap()).isTaskMovedToBack());
		assertToast(R.string.accelerometer_rotation_is_not_supported);
		assertLock(null, "1");
	}

	@Test
	public void noAccelerometerRotationSettingChangesNothing() throws Exception {
		// The sensor exists but ACCELEROMETER_ROTATION was never written, and this case is also
		// reported as unsupported.
		addAccelerometer();
		tap();
		assertToast(R.string.accelerometer_rotation_is_not_supported);
		assertLock(null, null);
	}

	@Test
	public void secondStartWithinASecondDoesNotToggle() throws Exception {
		phone();
		tap();
		// This start comes with no pause, inside the 1000 ms window, so the lock stays at portrait
		// and no second toast appears, yet the task still moves to the back.
		Activity second = tap();
		assertLock("0", "0");
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(shadowOf(second).isTaskMovedToBack());
	}

	@Test
	public void lockChangePostsOngoingNotificationThatStartsTheAppAgain() throws Exception {
		phone();
		tap();
		Notification notification = lockNotification();
		String portrait = app.getString(R.string.portrait_orientation_locked);
		assertEquals(portrait, notification.tickerText.toString());
		assertEquals(portrait, shadowOf(notification).getContentText().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertEquals(R.drawable.ic_stat_locked, notification.icon);
		// Only these two bits are checked, so other flags set on the notification don't fail the
		// assertion.
		int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		assertEquals(flags, notification.flags & flags);
		notification.contentIntent.send();
		assertEquals(RotationLockActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A change made outside the app posts the new state too.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		// The setting was written directly, without a tap, yet id 8899 now carries the unlocked
		// text and icon, so settings changes are observed while the app is not in front.
		notification = lockNotification();
		assertEquals(app.getString(R.string.portrait_orientation_unlocked), notification.tickerText.toString());
		assertEquals(R.drawable.ic_stat_unlocked, notification.icon);
	}

	@Test
	public void destroyedActivityStopsWatchingSettings() {
		phone();
		// After destroy() no content observer may remain on Settings.System.CONTENT_URI.
		Robolectric.buildActivity(RotationLockActivity.class).setup().destroy();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
	}
}
