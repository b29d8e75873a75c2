/*
 * Toggles the device's orientation lock through the system rotation settings each time the
 * activity starts, cycling unlocked, portrait, landscape, unlocked. State is read from
 * ACCELEROMETER_ROTATION and USER_ROTATION and encoded as 0, 1 or 2 by isOrientationLocked. The
 * toggle helpers write those settings, reread until the change shows, and show a toast. A settings
 * observer compares each new state with mLocked and posts an ongoing notification whose tap
 * relaunches this activity, starting the next toggle.
 */
package org.alneria.tools.rotationlockpp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

public class RotationLockActivity extends Activity {

	/**
	 * Number of write-and-reread attempts the toggle helpers make before giving up and returning
	 * false.
	 */
	private static final int RETRY_COUNT = 5;

	/**
	 * One id shared by every notify call, so each new state notification replaces the previous
	 * one.
	 */
	private static final int NOTIFICATION_ID = 8899;

	/**
	 * Static, so the one-second debounce in onStart spans every instance of this activity in the
	 * process; holds the time of the last accepted start.
	 */
	private static long mTime = 0;

	private NotificationManager mNotificationManager;

	/**
	 * Last state seen by systemSettingsChange, in isOrientationLocked's encoding; seeded in
	 * onCreate so a notification appears only after a real change.
	 */
	private int mLocked = 0;

