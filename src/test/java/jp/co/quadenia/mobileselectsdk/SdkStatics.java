package jp.co.quadenia.mobileselectsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The SDK keeps its context and helpers in statics, which outlive one test's application: tests reset them.
 * Its AsyncTasks run one after another on a thread of the tests' own, as AsyncTask.execute runs them, and are
 * counted, so that each test waits for what it started before the next one resets the statics.
 */
public final class SdkStatics {
    /** How long a test waits for its background work at the most: long enough for a loaded machine. */
    private static final long DEADLINE_MILLIS = 120000;
    private static final AtomicInteger runningTasks = new AtomicInteger();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "test-asynctask");
        thread.setDaemon(true);
        return thread;
    });

    private SdkStatics() {
    }

    public static void reset() throws Exception {
        // Robolectric drops the override after each test.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        QuadeNiaSDKFacade.clearApplicationContext();
        set("jp.co.quadenia.mobileselectsdk.database.InterceptDatabase", "instance", null);
        set("jp.co.quadenia.mobileselectsdk.bridge.MSBridge", "settingsInstance", null);
        set("jp.co.quadenia.mobileselectsdk.bridge.MSBridge", "settingsCallback", null);
    }

    /**
     * Lets every AsyncTask started so far finish, with what its onPostExecute starts in turn, running the main
     * looper's due messages between them. Tests call it when they end.
     */
    public static void finishTasks() {
        do {
            if (!waitFor(0, () -> runningTasks.get() == 0)) {
                throw new AssertionError("background tasks still running after " + DEADLINE_MILLIS + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (runningTasks.get() > 0);
    }

    /**
     * Runs the main looper, stepMillis of its clock at a time, while background work goes on, until the condition
     * holds or the deadline passes; returns whether it holds.
     */
    public static boolean waitFor(long stepMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public static void set(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
