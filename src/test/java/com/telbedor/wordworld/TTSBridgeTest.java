/*
 * Tests the speech bridge against Robolectric's TextToSpeech shadow. Each test starts the app and
 * takes the bridge it registered and the engine last created, then fires the engine's init
 * callback by hand with the outcome it wants. The tests cover chunked speaking and queue modes,
 * English voice selection as seen in the JSON from status(), requests made before init, cancel,
 * the scripts evaluated in the WebView, and refusal once the activity is gone.
 */
package com.telbedor.wordworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Locale;

/** Drives the bridge that the started app registers as AndroidTTS, with the engine played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TTSBridgeTest {
    private ActivityController<MainActivity> controller;
    private TTSBridge bridge;
    private TextToSpeech engine;

    @Before
    public void start() throws Exception {
        controller = MainActivityTest.launch();
        bridge = (TTSBridge) shadowOf(controller.get().hostWebView()).getJavascriptInterface("AndroidTTS");
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** A second bridge on the same activity, for another init outcome. */
    private void restart() {
        bridge = new TTSBridge(controller.get());
        // This must follow the constructor, so that init() and the shadow assertions reach the
        // newest engine and not the previous bridge's one.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private void init(int status) {
        // Calling the listener directly lets each test choose both when init happens and whether
        // it succeeds.
        shadowOf(engine).getOnInitListener().onInit(status);
    }

    private void initEnglish() {
        // US English is registered before init, since without it a successful init reports
        // missing_english.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        init(TextToSpeech.SUCCESS);
    }

    @Test
    public void speaksEnglishTextInChunks() {
        initEnglish();
        assertTrue(bridge.isReady());

        assertTrue(bridge.speak("Hello there", 1f, "a"));
        // A single-chunk speak flushes the queue, and after the long call the last mode seen is
        // QUEUE_ADD, so its later chunks are appended.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        // Cut at punctuation once a piece holds 40 chars (not at the early comma), else hard at 180.
        String sentence = "Well then, " + "a".repeat(40) + ".";
        // Each sentence is 11 + 40 + 1 = 52 chars, so each becomes its own chunk at its final
        // period, while the 400 b's have no punctuation and split hard as 180 + 180 + 40.
        assertTrue(bridge.speak(sentence.repeat(4) + "b".repeat(400), 1f, "b"));
        assertEquals(Arrays.asList("Hello there", sentence, sentence, sentence, sentence,
                "b".repeat(180), "b".repeat(180), "b".repeat(40)), shadowOf(engine).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine).getQueueMode());

        assertFalse(bridge.speak("", 1f, "c"));
        engine.shutdown();
        // Once the engine is shut down, its speak result of -1 makes speak return false and is
        // recorded as a speak_failed status.
        assertFalse(bridge.speak("Hi", 1f, "d"));
        assertTrue(bridge.status().contains("\"status\":\"speak_failed\",\"error\":\"speak result -1\""));
    }

    @Test
    public void choosesAnEnglishVoiceAndReportsStatus() {
        init(TextToSpeech.SUCCESS);
        assertTrue(bridge.status().contains("\"voice\":\"\",\"ready\":false,\"english\":false,"
                + "\"initialized\":true,\"status\":\"missing_english\""));
        assertFalse(bridge.speak("Hi", 1f, "a"));

        ShadowTextToSpeech.addVoice(new Voice("fr", Locale.FRANCE, 300, 300, false, null));
        // The voice name holds quotes and a backslash to check that status() escapes them in its
        // JSON, and the UK voice is the one reported, not the French one.
        ShadowTextToSpeech.addVoice(new Voice("en \"uk\" \\1", Locale.UK, 300, 300, false, null));
        restart();
        assertFalse(bridge.isReady());
        init(TextToSpeech.SUCCESS);
        assertTrue(bridge.status().matches("\\{\"engine\":\"[^\"]+\",\"voice\":\"en \\\\\"uk\\\\\" \\\\\\\\1\","
                + "\"ready\":true,\"english\":true,\"initialized\":true,\"status\":\"ready\",\"error\":\"\"\\}"));

        // English without a country still reports US usable at language level (0).
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // With only language-level English available, the reported voice is the en-US tag.
        restart();
        init(TextToSpeech.SUCCESS);
        assertTrue(bridge.status().contains("\"voice\":\"en-US\",\"ready\":true"));

        restart();
        // TextToSpeech.ERROR is -1, which status quotes as the init error, and speak is then
        // refused.
        init(TextToSpeech.ERROR);
        assertTrue(bridge.status().contains("\"status\":\"init_failed\",\"error\":\"init status -1\""));
        assertFalse(bridge.speak("Hi", 1f, "a"));
    }

    @Test
    public void speaksOnlyTheLatestRequestMadeBeforeInitUnlessCancelled() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Before init, speak accepts and holds the request, and a later one replaces it, so only
        // "second" is spoken once init succeeds.
        assertTrue(bridge.speak("first", 1f, "a"));
        assertTrue(bridge.speak("second", 1f, "b"));
        init(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("second"), shadowOf(engine).getSpokenTextList());

        restart();
        bridge.speak("dropped", 1f, "c");
        // cancel discards the held request, so init finds nothing to speak.
        bridge.cancel();
        init(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(engine).getSpokenTextList().isEmpty());
    }

    @Test
    public void cancelStopsTheEngine() {
        initEnglish();
        bridge.speak("Hello", 1f, "a");
        bridge.cancel();
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void tellsThePageWhenSpeechStartsAndEnds() {
        initEnglish();
        ShadowWebView web = shadowOf(controller.get().hostWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        UtteranceProgressListener progress = shadowOf(engine).getUtteranceProgressListener();

        // An earlier chunk of a split utterance reports nothing.
        progress.onDone("long#0");
        // Any posted tasks are run first, so a null here means no script reached the WebView.
        looper.idle();
        assertNull(web.getLastEvaluatedJavascript());

        bridge.speak("Hello", 1f, "it's");
        // Taking tasks one at a time stops between the start and done callbacks, so the start
        // script is seen before the done script replaces it.
        looper.runOneTask();
        looper.runOneTask();
        assertEquals("window.__androidTTSStart && window.__androidTTSStart()", web.getLastEvaluatedJavascript());
        looper.idle();
        // The apostrophe is dropped from the id, keeping the single-quoted JavaScript argument
        // intact.
        assertEquals("window.__androidTTSDone && window.__androidTTSDone('its')", web.getLastEvaluatedJavascript());

        // An engine error is also reported to the page as done for that id.
        progress.onError("failed");
        looper.idle();
        assertEquals("window.__androidTTSDone && window.__androidTTSDone('failed')", web.getLastEvaluatedJavascript());

        // Speech cut off by a new speak or by cancel is reported as done too.
        progress.onStop("cut", true);
        looper.idle();
        assertEquals("window.__androidTTSDone && window.__androidTTSDone('cut')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void stopsSpeakingOnceTheActivityIsDestroyed() {
        initEnglish();
        controller.destroy();
        assertFalse(bridge.isReady());
        assertFalse(bridge.speak("Hello", 1f, "a"));
    }
}
