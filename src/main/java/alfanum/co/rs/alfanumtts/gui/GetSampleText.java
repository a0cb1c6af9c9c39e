package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Returns the sample text spoken by the TTS settings screen.
 *
 */
public class GetSampleText extends Activity {

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("AlfanumTTS", "Getting sample text");

    try {
      Intent returnedIntent = new Intent();
      Intent intent=getIntent();

      // The requested language is read but the same sample text is returned for all languages
      if(intent.getExtras()!=null) {
        intent.getExtras().getString("language");
        
      }

      // The text is a fixed Serbian sentence, not a localised resource.
      returnedIntent.putExtra("sampleText", "Koristite Alfanum sintetizator govora");


      // An exception before this line leaves the default result, RESULT_CANCELED.
      setResult(TextToSpeech.LANG_AVAILABLE, returnedIntent);

    } catch (Exception e) {

    }
    // Runs even when the try block fails, so the activity never stays open.
    finish();
  }
}