	private ContentObserver mObserver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mLocked = isOrientationLocked();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The observer watches every System setting. systemSettingsChange posts a notification
		// only when the computed state differs from mLocked. onDestroy unregisters it.
		mObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				systemSettingsChange();
			}
		};
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
				mObserver);
	}

	@Override
	public void onStart() {
		super.onStart();
		final long time = System.currentTimeMillis();
		// Starts within one second of the last accepted one are ignored: with mTime 10000, time
		// 10800 skips the toggle while 11001 runs it.
		if (time > mTime + 1000L) {
			mTime = time;

			if (supportAccelerometerRotation()) {
				toggleOrientationLock();
			} else {
				Toast.makeText(
						this,
						R.string.accelerometer_rotation_is_not_supported,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Runs on every start, toggled or not, so the activity's task goes behind whatever was
		// showing.
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; the anonymous observer holds a reference to
		// this activity.
		getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
		Binder.flushPendingCommands();
		super.onDestroy();
	}

	/**
	 * True only when a SensorManager and a default accelerometer exist and ACCELEROMETER_ROTATION
	 * can be read; a missing setting throws and leaves result false.
	 */
	private boolean supportAccelerometerRotation() {
		boolean result = false;
		final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			final Sensor sensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				try {
					Settings.System.getInt(getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION);
					result = true;
				} catch (Settings.SettingNotFoundException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Maps 1 to the portrait-locked text, 2 to the landscape-locked text, and any other value to
	 * the unlocked text.
	 */
	private void showPopupMessage(int locked) {
		int resourceId = R.string.portrait_orientation_unlocked;
		if (locked == 1) {
			resourceId = R.string.portrait_orientation_locked;
		} else if (locked == 2) {
			resourceId = R.string.landscape_orientation_locked;
		}
		Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
	}

	private void showNotification(int locked) {
		final int resid;
		final boolean isLocked;
		if (locked == 1) {
			resid = R.string.portrait_orientation_locked;
			isLocked = true;
		} else if (locked == 2) {
			resid = R.string.landscape_orientation_locked;
			isLocked = true;
		} else {
			resid = R.string.portrait_orientation_unlocked;
			isLocked = false;
		}
		// The icon passed here is overwritten below, so the status bar shows the ic_stat variant.
		Notification notification = new Notification(isLocked ? R.drawable.ic_locked
				: R.drawable.ic_unlocked, getText(resid),
				System.currentTimeMillis());
		// With FLAG_ONGOING_EVENT below, keeps the state notification from being cleared by the
		// user.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Tapping launches this activity, whose onStart advances the lock one step.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, RotationLockActivity.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.app_name),
				getText(resid), contentIntent);
		notification.icon = isLocked ? R.drawable.ic_stat_locked
				: R.drawable.ic_stat_unlocked;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Reads the portrait state once, then up to RETRY_COUNT times writes and rereads until it
	 * differs from the original; on success it toasts the combined state.
	 */
	private boolean togglePortraitOrientationLock() {

		final boolean portraitLocked = isPortraitOrientationLocked();

		for (int i = 0; i < RETRY_COUNT; ++i) {
			// toggle!
			setPortraitOrientationLock(!portraitLocked);
			// check!
			if (isPortraitOrientationLocked() != portraitLocked) {
				showPopupMessage(isOrientationLocked());
				return true;
			}
		}
		return false;
	}

	/**
	 * Same write-and-reread loop as the portrait variant, driven by the landscape state.
	 */
	private boolean toggleLandscapeOrientationLock() {

		final boolean landscapeLocked = isLandscapeOrientationLocked();

		for (int i = 0; i < RETRY_COUNT; ++i) {
			// toggle!
			setLandscapeOrientationLock(!landscapeLocked);

			// check!
			if (isLandscapeOrientationLocked() != landscapeLocked) {
				showPopupMessage(isOrientationLocked());
				return true;
			}
		}
		return false;
	}

	private boolean isPortraitOrientationLocked() {
		// Default 1 makes the result false when auto-rotate is on or either setting is missing;
		// only auto-rotate 0 with USER_ROTATION 0 yields true.
		int value = 1;

		try {
			final int accelerometer = Settings.System.getInt(
					getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
			if (accelerometer == 0) {
				value = Settings.System.getInt(getContentResolver(),
						Settings.System.USER_ROTATION);
			}
		} catch (Settings.SettingNotFoundException e) {
		}
		return value == 0;
	}

	private boolean isLandscapeOrientationLocked() {
		// Default 2 cannot equal 1, so the result is true only when auto-rotate is 0 and
		// USER_ROTATION is 1.
		int value = 2;
		try {
			final int accelerometer = Settings.System.getInt(
					getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
			if (accelerometer == 0) {
				value = Settings.System.getInt(getContentResolver(),
						Settings.System.USER_ROTATION);
			}
		} catch (Settings.SettingNotFoundException e) {

		}
		return value == 1;
	}

	private void setPortraitOrientationLock(boolean locked) {
		// USER_ROTATION is written before auto-rotate is turned off, so the fixed rotation is
		// already 0 when it takes effect.
		Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);
		Settings.System.putInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	private void setLandscapeOrientationLock(boolean locked) {
		Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 1);
		Settings.System.putInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * Portrait and landscape need different USER_ROTATION values, so at most one check is true;
	 * USER_ROTATION values other than 0 or 1 yield 0.
	 */
	public int isOrientationLocked() {
		int result = 0;
		boolean portraitLocked = isPortraitOrientationLocked();
		if (portraitLocked) {
			result = 1;
		}
		boolean landscapeLocked = isLandscapeOrientationLocked();
		if (landscapeLocked) {
			result = 2;
		}
		return result;
	}

	/**
	 * Resets USER_ROTATION to 0 and turns auto-rotate on, after which isOrientationLocked reports
	 * 0; nothing is reread.
	 */
	public boolean toggleOrientationUnlock() {
		Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);
		Settings.System
				.putInt(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION,
						1);
		return false;

	}

	/**
	 * Cycle the orientation lock: unlocked, portrait, landscape, unlocked.
	 * 
	 * @return true if a lock was set successfully; false on unlock or failure.
	 */
	public boolean toggleOrientationLock() {
		boolean result = false;
		// Example: auto-rotate 0 with USER_ROTATION 1 gives state 2 and takes the unlock branch.
		int state = isOrientationLocked();
		if (state == 0) {
			// no lock -> portrait
			result = togglePortraitOrientationLock();
		} else if (state == 1) {
			// portrait -> landscape
			result = toggleLandscapeOrientationLock();
		} else {
			// landscape -> unlock
			result = toggleOrientationUnlock();
		}
		return result;
	}

	/**
	 * Called from the observer for any system setting change, including this class's own writes;
	 * only a change of the encoded state reaches showNotification.
	 */
	private void systemSettingsChange() {
		final int locked = isOrientationLocked();
		if (mLocked != locked) {
			mLocked = locked;
			showNotification(locked);
		}
	}

}
