package com.dorronor.bells.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** The phone's part of a run under Robolectric, which stands in for the phone. */
final class Phone {

	/** Starts the main screen as the launcher does, on a phone with an accelerometer that can play musicx (4 s). */
	static ActivityController<BellsMain> startMain() {
		// Gives every media source a 4000 ms length and no prepare delay. Without this, the shadow
		// player has no information about musicx to prepare it with.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ActivityController<BellsMain> main = Robolectric.buildActivity(BellsMain.class).create();
		// The accelerometer is added after create but before resume, where BellsMain registers its
		// shaker listener.
		shadowOf(sensors(main.get())).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return main.start().postCreate(null).resume().visible();
	}

	static SensorManager sensors(Activity activity) {
		return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	/** Runs the main looper until the timer's next background change has reached the bell container. */
	static Drawable nextBackground(BellsMain main) throws InterruptedException {
		View container = main.findViewById(R.id.linearLayout1);
		Drawable before = container.getBackground();
		// Sleeps because the change is posted from the timer's own thread. Idling then runs the
		// posted work on the main looper. The loop gives up after 300 rounds of 10 ms and returns
		// the unchanged background.
		for (int i = 0; i < 300 && container.getBackground() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return container.getBackground();
	}
}
