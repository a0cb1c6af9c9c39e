/*
 * Runs the TTS engine's settings screen: it shows the settings fragment, creates a TextToSpeech
 * instance in the background so the test sentence can be played, and lets a licensed user list and
 * deactivate the devices bound to the account. checkActivatedDevices passes three guards before it
 * starts GetActivatedDevicesTask. That task's status either opens ActivatedDevicesDialog or shows
 * an error alert. Choosing a device calls onDeviceSelected, which asks for confirmation through
 * DeactivateSettingsListener. DeactivateTask turns a deactivation result into a message.
 */
package alfanum.co.rs.alfanumtts.gui;

import app.license.TtsConfig;
import app.license.config.ActivatedDevicesDialog;
import app.license.config.DeactivateSettingsListener;
import app.license.config.SettingsDismissListener;
import app.license.config.SettingsFragment;
import app.tts.model.ActivatedDevice;
import app.license2.ActivationClient;
import app.license2.AuthUtils;
import app.license2.ConnectivityUtils;
import app.license2.DeactivationUtils;
import app.util.TextHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertController;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import b.b.e.a.B;
import b.b.e.a.b_2;
import b.b.f.a.l;
import b.b.f.a.m;

import com.unicef.cboardSER.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen of the TTS engine.
 *
 */
