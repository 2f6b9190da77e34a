/*
 * Runs as a JUnit test or as a plain program: main runs this class through JUnitCore and exits
 * with 0 on success and 1 on failure. The test prints the URL that the WebView last loaded.
 */
package com.quarara.sketch8;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: Robolectric creates, starts and resumes MainActivity, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // get() is called after resume(), so the activity is in the foreground.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        WebView web_view = activity.findViewById(R.id.webview);
        System.out.println("MainActivity loaded " + shadowOf(web_view).getLastLoadedUrl());
    }
}
