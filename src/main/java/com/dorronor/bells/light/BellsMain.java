/*
 * Plays a set of seven bells that swing and ring on touch or when the device is shaken. Touching a
 * bell, or sliding a finger onto a new one, swings it at full strength and plays its sound from a
 * SoundPool. Accelerometer readings become a smoothed change value, which maps to an intensity
 * from 0 to 3. At intensity 0 or more, every bell swings in shuffled order and a 100 ms timer
 * rings them one by one; the shared views, v_id and playend fields coordinate that sweep across
 * threads. A second timer posts handler messages that cycle the background through six
 * transitions, and onResume reads preferences to enable shaking and looping music.
 */
package com.dorronor.bells.light;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BellsMain extends Activity {

	// Binding a sounds
	private SoundPool BellSounds;
	/**
	 * Sound ids from SoundPool.load; the index comes from getSoundId, which yields 0 to 6 for the
	 * seven bells.
	 */
	private int[] asoundmap = new int[14];

	// messages
	private static final int MESS_CHANGEBGR = 0;
	private static final int MESS_SOUND = 1;
	private static final int MESS_TEXT = 2;
	/**
	 * Index of the next background transition, kept in 0..5 by the handler's wrap check.
	 */
	private int bgrcount = 0;
	/**
	 * Built in onResume and cancelled in onPause, because a cancelled Timer cannot be scheduled
	 * again.
	 */
	private Timer bgrtimer = null;

	// views
	protected int oldviewid = -1;
	/**
	 * Bell view ids in shuffled order; the sweep timer rings views[v_id] on each tick.
	 */
	private int[] views = new int[7];

	// vars
	private volatile int v_id = 0;
	/**
	 * True while no sweep is running; a new shuffle and a new sweep start only then.
	 */
	private volatile boolean playend = true;

	// handler
	private Handler handler;

	// sensor's
	private SensorManager mSensorManager;
	/**
	 * Smoothed change in acceleration magnitude that drives the intensity thresholds.
	 */
	private float mAccel;
	private float mAccelCurrent;
	/**
	 * Seeded with standard gravity in onCreate, so a device at rest gives a first delta near zero.
	 */
	private float mAccelLast;
	
	// player
	private MediaPlayer mp = null;

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {

			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];

			// smoothed change of the acceleration magnitude
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// Decays the old value by 10% and adds the new change: from 0, a jump of 1.0 gives
			// 1.0, and a following still reading gives 0.9.
			mAccel = mAccel * 0.9f + delta;
			// Called directly on every sample so the intensity check and animation run per
			// reading, not only when accuracy changes.
			onAccuracyChanged(se.sensor, se.accuracy);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

			// Maps mAccel to an intensity, -1 meaning too weak: for example, 1.5 gives 1 and 2.5
			// gives 3.
			int intensiv = -1;

			if (mAccel > 0.8) {
				intensiv = 0;
				if (mAccel > 1.2) {
					intensiv = 1;
					if (mAccel > 1.8) {
						intensiv = 2;
						if (mAccel > 2.3) {
							intensiv = 3;
						}
					}
				}
			}

			List<Integer> list = new ArrayList<Integer>();
			list.add(R.id.bellView1);
			list.add(R.id.bellView2);
			list.add(R.id.bellView3);
			list.add(R.id.bellView4);
			list.add(R.id.bellView5);
			list.add(R.id.bellView6);
			list.add(R.id.bellView7);

			// Shuffling decides the order in which bells animate here and in which PlayAllSounds
			// rings them, since the timer reads views by index; a running sweep keeps its order.
			Collections.shuffle(list);

			Integer[] res = list.toArray(new Integer[list.size()]);

			if (playend)
				for (int i = 0; i < res.length; i++)
					views[i] = res[i];

			list.clear();

			// RunAnimation ignores -1, so the bells move only when the threshold is passed.
			for (int i = 0; i < res.length; i++)
				RunAnimation(views[i], intensiv);

			if (intensiv != -1) {
				if (playend) {
					// sound
					playend = false;
					v_id = 0;
					PlayAllSounds(intensiv);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Lets the hardware volume keys adjust the music stream that the SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Resources res = getApplication().getResources();

		// Sound pool
		BellSounds = new SoundPool(21, AudioManager.STREAM_MUSIC, 0);

		asoundmap[0] = BellSounds.load(getApplicationContext(), R.raw.g1, 1);
		asoundmap[1] = BellSounds.load(getApplicationContext(), R.raw.g2, 1);
		asoundmap[2] = BellSounds.load(getApplicationContext(), R.raw.g3, 1);
		asoundmap[3] = BellSounds.load(getApplicationContext(), R.raw.g4, 1);
		asoundmap[4] = BellSounds.load(getApplicationContext(), R.raw.g5, 1);
		asoundmap[5] = BellSounds.load(getApplicationContext(), R.raw.g6, 1);
		asoundmap[6] = BellSounds.load(getApplicationContext(), R.raw.g7, 1);

		asoundmap[7] = BellSounds.load(getApplicationContext(), R.raw.g1, 1);
		asoundmap[8] = BellSounds.load(getApplicationContext(), R.raw.g2, 1);
		asoundmap[9] = BellSounds.load(getApplicationContext(), R.raw.g3, 1);
		asoundmap[10] = BellSounds.load(getApplicationContext(), R.raw.g4, 1);
		asoundmap[11] = BellSounds.load(getApplicationContext(), R.raw.g5, 1);
		asoundmap[12] = BellSounds.load(getApplicationContext(), R.raw.g6, 1);
		asoundmap[13] = BellSounds.load(getApplicationContext(), R.raw.g7, 1);

		// Six background transitions shown in turn by the handler.
		mTransition1 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition);
		mTransition2 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition1);
		mTransition3 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition2);
		mTransition4 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition3);
		mTransition5 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition4);
		mTransition6 = (TransitionDrawable) res
				.getDrawable(R.drawable.transition5);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		// Bell container: background transitions and touch input
		final LinearLayout vg = (LinearLayout) findViewById(R.id.linearLayout1);

		// Created on the main thread, so handleMessage runs there; timer threads only post
		// messages and never touch views.
		handler = new Handler() {
			public void handleMessage(final Message msg) {

				switch (msg.what) {
				case MESS_CHANGEBGR:
					// Wraps after the sixth transition: the seventh message shows mTransition1
					// again.
					if (bgrcount == 6)
						bgrcount = 0;
					switch (bgrcount) {
					case 0:
						vg.setBackgroundDrawable(mTransition1);
						// Fades from the transition's first layer to its second over 500 ms.
						mTransition1.startTransition(500);
						break;
					case 1:
						vg.setBackgroundDrawable(mTransition2);
						mTransition2.startTransition(500);
						break;
					case 2:
						vg.setBackgroundDrawable(mTransition3);
						mTransition3.startTransition(500);
						break;
					case 3:
						vg.setBackgroundDrawable(mTransition4);
						mTransition4.startTransition(500);
						break;
					case 4:
						vg.setBackgroundDrawable(mTransition5);
						mTransition5.startTransition(500);
						break;
					case 5:
						vg.setBackgroundDrawable(mTransition6);
						mTransition6.startTransition(500);
						break;
					}
					bgrcount++;
					break;
				}
				super.handleMessage(msg);
			}
		};

		vg.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				boolean res_event = false;

				int action = event.getAction();
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Masking strips the pointer-index bits so multi-touch actions still match these
				// cases.
				switch (action & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN: {

					// Searches the bell container for the child under the finger; a point outside
					// every child yields -1.
					int view_id = FindChildAtXY((ViewGroup) v, x, y);
					oldviewid = view_id;

					// A point that does not fall on an image child is consumed without ringing
					// anything.
					if (!(findViewById(view_id) instanceof ImageView))
						res_event = true;
					else {
						// Touches always swing and ring at the strongest level.
						RunAnimation(view_id, 3);
						PlaySound(view_id);
						res_event = true;
					}
				}
					break;

				case MotionEvent.ACTION_MOVE: {

					int view_id = FindChildAtXY((ViewGroup) v, x, y);

					if (!(findViewById(view_id) instanceof ImageView))
						res_event = true;
					else {
						// Sliding within the same bell does not retrigger it.
						if (oldviewid != view_id) {

							oldviewid = view_id;
							RunAnimation(view_id, 3);
							PlaySound(view_id);
						}

						res_event = true;
					}
				}
					break;

				case MotionEvent.ACTION_UP: {

				}
					break;

				}

				// Only down and move are consumed; up returns false.
				return res_event;

			}
		});

	}

	protected void onStart() {

		super.onStart();

		// Sets each bell's idle animation and tint; these animations are the ones getCameraBellRes
		// returns for intensities 2 and 3.
		InitBell(R.id.bellView1, R.anim.bellcam01, Color.BLUE);
		InitBell(R.id.bellView2, R.anim.bellcam09, Color.GREEN);
		InitBell(R.id.bellView3, R.anim.bellcam08, Color.RED);
		InitBell(R.id.bellView4, R.anim.bellcam05, Color.YELLOW);
		InitBell(R.id.bellView5, R.anim.bellcam12, Color.MAGENTA);
		InitBell(R.id.bellView6, R.anim.bellcam07, Color.CYAN);
		InitBell(R.id.bellView7, R.anim.bellcam10, Color.WHITE);

	}

	protected void onResume() {

		super.onResume();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Both preferences count as enabled when they are not set.
		if(prefs.getBoolean(getString(R.string.pr_enable_shaker), true))
		{
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST);
		}

		if(prefs.getBoolean(getString(R.string.pr_enable_music), true))
		{
			// A new looping player is created on each resume and released in onPause.
			mp = MediaPlayer.create(this, R.raw.musicx);
			mp.setLooping(true);
			mp.start();
		}else
			mp = null;
		
		bgrtimer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MESS_CHANGEBGR;
				handler.sendMessage(msg);
			}
		};
		// Changes the background at once, then every 10 seconds.
		bgrtimer.schedule(tt, 0, 10000);

	}

	protected void onPause() {

		super.onPause();

		// Stops shake handling while the activity is not in front.
		mSensorManager.unregisterListener(mSensorListener);
		bgrtimer.cancel();

		if (mp != null)
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}

	}

	protected void onStop() {

		super.onStop();
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Asks for portrait whenever a configuration change reaches the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void onDestroy() {

		super.onDestroy();

		BellSounds.release();
		if(mp!=null)
			mp.release();
		
		if (bgrtimer != null) {
			bgrtimer.cancel();
			bgrtimer.purge();
		}
		bgrtimer = null;

		// Returns each transition to its first layer.
		mTransition1.resetTransition();
		mTransition2.resetTransition();
		mTransition3.resetTransition();
		mTransition4.resetTransition();
		mTransition5.resetTransition();
		mTransition6.resetTransition();

		LinearLayout vg = (LinearLayout) findViewById(R.id.linearLayout1);

		// Removes the tint and any view animation from each bell image.
		for (int j = 0; j < vg.getChildCount(); j++) {
			if (vg.getChildAt(j) instanceof ImageView) {
				ImageView i = (ImageView) vg.getChildAt(j);
				Drawable d = i.getDrawable();
				d.clearColorFilter();
				i.clearAnimation();
			}
		}

		// Drops background changes that were posted before the timer was cancelled.
		handler.removeMessages(MESS_CHANGEBGR);
		
	}

	// Options Menu
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = false;

		switch (item.getItemId()) {
		case R.id.itemExit:
			finish();
			res = true;
			break;
		case R.id.itemHot:
			Intent hotstuff = new Intent();
			hotstuff.setClass(this, HotStuff.class);
			startActivity(hotstuff);
			res = true;
			break;
		case R.id.itemOptions:
			Intent options = new Intent();
			options.setClass(this, BellsOptions.class);
			startActivity(options);
			res = true;
			break;
		case R.id.itemMarket:

			Intent market = new Intent(Intent.ACTION_VIEW);
			market.setData(Uri
					.parse("https://market.android.com/search?q=SampleStudio&so=1&c=apps"));
			startActivity(market);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	private void InitBell(int id, int anim_id, int color) {
		// The view's colour filter tints each swing that RunAnimation later puts in.
		ImageView i = (ImageView) findViewById(id);
		i.setImageResource(anim_id);
		i.setColorFilter(color);
	}

	/**
	 * Maps a bell view id to its sound index 0..6; any other id gives -1.
	 */
	private int getSoundId(int bellid) {

		int soundid = -1;
		switch (bellid) {
		case R.id.bellView1:
			soundid = 0;
			break;
		case R.id.bellView2:
			soundid = 1;
			break;
		case R.id.bellView4:
			soundid = 3;
			break;
		case R.id.bellView3:
			soundid = 2;
			break;
		case R.id.bellView6:
			soundid = 5;
			break;
		case R.id.bellView7:
			soundid = 6;
			break;
		case R.id.bellView5:
			soundid = 4;
			break;
		}
		return soundid;
	}

	/**
	 * Chooses a swing animation per bell: intensities 0 and 1 pick the _s1 variant, and others
	 * pick the idle one. For example, bellView3 at intensity 1 gives bellcam08_s1.
	 */
	private int getCameraBellRes(int camerapos, int intensiv) {

		int imageres = -1;

		switch (camerapos) {
		case R.id.bellView1:
			imageres = R.anim.bellcam01;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam01_s1;

			break;
		case R.id.bellView2:
			imageres = R.anim.bellcam09;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam09_s1;
			break;
		case R.id.bellView4:
			imageres = R.anim.bellcam05;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam05_s1;
			break;
		case R.id.bellView3:
			imageres = R.anim.bellcam08;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam08_s1;
			break;
		case R.id.bellView6:
			imageres = R.anim.bellcam07;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam07_s1;
			break;
		case R.id.bellView7:
			imageres = R.anim.bellcam10;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam10_s1;
			break;
		case R.id.bellView5:
			imageres = R.anim.bellcam12;
			if (intensiv == 0 || intensiv == 1)
				imageres = R.anim.bellcam12_s1;
			break;

		}

		return imageres;
	}

	/**
	 * An intensity of -1 means no movement. Stopping before starting restarts a swing that is
	 * still running from its first frame, and one-shot keeps it from looping.
	 */
	private void RunAnimation(int id, int intensiv) {

		if (intensiv != -1) {
			ImageView i = (ImageView) findViewById(id);
			i.setImageResource(getCameraBellRes(id, intensiv));

			final AnimationDrawable a = (AnimationDrawable) i.getDrawable();
			a.setOneShot(true);
			a.stop();
			a.start();
		}

	}

	/**
	 * Rings one bell per 100 ms tick in views order, at 0, 100 … 600 ms, using volume 0.2, 0.4,
	 * 0.7 or 1 for intensities 0 to 3. It runs on its own timer thread and cancels that timer
	 * after index 6, resetting v_id and setting playend.
	 */
	public void PlayAllSounds(final int intensiv) {

		final Timer timer1 = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {

				switch (intensiv) {
				case 0:
					BellSounds.play(
							asoundmap[getSoundId(views[v_id])],
							0.2f, 0.2f, 0, 0, 1);
					break;
				case 1:
					BellSounds.play(
							asoundmap[getSoundId(views[v_id])],
							0.4f, 0.4f, 0, 0, 1);
					break;
				case 2:
					BellSounds.play(
							asoundmap[getSoundId(views[v_id])],
							0.7f, 0.7f, 0, 0, 1);
					break;
				default:
					BellSounds.play(
							asoundmap[getSoundId(views[v_id])],
							1, 1, 0, 0, 1);
					break;

				}

				if (v_id == views.length - 1) {
					v_id = 0;
					playend = true;
					timer1.cancel();
				} else {
					playend = false;
					v_id++;
				}
			}
		};

		timer1.schedule(tt, 0, 100);
	}

	public void PlaySound(int bellid) {
		// Touched bells play at priority 1, above the sweep's 0, which matters when SoundPool must
		// stop a stream to make room.
		BellSounds.play(asoundmap[getSoundId(bellid)], 1, 1, 1, 0, 1);
	}

	/**
	 * Takes coordinates relative to ll and checks each child's bounds, edges included; the first
	 * match wins. If the matching child is itself a ViewGroup, the point is shifted into it (child
	 * left 100, x 130 gives ix 30) and the search continues there. An empty group gives -1.
	 */
	public int FindChildAtXY(final ViewGroup ll, final int x, final int y) {

		int res = -1;
		View viewChild = null;

		// Get a child view in the sub-tree(s).
		for (int i = 0; i <= ll.getChildCount() - 1; i++) {

			viewChild = ll.getChildAt(i);

			boolean okX = (x >= viewChild.getLeft())
					& (x <= viewChild.getRight());
			boolean okY = (y >= viewChild.getTop())
					& (y <= viewChild.getBottom());
			if (okX & okY) {
				res = viewChild.getId();
				break;
			}
		}

		if (viewChild != null) {
			if (viewChild instanceof ViewGroup) {
				int ix = x - viewChild.getLeft();
				int iy = y - viewChild.getTop();

				res = FindChildAtXY((ViewGroup) viewChild, ix, iy);
			}

		} else
			res = -1;

		return res;
	}

	/**
	 * Loaded in onCreate, shown in order by the handler and reset in onDestroy.
	 */
	private TransitionDrawable mTransition1;
	private TransitionDrawable mTransition2;
	private TransitionDrawable mTransition3;
	private TransitionDrawable mTransition4;
	private TransitionDrawable mTransition5;
	private TransitionDrawable mTransition6;

}
