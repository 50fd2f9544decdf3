/*
 * Checks the main bell screen under Robolectric: its seven tinted bells, touch ringing, looping
 * music, the background timer's cycle, the menu, the portrait lock and the cleanup on leaving.
 * Each test starts from a fresh screen that Phone.startMain builds in the @Before method. The
 * tests read private fields such as the sound pool, the media player, the transitions and the
 * timer by name through ReflectionHelpers, so renaming any of those fields breaks these tests.
 * Bells are found by index into BELLS, and touches go to the bell container in its own
 * coordinates.
 */
package com.dorronor.bells.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BellsMainTest {

	/**
	 * The arrays are parallel: index n gives the nth child of the container, its sound, its swing
	 * animation and its tint. SOUNDS is package-visible because ShakeTest counts playbacks with
	 * it.
	 */
	static final int[] BELLS = { R.id.bellView1, R.id.bellView2, R.id.bellView3, R.id.bellView4,
			R.id.bellView5, R.id.bellView6, R.id.bellView7 };
	static final int[] SOUNDS = { R.raw.g1, R.raw.g2, R.raw.g3, R.raw.g4, R.raw.g5, R.raw.g6, R.raw.g7 };
	private static final int[] SWINGS = { R.anim.bellcam01, R.anim.bellcam09, R.anim.bellcam08,
			R.anim.bellcam05, R.anim.bellcam12, R.anim.bellcam07, R.anim.bellcam10 };
	private static final int[] COLOURS = { Color.BLUE, Color.GREEN, Color.RED, Color.YELLOW,
			Color.MAGENTA, Color.CYAN, Color.WHITE };

	private ActivityController<BellsMain> controller;
	private BellsMain main;
	private ViewGroup container;

	@Before
	public void startMain() {
		controller = Phone.startMain();
		main = controller.get();
		container = main.findViewById(R.id.linearLayout1);
	}

	private ImageView bell(int n) {
		return main.findViewById(BELLS[n]);
	}

	/**
	 * Down time and meta state are both 0. The coordinates are relative to the container because
	 * the event is dispatched to the container itself.
	 */
	private void touch(int action, int x, int y) {
		container.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Aims at the centre of bell n, shifted dx pixels sideways; a bell spanning 100 to 300
	 * horizontally gives x = 200 + dx.
	 */
	private void touchBell(int action, int n, int dx) {
		ImageView b = bell(n);
		touch(action, (b.getLeft() + b.getRight()) / 2 + dx, (b.getTop() + b.getBottom()) / 2);
	}

	@Test
	public void mainScreenShowsSevenColouredBellsOverTheFirstBackground() throws Exception {
		assertEquals(7, container.getChildCount());
		for (int n = 0; n < 7; n++) {
			assertSame(bell(n), container.getChildAt(n));
			Drawable swing = bell(n).getDrawable();
			assertEquals(SWINGS[n], shadowOf(swing).getCreatedFromResId());
			// getCurrent() is the frame being shown, so the tint is checked on what is visible
			// rather than on the animation wrapper.
			assertEquals(new PorterDuffColorFilter(COLOURS[n], PorterDuff.Mode.SRC_ATOP), swing.getCurrent().getColorFilter());
		}
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
		// The first timer tick after start must switch the container's background to the first
		// transition.
		assertSame(ReflectionHelpers.getField(main, "mTransition1"), Phone.nextBackground(main));
	}

	@Test
	public void touchRingsAndSwingsTheBellUnderTheFingerOnce() {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(main, "BellSounds"));
		Drawable resting = bell(2).getDrawable();

		// Index 2 is the third bell, whose sound is g3 and whose tint is red.
		touchBell(MotionEvent.ACTION_DOWN, 2, 0);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.g3).size());
		AnimationDrawable swing = (AnimationDrawable) bell(2).getDrawable();
		assertNotSame(resting, swing);
		assertTrue(swing.isRunning());
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), swing.getCurrent().getColorFilter());

		// A 3-pixel move inside the same bell must not ring it again, while moving onto bell 4
		// rings and swings that bell once.
		touchBell(MotionEvent.ACTION_MOVE, 2, 3);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.g3).size());
		touchBell(MotionEvent.ACTION_MOVE, 4, 0);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.g5).size());
		assertTrue(((AnimationDrawable) bell(4).getDrawable()).isRunning());

		pool.clearPlayed();
		// The point (1, 1) and the top edge halfway across are expected to lie outside every bell,
		// so neither the down nor the move rings anything.
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		touch(MotionEvent.ACTION_MOVE, container.getWidth() / 2, 1);
		for (int sound : SOUNDS)
			assertFalse(pool.wasResourcePlayed(sound));
	}

	@Test
	public void musicLoopsWhileTheScreenShowsAndStopsWhenLeft() {
		MediaPlayer music = ReflectionHelpers.getField(main, "mp");
		assertEquals(R.raw.musicx, shadowOf(music).getSourceResId());
		assertTrue(music.isLooping());
		assertTrue(music.isPlaying());

		// Pausing must release the player, which the shadow reports as state END.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void backgroundsFollowTheSixTransitionsInOrderAndWrapRound() throws Exception {
		// Each pause and resume restarts the timer, yet the backgrounds still step through the
		// transitions in order. n % 6 + 1 maps n = 0..6 to 1, 2, 3, 4, 5, 6, 1, so the seventh
		// change wraps back to the first.
		for (int n = 0; n < 7; n++) {
			if (n > 0)
				controller.pause().resume();
			assertSame(ReflectionHelpers.getField(main, "mTransition" + (n % 6 + 1)), Phone.nextBackground(main));
		}
	}

	@Test
	public void menuOpensHotStuffAndTheMarketAndExits() {
		// The PopupMenu only supplies a real Menu for onCreateOptionsMenu to inflate into. Three
		// of its four items are clicked here, and itemOptions is clicked in BellsOptionsTest.
		Menu menu = new PopupMenu(main, container).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(4, menu.size());

		shadowOf(main).clickMenuItem(R.id.itemHot);
		assertEquals(HotStuff.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.itemMarket);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market item must start a view intent whose data string matches this link exactly,
		// query included.
		assertEquals("https://market.android.com/search?q=SampleStudio&so=1&c=apps", market.getDataString());

		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(R.id.itemExit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void orientationChangeGoesBackToPortrait() {
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;

		// HotStuff is built on its own to check that it too asks for portrait after a landscape
		// change.
		ActivityController<HotStuff> hot = Robolectric.buildActivity(HotStuff.class).setup();
		hot.configurationChange(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hot.get().getRequestedOrientation());

		controller.configurationChange(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
	}

	@Test
	public void leavingClearsTheBellsAndStopsTheTimer() {
		// After the full teardown, no bell's visible frame may keep a colour filter, and the timer
		// field must be null.
		controller.pause().stop().destroy();
		for (int n = 0; n < 7; n++)
			assertNull(bell(n).getDrawable().getCurrent().getColorFilter());
		assertNull(ReflectionHelpers.getField(main, "bgrtimer"));
	}
}
