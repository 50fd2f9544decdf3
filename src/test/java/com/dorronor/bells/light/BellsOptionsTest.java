/*
 * Follows the options path end to end. The main screen opens BellsOptions from its menu, and both
 * check boxes start ticked and are unticked by clicking their list rows. The next resume of the
 * same main screen then reads the stored values. The test checks the shaker listener and the music
 * player before and after, so the settings are shown to take effect at resume, not while the
 * options screen is open.
 */
package com.dorronor.bells.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BellsOptionsTest {

	@Test
	public void untickedBoxesTurnShakerAndMusicOffAtTheNextResume() {
		ActivityController<BellsMain> controller = Phone.startMain();
		BellsMain main = controller.get();
		// With nothing stored yet, the accelerometer listener is registered and the player exists.
		assertTrue(shadowOf(Phone.sensors(main)).hasListener(ReflectionHelpers.getField(main, "mSensorListener")));
		assertNotNull(ReflectionHelpers.getField(main, "mp"));

		shadowOf(main).clickMenuItem(R.id.itemOptions);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(BellsOptions.class.getName(), started.getComponent().getClassName());
		// Pausing the main screen here lets the later resume run its preference check again.
		controller.pause();

		// The options screen is built from the very intent the main screen started.
		BellsOptions options = Robolectric.buildActivity(BellsOptions.class, started).setup().get();
		ListView boxes = options.getListView();
		// Rows 0 and 1 are taken to be the two boxes. Clicking a row toggles its box and stores
		// the new value.
		for (int i = 0; i < 2; i++) {
			CheckBoxPreference box = (CheckBoxPreference) boxes.getAdapter().getItem(i);
			assertTrue(box.isChecked());
			boxes.performItemClick(null, i, 0);
			assertFalse(box.isChecked());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The default of true makes a missing key fail the check as well as a stored true.
		assertFalse(prefs.getBoolean(main.getString(R.string.pr_enable_shaker), true));
		assertFalse(prefs.getBoolean(main.getString(R.string.pr_enable_music), true));

		controller.resume();
		assertTrue(shadowOf(Phone.sensors(main)).getListeners().isEmpty());
		assertNull(ReflectionHelpers.getField(main, "mp"));
	}
}
