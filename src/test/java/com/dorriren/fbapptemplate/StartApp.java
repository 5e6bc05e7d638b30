/*
 * Runs the app from the launcher onward on the JVM and writes out what the main screen shows. The
 * backend is started here and stopped in a finally block, instead of through the Backend rule, so
 * it lives exactly as long as this one run. Control passes from the launcher activity, which is
 * built from the manifest's launch intent, to MainActivity, which is built from the intent the
 * launcher started. Once the feed is loaded, the feed is printed row by row and the window is
 * drawn into a PNG.
 */
package com.dorriren.fbapptemplate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorriren.fbapptemplate.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

import static com.dorriren.fbapptemplate.TestUtil.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host (README: mvn -q test -Dtest=StartApp): the backend replacement, the
 * launcher activity, the hand-over to the main screen; prints the feed and saves the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer backend = TestUtil.startBackend();
        try {
            // The launcher class is read from the manifest and loaded by name, so the entry
            // activity is not fixed in the test.
            Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            Activity splash = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // A lambda can only capture effectively final locals, so a one-element array carries
            // the started intent out of the condition.
            Intent[] next = new Intent[1];
            TestUtil.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
            // Building MainActivity from the launcher's intent passes along whatever extras the
            // launcher set.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            ListView list = TestUtil.feedList(main);
            TestUtil.waitFor(() -> list.getCount() > 0);

            for (int i = 0; i < list.getCount(); i++) {
                // A null convertView makes the adapter inflate a fresh row for every position,
                // including rows off screen.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println(text(row, R.id.tv_profile_name) + " | " + text(row, R.id.tv_message)
                        + " | " + text(row, R.id.tv_likes));
            }

            // Give the rows' pictures time to arrive before the screen is drawn.
            long end = System.currentTimeMillis() + 2000;
            // waitFor keeps idling the main looper for these 2 s, so picture callbacks that arrive
            // are applied; a plain sleep would leave them queued.
            TestUtil.waitFor(() -> System.currentTimeMillis() > end);
            View screen = main.getWindow().getDecorView();
            // The size comes from the layout that setup() performed. Native graphics mode makes
            // draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist.
            FileOutputStream out = new FileOutputStream("target/main-screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Main screen saved to target/main-screen.png");
        } finally {
            // Stopping in finally frees the server's port even when a step above throws.
            backend.stop();
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
