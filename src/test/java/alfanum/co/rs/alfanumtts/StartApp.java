package alfanum.co.rs.alfanumtts;

import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here:
 * mvn test -Dtest=StartApp [-Dtext="Dobar dan."] [-Dvoice="Voxtera Mira"]
 * Launches MainActivity from the manifest's launcher entry, taps Allow on its storage request, joins
 * its TextToSpeech to the app's own engine (TtsJoin), and saves a PNG of the main screen. Given a
 * voice, it picks it in the voice list; given a text, it types it, presses Speak, and writes what
 * the engine synthesizes to a WAV file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launchMain();
        File dir = new File("target/start");
        dir.mkdirs();

        for (int i = 0; i < activity.speakerSpinner.getCount(); i++) {
            if (activity.speakerSpinner.getItemAtPosition(i).equals(System.getProperty("voice"))) {
                activity.speakerSpinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        String text = System.getProperty("text", "");
        if (!text.isEmpty()) {
            activity.inputText.setText(text);
            activity.proceedButton.performClick();
            TtsJoin.Audio audio = join.speakAll(MainActivity.tts).get(0);
            File wav = audio.writeWav(new File(dir, "speech.wav"));
            System.out.printf("%s spoke \"%s\": %s, %d bytes, %.2f s at %d Hz%n", activity.speakerSpinner.getSelectedItem(),
                    text, wav.getAbsolutePath(),
                    wav.length(), audio.pcm.size() / 2.0 / audio.sampleRate, audio.sampleRate);
        }

        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(dir, "main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
