/*
 * Wraps a native speech synthesizer loaded from the alfanum-tts-jni library. initialize loads the
 * library, open starts the engine with front-end and voice paths plus two options, and sendToTts
 * synthesizes text with the given voice, sample rate, pitch, rate and volume. The two callback
 * methods pass each audio chunk and the end of synthesis to every registered SpeechCallback in the
 * order they were added. Four flags track loading and opening, and the synchronized methods change
 * and read them under the engine's lock.
 */
package alfanum.co.rs.alfanumtts;

import app.license.SpeechCallback;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AlfanumTTSEngine {

    /**
     * Becomes true only after the library loads and is never reset. release and sendToTts check it
     * because native methods throw UnsatisfiedLinkError before the library is loaded.
     */
    public boolean initialized = false;
    public boolean initializing = false;
    /**
     * opened is true only after openTtsNative succeeds and opening only while open runs; release
     * clears both.
     */
    public boolean opened = false;
    public boolean opening = false;


    /**
     * Duplicates are kept, so a callback added twice receives each chunk and each finish signal
     * twice.
     */
    public List<SpeechCallback> listeners = new ArrayList<SpeechCallback>();

    public final native boolean openTtsNative(String frontEndPath, String voicesPath, Object context);

    public final native void setLoggingNative(boolean logToFile);

    public final native void releaseTtsNative();

    public final native void stopSpeechNative();

    public final native void setSpecialPronounciationNative(boolean enabled);

    public final native void setCharacterSubstitutionNative(boolean enabled);

    public final native int sendToTtsNative(String text,
                                             String voiceName,
                                             int sampleRate,
                                             float pitchScale,
                                             float rateScale,
                                             float volume);

    public void notifyChunk(byte[] data, int length) {
        for (SpeechCallback speechCallback : listeners) {
            speechCallback.onAudioData(data, length);
        }
    }

    public void notifyEndOfSynthesis() {
        for (SpeechCallback speechCallback : listeners) {
            speechCallback.onFinished();
        }
    }


    public void endSynthesisCallback() {
        notifyEndOfSynthesis();
    }

    public void endChunkSynthesisCallback(byte[] data, int length) {
        notifyChunk(data, length);
    }

    /**
     * initialized stays true, so the library is not reloaded and open can be called again
     * afterwards.
     */
    public void release() {
        // release TTS resources if TTS is initialized
        if (initialized) {
            releaseTtsNative();
        }
        opened = false;
        opening = false;
    }

    public void stopSpeech() {
        // Unlike sendToTts this does not check initialized, so initialize must already have run.
        stopSpeechNative();
    }

    public void setLogging(boolean logToFile) {
        setLoggingNative(logToFile);
    }

    public void setSpecialPronounciation(boolean enabled) {
        setSpecialPronounciationNative(enabled);
    }

    synchronized public void initialize() {
        Log.d("AlfanumTTSEngine", "Initialize Acme TTS library");

        // check if TTS is initialized
        if (initialized || initializing) {
            return;
        }
        initializing = true;

        // If loading throws, initializing stays true, so every later initialize returns early
        // without another attempt.
        System.loadLibrary("alfanum-tts-jni");
        initializing = false;
        initialized = true;
        Log.d("AlfanumTTSEngine", "Acme TTS library Initialized");
    }

    synchronized public void open(String frontEndPath, String voicesPath, boolean specialPronounciation, boolean characterSubstitution, Object context) {
        Log.d("AlfanumTTSEngine", "Opening Acme TTS");
        opening = true;
        // try to open
        if (openTtsNative(frontEndPath, voicesPath, context)) {
            // open passed

            // enable/disable special pronunciation
            setSpecialPronounciationNative(specialPronounciation);
            // enable/disable character substitution
            setCharacterSubstitutionNative(characterSubstitution);

            // indicate that TTS is opened
            opening = false;
            // Options are applied before opened is set, and isOpen shares the lock, so isOpen
            // turns true only once both settings are in place.
            opened = true;
            Log.d("AlfanumTTSEngine", "Acme TTS opened");
        } else {
            // indicate that opening is failed
            opening = false;
            opened = false;
            Log.d("AlfanumTTSEngine", "Acme TTS opening FAILED");
        }
    }

    synchronized public int sendToTts(String text,
                              String voiceName,
                              int sampleRate,
                              float pitchScale,
                              float rateScale,
                              float volume) {
        Log.d("AlfanumTTSEngine", "Send to TTS");

        // Only loading is checked, not opened; without the library the result is 0 and nothing is
        // synthesized.
        if (!initialized) {
            Log.d("AlfanumTTSEngine", "TTS is not initialized");
            return 0;
        }

        return sendToTtsNative(text, voiceName, sampleRate, pitchScale, rateScale, volume);
    }


    public void setCharacterSubstitution(boolean enabled) {
        setCharacterSubstitutionNative(enabled);
    }

    public void addListener(SpeechCallback callback) {
        listeners.add(callback);
    }

    /**
     * These getters share the lock with open and initialize, so one called mid-call waits and
     * returns the final flags rather than an intermediate value.
     */
    synchronized public boolean isOpen() {
        return opened;
    }

    synchronized public boolean isOpening() {
        return opening;
    }

    synchronized public boolean isInitialized() {
        return initialized;
    }

    synchronized public boolean isInitializing() {
        return initializing;
    }
}
