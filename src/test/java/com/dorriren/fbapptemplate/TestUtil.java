/*
 * Tests share these helpers. The BackendServer is started at the app's own API URL, so the app's
 * requests reach it unchanged, and the Backend rule ties that server's life to each test. waitFor
 * is how tests let background work land, because it runs the main looper between checks. startMain
 * and feedList give tests the screen they act on.
 */
package com.dorriren.fbapptemplate;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dorriren.fbapptemplate.activities.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend replacement at the app's setting, the main screen, and waiting
 * on the main looper for work that other threads hand back.
 */
public final class TestUtil {
    public interface Condition {
        /**
         * A Condition may throw, so a check can call code that throws checked exceptions.
         */
        boolean done() throws Exception;
    }

    public static BackendServer startBackend() throws IOException {
        // The server binds to this URL's port and matches request paths under its path, so the app
        // and the server must agree on one URL.
        return BackendServer.start(app().getAndroidApiUrl());
    }

    /** Runs the backend replacement around each test. */
    public static class Backend extends ExternalResource {
        /**
         * It is set in before() and stopped in after(). If start throws, ExternalResource skips
         * after(), so a null server is never stopped.
         */
        private BackendServer _server;

        @Override
        protected void before() throws IOException {
            _server = startBackend();
        }

        @Override
        protected void after() {
            _server.stop();
        }
    }

    public static FBAppTemplateApplication app() {
        return (FBAppTemplateApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(Condition condition) throws Exception {
        // Each round idles the main looper, then checks the condition, then the deadline, and
        // sleeps 20 ms. The condition is therefore checked at least once even after 20000 ms have
        // passed, and an always-true condition idles just once.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.done()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** MainActivity, started as SplashActivity starts it, once the feed's first load has ended. */
    public static MainActivity startMain() throws Exception {
        // Built with no intent, so MainActivity gets no extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress view is hidden when the first feed load ends, whether it succeeded or
        // failed.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    public static ListView feedList(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }
}
