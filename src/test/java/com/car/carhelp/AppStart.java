/*
 * Opens the app the way the launcher would, under Robolectric with native graphics, against the
 * backend replacement that Support starts. The server has to be up before MainActivity is built,
 * because its first screen asks the server for data. The method then lets the main looper and
 * background threads run, prints the texts the window shows, and draws the same decor view into a
 * PNG under target.
 */
package com.car.carhelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.car.carhelp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (not a test): starts the backend replacement, opens MainActivity as the
 * launcher does, prints the texts its first screen shows and saves a picture of it as
 * target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Support.startServer();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty turns of 100 ms on the looper clock, each followed by 100 ms of real sleep, give
		// about three seconds of both, so background requests can finish and post their results.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File picture = new File("target", "start-screen.png");
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture saved: " + picture.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not shown hides its whole subtree, so returning here skips all its
		// descendants too.
		if (!view.isShown()) {
			return;
		}
		// Only non-empty texts with a part inside the window are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0
				&& view.getGlobalVisibleRect(new android.graphics.Rect())) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
