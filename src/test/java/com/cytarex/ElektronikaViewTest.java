/*
 * Tests ElektronikaView alone: it is sized to 800x480 and given a main-looper handler that records
 * each message's what and arg2 once the looper idles. Touches are aimed at the coordinates the
 * view reports for a button, so they follow the menu scaling.
 */
package com.cytarex;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's buttons, as the activity hands the view its handler and the emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class ElektronikaViewTest {
	private final List<int[]> messages = new ArrayList<int[]>();
	private ElektronikaEmu emu;
	private ElektronikaView view;

	@Before
	public void setUp() {
		emu = new ElektronikaEmu();
		view = new ElektronikaView(RuntimeEnvironment.getApplication(), null);
		view.initialize(800, 480);
		// Layout gives getWidth and getHeight the screen size, which toScreen uses as the scaling
		// centre.
		view.layout(0, 0, 800, 480);
		view.setParentMessageHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(new int[] { msg.what, msg.arg2 });
			}
		});
		view.setEmu(emu);
	}

	private void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		ShadowLooper.idleMainLooper();
	}

	private void touch(int action, int button) {
		touch(action, view.getButtonScreenX(button), view.getButtonScreenY(button));
	}

	@Test
	public void pressesReachTheEmulatorAndTheHandlerOncePerPress() {
		touch(ACTION_DOWN, 6);
		assertEquals(3, emu.keyboard[emu.key_gamea]);
		// A second down on the held button is ignored, so only one press message exists.
		touch(ACTION_DOWN, 6);
		assertEquals(1, messages.size());
		assertArrayEquals(new int[] { 0x7006, 1 }, messages.get(0));
		touch(ACTION_UP, 6);
		assertEquals(0, emu.keyboard[emu.key_gamea] & 1);
		assertArrayEquals(new int[] { 0x7006, 0 }, messages.get(1));

		view.isMenu = true;
		emu.keyboard[emu.key_gamea] = 0;
		touch(ACTION_DOWN, 6);
		// In the menu a press no longer sets the key but still sends its message.
		assertEquals(0, emu.keyboard[emu.key_gamea]);
		assertArrayEquals(new int[] { 0x7006, 1 }, messages.get(2));
		// (0, 0) lies outside every button, so no message is added.
		touch(ACTION_DOWN, 0, 0);
		assertEquals(3, messages.size());
	}

	@Test
	public void theScaledMenuMovesTheButtonsAndTheirTouches() {
		int x = view.getButtonScreenX(4);
		int y = view.getButtonScreenY(4);
		view.isScaledOut = true;
		// Button 4 at (656, 72) moves toward (400, 240), giving (558, 136).
		assertEquals(Math.round(400 + (x - 400) * 0.61803398875f), view.getButtonScreenX(4));
		assertEquals(Math.round(240 + (y - 240) * 0.61803398875f), view.getButtonScreenY(4));
		touch(ACTION_DOWN, 4);
		assertArrayEquals(new int[] { 0x7004, 1 }, messages.get(0));
	}

	@Test
	public void gameStepsWrapAround() {
		view.gameChange(0);
		// Both directions wrap: back from 0 reaches the last game, and forward from the last
		// returns to 0.
		view.gameChange(false);
		assertEquals(emu.gameCount - 1, emu.gameIndex);
		view.gameChange(true);
		assertEquals(0, emu.gameIndex);
	}
}
