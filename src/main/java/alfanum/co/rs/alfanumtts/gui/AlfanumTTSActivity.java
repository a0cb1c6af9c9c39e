package alfanum.co.rs.alfanumtts.gui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that closes itself as soon as it is created.
 */
public class AlfanumTTSActivity extends Activity {
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Nothing is shown: the activity finishes right after the base setup.
    finish();
  }
  
}
