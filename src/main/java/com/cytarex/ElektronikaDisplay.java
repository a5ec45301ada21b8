package com.cytarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

/**
 * The LCD of the emulated device: 72 segments in a 9 x 8 grid, one column per output group, the
 * first common line in rows 0-3 and the second in rows 4-7. Each segment is a plain rectangle.
 */
public class ElektronikaDisplay {
	// цветовые схемы: фон, сегмент, неактивный сегмент
	private static final int[][] schemes = {
			{ 0xFFB4C0A0, 0xFF1C2418, 0x281C2418 },
			{ 0xFFA8C4E0, 0xFF0C1E48, 0x280C1E48 },
			{ 0xFFE8C888, 0xFF481C08, 0x28481C08 } };
	/**
	 * Segment i sits in column i / 8 and row i % 8, so output o drives segments o * 8 .. o * 8 +
	 * 7. For example, segment 19 is column 2, row 3.
	 */
	private static final int columns = ElektronikaEmu.sizeOutputs;
	private static final int rows = 8;

	// выбранная схема: 0 по умолчанию, 1 и 2 открываются рекордами 50 и 100
	int altScreen = 0;

	private ElektronikaEmu emu;
	/**
	 * Plates are keyed by game index. A game with no plate gets the scheme's plain background
	 * colour.
	 */
	private final SparseArray<Bitmap> plates = new SparseArray<Bitmap>();
	private final Bitmap bitmap;
	private final Canvas canvas;
	private final float[] dots;
	private final RectF[] segments = new RectF[ElektronikaEmu.sizeDisplay];
	private final RectF shadow = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int width;
	private final int height;
	private final float cellWidth;
	private final float cellHeight;
	float shadowX = 0;
	float shadowY = 0;
	/**
	 * This starts true so that the first repaint(false) draws even though nothing has changed yet.
	 */
	private boolean isChanged = true;

	public ElektronikaDisplay(int width, int height) {
		this.width = width;
		this.height = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		// мелкая сетка точек по фону ЖКИ, шаг 4 пикселя
		int dotColumns = (width + 3) / 4;
		// The array holds x, y pairs, two floats per dot, as drawPoints expects.
		dots = new float[dotColumns * ((height + 3) / 4) * 2];
		for (int i = 0; i < dots.length / 2; i++) {
			// Each dot sits one pixel into its 4-pixel cell: at 1, 5, 9 and so on.
			dots[i * 2] = (i % dotColumns) * 4 + 1;
			dots[i * 2 + 1] = (i / dotColumns) * 4 + 1;
		}
		// Float cell sizes let the grid span the bitmap exactly even when the width is not a
		// multiple of the column count.
		cellWidth = (float) width / columns;
		cellHeight = (float) height / rows;
		for (int i = 0; i < ElektronikaEmu.sizeDisplay; i++) {
			segments[i] = new RectF((i / 8) * cellWidth, (i % 8) * cellHeight, (i / 8 + 1) * cellWidth, (i % 8 + 1) * cellHeight);
			// Each side loses 15% of the cell, so the segment keeps 70%. A 10 x 10 cell gives a 7
			// x 7 segment starting 1.5 pixels in.
			segments[i].inset(cellWidth * 0.15f, cellHeight * 0.15f);
		}
	}

	void setEmu(ElektronikaEmu emu) {
		this.emu = emu;
	}

	void setPlateBitmap(int game, Bitmap plate) {
		plates.put(game, plate);
	}

	// x, y от -1 до 1: смещение тени в долях размера сегмента
	void setShadow(float x, float y) {
		shadowX = x;
		shadowY = y;
	}

	/**
	 * Reads the segments from the emulator: the first common line from portOutputs while
	 * regTimerDisplay is 0 (at 1 the register is being refilled, so the last value stays), the
	 * second from portOutputsLatched, and all dark while flagBlank is false.
	 */
	boolean check() {
		boolean changed = false;
		for (int o = 0; o < columns; o++) {
			for (int b = 0; b < 4; b++) {
				// Starting from the stored value keeps the first line's segment as it was while
				// regTimerDisplay is not 0.
				int first = emu.display[o * 8 + b];
				int second = 0;
				if (!emu.flagBlank) {
					first = 0;
				} else {
					if (emu.regTimerDisplay == 0) {
						first = (emu.portOutputs[o] >> b) & 1;
					}
					second = (emu.portOutputsLatched[o] >> b) & 1;
				}
				// This only flags a change when a segment actually differs, so the caller can skip
				// redundant repaints.
				if (emu.display[o * 8 + b] != first || emu.display[o * 8 + 4 + b] != second) {
					emu.display[o * 8 + b] = first;
					emu.display[o * 8 + 4 + b] = second;
					changed = true;
				}
			}
		}
		if (changed) {
			isChanged = true;
			// Rendering here means draw() always copies the latest picture. Both methods are
			// synchronized, so draw() never copies a half-rendered bitmap.
			repaint(false);
		}
		return changed;
	}

	/**
	 * Renders the LCD picture from display[]; without force only when it changed since the last
	 * rendering.
	 */
	synchronized void repaint(boolean force) {
		if (!force && !isChanged) {
			return;
		}
		// The flag is cleared before drawing, not after.
		isChanged = false;
		int[] scheme = schemes[altScreen];
		Bitmap plate = plates.get(emu.gameIndex);
		if (plate != null) {
			// A null source rectangle stretches the whole plate over the whole bitmap.
			canvas.drawBitmap(plate, null, new Rect(0, 0, width, height), null);
		} else {
			canvas.drawColor(scheme[0]);
		}
		if (emu.isShowDots) {
			paint.setColor(scheme[2]);
			canvas.drawPoints(dots, paint);
		}
		// сначала тени всех горящих сегментов, затем сами сегменты поверх них
		if (emu.isShowShadow) {
			// This keeps the lit colour's RGB but caps alpha at 0x50: 0xFF1C2418 becomes
			// 0x501C2418.
			paint.setColor(scheme[1] & 0x50FFFFFF);
			for (int i = 0; i < ElektronikaEmu.sizeDisplay; i++) {
				if (emu.display[i] != 0) {
					shadow.set(segments[i]);
					// At shadowX or shadowY of ±1 the shadow moves 20% of a cell.
					shadow.offset(shadowX * cellWidth * 0.2f, shadowY * cellHeight * 0.2f);
					canvas.drawRect(shadow, paint);
				}
			}
		}
		for (int i = 0; i < ElektronikaEmu.sizeDisplay; i++) {
			if (emu.display[i] != 0 || emu.isShowInactive) {
				paint.setColor(emu.display[i] != 0 ? scheme[1] : scheme[2]);
				canvas.drawRect(segments[i], paint);
			}
		}
	}

	synchronized void draw(Canvas target, float left, float top) {
		target.drawBitmap(bitmap, left, top, null);
	}
}
