/*
 * Runs an Android text-to-speech service that speaks Serbian through an AlfanumTTSEngine and gates
 * output on a license check. onCreate copies voice data from the assets when needed, reads the
 * voice list and the user settings, registers itself as the engine's listener and registers two
 * broadcast receivers. onSynthesizeText cleans the request text, settles the activation state,
 * maps rate and pitch to engine scales, hands the text to the engine and then blocks on
 * bufferLock. There it forwards the audio that onAudioData collects in the shared buffer until
 * onFinished reports the end or eight seconds pass with no data. checkActivation refreshes the
 * stored license and speakers files, and PreferenceChangeReceiver updates the setting fields that
 * later requests read.
 */
package alfanum.co.rs.alfanumtts;

import app.license.ServiceInitTask;
import app.license.ServiceSetupTask;
import app.license.ServiceStopTask;
import app.license.SpeechCallback;
import app.license.TtsConfig;
import app.license.config.SettingsFragment;
import app.license2.ActivationClient;
import app.license2.AuthUtils;
import app.license2.PermissionUtils;
import app.license2.StorageUtils;
import app.license2.Utf8Repair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.util.Log;

import com.unicef.cboardSER.R;

import d.a.a.a.c_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the framework-facing service and as the engine's SpeechCallback, so one object both
 * starts synthesis and receives the engine's audio callbacks.
 */
public class AlfanumTTSService extends TextToSpeechService implements SpeechCallback, TextToSpeech.OnInitListener
{
    /**
     * Limits of the multipliers sent to the engine: speech rate maps onto 0.3 to 3.0 and pitch
     * onto 0.5 to 3.0, with 100 on the Android scale mapping to 1.0.
     */
    public static float maxRateScale = 3.0f;
    public static float minRateScale = 0.3f;
    public static float maxPitchScale = 3.0f;
    public static float minPitchScale = 0.5f;

    /**
     * Key in the default shared preferences holding lastCheckTime; a license recheck starts once
     * more than DAY_MILLIS has passed since it, and a failed check moves it forward by
     * HOUR_MILLIS.
     */
    public static String LAST_CHECK_KEY = "last_check";
    public static long DAY_MILLIS = 86400000L;
    public static long HOUR_MILLIS = 3600000L;

    public Locale locale;
    public AlfanumTTSEngine engine;
    /**
     * Monitor guarding audioBuffer, bufferLength, chunkReady and synthesisDone, which the engine's
     * callbacks write and the synthesis loop reads and resets.
     */
    public Object bufferLock;
    /**
     * Holds 1 MiB of PCM audio; onAudioData appends to it and onSynthesizeText drains it and sets
     * bufferLength back to zero.
     */
    public final byte[] audioBuffer = new byte[1048576];
    public int bufferLength = 0;
    public boolean chunkReady = false;
    public boolean synthesisDone = false;
    /**
     * Settings loaded in onCreate and replaced by PreferenceChangeReceiver; each synthesis request
     * copies their current values at its start.
     */
    public float sampleRate;
    public float volume;
    public float pitch;
    public float speechRate;
    public boolean useCustomRate;
    public boolean specialPronunciationEnabled;
    public boolean characterSubstitutionEnabled;

    /**
     * Cached license result; onSynthesizeText recomputes it only while it is false, and
     * checkActivation and DisableActivationReceiver clear it to force a new evaluation.
     */
    public boolean activated = false;
    public boolean timebombEnabled = false;
    /**
     * Time in milliseconds of the last license check, mirrored in the default preferences under
     * LAST_CHECK_KEY.
     */
    public long lastCheckTime = 0;
    /**
     * Raised by checkActivation while it runs, so onSynthesizeText does not start another check
     * task meanwhile.
     */
    public boolean checkingLicense = false;

    public boolean logEnabled = false;
    public String logFileName = "voxtera_tts_log.txt";
    public boolean languageOverride;

