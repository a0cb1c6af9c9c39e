package alfanum.co.rs.alfanumtts;

import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.gui.SettingsActivity;
import app.billing.BillingManager;
import app.license.TtsConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the app's tests: launches the app as Android does and puts its static state back after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public TtsJoin join;

    @After
    public void resetStatics() {
        BillingManager.instance = null;
        BillingManager.connected = false;
        MainActivity.setTts(null);
        SettingsActivity.setTts(null);
        TtsConfig.activated = false;
        TtsConfig.paused = false;
        TtsConfig.speaking = false;
        TtsConfig.productId = "";
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background tasks go on; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers the activity's last permission request as a user who taps Allow. */
    public static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Launches the manifest's launcher activity as Android does, before the user answers its requests. */
    public static MainActivity startMain() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Launches the manifest's launcher activity, taps Allow on its storage request, and joins its
     * TextToSpeech to the app's engine.
     */
    public MainActivity launchMain() throws Exception {
        MainActivity activity = startMain();
        allow(activity);
        await(() -> MainActivity.tts != null && activity.progressBar.getVisibility() != android.view.View.VISIBLE);
        join = new TtsJoin();
        join.init(MainActivity.tts);
        return activity;
    }
}
