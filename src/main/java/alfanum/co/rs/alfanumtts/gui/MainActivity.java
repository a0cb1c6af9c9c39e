/*
 * Runs the main screen of a text-to-speech app: it prepares voice data and a TextToSpeech engine,
 * lets the user pick a voice and speak typed text, and manages licensing either by account-based
 * activation against a server or by an in-app purchase. onCreate requests permissions, then
 * initialize starts InitializerTask, which copies assets off the main thread and builds the shared
 * static tts, whose onInit fills the speaker spinner. Activation runs from showAccountPicker
 * through onActivityResult or onAccountSelected into GetActivationCodeTask. DeactivateTask
 * reverses it using the account name that activation saved in shared preferences. Purchases arrive
 * through onPurchasesUpdated and handlePurchase, while checkActivation and the task results decide
 * which of the activate and deactivate buttons is visible.
 */
package alfanum.co.rs.alfanumtts.gui;

import app.license.TtsConfig;
import app.license.config.ActivationButtonHandler;
import app.license.config.ActivationClickListener;
import app.license.config.ActivationDialog;
import app.license.config.DeactivateClickListener;
import app.license.config.DismissDialogListener;
import app.license.config.HideActivationButtonReceiver;
import app.license.config.NoOpListener;
import app.license.config.PaymentDialogFragment;
import app.license.config.PurchaseResponseHandler;
import app.license.config.SettingsClickListener;
import app.license.config.ShowActivationButtonReceiver;
import app.license.config.SpeakButtonListener;
import app.license.config.VoiceSelectionListener;
import app.license2.ActivationClient;
import app.license2.AuthUtils;
import app.license2.ConnectivityUtils;
import app.license2.DeactivationUtils;
import app.license2.PermissionUtils;
import app.license2.StorageUtils;
import app.billing.BillingManager;
import app.billing.PurchasesListener;
import app.util.TextHelper;

import alfanum.co.rs.alfanumtts.AlfanumTTS;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v7.app.AlertController;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import b.b.e.a.B;
import b.b.f.a.l;
import b.b.f.a.m;

import com.unicef.cboardSER.R;

import d.a.a.a.A;
import d.a.a.a.C;
import d.a.a.a.G;
import d.a.a.a.b_2;
import d.a.a.a.p;
import d.a.a.a.u;
import d.a.a.a.w;
import d.b.a.a.a.a.a_2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TextToSpeech init callback, the ActivationDialog result listener and the billing
 * purchases listener, so engine startup, account choice and purchase updates all report back to
 * this one activity.
 */
