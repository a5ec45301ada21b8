/*
 * Runs the script in the "play" system property step by step against one live ElektronikaActivity
 * under Robolectric, keeping the current activity in a single controller that "restart" replaces.
 * Key commands go straight to that activity. "wait" advances the main looper so posted work runs.
 * "shot" renders its window to a PNG.
 */
package com.cytarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs ElektronikaActivity in Robolectric and carries out the commands of -Dplay,
 * separated by ';': down KEYCODE_X, up KEYCODE_X, wait MS, shot FILE, restart.
 * mvn -q test -Dtest=Play -Dplay="wait 2000; down KEYCODE_1; up KEYCODE_1; wait 3000; shot lcd.png"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Play {
	@Test
	public void play() throws Exception {
		ActivityController<ElektronikaActivity> controller = Robolectric.buildActivity(ElektronikaActivity.class).setup();
		// An absent property yields one empty command, which matches no case and does nothing, as
		// does any unknown word.
		for (String command : System.getProperty("play", "").split(";")) {
			String[] words = command.trim().split("\\s+");
			switch (words[0]) {
			case "down":
			case "up":
				int action = words[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
				// The key name must be a constant name such as KEYCODE_1; a command without one
				// throws.
				controller.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString(words[1])));
				break;
			case "wait":
				long end = System.currentTimeMillis() + Long.parseLong(words[1]);
				// Each pass sleeps and also advances the main looper by 10 ms, so "wait 2000"
				// makes at most about 200 steps.
				while (System.currentTimeMillis() < end) {
					Thread.sleep(10);
					ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				}
				break;
			case "shot":
				View decor = controller.get().getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(words[1])) {
					// PNG is lossless, so the quality value has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("shot " + words[1]);
				break;
			case "restart":
				// The old activity is torn down before the new one is built, so only one is live
				// at a time.
				controller.pause().stop().destroy();
				controller = Robolectric.buildActivity(ElektronikaActivity.class).setup();
				break;
			}
		}
		controller.pause().stop().destroy();
	}
}
