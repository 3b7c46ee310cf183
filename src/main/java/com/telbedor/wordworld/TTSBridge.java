/*
 * Exposes the Android text-to-speech engine to page script and reports its progress back to the
 * page. The constructor starts the engine, and its init callback picks an English language or
 * voice and sets the ready flag and status. A speak call that arrives before init is held as a
 * single pending request and replayed once init succeeds. Otherwise the text is split into chunks
 * that are queued behind a flush. Progress callbacks post start and done events to the WebView's
 * thread, and state fields are volatile because the init callback and bridge calls run on other
 * threads.
 */
package com.telbedor.wordworld;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bridge exposing the Android TextToSpeech engine to the WebView's JavaScript
 * through @JavascriptInterface.
 */
public class TTSBridge {
    /**
     * A trimmed text of at most MAX_CHUNK characters is spoken whole; longer text is cut into
     * chunks of at most this length.
     */
    private static final int MAX_CHUNK = 180;
    /**
     * Punctuation ends a chunk only once it holds this many characters, so short clauses merge
     * with what follows.
     */
    private static final int MIN_CHUNK = 40;

    /**
     * The WebView is fetched again at each callback and may be null, in which case the event is
     * dropped.
     */
    public interface Host {
        Context hostContext();
        WebView hostWebView();
    }

    private final Host host;
    private TextToSpeech tts;
    private volatile boolean initialized = false;
    private volatile boolean ready = false;
    private volatile boolean english = false;
    private volatile String engineName = "";
    private volatile String voiceName = "";
    private volatile String status = "initializing";
    private volatile String lastError = "";
    /**
     * Only one request is held before init, so a later early speak overwrites an earlier one.
     */
    private volatile String pendingText = null;
    private volatile float pendingRate = 1f;
    private volatile String pendingId = null;