    /**
     * Filled once in onCreate from the voices file and returned as it is by onGetVoices.
     */
    public List<Voice> voices;
    public PreferenceChangeReceiver preferenceChangeReceiver;
    public DisableActivationReceiver disableActivationReceiver;
    /**
     * Taken from the application's billing manager and passed to AuthUtils.isLicensedOrPurchased
     * when activation is evaluated.
     */
    public c_2 component;

    public AlfanumTTSService()
    {
        super();
        // The only locale the service reports; its ISO3 language code is what
        // onIsLanguageAvailable and onLoadLanguage compare requests with.
        locale = new Locale("sr", "RS");
        engine = new AlfanumTTSEngine();
        bufferLock = new Object();

        Date now = new Date();

        preferenceChangeReceiver = new PreferenceChangeReceiver();
        disableActivationReceiver = new DisableActivationReceiver();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("AlfanumTTSService", "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onCreate()
    {
        Log.d("AlfanumTTSService", "onCreate");
        if (timebombEnabled)
        {
            Log.i("AlfanumTTSService", "Timebomb - 15.09.2013.");
        }
        else
        {
            Log.i("AlfanumTTSService", "Serial Number License");
        }

        // Data copying is skipped entirely when TtsConfig.enabled is false.
        if (TtsConfig.enabled)
        {
            // If android version is 6+ check if all permissions were granted.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || !PermissionUtils.hasMissingPermissions(this, PermissionUtils.requiredPermissions))
            {
                // Copy the data from the assets again unless this data version was already copied.
                SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE);
                boolean dataCopied = prefs.getBoolean("data_copied", false);
                String copiedVersion = prefs.getString("copied_in_version", "");
                // Copies again when the flag is unset or when the stored copied_in_version differs
                // from the data version string used here.
                if (!dataCopied || !copiedVersion.equals("1.0.2"))
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is cleared before anything is deleted, so a copy that fails or is
                    // cut off leaves it false and the next onCreate repeats the whole copy.
                    editor.putBoolean("data_copied", false);
                    editor.apply();

                    // Removes the voices directory and the front-end data so that stale files do
                    // not mix with the new asset copy.
                    File oldVoices = new File(StorageUtils.getVoicesDir(this));
                    if (oldVoices.exists())
                        StorageUtils.deleteRecursively(oldVoices);

                    File oldTts = new File(StorageUtils.getTtsFrontEndPath(this, "front_end_sh"));
                    if (oldTts.exists())
                        StorageUtils.deleteRecursively(oldTts);

                    // The flag and version are written only when copyAssetDir reports success.
                    if (StorageUtils.copyAssetDir(TtsConfig.appTag, this))
                    {
                        editor.putBoolean("data_copied", true);
                        editor.putString("copied_in_version", "1.0.2");
                        editor.apply();
                    }
                }
            }
            else
            {
                // Without the required permissions no data is copied, and the service starts without it.
            }
        }

        String languageCode = locale.getISO3Language();

        List<Voice> availableVoices = new ArrayList<Voice>();
        HashSet<String> emptySet = new HashSet<String>();
        // Each line of the voices file yields one Voice named by its first comma-separated token;
        // every voice gets the service locale, normal quality, low latency, no network need and
        // one shared empty feature set.
        final String voicesFile = StorageUtils.getVoicesDir(this) + "/voices";
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(voicesFile));

