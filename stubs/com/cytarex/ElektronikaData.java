package com.cytarex;

import java.util.Arrays;

/**
 * Stand-in for the firmware images of ROMs 1 to 5 (games 2, 3, 4, 26 and 27). The images of those
 * pocket devices are not part of this project and cannot be had, so each one here is blank: every
 * entry is 0xFF, which the complemented storage turns into 0x00 no-ops, and the LCD stays dark.
 */
public class ElektronikaData {
	public static final int[][] m_ROMs = new int[5][ElektronikaEmu.sizeROM];

	static {
		for (int[] rom : m_ROMs) {
			Arrays.fill(rom, ElektronikaEmu.b_FF);
		}
	}
}
