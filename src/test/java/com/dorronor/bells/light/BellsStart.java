package com.dorronor.bells.light;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the main screen on Robolectric's phone and draws its window into
 * target/bells-main.png. Run it with: mvn -q test -Dtest=BellsStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BellsStart {

	@Test
	public void start() throws Exception {
		BellsMain main = Phone.startMain().get();
		// Waits for the first background change so the picture shows a background behind the
		// bells.
		Phone.nextBackground(main);

		View window = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// A relative path, resolved against the working directory, which under Maven is the
		// project root.
		File png = new File("target/bells-main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("BellsMain drawn into " + png.getAbsolutePath());
	}
}
