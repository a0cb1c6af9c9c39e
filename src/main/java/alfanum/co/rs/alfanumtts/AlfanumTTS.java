/*
 * Application subclass that runs once per process start: it creates the shared billing manager,
 * then initializes ACRA crash reporting, which the annotation configures to notify the user with a
 * toast.
 */
package alfanum.co.rs.alfanumtts;

import app.billing.BillingManager;

import android.app.Application;
import android.util.Log;

import com.unicef.cboardSER.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Main application to be used for holding state
 *
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crash.reports@speech-vendor.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_text)

public class AlfanumTTS extends Application {

    /**
     * Null until onCreate runs, so getBillingManager returns null if called before then.
     */
    public BillingManager billingManager;

    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // billing client
        billingManager = BillingManager.getInstance(this);

        // Runs after the billing manager is built, so ACRA is not yet active for anything that
        // fails inside that constructor.
        ACRA.init(this);
        Log.d("AlfanumTTS", "ACRA initialized");
    }
}
