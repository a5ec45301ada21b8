/*
 * Draws the device body, the LCD bitmap and 15 round buttons, and turns touches into button
 * presses. A touch is matched to a button through the same scaled positions that onDraw uses, then
 * press and release track isPressed, set or clear bits in emu.keyboard, vibrate and post one
 * handler message each. initialize must run before setEmu, because setEmu hands the emulator to
 * the display that initialize creates; setEmu and setParentMessageHandler must both run before the
 * first touch. In menu mode the buttons change labels and colours, and gameChange resets the
 * emulator and refreshes the text lines drawn over the LCD.
 */
package com.cytarex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * The device: its body, the LCD area in the middle and the 15 buttons around it. A press of
 * button i sends what = 0x7000 + i with arg2 = 1 to the activity's handler, its release arg2 = 0;
 * in a game buttons 0..10 are also the emulator's keys.
 */
public class ElektronikaView extends View {
	/**
	 * Length of buttonX, buttonY, wordsGame, wordsMenu, keys and isPressed; all six arrays must
	 * keep this many entries.
	 */
	private static final int buttonCount = 15;
	/**
	 * Factor used both by canvas.scale in onDraw and by toScreen and findButton for hit tests, so
	 * drawn and touchable buttons stay in the same place.
	 */
	private static final float scaleMenu = 0.61803398875f;
	// положение кнопок в долях экрана
	private static final float[] buttonX = { 0.94f, 0.94f, 0.06f, 0.06f, 0.82f, 0.82f, 0.82f, 0.82f, 0.82f,
			0.18f, 0.18f, 0.18f, 0.18f, 0.18f, 0.18f };
	/**
	 * With buttonX this gives the centre of button i as a fraction of the screen: button 6 on
	 * 800x480 sits at 0.82*800 = 656, 0.5*480 = 240.
	 */
	private static final float[] buttonY = { 0.7f, 0.4f, 0.7f, 0.4f, 0.15f, 0.325f, 0.5f, 0.675f, 0.85f,
			0.15f, 0.29f, 0.43f, 0.57f, 0.71f, 0.85f };
	private static final String[] wordsGame = { "R-DN", "R-UP", "L-DN", "L-UP", "TIME", "GAME B", "GAME A", "ALARM", "ACL",
			"LEFT", "RIGHT", "MENU", "ZOOM", "LINK", "SOUND" };
	/**
	 * The first four buttons are unlabelled in the menu; onDraw shows LOCKED on button 12 when the
	 * current game is not opened.
	 */
	private static final String[] wordsMenu = { "", "", "", "", "SCREEN 2", "SCREEN 1", "SCREEN 0", "VIBRO", "EFFECTS",
			"PREV", "NEXT", "FULL", "PLAY", "LINK", "SOUND" };
	// главная клавиша каждой кнопки из onKeyDown
	private static final String[] keys = { ";", "[", "A", "Q", "3", "2", "1", "4", "5", "<", ">", "ENTER", "^", "7", "6" };
	private static final int colorBody = 0xFF3A3F47;
	private static final int colorButton = 0xFFD8D8D8;
	private static final int colorPressed = 0xFF2850A0;
	private static final int colorOn = 0xFF60C060;
	private static final int colorOff = 0xFFC86060;
	private static final int colorCurrent = 0xFFE8C840;
	private static final int colorUnavailable = 0xFF8C8C8C;
	private static final int colorHint = 0xFFFFD040;

	/**
	 * Selects wordsMenu and menuColor in onDraw and keeps presses from setting emu.keyboard.
	 */
	boolean isMenu = false;
	boolean isScaledIn = false;
	/**
	 * While true, drawing and hit testing are both shrunk toward the view centre.
	 */
	boolean isScaledOut = false;
	boolean isMenuOdd = false;
	/**
	 * While false, onDraw draws a hint ring around button 11; isScreenPressed does the same for
	 * button 12.
	 */
	boolean isIMPressed = false;
	boolean isScreenPressed = false;
	boolean isKeyboard = false;
	boolean isNextGame = false;
	float nextGameRad = 0;
	ElektronikaDisplay elektronikaDisplay;

	private ElektronikaEmu emu;
	private Handler parentHandler;
	/**
	 * Guards press and release so that each press and each release sends exactly one message; a
	 * second down on a held button does nothing.
	 */
	private final boolean[] isPressed = new boolean[buttonCount];
	// кнопка, нажатая каждым указателем
	private final int[] pointerButtons = new int[16];
	/**
	 * Empty until drawLines runs, so the menu plate is then only half a radius tall.
	 */
	private String[] lines = new String[0];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int screenWidth;
	private int screenHeight;
	private float radius;
	private float lcdLeft;
	private float lcdTop;