public class MainActivity extends m implements
        TextToSpeech.OnInitListener,
        ActivationDialog.ActivationDialogListener,
        PurchasesListener {

    /**
     * Preference key for the prominent-disclosure dialog; onCreate sets it to true as soon as it
     * shows that dialog, so the dialog appears at most once unless preferences are cleared.
     */
    public static String proDiscShownKey = "pro_disc_shown";
    /**
     * Static, so one engine is shared by every instance of this activity; InitializerTask assigns
     * it, onInit reads voices from it, and onStop and onDestroy stop it.
     */
    public static TextToSpeech tts;
    /**
     * Assigned only in onCreate when TtsConfig.paused is true; the billing paths below that call
     * methods on it depend on that branch having run.
     */
    public d.a.a.a.c_2 billingClient;
    /**
     * Receives the outcome of purchase acknowledgements in handlePurchase; onCreate assigns a
     * NoOpListener as its last step.
     */
    public b_2 billingListener;
    public List<d.a.a.a.j> skuDetailsList;
    public EditText inputText;
    public Button proceedButton;
    public Button activateButton;
    public Button deactivateButton;
    public Button settingsButton;
    public ProgressBar progressBar;
    public ProgressBar activationProgressBar;
    /**
     * Holds the prominent-disclosure alert built in onCreate, readable through getDialog; it stays
     * null when that alert is not shown.
     */
    public l dialog;
    public Spinner speakerSpinner;
    /**
     * Log tag, also returned by getTag for the error logs written by the activation task.
     */
    public String tag = "MainActivity";
    public String[] permissions = {
            "android.permission.GET_ACCOUNTS",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE"
    };
    /**
     * Request codes that let the permission and activity-result callbacks tell requests apart: 1
     * for the startup permission request, 2 for the activation permission request, 3 for the
     * account chooser.
     */
    public int storagePermissionRequest = 1;
    public int activationPermissionRequest = 2;
    public int chooseAccountRequest = 3;
    /**
     * Filled in onInit in the same order as the spinner's names, so spinner position i names
     * voices.get(i).
     */
    public ArrayList<Voice> voices = new ArrayList<>();
    /**
     * Set when activation permissions are granted and consumed by the next onResume, which then
     * shows the account picker and clears the flag.
     */
    public boolean pendingDialog = false;
    /**
     * Both receivers are created with the activity, registered in onCreate for the
     * enable_activation and billing_ready actions, and unregistered in onDestroy; registration and
     * unregistration must stay paired, because unregisterReceiver throws for a receiver that is
     * not registered.
     */
    public BroadcastReceiver activationReceiver = new ShowActivationButtonReceiver(this);
    public BroadcastReceiver billingReceiver = new HideActivationButtonReceiver(this);

    public MainActivity() {
        new ArrayList<>();
    }

    /**
     * Static accessors and setters that expose this activity's views and fields to code holding a
     * MainActivity reference; each reads or writes exactly one field.
     */
    public static Button getActivateButton(MainActivity activity) {
        return activity.activateButton;
    }

    public static l getDialog(MainActivity activity) {
        return activity.dialog;
    }

    /**
     * Requests details for the single product TtsConfig.productId as an in-app item. Every inner
     * outcome, including a client that is not ready or a query that cannot be started, is reported
     * to one PurchaseResponseHandler; only the outer readiness check falls back to a toast.
     */
    public static void querySkuDetails(MainActivity activity) {
        if (activity.billingClient.a()) {
            // The fixed-size list from Arrays.asList is copied into an ArrayList before it is
            // walked.
            List<String> skus = Arrays.asList(new String[]{TtsConfig.productId});
            List<String> skuList = new ArrayList<>(skus);
            d.a.a.a.c_2 client = activity.billingClient;
            PurchaseResponseHandler responseHandler = new PurchaseResponseHandler(activity);
            d.a.a.a.d_2 clientImpl = (d.a.a.a.d_2) client;

            // Second readiness check on the concrete client; when it fails the handler is called
            // at once with no details list.
            if (!clientImpl.a()) {
                responseHandler.a(u.m, null);
            } else if (TextUtils.isEmpty("inapp")) {
                a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                responseHandler.a(u.g, null);
            } else {
                List<w> skuParams = new ArrayList<>();
                // Every product ID must be non-empty; a single empty ID aborts the whole query
                // with IllegalArgumentException before anything is sent.
                for (String sku : skuList) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuParams.add(new w(sku, null, null));
                }

                // Query runs asynchronously with a 30 second timeout.
                if (clientImpl.a(new p(clientImpl, "inapp", skuParams, null, responseHandler), 30000L,
                        new A(clientImpl, responseHandler)) == null) {
                    // A null from the submit call means the query was not started, so the handler
                    // is called immediately with clientImpl.b() and no list instead of waiting for
                    // a callback.
                    responseHandler.a(clientImpl.b(), null);
                }
            }
        } else {
            Toast.makeText(activity, "Billing client is not ready", Toast.LENGTH_SHORT).show();
        }
    }

    public static Button getProceedButton(MainActivity activity) {
        return activity.proceedButton;
    }

    public static ProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    public static Button getDeactivateButton(MainActivity activity) {
        return activity.deactivateButton;
    }

    public static ProgressBar getActivationProgressBar(MainActivity activity) {
        return activity.activationProgressBar;
    }

    public static void checkActivationFor(MainActivity activity) {
        activity.checkActivation();
    }

    public static EditText getInputText(MainActivity activity) {
        return activity.inputText;
    }

    /**
     * Shows PaymentDialogFragment under the tag payment_tag, first removing any fragment already
     * holding that tag so at most one payment dialog is attached; its button callback is an
     * ActivationButtonHandler bound to this activity.
     */
    public static void showPaymentDialog(MainActivity activity) {
        B transaction = activity.e().a();
        b.b.e.a.i previous = activity.e().a("payment_tag");
        if (previous != null) {
            transaction.a(previous);
        }

        b.b.e.a.b_2 backStackRecord = (b.b.e.a.b_2) transaction;
        // The transaction must allow back-stack use; otherwise this throws before any dialog is
        // created.
        if (!backStackRecord.j) {
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        }
        backStackRecord.i = true;
        backStackRecord.k = null;

        Bundle bundle = new Bundle();
        PaymentDialogFragment paymentDialog = new PaymentDialogFragment();
        paymentDialog.g(bundle);
        paymentDialog.buttonClickCallback = new ActivationButtonHandler(activity);

        // Show the dialog only if it is not added yet.
        if (!(paymentDialog.u != null && paymentDialog.m)) {
            paymentDialog.fa = false;
            paymentDialog.ga = true;
            transaction.a(paymentDialog, "payment_tag");
            paymentDialog.ea = false;
            paymentDialog.ca = backStackRecord.a(false);
        }
    }

    public static int getActivationPermissionRequest(MainActivity activity) {
        return activity.activationPermissionRequest;
    }

    public static void showAccountPickerFor(MainActivity activity) {
        activity.showAccountPicker();
    }

    public static String getTag(MainActivity activity) {
        return activity.tag;
    }

    /**
     * Returns the list it stored so callers can assign and use it in one expression.
     */
    public static List<d.a.a.a.j> setSkuDetailsList(MainActivity activity, List<d.a.a.a.j> list) {
        activity.skuDetailsList = list;
        return list;
    }

    /**
     * Assigns the static engine shared by all instances and returns it.
     */
    public static TextToSpeech setTts(TextToSpeech textToSpeech) {
        tts = textToSpeech;
        return textToSpeech;
    }

    /**
     * Binds the views, requests missing permissions or starts initialization, prepares billing
     * when TtsConfig.paused is set, sets button visibility from the activation state, shows the
     * one-time disclosure when not activated, then attaches the listeners and receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        inputText = (EditText) findViewById(R.id.inputText);
        proceedButton = (Button) findViewById(R.id.proceedButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        activationProgressBar = (ProgressBar) findViewById(R.id.progressBarActivate);
        activateButton = (Button) findViewById(R.id.activateButton);
        deactivateButton = (Button) findViewById(R.id.deactivateButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);
        speakerSpinner = (Spinner) findViewById(R.id.defaultSpekaer);
        Log.d(tag, "onCreate");

        Log.d("init", "Checking permissions");

        // Check if we have all the required permissions:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PermissionUtils.hasMissingPermissions(this, PermissionUtils.requiredPermissions))
            requestPermissions(PermissionUtils.requiredPermissions, storagePermissionRequest);
        else
            initialize();

        // Billing is set up before the activation branch below, because that branch calls
        // billingClient.a() when paused is true.
        if (TtsConfig.paused) {
            BillingManager billingManager = ((AlfanumTTS) getApplication()).getBillingManager();
            billingClient = billingManager.getBillingClient();
            billingManager.purchasesListener = this;
        }

        // Activated and not paused checks the license at once. Activated and paused checks it only
        // when the billing client is ready; otherwise the activate button is hidden and the
        // progress bar is shown. Not activated skips licensing and may show the disclosure.
        if (TtsConfig.activated) {

            if (!TtsConfig.paused)
                checkActivation();

            else
                if (!billingClient.a()) {
                    // Nothing in this method hides the activation progress bar again on this path.
                    activateButton.setVisibility(View.GONE);
                    activationProgressBar.setVisibility(View.VISIBLE);
                }
                else {
                    activationProgressBar.setVisibility(View.GONE);
                    checkActivation();
                }
        }

        else {
            activationProgressBar.setVisibility(View.GONE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());
            // The dialog is shown only while the key is absent or false, and the key is saved
            // right after show(), so a recreated activity does not show it a second time.
            if (!prefs.getBoolean(proDiscShownKey, false)) {
                l.Builder builder = new l.Builder(this);
                builder.a.f = getString(R.string.privacy_alert_title);
                // Html.fromHtml keeps the formatting markup from the disclosure string resource.
                CharSequence message = Html.fromHtml(getResources().getString(R.string.prominent_disclosure));
                builder.a.h = message;
                builder.a(true);
                String ok = getString(R.string.ok_button);
                DismissDialogListener dialogListener = new DismissDialogListener(this);
                AlertController.AlertParams params = builder.a;
                params.i = ok;
                params.k = dialogListener;
                dialog = builder.a();
                dialog.show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(proDiscShownKey, true);
                editor.apply();
            }
        }

        // Listeners are attached on every path, including while permissions are still being
        // requested, so the buttons respond even before the engine exists.
        proceedButton.setOnClickListener(new SpeakButtonListener(this));
        activateButton.setOnClickListener(new ActivationClickListener(this));
        deactivateButton.setOnClickListener(new DeactivateClickListener(this));
        settingsButton.setOnClickListener(new SettingsClickListener(this));
        speakerSpinner.setOnItemSelectedListener(new VoiceSelectionListener(this));

        // Register reeceiver which listens for activation events.
        IntentFilter filter = new IntentFilter("enable_activation");
        registerReceiver(activationReceiver, filter);

        // Register receiver that listens for the billing client is ready.
        IntentFilter billingReadyFilter = new IntentFilter("billing_ready");
        registerReceiver(billingReceiver, billingReadyFilter);

        billingListener = new NoOpListener(this);
    }

    @Override
    public void onDestroy() {
        // Stops and releases the shared engine and unregisters both receivers before the
        // superclass call; because tts is static, this also ends the engine for any other instance
        // of the activity.
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }
        unregisterReceiver(activationReceiver);
        unregisterReceiver(billingReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop(){
        // Only stops speech in progress; the engine itself stays until onDestroy.
        if(tts != null)
            tts.stop();
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(pendingDialog){
            Log.d(tag, "Showing dialog");
            showAccountPicker();
        }

        // Cleared on every resume whether or not the picker was shown, so one grant leads to one
        // picker.
        pendingDialog = false;
    }

    /**
     * Checks the permissions again even after a grant callback and finishes the activity if any is
     * still absent. For example, an empty grant result from a cancelled request ends here instead
     * of starting the task.
     */
    public void initialize() {

        if (PermissionUtils.hasMissingPermissions(this, PermissionUtils.requiredPermissions)) {
            Log.d(tag, "Missing permissions found");
            this.finish();
            return;
        }

        // The activity is passed both as the context and as the OnInitListener that the new engine
        // will call.
        InitializerTask initializerTask = new InitializerTask(this, this);
        initializerTask.execute();
    }

    /**
     * Runs when the engine started by InitializerTask finishes starting; any status other than
     * SUCCESS leaves the spinner empty.
     */
    @Override
    public void onInit(int status) {

        Log.d(tag, "onInit");

        if (status == TextToSpeech.SUCCESS) {
            Set<Voice> availVoices = tts.getVoices();
            // The language is set to Serbian (Serbia) before the default voice is read.
            Locale lang = new Locale("sr", "RS");
            tts.setLanguage(lang);
            Voice defVoice = tts.getDefaultVoice();

            // With no default voice, the first voice in the set's iteration order is used and its
            // name is saved under default_speaker; this path needs at least one voice, since
            // next() on an empty set throws NoSuchElementException.
            if (defVoice == null) {
                defVoice = availVoices.iterator().next();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("default_speaker", defVoice.getName());
                editor.apply();
            }

            List<String> voiceNames = new ArrayList<>();

            // Both lists are filled in one pass over the same set, which keeps names and Voice
            // objects aligned by index.
            for (Voice voice : availVoices) {
                voices.add(voice);
                voiceNames.add(voice.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, voiceNames);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            speakerSpinner.setAdapter(adapter);

            // Selects the spinner entry whose name matches the default voice; if none matches, the
            // spinner keeps its initial selection.
            for (int i = 0; i < voices.size(); i++)
                if (voices.get(i).getName().equals(defVoice.getName())) {
                    speakerSpinner.setSelection(i);
                    break;
                }
        }
    }

    /**
     * Only ever makes a button visible and never hides one. An unlicensed state shows the activate
     * button with a long toast. A licensed state shows the deactivate button unless the inap
     * preference is true.
     */
    public final void checkActivation() {

        if (!AuthUtils.isLicensedOrPurchased(this, billingClient))
        {
            Toast.makeText(getApplicationContext(), R.string.activation_message, Toast.LENGTH_LONG).show();
            activateButton.setVisibility(View.VISIBLE);
        }

        // The application is already activated. Show the Deactivate button unless
        // it was bought in-app.
        else {
            SharedPreferences settings = getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
            // A license flagged by inap gets no deactivate button; handlePurchase likewise hides
            // both buttons after a purchase.
            boolean inap = settings.getBoolean("inap", false);

            if (!inap)
                deactivateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies voice data out of the assets on a background thread and then creates the engine;
     * onPreExecute and onPostExecute swap the speak button for a progress bar while this runs.
     */
    private class InitializerTask extends AsyncTask<Void, ProgressBar, Void> {
        public TextToSpeech.OnInitListener listener;
        public WeakReference<Context> contextRef;

        public InitializerTask(Context context, TextToSpeech.OnInitListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            proceedButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_pref),
                                                            Context.MODE_PRIVATE);

            // Without TtsConfig.enabled the assets are copied once. After the first successful
            // copy data_copied stays true and blocks later copies, while a failed copy leaves it
            // false so the next launch tries again.
            if (!TtsConfig.enabled) {
                if (!prefs.getBoolean("data_copied", false)
                        && StorageUtils.copyAssetDir(TtsConfig.appTag, contextRef.get())) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("data_copied", true);
                    editor.apply();
                }
            }

            // Kill the old voices and copy the new ones.
            else {
                // With TtsConfig.enabled the data is replaced whenever it was never copied or its
                // stored marker is not exactly 1.0.2. For example, a marker left by an earlier
                // copy with a different value forces deletion and a fresh copy.
                boolean dataCopied = prefs.getBoolean("data_copied", false);
                String appVer = prefs.getString("copied_in_version", "");
                if (!dataCopied || !appVer.equals("1.0.2")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The flag is cleared with commit, which writes synchronously, before anything
                    // is deleted, so a copy interrupted after this point is redone on the next
                    // launch.
                    editor.putBoolean("data_copied", false);
                    editor.commit();

                    // Remove the old version.
                    File oldVoicesDir = new File(StorageUtils.getVoicesDir(MainActivity.this));

                    if (oldVoicesDir.exists()) {
                            StorageUtils.deleteRecursively(oldVoicesDir);
                    }

                    // Also delete the front-end.
                    File oldFrontEndDir = new File(StorageUtils.getTtsFrontEndPath(MainActivity.this,
                            "front_end_sh"));

                    if (oldFrontEndDir.exists()) {
                        StorageUtils.deleteRecursively(oldFrontEndDir);
                    }

                    // The flag and the version marker are written only after a successful copy; on
                    // failure data_copied stays false and no engine is created below.
                    if (StorageUtils.copyAssetDir(TtsConfig.appTag, contextRef.get())) {
                        editor.putBoolean("data_copied", true);
                        editor.putString("copied_in_version", "1.0.2");
                        editor.commit();

                    }
                }
            }

            // The engine is created only when the data is in place; otherwise tts keeps its
            // previous value and onInit is not called by this task, so the spinner stays empty.
            // The three-argument constructor, available from Ice Cream Sandwich, selects this
            // app's own package as the engine.
            if (prefs.getBoolean("data_copied", false))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    tts = new TextToSpeech(contextRef.get(), listener, getPackageName());
                else
                    tts = new TextToSpeech(contextRef.get(), listener);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground and restores the speak button whether
            // or not the engine was created.
            proceedButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the Google account to activate with. From Android O it uses the system chooser limited
     * to com.google accounts, whose answer comes to onActivityResult under chooseAccountRequest.
     * Older versions use an ActivationDialog, which answers through onAccountSelected or onCancel.
     */
    public final void showAccountPicker() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent =
                    AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            getString(R.string.choose_account), null, null, null);
            startActivityForResult(intent, chooseAccountRequest);
        } else {
            ActivationDialog activationDialog = new ActivationDialog();
            activationDialog.a(e(), "ActivationDialog");
        }
    }

    @Override
    public void onAccountSelected(String accountName) {
        // Starts activation for the chosen name, the same task that onActivityResult starts for
        // the system chooser.
        new GetActivationCodeTask(this).execute(accountName);
    }

    /**
     * Cancelling the dialog needs no action; the activate button stays as it was.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Activates the device for one account. It shows a non-cancelable progress dialog, then in the
     * background saves the account name, checks connectivity, sends the request and maps the reply
     * to an ActivationErrorType. Finally it shows a matching alert and updates the buttons.
     */
    public class GetActivationCodeTask extends AsyncTask<String, Void, ActivationErrorType> {
        public ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        public WeakReference<Context> contextRef;

        public GetActivationCodeTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.activating_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ActivationErrorType doInBackground(String... params) {
            Log.d(tag, "Activation");
            // Starts as GENERAL_ERROR; every branch below either returns early or overwrites it.
            ActivationErrorType result = ActivationErrorType.GENERAL_ERROR;

            String accountName = params[0];
            JSONObject jsonResult;

            SharedPreferences settings = contextRef.get().getSharedPreferences(
                    contextRef.get().getString(R.string.shared_pref), MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The account name is saved under gmail_activated before the network is tried, so it
            // stays stored even if activation fails; DeactivateTask reads this same key.
            editor.putString(getString(R.string.gmail_activated), accountName);
            editor.commit();

            // Check for connection
            if (!ConnectivityUtils.isConnectedTo(contextRef.get(), ConnectivityUtils.ConnectionType.BOTH)) {
                // When ConnectivityUtils reports no connection of type BOTH, no request is sent.
                result = ActivationErrorType.CONNECTION_PROBLEM;
            }

            else {
                // Send activation request
                try {
                    // ConnectException maps to CONNECTION_PROBLEM. JSONException,
                    // UnknownHostException and any other IOException map to GENERAL_ERROR.
                    // ConnectException has to be caught before IOException, its superclass, or the
                    // compiler rejects the later catch as unreachable.
                    jsonResult = ActivationClient.sendActivation(accountName, contextRef);
                } catch (JSONException | UnknownHostException e) {
                    Log.e(getTag(MainActivity.this), e.getMessage());
                    return ActivationErrorType.GENERAL_ERROR;
                } catch (ConnectException e) {
                    Log.e(getTag(MainActivity.this), e.getMessage());
                    return ActivationErrorType.CONNECTION_PROBLEM;
                } catch (IOException e) {
                    Log.e(getTag(MainActivity.this), e.getMessage());
                    return ActivationErrorType.GENERAL_ERROR;
                }

                // The result field is read as status:detail and split on colons. For example,
                // "device_activated: X1" gives the status "device_activated" and, after trim, the
                // detail "X1". The status is compared ignoring case.
                if (jsonResult.has("result")) {
                    String activationResult = "";
                    String speakers = "";
                    String[] splitResult = new String[0];

                    try {
                        activationResult = jsonResult.getString("result");
                        splitResult = activationResult.split(":");
                    } catch (JSONException ignored) {}

                    if (splitResult[0].compareToIgnoreCase("device_activated") == 0) {
                        result = ActivationErrorType.SUCCESSFUL;
                        // The trimmed detail becomes the license text written to the license file
                        // below.
                        activationResult = splitResult[1].trim();

                        // speakers is optional; when it is absent or unreadable, the speakers file
                        // is written empty.
                        if (jsonResult.has("speakers")) {
                            try {
                                speakers = jsonResult.getString("speakers").trim();
                            } catch (JSONException ex) {
                            }
                        }

                        try {

                            // Both files are overwritten, not appended. A write failure on either
                            // returns CANT_WRITE_TO_SD even though the result was already set to
                            // SUCCESSFUL.
                            File license = new File(StorageUtils.getLicensePath(contextRef.get()));
                            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(license));
                            bufferedWriter.write(activationResult);
                            bufferedWriter.close();

                            File speakersFile = new File(StorageUtils.getSpeakersPath(contextRef.get()));
                            BufferedWriter bufWriter = new BufferedWriter(new FileWriter(speakersFile));
                            bufWriter.write(speakers);
                            bufWriter.close();
                        } catch (IOException ex) {
                            Log.e(getTag(MainActivity.this), ex.getMessage());
                            return ActivationErrorType.CANT_WRITE_TO_SD;
                        }
                    }

                    else if (splitResult[0].compareToIgnoreCase("device_activation_failed") == 0) {

                        // The failure detail is matched exactly against the ActivationClient error
                        // constants in order; any other text becomes UNKNOWN_ERROR.
                        activationResult = splitResult[1].trim();
                        if (activationResult.equals(ActivationClient.errorUnknown))
                            result = ActivationErrorType.ACCOUNT_NOT_IN_DB;
                        else if (activationResult.equals(ActivationClient.errorInvalid))
                            result = ActivationErrorType.GMAIL_ACCOUNT_LIMIT;
                        else if (activationResult.equals(ActivationClient.errorLimit))
                            result = ActivationErrorType.ADMIN_LIMIT;
                        else if (activationResult.equals(ActivationClient.errorDuplicate))
                            result = ActivationErrorType.DEVICE_BLOCKED;
                        else result = ActivationErrorType.UNKNOWN_ERROR;
                    }

                    else result = ActivationErrorType.UNKNOWN_ERROR;
                }

                // Handle the unknown error case.
                else {
                    Log.e(getTag(MainActivity.this), "Device cannot be activated.");
                    result = ActivationErrorType.UNKNOWN_ERROR;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ActivationErrorType result) {

            // The progress dialog is dismissed before the alert is built. Only SUCCESSFUL changes
            // the buttons, swapping activate for deactivate, and every path ends in one shown
            // alert.
            progressDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

            switch (result) {
                case SUCCESSFUL:
                    activateButton.setVisibility(View.GONE);
                    deactivateButton.setVisibility(View.VISIBLE);
                    alertDialogBuilder.setTitle(R.string.activation_ok_title);
                    alertDialogBuilder.setMessage(R.string.activation_ok_message_1);
                    alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;

                case GENERAL_ERROR:
                // A failed file write is reported with the same message as a general error and as
                // the default case.
                case CANT_WRITE_TO_SD:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_4, R.string.ok_button, null);
                    break;

                case CONNECTION_PROBLEM:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_1, R.string.ok_button, null);
                    break;

                case ACCOUNT_NOT_IN_DB:
                    alertDialogBuilder.setTitle(R.string.activation_error_title2);
                    // Uses its own title and the payment text in place of an error message.
                    alertDialogBuilder.setMessage(getText(R.string.payment));
                    alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;

                case GMAIL_ACCOUNT_LIMIT:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_6, R.string.ok_button, null);
                    break;

                case ADMIN_LIMIT:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_7, R.string.ok_button, null);
                    break;

                case DEVICE_BLOCKED:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_8, R.string.ok_button, null);
                    break;

                case UNKNOWN_ERROR:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_2, R.string.ok_button, null);
                    break;

                default:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.activation_error_title,
                            R.string.activation_error_message_4, R.string.ok_button, null);
                    break;
            }

            alertDialogBuilder.show();
        }
    }

    /**
     * Outcomes of GetActivationCodeTask.doInBackground; onPostExecute maps each one to exactly one
     * alert.
     */
    enum ActivationErrorType {
        SUCCESSFUL,
        GENERAL_ERROR,
        CONNECTION_PROBLEM,
        ACCOUNT_NOT_IN_DB,
        GMAIL_ACCOUNT_LIMIT,
        ADMIN_LIMIT,
        DEVICE_BLOCKED,
        UNKNOWN_ERROR,
        CANT_WRITE_TO_SD
    }

    /**
     * Deactivates the device for the account saved at activation. It passes that account, the
     * Android ID from AuthUtils and true to DeactivationUtils.deactivate, then shows the outcome
     * in the buttons and an alert.
     */
    public class DeactivateTask extends AsyncTask<Void, Void, DeactivationUtils.DeactivationResult> {
        public ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        public WeakReference<Context> contextRef;

        public DeactivateTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.deactivate_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected DeactivationUtils.DeactivationResult doInBackground(Void... params) {

            // Reads the account under gmail_activated; if activation never saved one, the empty
            // default is sent.
            String accountName = getSharedPreferences(
                    getString(R.string.shared_pref), MODE_PRIVATE)
                    .getString(getString(R.string.gmail_activated), "");
            Context context = contextRef.get();
            return DeactivationUtils.deactivate(context, accountName, AuthUtils.getAndroidId(context), true);
        }

        @Override
        protected void onPostExecute(DeactivationUtils.DeactivationResult result) {
            // SUCCESSFUL, DEVICE_DELETED and DEVICE_BLOCKED all return the screen to the
            // not-activated state, each with its own message; the error results leave the buttons
            // unchanged.
            progressDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

            switch (result) {

                case SUCCESSFUL:
                    activateButton.setVisibility(View.VISIBLE);
                    deactivateButton.setVisibility(View.GONE);
                    alertDialogBuilder.setTitle(R.string.deactivate_title);
                    alertDialogBuilder.setMessage(R.string.deactivation_ok_message);
                    alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;

                case GENERAL_ERROR:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.deactivation_error_title,
                            R.string.deactivation_error_message_2, R.string.ok_button, null);
                    break;

                case CONNECTION_PROBLEM:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.deactivation_error_title,
                            R.string.deactivation_error_message_1, R.string.ok_button, null);
                    break;

                case DEVICE_DELETED:
                    activateButton.setVisibility(View.VISIBLE);
                    deactivateButton.setVisibility(View.GONE);
                    alertDialogBuilder.setTitle(R.string.deactivate_title);
                    alertDialogBuilder.setMessage(R.string.deactivation_ok_message_2);
                    alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;

                case DEVICE_BLOCKED:
                    activateButton.setVisibility(View.VISIBLE);
                    deactivateButton.setVisibility(View.GONE);
                    alertDialogBuilder.setTitle(R.string.deactivate_title);
                    alertDialogBuilder.setMessage(R.string.deactivation_ok_message_3);
                    alertDialogBuilder.setPositiveButton(R.string.ok_button, null);
                    break;

                case UNKNOWN_ERROR:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.deactivation_error_title,
                            R.string.deactivation_error_message_2,
                            R.string.ok_button, null);
                    break;

                default:
                    TextHelper.configureDialog(alertDialogBuilder, R.string.deactivation_error_title,
                            R.string.deactivation_error_message_2,
                            R.string.ok_button, null);
                    break;
            }

            alertDialogBuilder.show();
        }
    }

    /**
     * A single denial ends the flow with a toast. For the startup request, a full grant calls
     * initialize; for the activation request, it only sets pendingDialog, so the picker opens in
     * onResume. An empty grantResults array, as from a cancelled request, passes the loop as if
     * everything were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == storagePermissionRequest) {
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_storage,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

            // initialize checks the permissions again, so an empty result still ends in finish()
            // if a permission is not granted.
            initialize();
        }

        else if (requestCode == activationPermissionRequest) {
            for (int i = 0; i < grantResults.length; i++)
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_activation,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

            // The account picker is shown once the activity resumes.
            pendingDialog = true;
        }
    }

    /**
     * Handles only the account chooser. resultCode 0 is Activity.RESULT_CANCELED and shows the
     * choose-account text as a toast; -1 is Activity.RESULT_OK and starts activation with the
     * picked name. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == chooseAccountRequest) {
            if (resultCode == 0)
                Toast.makeText(getApplicationContext(), R.string.choose_account,
                        Toast.LENGTH_SHORT).show();

            else if (resultCode == -1) {
                // The name comes from the AccountManager.KEY_ACCOUNT_NAME extra that the chooser
                // returns.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                new GetActivationCodeTask(this).execute(accountName);
            }
        }
    }

    /**
     * The already-purchased toast needs response code 7 and a non-null list; only code 0 with a
     * non-null list sends each purchase to handlePurchase. indexOf returns the first matching
     * position, so equal purchases get the same index.
     */
    @Override
    public void onPurchasesUpdated(d.a.a.a.g billingResult, List<d.a.a.a.h> purchases) {

        // Notify the user that the purchase has already been made.
        if (purchases != null && billingResult.a == 7)
            Toast.makeText(this, getString(R.string.already_purchased), Toast.LENGTH_LONG)
                    .show();

        if (billingResult.a == 0 && purchases != null)
            for (d.a.a.a.h purchase : purchases)
                handlePurchase(purchase, purchases.indexOf(purchase));
    }

    /**
     * Reads purchaseState, which is 1 when absent: 4 maps to state 2 and the purchase is skipped,
     * and any other value maps to 1 and is processed. For example, a stored 0 gives notPurchased
     * true and purchaseState 1.
     */
    public void handlePurchase(d.a.a.a.h purchase, int index) {

        int state = purchase.c.optInt("purchaseState", 1);
        boolean notPurchased = state != 4;
        int purchaseState = notPurchased ? 1 : 2;

        if (purchaseState == 1) {

            // Acknowledges only when acknowledged is explicitly false, because a missing key
            // counts as already acknowledged; a null token throws before any request is made.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                String purchaseToken = purchase.a();

                if (purchaseToken == null)
                    throw new IllegalArgumentException("Purchase token must be set");

                d.a.a.a.a_2 acknowledgeParams = new d.a.a.a.a_2(null);
                acknowledgeParams.a = purchaseToken;
                d.a.a.a.d_2 clientImpl = (d.a.a.a.d_2) billingClient;

                // Before sending, a client that is not ready, an empty token or a false
                // clientImpl.n reports to billingListener at once. Otherwise the request is
                // submitted with a 30 second timeout, and a null return reports clientImpl.b()
                // immediately.
                if (!clientImpl.a()) {
                    billingListener.a(u.m);
                } else if (TextUtils.isEmpty(acknowledgeParams.a)) {
                    a_2.b("BillingClient", "Please provide a valid purchase token.");
                    billingListener.a(u.j);
                } else if (!clientImpl.n) {
                    billingListener.a(u.b);
                } else if (clientImpl.a(new C(clientImpl, acknowledgeParams, billingListener), 30000L,
                        new G(clientImpl, billingListener)) == null) {
                    billingListener.a(clientImpl.b());
                }
            }

            // Store the purchase in a file.
            try {
                // Appends productId:token as one line to license_google in the files directory.
                // The file is opened in append mode, so each delivery of the same purchase adds
                // another line, and write errors are ignored.
                String path = StorageUtils.getFilesDirPath(this);
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new FileWriter(path + "/license_google", true));
                PrintWriter writer = new PrintWriter(bufferedWriter);
                String license = purchase.c.optString("productId") + ":"
                        + purchase.a();
                writer.println(license);
                writer.flush();
            } catch (IOException ignored) { }

            // Hides both buttons whether or not the acknowledgement or the file write succeeded.
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
        }
    }
}
