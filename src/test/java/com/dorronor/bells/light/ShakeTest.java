/*
 * Drives the shake detector with synthetic accelerometer readings and counts bell playbacks in the
 * sound pool. Each reading is gravity along z plus a jolt. A large enough jolt starts one sweep
 * that rings all seven bells on the timer's thread, so the tests sleep and poll rather than idling
 * the looper. The jolt size sets both the playback volume and which swing animation is used.
 * Between levels, rest() feeds zero-jolt readings until the shake value dies away.
 */
package com.dorronor.bells.light;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

	private BellsMain main;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ShadowSoundPool pool;

	@Before
	public void startMain() {
		main = Phone.startMain().get();
		SensorManager manager = Phone.sensors(main);
		sensors = shadowOf(manager);
		accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		pool = shadowOf((SoundPool) ReflectionHelpers.getField(main, "BellSounds"));
	}

	/** One reading whose magnitude is gravity plus the jolt. */
	private void read(float jolt) {
		// System.nanoTime gives successive readings increasing timestamps.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(System.nanoTime())
				.setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH + jolt }).build());
	}

	/** The phone at rest until the shake value has died away. */
	private void rest() {
		// Sixty still readings is the count these tests rely on to bring the shake value back
		// below any ringing level.
		for (int i = 0; i < 60; i++)
			read(0);
	}

	private int rung() {
		int n = 0;
		for (int sound : BellsMainTest.SOUNDS)
			n += pool.getResourcePlaybacks(sound).size();
		return n;
	}

	/** Waits out a sweep (seven bells 100 ms apart on the timer's thread) and a little more. */
	private void awaitSweep() throws InterruptedException {
		// Polls every 20 ms, up to 150 times (3 s), until seven playbacks are counted. It then
		// waits 400 ms more, so any extra playback would also show up in the counts.
		for (int i = 0; i < 150 && rung() < 7; i++)
			Thread.sleep(20);
		Thread.sleep(400);
	}

	private void assertEachBellRangOnceAt(float volume) {
		for (int sound : BellsMainTest.SOUNDS) {
			assertEquals(1, pool.getResourcePlaybacks(sound).size());
			// Only the left volume is checked, within 0.001.
			assertEquals(volume, pool.getResourcePlaybacks(sound).get(0).leftVolume, 0.001f);
		}
	}

	@Test
	public void joltRingsAllSevenBellsInOneSweep() throws Exception {
		read(3f);
		awaitSweep();
		assertEachBellRangOnceAt(1f);
		ImageView bell = main.findViewById(R.id.bellView7);
		// After the sweep, the seventh bell shows bellcam10, the full swing it is created with on
		// the main screen.
		assertEquals(R.anim.bellcam10, shadowOf(bell.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shakeValuePicksVolumeAndSwingAndRestRingsNothing() throws Exception {
		// Jolts and volumes pair by index: 1 gives 0.2, 1.5 gives 0.4, 2 gives 0.7 and 3 gives 1.
		// The first two levels must use the smaller swing bellcam01_s1, and the last two the full
		// bellcam01.
		float[] jolts = { 1f, 1.5f, 2f, 3f };
		float[] volumes = { 0.2f, 0.4f, 0.7f, 1f };
		ImageView bell = main.findViewById(R.id.bellView1);
		for (int level = 0; level < 4; level++) {
			read(jolts[level]);
			awaitSweep();
			assertEachBellRangOnceAt(volumes[level]);
			int swing = shadowOf(bell.getDrawable()).getCreatedFromResId();
			assertEquals(level < 2 ? R.anim.bellcam01_s1 : R.anim.bellcam01, swing);
			// Clearing before each level makes every level's counts stand alone.
			pool.clearPlayed();
			rest();
		}
		// A 0.7 jolt followed by rest must ring nothing, even after a full sweep's wait.
		read(0.7f);
		rest();
		awaitSweep();
		assertEquals(0, rung());
	}

	@Test
	public void shakingOnDuringASweepKeepsItsOrderAndStartsNoOther() throws Exception {
		read(3f);
		// Five more jolts, 40 ms apart, arrive while the first sweep runs. Each bell must still
		// ring exactly once at full volume, so no second sweep may start.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(40);
			read(0);
			read(3f);
		}
		awaitSweep();
		assertEachBellRangOnceAt(1f);
	}
}