    public TTSBridge(Host host) {
        this.host = host;
        try {
            tts = new TextToSpeech(host.hostContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int statusCode) {
                    handleInit(statusCode);
                }
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) { notifyStart(utteranceId); }
                @Override public void onDone(String utteranceId) { notifyDone(utteranceId); }
                // An error or a stop (a new speak's flush, or cancel) is reported as done, so the page
                // always gets a completion callback for the utterance and never waits forever.
                @Override public void onError(String utteranceId) { notifyDone(utteranceId); }
                @Override public void onStop(String utteranceId, boolean interrupted) { notifyDone(utteranceId); }
            });
        } catch (Exception e) {
            // Marking a failed construction as initialized makes speak return false instead of
            // holding text that would never be replayed.
            tts = null;
            initialized = true;
            ready = false;
            status = "construct_failed";
            lastError = String.valueOf(e.getMessage());
        }
    }

    /**
     * Synchronized with speak, so an early request is either stored before this runs and replayed
     * below, or made after and sees initialized set.
     */
    private synchronized void handleInit(int statusCode) {
        initialized = true;
        // On failure ready stays false, so any held request is never spoken and later speaks
        // return false.
        if (statusCode != TextToSpeech.SUCCESS || tts == null) {
            status = "init_failed";
            lastError = "init status " + statusCode;
            ready = false;
            return;
        }
        try {
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
        } catch (Exception ignored) {}
        try {
            String def = tts.getDefaultEngine();
            engineName = def == null ? "default" : def;
        } catch (Exception e) { engineName = "unknown"; }

        english = false;
        try {
            // Non-negative availability codes mean the language is usable. The order tried is
            // en-US, then plain English, then the first installed voice whose language starts with
            // "en".
            if (tts.isLanguageAvailable(Locale.US) >= 0) {
                tts.setLanguage(Locale.US);
                english = true;
                voiceName = "en-US";
            } else if (tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
                tts.setLanguage(Locale.ENGLISH);
                english = true;
                voiceName = "en";
            }
            if (!english) {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        Locale loc = v.getLocale();
                        if (loc != null && loc.getLanguage() != null && loc.getLanguage().startsWith("en")) {
                            tts.setVoice(v);
                            english = true;
                            voiceName = v.getName();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) { lastError = String.valueOf(e.getMessage()); }

        // Ready means an English language or voice was found.
        ready = english;
        status = english ? "ready" : "missing_english";
        if (pendingText != null && english) {
            String text = pendingText;
            float rate = pendingRate;
            String id = pendingId;
            pendingText = null;
            pendingId = null;
            speakNow(text, rate, id);
        }
    }

    /**
     * Example: 250 letters with no punctuation give chunks of 180 and 70. A period at character
     * 100 instead ends the first chunk there, while a comma at character 30 does not, since that
     * is under MIN_CHUNK.
     */
    private String[] splitChunks(String text) {
        String clean = text == null ? "" : text.trim();
        if (clean.length() <= MAX_CHUNK) return new String[]{ clean };
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            cur.append(c);
            boolean boundary = c == '.' || c == '!' || c == '?' || c == ';' || c == ',' || c == '\n';
            if (boundary && cur.length() >= MIN_CHUNK) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else if (cur.length() >= MAX_CHUNK) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            }
        }
        // Keeps the trailing remainder unless it is only whitespace.
        if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
        return out.toArray(new String[0]);
    }

    /**
     * Returns false without speaking when shutdown has already cleared the engine.
     */
    private boolean speakNow(String text, float rate, String utteranceId) {
        TextToSpeech engine = tts;
        if (engine == null) return false;
        try {
            // Zero or negative rates fall back to the normal rate of 1.
            engine.setSpeechRate(rate <= 0f ? 1f : rate);
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            String[] parts = splitChunks(text);
            // Example: id "q1" over three chunks gives "q1#0", "q1#1" and then "q1", so the page
            // gets one done event, after the last chunk.
            String baseId = utteranceId == null || utteranceId.length() == 0 ? "ww" : utteranceId;
            for (int i = 0; i < parts.length; i++) {
                // Only the last chunk carries the plain id; earlier ones get "#i" so notifyDone skips them
                String id = (i == parts.length - 1) ? baseId : baseId + "#" + i;
                // The first chunk flushes anything still queued from an earlier call, and the rest
                // are appended after it.
                int mode = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                int result = tts.speak(parts[i], mode, params, id);
                // On failure the chunks already queued stay queued and the caller gets false.
                if (result != TextToSpeech.SUCCESS) {
                    status = "speak_failed";
                    lastError = "speak result " + result;
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            status = "speak_exception";
            lastError = String.valueOf(e.getMessage());
            return false;
        }
    }

    /**
     * Returns true for a request held before init, even though nothing has been spoken yet.
     * Returns false for empty text or when init ended without an English voice.
     */
    @JavascriptInterface
    public synchronized boolean speak(String text, float rate, String utteranceId) {
        if (text == null || text.length() == 0) return false;
        if (!initialized) {
            pendingText = text;
            pendingRate = rate;
            pendingId = utteranceId;
            return true;
        }
        if (!ready) return false;
        return speakNow(text, rate, utteranceId);
    }

    @JavascriptInterface
    public void cancel() {
        // Clearing the held request stops it from being replayed when init completes.
        pendingText = null;
        pendingId = null;
        TextToSpeech engine = tts;
        if (engine != null) {
            try { engine.stop(); } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public boolean isReady() { return ready; }

    @JavascriptInterface
    public String status() {
        // The JSON is built by hand, and escape keeps quotes and backslashes in the string values
        // from breaking it.
        return "{"
            + "\"engine\":\"" + escape(engineName) + "\","
            + "\"voice\":\"" + escape(voiceName) + "\","
            + "\"ready\":" + (ready ? "true" : "false") + ","
            + "\"english\":" + (english ? "true" : "false") + ","
            + "\"initialized\":" + (initialized ? "true" : "false") + ","
            + "\"status\":\"" + escape(status) + "\","
            + "\"error\":\"" + escape(lastError) + "\""
            + "}";
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /**
     * Runs for every chunk, so one speak call can trigger several start events; the id is not
     * passed to the page.
     */
    private void notifyStart(String utteranceId) {
        WebView wv = host.hostWebView();
        if (wv == null) return;
        // evaluateJavascript must run on the WebView's thread, so the call is posted rather than
        // made from the engine's callback thread.
        wv.post(new Runnable() {
            @Override public void run() {
                WebView web = host.hostWebView();
                if (web != null) web.evaluateJavascript("window.__androidTTSStart && window.__androidTTSStart()", null);
            }
        });
    }

    private void notifyDone(String utteranceId) {
        // Any id containing "#" is skipped, including one supplied by the page.
        if (utteranceId != null && utteranceId.contains("#")) return;
        WebView wv = host.hostWebView();
        if (wv == null) return;
        // Single quotes are stripped so the id cannot end the quoted script argument early.
        final String id = utteranceId == null ? "" : utteranceId.replace("'", "");
        wv.post(new Runnable() {
            @Override public void run() {
                WebView web = host.hostWebView();
                if (web != null) web.evaluateJavascript("window.__androidTTSDone && window.__androidTTSDone('" + id + "')", null);
            }
        });
    }

    /**
     * Called by the host, not by script. Clearing the engine and the ready flag makes later speak,
     * speakNow and cancel calls return without touching the released engine.
     */
    public void shutdown() {
        TextToSpeech engine = tts;
        if (engine == null) return;
        try { engine.stop(); tts.shutdown(); } catch (Exception ignored) {}
        tts = null;
        ready = false;
    }
}
