package com.blogspot.dordenix.undergroundiap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the host's part of starting the app (run it with {@code mvn test -Dtest=StartRun}).
 * Boots the app from the launcher intent, follows it to the screen it opens, prints that screen's
 * activity and title and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        Activity screen = Screens.launch();
        Intent next = null;
        // the start loads its data on a worker thread, then opens the next screen
        for (int i = 0; (i < 500) && (next == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        // When no next screen opens, the start screen itself is drawn.
        if (next != null) {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(cls, next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final View root = screen.getWindow().getDecorView();
        // The bitmap is a fixed 480×800, and the root is measured and laid out EXACTLY to that
        // size so the whole window fits the picture.
        final Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Under the NATIVE graphics mode this draw produces real pixels.
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, which is the module directory
        // under Maven.
        final File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
