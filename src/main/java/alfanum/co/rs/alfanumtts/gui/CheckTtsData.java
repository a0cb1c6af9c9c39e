/*
 * Answers the TTS framework's voice-data check by always reporting the Serbian locale (sr, RS) as
 * installed. Its three-letter ISO code goes into the available list and the unavailable list stays
 * empty. The activity then returns CHECK_VOICE_DATA_PASS and finishes without showing anything.
 */
package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Reports the Serbian voice data as available to the TTS framework.
 *
 */
public class CheckTtsData extends Activity {
    
    public Locale locale = new Locale("sr","RS");
    public ArrayList<String> availableVoices;
    public ArrayList<String> unavailableVoices;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AlfanumTTS", "Checking voice data");
        
        availableVoices = new ArrayList<String>();
        unavailableVoices = new ArrayList<String>();
        Intent returnedIntent = new Intent();
        
        // Adds the three-letter code ("srp" for this locale), not the two-letter "sr".
        availableVoices.add(locale.getISO3Language());
        
        returnedIntent.putStringArrayListExtra("availableVoices", availableVoices);
        returnedIntent.putStringArrayListExtra("unavailableVoices", unavailableVoices);
        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, returnedIntent);
        finish();
    }
}
