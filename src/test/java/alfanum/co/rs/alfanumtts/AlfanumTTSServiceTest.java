package alfanum.co.rs.alfanumtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.license.TtsConfig;
import app.license.config.SettingsFragment;
import app.license2.PermissionUtils;
import app.license2.StorageUtils;
import app.license2.Utf8Repair;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class AlfanumTTSServiceTest extends AppTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.requiredPermissions);
    }

    // The text goes to the native engine and its PCM reaches the framework's callback.
    @Test
    public void synthesizesSerbianSpeech() {
        TtsJoin join = new TtsJoin();
        TtsJoin.Audio audio = join.synthesize("Dobar dan, ovo je srpski govor.", null);

        assertEquals(16000, audio.sampleRate);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, audio.audioFormat);
        assertEquals(1, audio.channelCount);
        assertTrue(audio.finished);
        assertTrue(audio.pcm.size() > 16000);
        assertTrue(audio.peak() > 1000);

        // The engine streams as it speaks, so speech longer than the service's 1 MiB buffer (32.8 s) comes whole.
        String sentence = "Dobar dan, ovo je srpski sintetizator govora koji \u010Dita tekst naglas. ";
        assertTrue(join.synthesize(sentence.repeat(12), null).pcm.size() > 1 << 20);
        // Each voice speaks with the Serbian voice of its own gender: female Mira higher than male Milan.
        List<Voice> voices = join.service.onGetVoices();
        assertTrue(join.synthesize(sentence, voices.get(0)).pitch() > 1.4 * join.synthesize(sentence, voices.get(1)).pitch());
    }

    @Test
    public void emptyTextNewLinesAndAClosedEngine() {
        TtsJoin join = new TtsJoin();
        TtsJoin.Audio empty = join.synthesize("", null);
        assertTrue(empty.started && empty.finished);
        assertEquals(0, empty.pcm.size());

        // A doubly encoded Hebrew letter is repaired at the very end of the text too.
        assertEquals("a\u05D0", Utf8Repair.fixEncoding("a\u00D7\u0090"));
        // Only new lines once the stray multiplication sign is taken out.
        assertEquals(TextToSpeech.ERROR_INVALID_REQUEST, join.synthesize("\u00D7\n\n", null).error);

        join.service.engine.release();
        TtsJoin.Audio closed = new TtsJoin.Audio();
        join.service.onSynthesizeText(new SynthesisRequest("Dobar dan.", new Bundle()), closed);
        assertEquals(TextToSpeech.ERROR_SERVICE, closed.error);
        await(() -> join.service.engine.isOpen());
    }

    // Without storage permission the service starts, without voices or an open engine, and stops again.
    // Without the voices file an opened engine speaks a request that names no voice.
    @Test
    public void startsWithoutPermissionOrVoicesFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PermissionUtils.requiredPermissions);
        ServiceController<AlfanumTTSService> unpermitted = Robolectric.buildService(AlfanumTTSService.class).create();
        assertEquals(0, unpermitted.get().onGetVoices().size());
        assertEquals("Voxtera Mira", unpermitted.get().onGetDefaultVoiceNameFor("srp", "SRB", ""));
        TtsJoin.Audio closed = new TtsJoin.Audio();
        unpermitted.get().onSynthesizeText(new SynthesisRequest("Dobar dan.", new Bundle()), closed);
        assertEquals(TextToSpeech.ERROR_SERVICE, closed.error);
        unpermitted.destroy();

        grantStorage();
        new TtsJoin();
        Files.delete(Paths.get(StorageUtils.getVoicesDir(context()) + "/voices"));
        TtsJoin withoutVoices = new TtsJoin();
        assertEquals(0, withoutVoices.service.onGetVoices().size());
        assertTrue(withoutVoices.synthesize("Dobar dan.", null).pcm.size() > 0);
    }

    // Voices from the copied voices file, the default voice, the languages.
    @Test
    public void reportsVoicesAndLanguages() {
        AlfanumTTSService service = new TtsJoin().service;
        List<String> names = new ArrayList<>();
        for (Voice voice : service.onGetVoices()) {
            names.add(voice.getName());
        }
        assertEquals(List.of("Voxtera Mira", "Voxtera Milan"), names);
        assertEquals("Voxtera Mira", service.onGetDefaultVoiceNameFor("srp", "SRB", ""));
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("default_speaker", "Voxtera Milan").commit();
        assertEquals("Voxtera Milan", service.onGetDefaultVoiceNameFor("srp", "SRB", ""));

        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.onIsLanguageAvailable("srp", "SRB", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("eng", "USA", ""));
        broadcast(SettingsFragment.actionForceLanguage, SettingsFragment.forceLanguage, true);
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
    }

    // Pref_change broadcasts reach the running engine, through its setters where the service has them.
    @Test
    public void settingBroadcastsReachTheRunningEngine() {
        TtsJoin join = new TtsJoin();
        broadcast(SettingsFragment.actionFrequency, SettingsFragment.use22kVoice, true);
        assertEquals(22050, join.synthesize("Dobar dan.", null).sampleRate);

        RecordingEngine engine = new RecordingEngine();
        join.service.engine = engine;
        broadcast(SettingsFragment.actionLogging, SettingsFragment.logging, true);
        broadcast(SettingsFragment.actionSpecPronoun, SettingsFragment.specPronoun, false);
        broadcast(SettingsFragment.actionCharSubst, SettingsFragment.charSubstitution, true);
        assertEquals(List.of("logging true", "pronunciation false", "substitution true"), engine.calls);
        // The receiver takes the app's own broadcasts and none from other apps.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.broadcastReceiver == join.service.preferenceChangeReceiver
                        && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    // A licence build without a licence speaks with the demo prefix.
    @Test
    public void licenceBuildWithoutLicenceSpeaksTheDemo() throws Exception {
        TtsConfig.activated = true;
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(SettingsFragment.logging, true).commit();
        TtsJoin join = new TtsJoin();

        assertTrue(join.synthesize("Dobar dan.", null).pcm.size() > 0);
        String log = new String(Files.readAllBytes(Paths.get(StorageUtils.getAppDir(join.service) + join.service.logFileName)));
        assertTrue(log, log.contains("Send to TTS - Voxtera demo. Dobar dan."));
    }

    private static void broadcast(String action, String key, boolean value) {
        context().sendBroadcast(new Intent(SettingsFragment.prefChange)
                .putExtra(SettingsFragment.prefAction, action).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An engine that records the option setters the service calls. */
    private static class RecordingEngine extends AlfanumTTSEngine {
        final List<String> calls = new ArrayList<>();

        @Override
        public void setLogging(boolean logToFile) {
            calls.add("logging " + logToFile);
        }

        @Override
        public void setSpecialPronounciation(boolean enabled) {
            calls.add("pronunciation " + enabled);
        }

        @Override
        public void setCharacterSubstitution(boolean enabled) {
            calls.add("substitution " + enabled);
        }
    }
}
