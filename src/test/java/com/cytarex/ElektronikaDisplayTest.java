/*
 * Runs a real ElektronikaEmu with its default game and checks the segment state that
 * ElektronikaDisplay.check derives, either by stepping the emulator or by setting its ports
 * directly. A 90x80 display is enough because only emu.display and the return value of check are
 * asserted.
 */
package com.cytarex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The LCD on a real ElektronikaEmu running the ROM of game 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ElektronikaDisplayTest {
	private ElektronikaEmu emu;
	private ElektronikaDisplay display;

	@Before
	public void setUp() {
		emu = new ElektronikaEmu();
		emu.start();
		display = new ElektronikaDisplay(90, 80);
		display.setEmu(emu);
	}

	// одна секунда эмуляции с проверкой экрана 256 раз, как у потока экрана
	private int runSecond() {
		int changes = 0;
		// 16384 steps, checked whenever timer bit 7 is set, counting the checks that found a
		// change.
		for (int i = 0; i < 16384; i++) {
			emu.next();
			if (emu.checkTimerBit(7) && display.check()) {
				changes++;
			}
		}
		return changes;
	}

	@Test
	public void theLcdFollowsTheGameAndStaysDarkWhileBlank() {
		// Nothing has run yet, so there is nothing to update.
		assertFalse(display.check());
		runSecond();
		// Holding GAME A for a second starts a game so that the picture keeps changing.
		emu.keyboard[emu.key_gamea] = 3;
		runSecond();
		emu.keyboard[emu.key_gamea] = 0;
		Set<String> pictures = new HashSet<String>();
		int changes = 0;
		for (int second = 0; second < 3; second++) {
			changes += runSecond();
			pictures.add(Arrays.toString(emu.display));
		}
		assertTrue(changes > 0);
		assertTrue(pictures.size() > 1);
		assertTrue(Arrays.stream(emu.display).sum() > 0);

		emu.flagBlank = false;
		// With flagBlank false every segment goes dark once; the next check finds nothing new.
		assertTrue(display.check());
		assertEquals(0, Arrays.stream(emu.display).sum());
		assertFalse(display.check());
	}

	@Test
	public void theFirstCommonKeepsItsSegmentsWhileTheRegisterRefills() {
		emu.flagBlank = true;
		emu.regTimerDisplay = 0;
		emu.portOutputs[2] = 0b0101;
		emu.portOutputsLatched[2] = 0b1000;
		assertTrue(display.check());
		emu.regTimerDisplay = 1;
		emu.portOutputs[2] = 0b1010;
		// With regTimerDisplay at 1 the new portOutputs value is ignored and the latched port is
		// unchanged, so nothing changes.
		assertFalse(display.check());
		emu.portOutputsLatched[2] = 0b0011;
		assertTrue(display.check());
		// Column 2 is display[16..23]: rows 0-3 keep 0b0101 as 1,0,1,0, and rows 4-7 take 0b0011
		// as 1,1,0,0.
		assertArrayEquals(new int[] { 1, 0, 1, 0, 1, 1, 0, 0 }, Arrays.copyOfRange(emu.display, 16, 24));
	}
}
