/*
 * Builds the app's launcher activity from the manifest's launch intent and drives it to resumed.
 * launch() is shared with IntegrationTestActivityTest, and start() renders the resulting window
 * into a PNG file.
 */
package com.amazon.tv.integrationtestonly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric the way a launcher does and saves its screen to target/screen.png.
 * Its name keeps it out of the plain test run; README's run command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Finds the launcher activity through the manifest and starts it. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        final String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage returns null if the manifest declares no launcher activity,
        // which would make the next line throw NullPointerException.
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        final Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // views are laid out before use.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void start() throws Exception {
        final View screen = launch().get().getWindow().getDecorView();
        // The bitmap matches the laid-out decor view in size; a zero width or height makes
        // createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Fails with FileNotFoundException unless the target directory already exists; the stream
        // is closed even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