public class SettingsActivity extends m implements TextToSpeech.OnInitListener,
    ActivatedDevicesDialog.ActivationDevicesListener
{
  /**
   * Static, so every instance and setTts share it; it is null until InitializerTask has run, and
   * onDestroy stops and shuts down whatever engine it holds.
   */
  public static TextToSpeech tts;
  public l dialog;
  public String logTag = "SettingsActivity";
  /**
   * onDeviceSelected looks the devices dialog up by this same tag.
   */
  public String deviceDialogTag = "ActivatedDeviceDialog";
  
  /**
   * Filled by GetActivatedDevicesTask and handed by reference to ActivatedDevicesDialog, so a
   * later fetch that clears it also changes the list that dialog holds.
   */
  public ArrayList<ActivatedDevice> activatedDevices = new ArrayList<ActivatedDevice>();
  
  /**
   * Checks run in this order: the engine must be activated, the "inap" flag in shared preferences
   * must be false or absent, and AuthUtils must report a license. The first check that fails shows
   * its own toast and returns without fetching.
   */
  public void checkActivatedDevices(View v){
    if (! TtsConfig.activated) {
      Toast.makeText(getApplicationContext(), R.string.option_not_supported,
          Toast.LENGTH_LONG).show();
      return;
    }
    
    SharedPreferences prefs = getSharedPreferences(
        getString(R.string.shared_pref), Context.MODE_PRIVATE);
    boolean b = prefs.getBoolean("inap", false);
    
    if(b){
      Toast.makeText(getApplicationContext(), R.string.option_not_supported_google,
          Toast.LENGTH_LONG).show();
      return;
    }
    
    if (!AuthUtils.isLicensed(this))
    {
      Toast.makeText(getApplicationContext(),
          R.string.get_activated_devices_not_allowed, Toast.LENGTH_LONG).show();
      return;
    }
    
    new GetActivatedDevicesTask(this).execute();
  }
  

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    
    // The R.id.preferences id comes from the activity_settings layout set just above; a new
    // SettingsFragment is passed along with it.
    B ft = e().a();
    ft.a(R.id.preferences, new SettingsFragment());
    ((b_2) ft).a(false);
    
    new SettingsActivity.InitializerTask(this, this).execute();
  }
  
  /**
   * Builds the shared TextToSpeech engine off the main thread and stores it in the static tts
   * field, keeping only a weak reference to the context.
   */
  private class InitializerTask extends AsyncTask<Void, Integer, Void>
  {
    public WeakReference<Context> contextRef;
    public TextToSpeech.OnInitListener listener;
    
    public InitializerTask(Context context, TextToSpeech.OnInitListener listener){
      contextRef = new WeakReference<Context>(context);
      this.listener = listener;
    }
    
    
    @Override
    public void onPreExecute() {
    }
    
    @Override
    public Void doInBackground(Void... params)
    {
      // From Ice Cream Sandwich on, the package name is passed as the engine name so the instance
      // uses this app's own engine; older versions only have the constructor that uses the default
      // engine.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        tts = new TextToSpeech(contextRef.get(), listener, 
            SettingsActivity.this.getPackageName());
      }
      else {
        tts = new TextToSpeech(contextRef.get(), listener);
      }
      
      return null;
    }
    
    @Override
    public void onPostExecute(Void result)
    {
    }
  }
  
  @Override
  public void onDestroy() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    super.onDestroy();
  }

  @Override
  public void onInit(int status) {
  }

  /**
   * Speaks the test sentence.
   * 
   * @param view
   *          The button that was clicked.
   */
  public void playExample(View view) {
    String text = getString(R.string.test_sentence);
    // Before the initializer task finishes tts is still null, and there is nothing to speak with.
    if (tts != null)
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
  }
  
  public static TextToSpeech setTts(TextToSpeech tts)
  {
    SettingsActivity.tts = tts;
    return tts;
  }
  
  /**
   * Fetches the devices registered to the stored account email behind a modal progress dialog; the
   * returned status selects the dialog that onPostExecute shows.
   */
  public class GetActivatedDevicesTask extends AsyncTask<String, Integer, CheckActivatedDevicesStatus>
  {
    public WeakReference<Context> contextRef;
    public ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
    
    public GetActivatedDevicesTask(Context context)
    {
      this.contextRef = new WeakReference<Context>(context);
    }
    
    @Override
    public void onPreExecute()
    {
      progressDialog.setMessage(getResources().getString(
          R.string.get_activated_devices_message));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
    
    @Override
    public CheckActivatedDevicesStatus doInBackground(String... params)
    {
      Log.d(logTag, "Getting activated devices");
      SharedPreferences prefs = getSharedPreferences(
          getString(R.string.shared_pref), Context.MODE_PRIVATE);
      
      String deviceEmail = prefs.getString(getString(R.string.gmail_activated), "");
      
      // With no connection, no request is made and CONNECTION_PROBLEM is returned.
      if (!ConnectivityUtils.isConnectedTo(contextRef.get(), ConnectivityUtils.ConnectionType.BOTH))
        return CheckActivatedDevicesStatus.CONNECTION_PROBLEM;
      
      try {
        JSONObject responseJSON = ActivationClient.fetchDevices(deviceEmail, contextRef);
        
        // A response without a result key, or with a code other than 0, 1 or 2, leaves the switch
        // and reaches the final SUCCESSFUL return with activatedDevices unchanged. The dialog then
        // shows the previous fetch's list, or an empty one.
        if (responseJSON.has("result")){
          int result = 0;
            try {
                result = responseJSON.getInt("result");
            } catch (JSONException e) {
                // an unreadable result code is treated as success
            }
            switch (result){
              case 0:
                // Cleared first so only this fetch's devices remain. If an entry fails to parse,
                // the entries before it stay. For example, with three entries and a malformed
                // third, two devices remain and GENERAL_ERROR is returned.
                activatedDevices.clear();
                
                try {
                  JSONArray activatedDevicesJSONArray = responseJSON.getJSONArray("activated_devices");
                  for (int i = 0; i < activatedDevicesJSONArray.length(); ++i){
                    activatedDevices.add(ActivatedDevice.fromJson(activatedDevicesJSONArray.getJSONObject(i)));
                  }
                  
                  return CheckActivatedDevicesStatus.SUCCESSFUL;
                }
                catch (JSONException e){
                  return CheckActivatedDevicesStatus.GENERAL_ERROR;
                }
              case 1:
                return CheckActivatedDevicesStatus.ERROR_NO_DEVICES;
              case 2:
                return CheckActivatedDevicesStatus.GENERAL_ERROR;
            }
        }
      }
      catch (JSONException json_e){
        Log.e(logTag, json_e.getMessage());
        return CheckActivatedDevicesStatus.GENERAL_ERROR;
      }
      catch (UnknownHostException uhe){
        // This catch and the ConnectException catch must stay ahead of the IOException catch,
        // since both exception types extend IOException. An unknown host counts as a general
        // error, while a refused connection counts as a connection problem.
        Log.e(logTag, uhe.getMessage());
        return CheckActivatedDevicesStatus.GENERAL_ERROR;
      }
      catch (ConnectException ce){
        Log.e(logTag, ce.getMessage());
        return CheckActivatedDevicesStatus.CONNECTION_PROBLEM;
      }
      catch (IOException ioException){
        Log.e(logTag, ioException.getMessage());
        return CheckActivatedDevicesStatus.GENERAL_ERROR;
      }
      
      return CheckActivatedDevicesStatus.SUCCESSFUL;
    }
    
    @Override
    public void onPostExecute(CheckActivatedDevicesStatus result)
    {
      // Dismissed before the switch, so the progress dialog closes whatever the status.
      progressDialog.dismiss();
      l.Builder builder = new l.Builder(SettingsActivity.this);
      switch (result){
        case SUCCESSFUL:
          ActivatedDevicesDialog activatedDevicesDialog = new ActivatedDevicesDialog();
          activatedDevicesDialog.devices = activatedDevices;
          Bundle args = new Bundle();
          args.putInt("title", R.string.activated_devices_dialog);
          activatedDevicesDialog.g(args);
          activatedDevicesDialog.a(SettingsActivity.this.e(), deviceDialogTag);
          break;
        case ERROR_NO_DEVICES:
          // When the server reports no devices, nothing is shown beyond closing the progress
          // dialog.
          break;
        case GENERAL_ERROR:
          // Both error cases share the title and the OK button and differ only in their message:
          // message_2 for general errors, message_1 for connection problems.
          builder.b(R.string.activated_devices_error_title);
          builder.a(R.string.activated_devices_error_message_2);
          builder.a(R.string.ok_button, null);
          builder.b();
          break;
        case CONNECTION_PROBLEM:
          builder.b(R.string.activated_devices_error_title);
          builder.a(R.string.activated_devices_error_message_1);
          builder.a(R.string.ok_button, null);
          builder.b();
          break;
      }
    }
  }

  /**
   * Parses the privacy_text string as HTML and keeps the built dialog in the dialog field for
   * getDialog. This activity is handed to SettingsDismissListener.
   */
  public void showPrivacy(View v){
    l.Builder builder = new l.Builder(this);
    builder.a.f = getString(R.string.privacy_alert_title);
    Spanned message = Html.fromHtml(getString(R.string.privacy_text));
    AlertController.AlertParams params = builder.a;
    params.h = message;
    params.r = true;
    params.i = getString(R.string.ok_button);
    params.k = new SettingsDismissListener(this);
    dialog = builder.a();
    dialog.show();
  }

  @Override
  public void onDeviceSelected(ActivatedDevice device)
  {
    ActivatedDevicesDialog activatedDevicesDialog = 
        (ActivatedDevicesDialog) e().a(deviceDialogTag); 
    if (activatedDevicesDialog != null)
      activatedDevicesDialog.c(false);
    
    AlertDialog.Builder deactivateDialog = new AlertDialog.Builder(this);
    deactivateDialog.setTitle(R.string.deactivate_title);
    deactivateDialog.setMessage(getString(R.string.deactivate_message_2) 
        + " " + device.manufacturer + " " + device.model);
    
    // One listener instance, bound to the chosen device, serves both OK and Cancel.
    DeactivateSettingsListener dSettingsListener = new DeactivateSettingsListener(this, device);
    deactivateDialog.setPositiveButton(R.string.ok_button, dSettingsListener);
    deactivateDialog.setNegativeButton(R.string.cancel_button, dSettingsListener);
    
    deactivateDialog.show();
  }
  
  public static l getDialog(SettingsActivity settingsActivity)
  {
    return settingsActivity.dialog;
  }
  
  public static String getLogTag(SettingsActivity settingsActivity)
  {
    return settingsActivity.logTag;
  }
  
  public static String getDeviceDialogTag(SettingsActivity settingsActivity)
  {
    return settingsActivity.deviceDialogTag;
  }
  
  enum CheckActivatedDevicesStatus
  {
    SUCCESSFUL, ERROR_NO_DEVICES, GENERAL_ERROR, CONNECTION_PROBLEM;
  }
  
  /**
   * Deactivates the device given as the first parameter for the stored account email, then reports
   * the outcome in an alert.
   */
  public class DeactivateTask extends AsyncTask<ActivatedDevice, Integer, DeactivationUtils.DeactivationResult>
  {
    public ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
    public WeakReference<Context> contextRef;
    
    public DeactivateTask(Context context)
    {
      contextRef = new WeakReference<Context>(context);
    }
    
    @Override
    public void onPreExecute()
    {
      progressDialog.setMessage(getResources().getString(
          R.string.deactivate_title));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
    @Override
    public DeactivationUtils.DeactivationResult doInBackground(ActivatedDevice... params)
    {
      ActivatedDevice activatedDevice = params[0];
      
      SharedPreferences prefs = getSharedPreferences(
          getString(R.string.shared_pref), Context.MODE_PRIVATE);
      String deviceEmail = prefs.getString(getString(R.string.gmail_activated), "");
      
      String deviceIdentifier = AuthUtils.getAndroidId(contextRef.get());
      // True when the selected device's identifier equals this device's Android id;
      // DeactivationUtils.deactivate receives this flag.
      boolean isCurrentDevice = deviceIdentifier.equals(activatedDevice.identifier);
      
      return DeactivationUtils.deactivate(contextRef.get(), deviceEmail, 
          activatedDevice.identifier, isCurrentDevice);
    }

    @Override
    public void onPostExecute(DeactivationUtils.DeactivationResult deactivationResult){
      progressDialog.dismiss();
      AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
      // Branches on ordinal, so the messages depend on the declaration order of the
      // DeactivationResult constants. Ordinals 0, 3 and 4 show the three deactivation_ok messages,
      // 2 shows error message_1, and 1, 5 and any other ordinal show error message_2.
      switch (deactivationResult.ordinal()){
        case 0:
          TextHelper.configureDialog(builder, R.string.deactivate_title, 
              R.string.deactivation_ok_message, R.string.ok_button, null);
          break;
        case 1:
        case 5:
          TextHelper.configureDialog(builder, R.string.deactivation_error_title,
              R.string.deactivation_error_message_2, R.string.ok_button, null);
          break;
        case 2:
          TextHelper.configureDialog(builder, R.string.deactivation_error_title,
              R.string.deactivation_error_message_1, R.string.ok_button, null);
          break;
        case 3:
          TextHelper.configureDialog(builder, R.string.deactivate_title, 
              R.string.deactivation_ok_message_2, R.string.ok_button, null);
          break;
        case 4:
          TextHelper.configureDialog(builder, R.string.deactivate_title, 
              R.string.deactivation_ok_message_3, R.string.ok_button, null);
          break;
        default: 
          TextHelper.configureDialog(builder, R.string.deactivation_error_title,
              R.string.deactivation_error_message_2, R.string.ok_button, null);
          break;
      }
      
      builder.show();
    }
  }
}