	public ElektronikaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without -1 an unused pointer slot would read 0, and an up away from any button would
		// release button 0 if it were held.
		Arrays.fill(pointerButtons, -1);
	}

	/**
	 * Sizes come from the screen size, not from the view: on 800x480, radius = 28.8, and the LCD
	 * is 368x288 placed at (216, 96).
	 */
	void initialize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		radius = screenHeight * 0.06f;
		lcdLeft = screenWidth * 0.27f;
		lcdTop = screenHeight * 0.2f;
		elektronikaDisplay = new ElektronikaDisplay(Math.round(screenWidth * 0.46f), Math.round(screenHeight * 0.6f));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius * 0.45f);
	}

	void setParentMessageHandler(Handler handler) {
		parentHandler = handler;
	}

	void setEmu(ElektronikaEmu emu) {
		this.emu = emu;
		elektronikaDisplay.setEmu(emu);
	}

	// центр кнопки там, где она нарисована сейчас: в меню всё уменьшено к центру вида
	private float toScreen(float value, float centre) {
		// Maps a point to where canvas.scale puts it: with centre 400, x = 656 becomes 400 +
		// 256*0.618, which rounds to 558.
		return isScaledOut ? centre + (value - centre) * scaleMenu : value;
	}

	int getButtonScreenX(int i) {
		return Math.round(toScreen(buttonX[i] * screenWidth, getWidth() / 2f));
	}

	int getButtonScreenY(int i) {
		return Math.round(toScreen(buttonY[i] * screenHeight, getHeight() / 2f));
	}

	private int findButton(float x, float y) {
		for (int i = 0; i < buttonCount; i++) {
			// Returns the lowest-index button whose circle, shrunk in the scaled menu, contains
			// the point, or -1 when none does.
			if (Math.hypot(x - getButtonScreenX(i), y - getButtonScreenY(i)) <= (isScaledOut ? radius * scaleMenu : radius)) {
				return i;
			}
		}
		return -1;
	}

	private void sendButton(int i, int arg2) {
		parentHandler.sendMessage(parentHandler.obtainMessage(0x7000 + i, 0, arg2));
	}

	/**
	 * In a game, keyboard[i] gets both low bits set; release clears only bit 0, so bit 1 stays as
	 * the press left it.
	 */
	private void press(int i) {
		if (i < 0 || isPressed[i]) {
			return;
		}
		isPressed[i] = true;
		if (!isMenu && i < ElektronikaEmu.sizeKeyboard) {
			emu.keyboard[i] = 3;
		}
		vibrate(false);
		sendButton(i, 1);
		invalidate();
	}

	private void release(int i) {
		if (i < 0 || !isPressed[i]) {
			return;
		}
		isPressed[i] = false;
		// Runs even in the menu, so a key held through a switch into the menu still has its bit 0
		// cleared.
		if (i < ElektronikaEmu.sizeKeyboard) {
			emu.keyboard[i] &= ~1;
		}
		sendButton(i, 0);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = event.getActionIndex();
		// The modulo keeps any pointer id inside the 16 slots.
		int id = event.getPointerId(index) % pointerButtons.length;
		int button = findButton(event.getX(index), event.getY(index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerButtons[id] = button;
			press(button);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// отпускается кнопка под указателем, а если её нет - та, что он нажал
			if (button >= 0 && isPressed[button]) {
				release(button);
			} else {
				release(pointerButtons[id]);
			}
			pointerButtons[id] = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < buttonCount; i++) {
				release(i);
			}
			break;
		}
		// Always consumes the event so that later events of the gesture still arrive.
		return true;
	}

	/**
	 * Clears every button without messages or vibration and zeroes whole keyboard entries, bit 1
	 * included; postInvalidate lets this run off the UI thread.
	 */
	void buttonsRelease() {
		for (int i = 0; i < buttonCount; i++) {
			isPressed[i] = false;
		}
		for (int i = 0; i < ElektronikaEmu.sizeKeyboard; i++) {
			emu.keyboard[i] = 0;
		}
		postInvalidate();
	}

	void gameChange(int n) {
		emu.gameIndex = n;
		emu.reset();
		emu.setHiScoreA();
		emu.setHiScoreB();
		// A forced repaint is needed because the LCD plate depends on gameIndex even when no
		// segment changes.
		elektronikaDisplay.repaint(true);
		drawLines();
		postInvalidate();
	}

	void gameChange() {
		gameChange(emu.gameIndex);
	}

	void gameChange(boolean next) {
		// Adding gameCount - 1 instead of subtracting 1 keeps the sum non-negative: from game 0
		// back gives gameCount - 1.
		gameChange((emu.gameIndex + (next ? 1 : emu.gameCount - 1)) % emu.gameCount);
	}

	void drawLines() {
		lines = new String[] { "GAME " + emu.gameIndex,
				emu.gameOpened[emu.gameIndex] != 0 ? "OPEN" : "LOCKED",
				"A: " + emu.hiScoresA[emu.gameIndex],
				"B: " + emu.hiScoresB[emu.gameIndex] };
	}

	void setShadow(float x, float y) {
		elektronikaDisplay.setShadow(x, y);
		// Forced because only the shadow offset changed; check would not see a change.
		elektronikaDisplay.repaint(true);
	}

	void vibrate(boolean isLong) {
		if (emu.isVibration) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(isLong ? 300 : 20);
		}
	}

	// цвет кнопки в меню: состояние настройки или доступность альтернативного экрана
	private int menuColor(int i) {
		// Screens unlock by the better record of the current game: button 6 (screen 0) needs 0,
		// button 5 (screen 1) needs 50, button 4 (screen 2) needs 100.
		int best = Math.max(emu.hiScoresA[emu.gameIndex], emu.hiScoresB[emu.gameIndex]);
		switch (i) {
		case 4:
		case 5:
		case 6:
			if (elektronikaDisplay.altScreen == 6 - i) {
				return colorCurrent;
			}
			return best >= (6 - i) * 50 ? colorButton : colorUnavailable;
		case 7:
			return emu.isVibration ? colorOn : colorOff;
		case 8:
			return emu.isShowInactive ? colorOn : colorOff;
		case 12:
			return emu.gameOpened[emu.gameIndex] != 0 ? colorButton : colorUnavailable;
		case 14:
			return emu.isSound ? colorOn : colorOff;
		}
		return colorButton;
	}

	private void drawRing(Canvas canvas, int i, float r) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius * 0.1f);
		paint.setColor(colorHint);
		// Uses unscaled coordinates because onDraw has already scaled the canvas; FILL is restored
		// afterwards so that later circles are filled.
		canvas.drawCircle(buttonX[i] * screenWidth, buttonY[i] * screenHeight, r, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save and restore bracket the menu scale so it does not leak into the next frame.
		canvas.save();
		if (isScaledOut) {
			canvas.scale(scaleMenu, scaleMenu, getWidth() / 2f, getHeight() / 2f);
		}
		canvas.drawColor(colorBody);
		elektronikaDisplay.draw(canvas, lcdLeft, lcdTop);
		for (int i = 0; i < buttonCount; i++) {
			float x = buttonX[i] * screenWidth;
			float y = buttonY[i] * screenHeight;
			// The pressed colour overrides the menu state colour.
			paint.setColor(isPressed[i] ? colorPressed : (isMenu ? menuColor(i) : colorButton));
			canvas.drawCircle(x, y, radius, paint);
			paint.setColor(isPressed[i] ? 0xFFFFFFFF : 0xFF000000);
			String word = isMenu ? wordsMenu[i] : wordsGame[i];
			if (isMenu && i == 12 && emu.gameOpened[emu.gameIndex] == 0) {
				word = "LOCKED";
			}
			// Moving the baseline down by 0.15 radius roughly centres the label vertically.
			canvas.drawText(word, x, y + radius * 0.15f, paint);
			if (isKeyboard) {
				paint.setColor(colorHint);
				canvas.drawText(keys[i], x, y - radius * 1.1f, paint);
			}
		}
		if (!isIMPressed) {
			drawRing(canvas, 11, radius * 1.2f);
		}
		if (!isScreenPressed) {
			drawRing(canvas, 12, radius * 1.2f);
		}
		// расходящееся кольцо вокруг МЕНЮ: открыта следующая игра
		if (isNextGame) {
			drawRing(canvas, 11, nextGameRad);
			// The ring grows by a tenth of the radius per frame and stops past four radii;
			// postInvalidate requests each next frame while it grows.
			nextGameRad += radius * 0.1f;
			if (nextGameRad > radius * 4) {
				isNextGame = false;
			}
			postInvalidate();
		}
		if (isMenu) {
			// строки меню на светлой плашке поверх ЖКИ
			paint.setColor(0xE0FFFFFF);
			// The plate spans 0.4 to 0.6 of the screen width: with 4 lines and radius 28.8 it is
			// 129.6 tall, and line i sits at lcdTop + radius*(i+1).
			canvas.drawRect(screenWidth * 0.4f, lcdTop, screenWidth * 0.6f, lcdTop + radius * (lines.length + 0.5f), paint);
			paint.setColor(0xFF000000);
			for (int i = 0; i < lines.length; i++) {
				canvas.drawText(lines[i], screenWidth / 2f, lcdTop + radius * (i + 1), paint);
			}
		}
		canvas.restore();
	}
}
