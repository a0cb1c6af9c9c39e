package alfanum.co.rs.alfanumtts;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Joins Robolectric's TextToSpeech, which records what the app speaks and binds no engine, to the
 * app's own engine as Android's TTS framework joins them: the engine's service is created through
 * Robolectric, its voices are the ones TextToSpeech.getVoices() returns, the app's TextToSpeech gets
 * onInit(SUCCESS), and each text the app speaks is synthesized by the service with the request the
 * framework makes (the app's voice, rate and pitch 100).
 */
public class TtsJoin {
    public final AlfanumTTSService service;
    public int spoken;

    public TtsJoin() {
        service = Robolectric.setupService(AlfanumTTSService.class);
        for (Voice voice : service.onGetVoices()) {
            ShadowTextToSpeech.addVoice(voice);
        }
    }

    /** Delivers onInit(SUCCESS) to a TextToSpeech of the app, as the bound engine does. */
    public void init(TextToSpeech tts) {
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Synthesizes a text with the service once its engine is open. */
    public Audio synthesize(String text, Voice voice) {
        AppTest.await(() -> service.engine.isOpen());
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        ReflectionHelpers.callInstanceMethod(request, "setLanguage",
                from(String.class, "srp"), from(String.class, "SRB"), from(String.class, ""));
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", from(int.class, 100));
        ReflectionHelpers.callInstanceMethod(request, "setPitch", from(int.class, 100));
        if (voice != null) {
            ReflectionHelpers.callInstanceMethod(request, "setVoiceName", from(String.class, voice.getName()));
        }
        Audio audio = new Audio();
        service.onSynthesizeText(request, audio);
        return audio;
    }

    /** Waits for what the app speaks on tts, and synthesizes each text not synthesized yet. */
    public List<Audio> speakAll(TextToSpeech tts) {
        AppTest.await(() -> shadowOf(tts).getSpokenTextList().size() > spoken);
        List<Audio> speech = new ArrayList<>();
        List<String> texts = shadowOf(tts).getSpokenTextList();
        for (String text : texts.subList(spoken, texts.size())) {
            speech.add(synthesize(text, shadowOf(tts).getCurrentVoice()));
            spoken++;
        }
        return speech;
    }

    /** The framework's side of a synthesis: collects what the engine hands to its callback. */
    public static class Audio implements SynthesisCallback {
        public int sampleRate;
        public int audioFormat;
        public int channelCount;
        public int error = TextToSpeech.SUCCESS;
        public boolean started;
        public boolean finished;
        public final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        @Override
        public int getMaxBufferSize() {
            return 8192;
        }

        @Override
        public int start(int sampleRate, int audioFormat, int channelCount) {
            this.sampleRate = sampleRate;
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            started = true;
            return TextToSpeech.SUCCESS;
        }

        @Override
        public int audioAvailable(byte[] buffer, int offset, int length) {
            pcm.write(buffer, offset, length);
            return TextToSpeech.SUCCESS;
        }

        @Override
        public int done() {
            finished = true;
            return TextToSpeech.SUCCESS;
        }

        @Override
        public void error() {
            error(TextToSpeech.ERROR_SYNTHESIS);
        }

        @Override
        public void error(int errorCode) {
            error = errorCode;
        }

        @Override
        public boolean hasStarted() {
            return started;
        }

        @Override
        public boolean hasFinished() {
            return finished;
        }

        /** The largest sample's size, 0 for silence. */
        public int peak() {
            ByteBuffer samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            int peak = 0;
            while (samples.remaining() >= 2) {
                peak = Math.max(peak, Math.abs(samples.getShort()));
            }
            return peak;
        }

        /** The median pitch in Hz of the voiced 40 ms frames, by autocorrelation from 60 to 400 Hz. */
        public double pitch() {
            short[] samples = new short[pcm.size() / 2];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            int frame = sampleRate / 25;
            List<Double> pitches = new ArrayList<>();
            for (int start = 0; start + frame + sampleRate / 60 < samples.length; start += frame) {
                double energy = 0;
                for (int i = start; i < start + frame; i++) {
                    energy += (double) samples[i] * samples[i];
                }
                int best = 0;
                double bestSum = 0;
                for (int lag = sampleRate / 400; energy > 1e6 * frame && lag < sampleRate / 60; lag++) {
                    double sum = 0;
                    for (int i = start; i < start + frame; i++) {
                        sum += (double) samples[i] * samples[i + lag];
                    }
                    if (sum > bestSum) {
                        bestSum = sum;
                        best = lag;
                    }
                }
                if (best > 0) {
                    pitches.add((double) sampleRate / best);
                }
            }
            Collections.sort(pitches);
            return pitches.get(pitches.size() / 2);
        }

        /** Writes the audio as a WAV file: 16-bit PCM at the engine's rate and channels. */
        public File writeWav(File file) throws IOException {
            byte[] data = pcm.toByteArray();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) channelCount).putInt(sampleRate)
                    .putInt(sampleRate * channelCount * 2).putShort((short) (channelCount * 2)).putShort((short) 16)
                    .put("data".getBytes()).putInt(data.length);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(header.array());
                out.write(data);
            }
            return file;
        }
    }
}
