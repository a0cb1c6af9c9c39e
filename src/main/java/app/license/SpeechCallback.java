package app.license;

import java.util.EventListener;

/**
 * Callback interface for the Text to Speech.
 */
public interface SpeechCallback extends EventListener {
    /**
     * Done Listener callback.
     */
    void onFinished();

    /**
     * Data Listener callback
     */
    void onAudioData(byte[] bytes, int size);
}