            String line = "";
            while ((line = reader.readLine()) != null)
            {
                String[] tokens = line.split(",");
                // name / locale / quality / latency / requiresNetwork / features
                availableVoices.add(new Voice(tokens[0], locale, Voice.QUALITY_NORMAL, Voice.LATENCY_LOW, false, emptySet));
            }
            reader.close();
        }
        catch (IOException ex)
        {
            // A missing or unreadable voices file leaves the voices read so far, or an empty list,
            // in which case the default voice name falls back to a fixed name.
            ex.printStackTrace();
        }

        this.voices = availableVoices;
        // Makes this service receive the engine's onAudioData and onFinished calls, which feed the
        // synthesis loop.
        this.engine.addListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.specialPronunciationEnabled = sharedPreferences.getBoolean(SettingsFragment.specPronoun, true);
        this.characterSubstitutionEnabled = sharedPreferences.getBoolean(SettingsFragment.charSubstitution, false);
        this.languageOverride = sharedPreferences.getBoolean(SettingsFragment.forceLanguage, false);

        // ServiceInitTask runs on its own thread so onCreate returns without waiting for it.
        ServiceInitTask initTask = new ServiceInitTask(this);
        Thread initThread = new Thread(initTask);
        initThread.start();

        // Sample rate is 16000 Hz unless the 22 kHz setting is on, which selects 22050 Hz.
        boolean use22k = sharedPreferences.getBoolean(SettingsFragment.use22kVoice, false);
        this.sampleRate = (float) 16000.0;
        if (use22k)
        {
            this.sampleRate = (float) 22050.0;
        }
        // Defaults: volume 1.0, rate and pitch 100, and the system's rate and pitch are used
        // unless the overwrite setting is on.
        this.useCustomRate = sharedPreferences.getBoolean(SettingsFragment.overwriteSystem, false);
        this.volume = sharedPreferences.getFloat(SettingsFragment.volumeCoeff, (float) 1.0);
        this.speechRate = sharedPreferences.getFloat(SettingsFragment.rate, (float) 100.0);
        this.pitch = sharedPreferences.getFloat(SettingsFragment.pitch, (float) 100.0);
        this.logEnabled = sharedPreferences.getBoolean(SettingsFragment.logging, false);

        // On first start the current time is stored, so the first daily license check comes one
        // day after the first start rather than at once.
        lastCheckTime = sharedPreferences.getLong(LAST_CHECK_KEY, -1L);
        if (lastCheckTime == -1L)
        {
            lastCheckTime = new Date().getTime();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_CHECK_KEY, lastCheckTime);
            editor.commit();
        }

        IntentFilter filter = new IntentFilter(SettingsFragment.prefChange);
        // Only this app's settings screen sends it; from Android 13 on other apps' broadcasts are refused.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(preferenceChangeReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(preferenceChangeReceiver, filter);

        IntentFilter filterD = new IntentFilter("disable_activation");
        registerReceiver(disableActivationReceiver, filterD);

        // Casts the application to AlfanumTTS, so the service needs that application class to
        // start.
        component = ((AlfanumTTS) getApplication()).getBillingManager().getBillingClient();

        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Log.d("AlfanumTTSService", "onDestroy");

        // Releases the engine and unregisters both receivers registered in onCreate.
        this.engine.release();
        unregisterReceiver(preferenceChangeReceiver);
        unregisterReceiver(disableActivationReceiver);
        super.onDestroy();
    }

    @Override
    public String onGetDefaultVoiceNameFor(String lang, String country, String variant)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The language arguments are ignored; the stored default_speaker wins, then the first
        // voice read in onCreate, then a fixed name when the list is empty.
        String speaker = sharedPreferences.getString("default_speaker", "");
        if (speaker.equals(""))
        {
            if (this.voices.size() == 0)
            {
                speaker = "Voxtera Mira";
            }
            else
            {
                speaker = this.voices.get(0).getName();
            }
        }

        return speaker;
    }

    @Override
    public String[] onGetLanguage()
    {
        // Always reports Serbian for Serbia with no variant, whatever the request.
        return new String[] { "sr", "RS", "" };
    }

    @Override
    public List<Voice> onGetVoices()
    {
        return this.voices;
    }

    @Override
    public void onInit(int status)
    {
        Log.d("AlfanumTTSService", "onInit");
    }

    @Override
    public int onIsLanguageAvailable(String lang, String country, String variant)
    {
        // With the force-language setting on, every language is reported as fully available, so
        // the service speaks any text with its Serbian voices.
        if (languageOverride)
        {
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        }

        // Only the language is compared, against the locale's ISO3 code; country and variant are
        // not checked.
        String languageCode = locale.getISO3Language();
        if (lang.equals(languageCode))
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    public int onIsValidVoiceName(String speaker)
    {
        // Accepts any voice name; onSynthesizeText passes the name on to the engine unchecked.
        return TextToSpeech.SUCCESS;
    }

    @Override
    public int onLoadLanguage(String lang, String country, String variant)
    {
        // Answers like onIsLanguageAvailable and loads nothing; the engine is opened elsewhere.
        if (languageOverride)
        {
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        }

        String languageCode = locale.getISO3Language();
        if (lang.equals(languageCode))
            return TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;

        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    public void onStop()
    {
        Log.d("AlfanumTTSService", "onStop");
        if (logEnabled)
        {
            logMessage("onStop()");
        }

        // Asks the engine to stop; the synthesis loop then leaves when onFinished arrives or its
        // eight-second wait times out.
        this.engine.stopSpeech();
    }

    /**
     * Runs one request end to end and returns only after callback.done or callback.error; it is
     * synchronized so two requests never share the audio buffer at once.
     */
    @Override
    public synchronized void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback)
    {
        // Clears the flags left by the previous request so stale signals do not end this one
        // early.
        chunkReady = false;
        synthesisDone = false;

        int sampleRate = (int)this.sampleRate;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int channelCount = 1;
        float volume = this.volume;

        String text = request.getText();
        // Blank text completes as a successful request with no audio rather than an error.
        if (text.trim().length() == 0)
        {
            Log.d("AlfanumTTSService", "onSynthesizeText  ====================  ");
            if (logEnabled)
            {
                logMessage("Send to TTS - ");
            }

            callback.start(sampleRate, audioFormat, channelCount);
            callback.done();
            return;
        }

        // Fix encoding
        String rectifiedText = Utf8Repair.fixEncoding(text);
        // Remove some specific characters
        String quasiText = "";
        if (rectifiedText.length() == 0)
        {
            quasiText = "";
        }
        else
        {
            String invalidChar = "\u00D7";
            // Strips every multiplication sign character from the repaired text.
            quasiText = rectifiedText.replace(invalidChar, "");
        }
        // Trim new lines
        String finalText = "";
        if (quasiText.length() == 0)
        {
            finalText = "";
        }
        else
        {
            // Counts leading newline characters; for example "\n\nHi" gives startPosition 2 and
            // becomes "Hi".
            int startPosition = 0;
            int length = quasiText.length();
            while (startPosition < length && quasiText.charAt(startPosition) == '\n')
                startPosition++;

            if (startPosition == length)
            {
                // Text made only of newlines becomes null, which is answered with
                // ERROR_INVALID_REQUEST; for example repaired text "\n×" becomes "\n" after the
                // strip and ends here, while "×" becomes "" and ends silently below.
                finalText = null;
            }
            else if (startPosition == 0)
            {
                finalText = quasiText;
            }
            else
            {
                finalText = quasiText.substring(startPosition, length);
            }
        }

        if (finalText == null)
        {
            Log.d("AlfanumTTSService", "onSynthesizeText  ====================  ");
            if (logEnabled)
            {
                logMessage("Send to TTS - ");
            }

            callback.error(TextToSpeech.ERROR_INVALID_REQUEST);
            return;
        }

        if (finalText.trim().length() == 0)
        {
            Log.d("AlfanumTTSService", "onSynthesizeText  ====================  ");
            if (logEnabled)
            {
                logMessage("Send to TTS - ");
            }

            callback.start(sampleRate, audioFormat, channelCount);
            callback.done();
            return;
        }

        // When licensing is off in TtsConfig the service counts as activated; otherwise AuthUtils
        // decides and a true result is kept until something clears it.
        if (!activated)
        {
            if (TtsConfig.activated)
            {
                activated = AuthUtils.isLicensedOrPurchased(getApplicationContext(), component);
            }
            else
            {
                activated = true;
            }
        }

        if (activated && TtsConfig.activated)
        {
            long currentTime = new Date().getTime();
            // Starts the periodic check at most once per overdue period; for example with
            // lastCheckTime 25 hours back and no check running, a ServiceStopTask thread starts
            // and this request goes on.
            if (currentTime - lastCheckTime > DAY_MILLIS && !checkingLicense)
            {
                ServiceStopTask serviceStopTask = new ServiceStopTask(this);
                Thread serviceStopThread = new Thread(serviceStopTask);
                serviceStopThread.start();
            }
        }

        // A closed engine fails this request with ERROR_SERVICE instead of waiting, and starts a
        // ServiceSetupTask unless the engine is already opening.
        if (!this.engine.isOpen())
        {
            if (!this.engine.isOpening())
            {
                ServiceSetupTask setupTask = new ServiceSetupTask(this);
                Thread setupThread = new Thread(setupTask);
                setupThread.start();
            }

            String msg = "onSynthesizeText - Voxtera TTS engine is not opened yet.";
            Log.w("AlfanumTTSService", msg);
            if (logEnabled)
            {
                logMessage(msg);
            }
            callback.error(TextToSpeech.ERROR_SERVICE);
            return;
        }

        // Without activation the text is still spoken, prefixed with a fixed demo phrase.
        if (!activated)
        {
            finalText = "Voxtera demo. " + finalText;
        }

        Log.d("AlfanumTTSService", "onSynthesizeText  ====================  " + finalText);
        if (logEnabled)
        {
            logMessage("Send to TTS - " + finalText);
        }

        String voiceName = request.getVoiceName();
        if (voiceName == null)
        {
            // Without a voices file there is no first voice; the default name stands in, as in onGetDefaultVoiceNameFor.
            String defaultVoiceName = "Voxtera Mira";
            if (this.voices.size() > 0)
                defaultVoiceName = this.voices.get(0).getName();
            voiceName = defaultVoiceName;
        }

        float speechRate = 100.0f;
        float pitch = 100.0f;
        // With the overwrite setting the stored rate and pitch replace the values in the request.
        if (useCustomRate)
        {
            speechRate = this.speechRate;
            pitch = this.pitch;
        }
        else
        {
            speechRate = request.getSpeechRate();
            pitch = request.getPitch();
        }

        float rateScale = 1.0f;
        if (speechRate > 100.0f)
        {
            // Above 100 the rate grows linearly to maxRateScale at 600: 350 gives 1 + 250 × 2 /
            // 500 = 2.0; at or below 100 it falls to minRateScale at 10: 55 gives 1 - 45 × 0.7 /
            // 90 = 0.65.
            rateScale = 1.0f + (speechRate - 100.0f) * (maxRateScale - 1.0f) / 500.0f;
        }
        else
        {
            rateScale = 1.0f + (speechRate - 100.0f) * (1.0f - minRateScale) / 90.0f;
        }

        float pitchScale = 1.0f;
        if (pitch > 100.0f)
        {
            // Pitch uses the same scheme: 400 gives 1 + 300 × 2 / 300 = 3.0 and 50 gives 1 - 50 ×
            // 0.5 / 75 ≈ 0.667, reaching minPitchScale at 25.
            pitchScale = 1.0f + (pitch - 100.0f) * (maxPitchScale - 1.0f) / 300.0f;
        }
        else
        {
            pitchScale = 1.0f + (pitch - 100.0f) * (1.0f - minPitchScale) / 75.0f;
        }

        // The engine may begin calling onAudioData before callback.start runs; those bytes wait in
        // audioBuffer under bufferLock until the loop below drains them.
        this.engine.sendToTts(finalText, voiceName, sampleRate, pitchScale, rateScale, volume);

        // Format is always 16-bit mono PCM at the sample rate taken for this request.
        callback.start(sampleRate, audioFormat, channelCount);

        synchronized(bufferLock)
        {
            while (true)
            {
                try
                {
                    // wait releases bufferLock so the engine's callbacks can run; it returns on
                    // notify or after eight seconds.
                    if (!this.synthesisDone && !this.chunkReady)
                        bufferLock.wait(8000);
                    if (this.chunkReady)
                    {
                        // The framework accepts at most getMaxBufferSize bytes per audioAvailable
                        // call, so the buffer goes out in slices; for 10000 bytes and a limit of
                        // 4096 the slices are 4096, 4096 and 1808.
                        int maxBufferSize = callback.getMaxBufferSize();
                        int bytesConsumed = 0;
                        while (bytesConsumed < bufferLength)
                        {
                            int bytesToConsume = Math.min(maxBufferSize, bufferLength - bytesConsumed);
                            callback.audioAvailable(audioBuffer, bytesConsumed, bytesToConsume);
                            bytesConsumed += bytesToConsume;
                        }

                        Log.d("AlfanumTTSService", "onSynthesizeText - send audio data " + Integer.toString(bufferLength));
                        // Resetting under the lock lets onAudioData start filling from offset zero
                        // again.
                        bufferLength = 0;
                        chunkReady = false;
                    }
                    else
                    {
                        // Waking with no chunk and no finish is treated as a timeout and stops the
                        // engine; waking with synthesisDone set is a normal end.
                        if (!synthesisDone)
                        {
                            String msg = "onSynthesizeText - timeout occured";
                            Log.w("AlfanumTTSService", msg);
                            if (logEnabled)
                            {
                                logMessage(msg);
                            }
                            this.engine.stopSpeech();
                        }
                        break;
                    }

                    // A chunk arriving together with the finish signal is sent first, then the
                    // loop ends.
                    if (this.synthesisDone)
                        break;
                }
                catch (InterruptedException ex)
                {
                    // An interrupt is only logged and the loop keeps waiting.
                    ex.printStackTrace();
                }
            }
        }
        // Reached after a normal end and after a timeout alike, so both are reported to the
        // framework as completed.
        callback.done();
    }

    /**
     * Static accessors that take the service as an argument and return its engine and setting
     * flags.
     */
    public static AlfanumTTSEngine getEngine(AlfanumTTSService service)
    {
        return service.engine;
    }

    public static boolean isSpecialPronunciationEnabled(AlfanumTTSService service)
    {
        return service.specialPronunciationEnabled;
    }

    public static boolean isCharacterSubstitutionEnabled(AlfanumTTSService service)
    {
        return service.characterSubstitutionEnabled;
    }

    public static boolean isLogEnabled(AlfanumTTSService service)
    {
        return service.logEnabled;
    }

    public final void logMessage(String message)
    {
        // Does nothing unless logging is on; each call opens the log in append mode and writes one
        // timestamped line.
        if (!logEnabled)
            return;
        try
        {
            // The app directory string is joined directly to the file name, so it has to end with
            // a path separator.
            BufferedWriter writer = new BufferedWriter(new FileWriter(StorageUtils.getAppDir(this) + logFileName, true));
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            writer.write(timeStamp + " - " + message + "\n");
            writer.close();
        }
        catch (IOException e)
        {
        }
    }

    @Override
    public void onAudioData(byte[] data, int dataLength)
    {
        synchronized (bufferLock)
        {
            // Copy at most the space left in the audio buffer
            int arrayLength = Math.min(Math.min(dataLength, data.length), this.audioBuffer.length - this.bufferLength);
            arrayLength = Math.max(arrayLength, 0);
            System.arraycopy(data, 0, this.audioBuffer, this.bufferLength, arrayLength);
            this.bufferLength += arrayLength;

            // Data accumulates until the synthesis loop drains it, so several chunks can go out
            // together; notify wakes that loop.
            this.chunkReady = true;
            bufferLock.notify();

            Log.d("AlfanumTTSService", "onEndChunkSynthesis " + Integer.toString(this.bufferLength));
        }
    }

    @Override
    public void onFinished()
    {
        synchronized (bufferLock)
        {
            // Setting the flag under the lock and notifying lets the waiting loop end before its
            // timeout.
            this.synthesisDone = true;
            bufferLock.notify();

            Log.d("AlfanumTTSService", "onEndSynthesis");
            if (logEnabled)
            {
                logMessage("onEndSynthesis()");
            }
        }
    }

    // Checks the device activation with the server and updates the stored license and speakers.
    public static void checkActivation(AlfanumTTSService service)
    {
        // Sets checkingLicense so onSynthesizeText does not start another check while this one
        // runs.
        service.checkingLicense = true;
        SharedPreferences prefs = service.getSharedPreferences(service.getString(R.string.shared_pref), MODE_PRIVATE);
        // The inap flag lives in the app's named shared preferences, while the check time lives in
        // the default preferences.
        if (prefs.getBoolean("inap", false))
        {
            // Purchased in the app: only the check time is refreshed
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
            service.lastCheckTime = new Date().getTime();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_CHECK_KEY, service.lastCheckTime);
            editor.commit();
        }
        else
        {
            // The account comes from the named preferences and is an empty string when none was
            // stored.
            String account = prefs.getString(service.getString(R.string.gmail_activated), "");
            try
            {
                JSONObject response = ActivationClient.queryActivation(account, new WeakReference<>(service));
                // A reply without result, an unknown result prefix or a result with no colon all
                // end in the catch block below.
                if (!response.has("result"))
                {
                    throw new Exception();
                }

                // Results have the form status:value, so "device_activated:X" gives the license X.
                String[] result = response.getString("result").split(":");
                if (result[0].compareToIgnoreCase("device_activated") == 0)
                {
                    String speakers = "";
                    // Speakers stay an empty string when the reply has none, which then overwrites
                    // differing stored speakers.
                    String license = result[1].trim();
                    if (response.has("speakers"))
                    {
                        try
                        {
                            speakers = response.getString("speakers").trim();
                        }
                        catch (JSONException e)
                        {
                        }
                    }

                    // A missing license or speakers file ends in the catch block, and so does an
                    // empty one, since readLine then returns null and trim throws.
                    File licenseFile = new File(StorageUtils.getLicensePath(service));
                    if (!licenseFile.exists())
                    {
                        throw new Exception("License file does not exist");
                    }
                    BufferedReader licenseReader = new BufferedReader(new FileReader(licenseFile));
                    String storedLicense;
                    try
                    {
                        storedLicense = licenseReader.readLine();
                    }
                    catch (IOException e)
                    {
                        Log.e("AlfanumTTSService", e.getMessage());
                        throw new Exception("Can't read from licensefile");
                    }
                    finally
                    {
                        licenseReader.close();
                    }
                    // The license file is rewritten only when the server's license differs from
                    // its first line, trimmed.
                    if (license.compareTo(storedLicense.trim()) != 0)
                    {
                        FileWriter writer = new FileWriter(licenseFile, false);
                        writer.write(license);
                        writer.close();
                        // If the new license is not accepted by AuthUtils.isLicensed, an
                        // enable_activation broadcast is sent.
                        if (!AuthUtils.isLicensed(service))
                        {
                            Intent enableActivation = new Intent();
                            enableActivation.setAction("enable_activation");
                            service.sendBroadcast(enableActivation);
                        }
                    }

                    File speakersFile = new File(StorageUtils.getSpeakersPath(service));
                    if (!speakersFile.exists())
                    {
                        throw new Exception("Speakers file does not exist");
                    }
                    BufferedReader speakersReader = new BufferedReader(new FileReader(speakersFile));
                    String storedSpeakers;
                    try
                    {
                        storedSpeakers = speakersReader.readLine();
                    }
                    catch (IOException e)
                    {
                        Log.e("AlfanumTTSService", e.getMessage());
                        throw new Exception("Can't read from speakers file");
                    }
                    finally
                    {
                        speakersReader.close();
                    }
                    // Same rule for the speakers file: it is rewritten only when its first line
                    // differs.
                    if (speakers.compareTo(storedSpeakers.trim()) != 0)
                    {
                        FileWriter writer = new FileWriter(speakersFile, false);
                        writer.write(speakers);
                        writer.close();
                    }
                }
                else
                {
                    // Only device_activation_failed is handled as a known answer; any other prefix
                    // goes to the catch block.
                    if (result[0].compareToIgnoreCase("device_activation_failed") != 0)
                    {
                        throw new Exception();
                    }
                    String reason = result[1].trim();
                    // One of the four revoke reasons from ActivationClient deletes the license and
                    // speakers files and sends enable_activation; other failure reasons change no
                    // files.
                    if (reason.equals(ActivationClient.firstRevokeReason) || reason.equals(ActivationClient.secondRevokeReason)
                            || reason.equals(ActivationClient.thirdRevokeReason) || reason.equals(ActivationClient.fourthRevokeReason))
                    {
                        new File(StorageUtils.getLicensePath(service)).delete();
                        new File(StorageUtils.getSpeakersPath(service)).delete();
                        Intent enableActivation = new Intent();
                        enableActivation.setAction("enable_activation");
                        service.sendBroadcast(enableActivation);
                    }
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
                service.lastCheckTime = new Date().getTime();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(LAST_CHECK_KEY, service.lastCheckTime);
                editor.commit();
                // Clearing activated makes the next onSynthesizeText evaluate the license again
                // from the updated files.
                service.activated = false;
            }
            catch (Exception e)
            {
                // Retry the check an hour later
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
                // Moving the check time forward by an hour delays the next attempt by an hour; for
                // example a check overdue at 25 hours becomes 24 hours old, so it runs again after
                // one more hour.
                service.lastCheckTime += HOUR_MILLIS;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(LAST_CHECK_KEY, service.lastCheckTime);
                editor.commit();
            }
            service.checkingLicense = false;
        }
    }

    /**
     * On a disable_activation broadcast it clears activated, so the next synthesis evaluates the
     * license again, and sends enable_activation.
     */
    class DisableActivationReceiver extends BroadcastReceiver
    {
        public DisableActivationReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("AlfanumTTSService", "Activation disabled");
            activated = false;

            Intent enableActivation = new Intent();
            enableActivation.setAction("enable_activation");
            sendBroadcast(enableActivation);
        }
    }

    /**
     * Applies single setting changes sent by the settings screen; each branch updates one field
     * and some also pass the new value to the engine.
     */
    class PreferenceChangeReceiver extends BroadcastReceiver
    {
        public PreferenceChangeReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action == null || !action.equals(SettingsFragment.prefChange))
                return;

            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            // The prefAction extra selects which field changes; an unknown value changes nothing.
            String prefAction = extras.getString(SettingsFragment.prefAction);
            if (prefAction.equals(SettingsFragment.actionFrequency))
            {
                // A new sample rate applies from the next synthesis request, since each request
                // copies the rate when it starts.
                boolean use22k = extras.getBoolean(SettingsFragment.use22kVoice);
                if (use22k)
                {
                    sampleRate = (float) 22050.0;
                }
                else
                {
                    sampleRate = (float) 16000.0;
                }
            }
            else if (prefAction.equals(SettingsFragment.actionVolume))
            {
                volume = extras.getFloat(SettingsFragment.volumeCoeff);
            }
            else if (prefAction.equals(SettingsFragment.actionRate))
            {
                speechRate = extras.getFloat(SettingsFragment.rate);
            }
            else if (prefAction.equals(SettingsFragment.actionPitch))
            {
                pitch = extras.getFloat(SettingsFragment.pitch);
            }
            else if (prefAction.equals(SettingsFragment.actionOverwrite))
            {
                useCustomRate = extras.getBoolean(SettingsFragment.overwriteSystem);
            }
            else if (prefAction.equals(SettingsFragment.actionLogging))
            {
                logEnabled = extras.getBoolean(SettingsFragment.logging);
                engine.setLogging(logEnabled);
            }
            else if (prefAction.equals(SettingsFragment.actionSpecPronoun))
            {
                specialPronunciationEnabled = extras.getBoolean(SettingsFragment.specPronoun);
                engine.setSpecialPronounciation(specialPronunciationEnabled);
            }
            else if (prefAction.equals(SettingsFragment.actionCharSubst))
            {
                characterSubstitutionEnabled = extras.getBoolean(SettingsFragment.charSubstitution);
                engine.setCharacterSubstitution(characterSubstitutionEnabled);
            }
            else if (prefAction.equals(SettingsFragment.actionForceLanguage))
            {
                languageOverride = extras.getBoolean(SettingsFragment.forceLanguage);
            }
        }
    }
}
