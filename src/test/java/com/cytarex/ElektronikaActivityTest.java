/*
 * Exercises ElektronikaActivity the way a user would: keys dispatched to the activity, touches on
 * view buttons, and private fields read by reflection. The emulator runs on its own threads in
 * wall-clock time, so waitMs sleeps and idles the main looper in 10 ms steps, letting messages
 * from those threads run; waitUntil polls a condition on top of that. Preferences written before
 * start() set the starting state, and preferences read after stop() show what was saved. Each test
 * calls start(), and the @After method destroys whatever is still running.
 */
package com.cytarex;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs, worked through ElektronikaActivity as a user does: keys dispatched to the
 * activity, real time passing for the emulator threads, the main looper idled in step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ElektronikaActivityTest {
	private ActivityController<ElektronikaActivity> controller;
	private ElektronikaActivity activity;
	private ElektronikaView view;
	private ElektronikaEmu emu;

	/**
	 * The store that tests seed before start() and inspect after stop().
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void start() {
		// setup() drives the activity through create, start and resume, so its emulator threads
		// are running on return.
		controller = Robolectric.buildActivity(ElektronikaActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.elektronikaView);
		emu = ReflectionHelpers.getField(activity, "elektronikaEmu");
	}

	private void stop() {
		controller.pause().stop().destroy();
		// Cleared so that destroy() does not tear down a stopped activity a second time.
		controller = null;
	}

	@After
	public void destroy() {
		if (controller != null) {
			stop();
		}
	}

	/**
	 * Each pass sleeps 10 ms and then runs main-looper work due within 10 ms, so the looper clock
	 * advances with the wall clock, for example through an 800 ms zoom animation.
	 */
	private static void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Returns false once the time is up, so assertTrue reports the failure; the condition is
	 * checked about every 20 ms.
	 */
	private static boolean waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(20);
		}
		return true;
	}

	private void key(int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
		// Runs whatever the key posted to the main looper before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	private void press(int code) {
		key(ACTION_DOWN, code);
		key(ACTION_UP, code);
	}

	// нажатие с ожиданием конца анимации масштаба
	private void pressAndAnimate(int code) {
		press(code);
		waitMs(800);
	}

	/**
	 * The gap between down and up is real time, so long-press paths in the activity see the hold.
	 */
	private void hold(int code, long ms) {
		key(ACTION_DOWN, code);
		waitMs(ms);
		key(ACTION_UP, code);
	}

	private void touch(int button) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Hits the button centre that the view reports, which already accounts for the menu
			// scale.
			MotionEvent event = MotionEvent.obtain(0, 0, action, view.getButtonScreenX(button), view.getButtonScreenY(button), 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launchRunsTheSavedGameUntilTheLcdLights() {
		prefs().edit().putInt("THIS_GAME", 0).commit();
		start();
		assertNotNull(view);
		assertSame(view, ReflectionHelpers.getField(activity, "elektronikaView"));
		assertEquals(0, emu.gameIndex);
		// Passes once any segment lights, within 5 seconds.
		assertTrue(waitUntil(() -> Arrays.stream(emu.display).sum() > 0, 5000));
	}

	@Test
	public void settingsChosenInTheMenuSurviveANewActivity() {
		start();
		// ENTER is MENU; then 6 and 4 hit SOUND and VIBRO and LEFT is PREV, moving from game 1 to
		// 0 by the keys table of ElektronikaView.
		pressAndAnimate(KEYCODE_ENTER);
		press(KEYCODE_6);
		press(KEYCODE_4);
		press(KEYCODE_DPAD_LEFT);
		stop();
		start();
		assertFalse(emu.isSound);
		assertFalse(emu.isVibration);
		assertTrue(emu.isShowInactive);
		assertEquals(0, emu.gameIndex);
	}

	@Test
	public void gameAStartsTheGameKeysReachTheEmulatorAndTheBestScoreStays() {
		start();
		waitMs(500);
		// Before any game is started, the ROM leaves 15 in RAM 0.
		assertEquals(15, emu.ram[0]);
		hold(KEYCODE_1, 200);
		// скорость игры с нулевого уровня: ОЗУ 0 и 1 равны 1 и 15
		assertTrue(waitUntil(() -> emu.ram[0] == 1 && emu.ram[1] == 15, 3000));
		key(ACTION_DOWN, KEYCODE_Q);
		// Bit 0 of the key entry follows the physical key: set while Q is down and cleared on up.
		assertEquals(1, emu.keyboard[emu.key_leftup] & 1);
		key(ACTION_UP, KEYCODE_Q);
		assertEquals(0, emu.keyboard[emu.key_leftup] & 1);
		key(ACTION_DOWN, KEYCODE_SEMICOLON);
		assertEquals(1, emu.keyboard[emu.key_rightdown] & 1);
		key(ACTION_UP, KEYCODE_SEMICOLON);

		// the ROM keeps its record in RAM: entering the menu stores it, a lower one is ignored
		emu.setHiScoreA(40);
		// The record of 40 set in RAM for game 1 is copied into hiScoresA[1] when the menu opens.
		pressAndAnimate(KEYCODE_ENTER);
		assertEquals(40, emu.hiScoresA[1]);
		emu.setHiScoreA(30);
		// Changing game rereads the records, and the lower 30 must not replace the stored 40.
		press(KEYCODE_DPAD_RIGHT);
		assertEquals(40, emu.hiScoresA[1]);
	}

	@Test
	public void menuRoundTripHoldsTheGameAndPlaysOnlyOpenGames() {
		start();
		AudioTrack audioTrack = ReflectionHelpers.getField(activity, "audioTrack");
		pressAndAnimate(KEYCODE_ENTER);
		assertTrue(view.isMenu);
		assertEquals(0, emu.portClear);
		// In the menu the game is held (portClear 0) and audio is paused.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, audioTrack.getPlayState());
		press(KEYCODE_DPAD_RIGHT);
		press(KEYCODE_DPAD_RIGHT);
		// Two steps right from game 1 reach game 3, which is locked, so ENTER leaves the menu
		// open.
		assertEquals(3, emu.gameIndex);
		assertEquals(0, emu.gameOpened[3]);
		pressAndAnimate(KEYCODE_ENTER);
		assertTrue(view.isMenu);
		press(KEYCODE_DPAD_LEFT);
		press(KEYCODE_DPAD_LEFT);
		assertEquals(1, emu.gameIndex);
		pressAndAnimate(KEYCODE_ENTER);
		assertFalse(view.isMenu);
		assertEquals(1, emu.portClear);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audioTrack.getPlayState());
	}

	@Test
	public void holdingTimeSetsTheClockToTheTimeOfDay() {
		start();
		hold(KEYCODE_3, 3000);
		waitMs(100);
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		int expected = (now.hour % 12) * 3600 + now.minute * 60 + now.second;
		int[] ram = emu.ram;
		// Rebuilds seconds since 12 o'clock from the clock digits in RAM 36-41, with the hour tens
		// in bit 0 of RAM 36; at 14:05:30 the expected value is 2*3600 + 300 + 30 = 7530.
		int clock = (((ram[36] & 1) * 10 + ram[37]) % 12) * 3600 + (ram[38] * 10 + ram[39]) * 60 + ram[40] * 10 + ram[41];
		// Distance around a 12-hour dial: clock 43198 against expected 2 gives 43196, folded to 4,
		// within the 5-second margin.
		int difference = Math.abs(clock - expected) % 43200;
		assertTrue("clock " + clock + " expected " + expected, Math.min(difference, 43200 - difference) <= 5);
		// Bit 1 of RAM 36 must be set exactly in the afternoon.
		assertEquals(now.hour > 11 ? 2 : 0, ram[36] & 2);
	}

	@Test
	public void holdingGameAWithARecordOf200StartsAtALevel() {
		start();
		waitMs(500);
		// the ROM keeps its record in RAM 32-34; its start-up clears it, so it is set once running
		emu.setHiScoreA(250);
		hold(KEYCODE_1, 3000);
		// A 3-second GAME A hold with a record of 250 starts at level 2, with speed RAM 1 at 11
		// rather than the 15 seen from level zero.
		assertEquals(2, emu.ram[64]);
		assertEquals(1, emu.ram[0]);
		assertEquals(11, emu.ram[1]);
	}

	@Test
	public void menuSwitchesFlipAreSavedAndAlternateScreensNeedRecords() {
		// Records of 60 for game 1 and 150 for game 0 decide which alternate screens may be chosen
		// below.
		prefs().edit().putInt("HISCORE_A1", 60).putInt("HISCORE_A0", 150).commit();
		start();
		pressAndAnimate(KEYCODE_ENTER);
		press(KEYCODE_6);
		press(KEYCODE_4);
		press(KEYCODE_5);
		assertFalse(emu.isSound);
		assertFalse(emu.isVibration);
		assertFalse(emu.isShowInactive || emu.isShowDots || emu.isShowShadow);
		for (String key : new String[] { "SOUND", "VIBRATION", "INACTIVE", "DOTS", "SHADOW" }) {
			assertFalse(key, prefs().getBoolean(key, true));
		}

		ElektronikaDisplay display = view.elektronikaDisplay;
		// 3 is SCREEN 2, which needs 100 and is refused with 60; 2 is SCREEN 1, which needs 50 and
		// is accepted.
		press(KEYCODE_3);
		assertEquals(0, display.altScreen);
		press(KEYCODE_2);
		assertEquals(1, display.altScreen);
		press(KEYCODE_DPAD_LEFT);
		// After PREV, game 0 has 150, so SCREEN 2 is accepted; 1 then returns to screen 0.
		press(KEYCODE_3);
		assertEquals(2, display.altScreen);
		press(KEYCODE_1);
		assertEquals(0, display.altScreen);
		press(KEYCODE_DPAD_RIGHT);
		press(KEYCODE_DPAD_RIGHT);
		// Game 2 has no seeded record, so SCREEN 1 is refused.
		press(KEYCODE_2);
		assertEquals(0, display.altScreen);
	}

	@Test
	public void aclResetsOnAPressAndRestoresDefaultsOnAHold() {
		prefs().edit().putBoolean("SOUND", false).putBoolean("VIBRATION", false).putBoolean("IM", true)
				.putInt("THIS_GAME", 0).commit();
		start();
		waitMs(300);
		key(ACTION_DOWN, KEYCODE_5);
		assertEquals(0, emu.portClear);
		// While ACL is held, the emulator is held with its program counter at 960; release lets it
		// run while keeping the settings.
		assertEquals(960, emu.regPc);
		key(ACTION_UP, KEYCODE_5);
		assertEquals(1, emu.portClear);
		assertFalse(emu.isSound);
		assertEquals(0, emu.gameIndex);

		// A 5-second hold restores the defaults: sound and vibration on, the IM hint shown again,
		// game 1, and the restored sound setting saved.
		hold(KEYCODE_5, 5000);
		assertTrue(emu.isSound);
		assertTrue(emu.isVibration);
		assertFalse(view.isIMPressed);
		assertEquals(1, emu.gameIndex);
		assertEquals(1, emu.portClear);
		assertTrue(prefs().getBoolean("SOUND", false));
	}

	@Test
	public void beepsReachTheAudioTrackOnlyWithSoundOn() {
		AtomicInteger writes = new AtomicInteger();
		AtomicInteger beeps = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.incrementAndGet();
			for (byte sample : data) {
				// Counts samples of this value in every buffer written to the audio track.
				if (sample == (byte) 0xC0) {
					beeps.incrementAndGet();
				}
			}
		});
		start();
		hold(KEYCODE_1, 200);
		assertTrue(waitUntil(() -> beeps.get() > 0, 3000));
		stop();

		prefs().edit().putBoolean("SOUND", false).commit();
		writes.set(0);
		start();
		hold(KEYCODE_1, 200);
		waitMs(1500);
		// With sound off, nothing at all is written to the track.
		assertEquals(0, writes.get());
	}

	@Test
	public void aLongPressVibratesOnlyWithVibrationOn() {
		prefs().edit().putBoolean("VIBRATION", false).commit();
		start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		hold(KEYCODE_3, 3000);
		// The 3-second TIME hold must not vibrate while vibration is off.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		pressAndAnimate(KEYCODE_ENTER);
		press(KEYCODE_4);
		pressAndAnimate(KEYCODE_ENTER);
		hold(KEYCODE_3, 3000);
		// After VIBRO is switched on in the menu, the same hold vibrates for the 300 ms long
		// pulse.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void menuButtonAndLinkOpenStorePages() {
		start();
		pressAndAnimate(KEYCODE_ENTER);
		// Button 11 in the menu is FULL; it and LINK (key 7) must open two different store pages.
		touch(11);
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, full.getAction());
		assertEquals("com.android.vending", full.getPackage());
		assertNotNull(full.getData().getQueryParameter("id"));
		press(KEYCODE_7);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", link.getPackage());
		assertNotEquals(full.getData(), link.getData());
	}

	@Test
	public void zoomAndBackStepOutToTheMenuAndTheTaskMovesBack() {
		start();
		// Up is ZOOM, which zooms into the LCD; the first BACK only zooms out, the second opens
		// the menu and the third moves the task back.
		pressAndAnimate(KEYCODE_DPAD_UP);
		assertTrue(view.isScaledIn);
		assertTrue(view.isScreenPressed);
		pressAndAnimate(KEYCODE_BACK);
		assertFalse(view.isScaledIn);
		assertFalse(view.isMenu);
		pressAndAnimate(KEYCODE_BACK);
		assertTrue(view.isMenu);
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		press(KEYCODE_BACK);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void gravityMovesTheShadowPastASmallChange() {
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		// Registered before start() so the activity finds the sensor.
		shadowOf(sensorManager).addSensor(gravity);
		start();
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] { 3f, 4f, 0f }).build());
		// Gravity (3, 4) has length 5, so the shadow is the negated unit vector (-0.8, -0.6).
		assertEquals(-0.8f, view.elektronikaDisplay.shadowX, 1e-4f);
		assertEquals(-0.6f, view.elektronikaDisplay.shadowY, 1e-4f);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] { 3.1f, 4f, 0f }).build());
		// Moving to (3.1, 4) would give y = -0.79, but this small change is ignored and y stays
		// -0.6.
		assertEquals(-0.6f, view.elektronikaDisplay.shadowY, 1e-4f);
	}

	@Test
	public void anOpenedKeyboardShowsTheKeys() {
		start();
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		// An opened hardware keyboard turns on the key labels drawn above the buttons; hiding it
		// turns them off.
		controller.configurationChange(configuration);
		assertTrue(view.isKeyboard);
		configuration = new Configuration(configuration);
		configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		controller.configurationChange(configuration);
		assertFalse(view.isKeyboard);
	}

	@Test
	public void aScoreOf25OpensOnlyTheDemoGames() {
		for (int i = 0; i < 3; i++) {
			// Zero records for games 0-2, so only the score set below can open games.
			prefs().edit().putInt("HISCORE_A" + i, 0).putInt("HISCORE_B" + i, 0).commit();
		}
		start();
		assertEquals(0, emu.gameOpened[2]);
		// the ROM records a score of 25 in its RAM
		emu.setHiScoreA(25);
		// A score of 25 opens game 2 and starts the expanding ring around MENU.
		assertTrue(waitUntil(() -> emu.gameOpened[2] == 1, 2000));
		assertEquals(1, emu.gameOpened[0]);
		waitMs(100);
		assertTrue(view.isNextGame || view.nextGameRad > 0);

		hold(KEYCODE_4, 5000);
		pressAndAnimate(KEYCODE_ENTER);
		press(KEYCODE_DPAD_RIGHT);
		pressAndAnimate(KEYCODE_ENTER);
		// Game 2 is played after choosing it in the menu; its own 25 must open none of the later
		// games.
		assertEquals(2, emu.gameIndex);
		emu.setHiScoreA(25);
		waitMs(500);
		for (int i = 3; i < emu.gameCount; i++) {
			assertEquals(0, emu.gameOpened[i]);
		}
	}

	@Test
	public void pauseHoldsTheGameAndSavesAndResumeReleasesIt() {
		start();
		emu.setHiScoreA(40);
		controller.pause();
		// Pausing holds the game and saves the record to preferences at once; resuming releases
		// it.
		assertEquals(0, emu.portClear);
		assertEquals(40, prefs().getInt("HISCORE_A1", -1));
		controller.resume();
		assertEquals(1, emu.portClear);
		stop();
		for (String name : new String[] { "gameThread", "audioThread", "screenThread" }) {
			Thread thread = ReflectionHelpers.getField(activity, name);
			// After destroy, each of the three worker threads must end within 2 seconds.
			assertTrue(name, waitUntil(() -> !thread.isAlive(), 2000));
		}
	}
}
