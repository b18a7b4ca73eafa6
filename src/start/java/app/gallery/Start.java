/*
 * Each pass builds one screen from the intent the previous screen started, beginning with the
 * launcher's own intent. It waits for the threads that screen spawned, idles the main looper and
 * draws the window to a PNG. It then pops that screen's next started intent, and a null intent
 * ends the walk. main runs the walk as a JUnit test and turns the result into the exit status.
 */
package app.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host: it launches MainActivity as the launcher would,
 * lets the work that an activity starts finish, follows each activity that one starts, and for
 * each screen prints its title and writes target/screen-N-Name.png. Run: mvn test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The walk goes through JUnitCore so that the Robolectric runner sets up the Android
     * environment first. Failures print their stack traces to stderr, and the exit status is 0
     * only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Only the first screen gets this launcher intent; later screens get the intent their
        // predecessor started, so extras such as a picture path reach them.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Class<? extends Activity> screen = MainActivity.class;
        for (int n = 1; screen != null; n++) {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            // The count is taken before the activity is built, so any thread alive afterwards
            // beyond this number is treated as work that the activity started.
            int threads = group.activeCount();
            Activity activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
            // Polls every 20 ms until the thread count falls back to its earlier value or 60
            // seconds pass, so a thread that never ends delays the walk but does not stop it.
            for (long end = System.currentTimeMillis() + 60000; group.activeCount() > threads && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // Then runs the main-looper tasks due within 100 ms of simulated time, such as results
            // that worker threads posted back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view; an unlaid view would have
            // width or height 0, which createBitmap rejects.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Relative to the working directory: if the second screen is adminActivity, its file
            // is target/screen-2-adminActivity.png.
            File png = new File("target/screen-" + n + "-" + screen.getSimpleName() + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println(screen.getSimpleName() + ": " + activity.getTitle() + " -> " + png);

            // Taking the intent consumes it from the shadow's queue.
            intent = shadowOf(activity).getNextStartedActivity();
            screen = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }
}
