package app.gallery;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Walks the app's screens as the launcher and the system would. */
class Screens {
    /** Runs the main looper until the activity starts another one, as its worker thread may finish late. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    /** Launches MainActivity, lets its setup finish and opens the gallery that it starts, laid out. */
    static adminActivity openGallery() throws InterruptedException {
        Intent intent = awaitStarted(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(intent);
        adminActivity gallery = Robolectric.buildActivity(adminActivity.class, intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return gallery;
    }

    /** Whether this process still holds the file open, from Linux's /proc. */
    static boolean isOpen(File file) throws IOException {
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }
}
