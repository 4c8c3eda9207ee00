/*
 * The app's start: launches MainActivity under Robolectric, the app's host here, with the node API
 * and keystore stand-ins up as the phone and its server would be, prints the texts of the first
 * screen and saves a screenshot of it as target/first-screen.png. The README gives the command.
 */
package com.telbeto.wallet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.stubs.AndroidKeyStoreStandIn;
import app.stubs.NodeApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Run as a JUnit test so Robolectric supplies Android on the JVM; native graphics makes draw
 * produce real pixels, and at 360 by 640 dp and xhdpi, twice the density, the screen is 720 by
 * 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        NodeApiStandIn.start();
        // Unlike the tests, no protection flag is written, so this shows whatever a fresh install
        // shows first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("First screen:");
        print(root);
        // setup has already laid out the decor view, so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is taken relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target/first-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Only visible, non-empty texts are printed, depth-first, in the order the screen holds
        // them.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
