/*
 * Checks through Robolectric that the activity the launcher starts shows a JavaScript-enabled
 * WebView on the bundled index.html. It also checks that a TTSBridge is registered as AndroidTTS,
 * that the page calls it, and that destroying the activity shuts the speech engine down and clears
 * its WebView. TTSBridgeTest reuses launch() to get a started app.
 */
package com.telbedor.wordworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the launcher would start for this package. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Going through the package manager's launch intent tests the manifest entry too, so
        // without a launcher activity the intent is null and the test fails here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so onCreate has run by the
        // time it returns.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void startsThePageWithTheBridgeAndShutsTheEngineDownOnDestroy() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView web = activity.hostWebView();

        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidTTS") instanceof TTSBridge);
        try (InputStream page = activity.getAssets().open("index.html")) {
            // The \A delimiter makes Scanner return the whole asset as one token, so the call may
            // appear anywhere in the page.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("AndroidTTS.speak("));
        }

        // This is taken before destroy because it is the engine created during setup.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.destroy();
        assertTrue(shadowOf(engine).isShutdown());
        assertNull(activity.hostWebView());
    }
}
