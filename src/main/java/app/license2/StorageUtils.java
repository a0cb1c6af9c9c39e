package app.license2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.license.TtsConfig;
import app.util.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds the paths the license and TTS code use and copies bundled assets out to storage. The
 * license, Google license and speakers files sit in the internal files directory. The app, voices
 * and front-end directories sit under getStorageRoot, whose location depends on the SDK level.
 * copyAssetDir walks an asset tree recursively, creating each directory before its children and
 * passing leaves to copyAssetFile.
 */
public class StorageUtils {
    /**
     * Returns root of TTS storage
     */
    public static String getStorageRoot(Context context) {
        String path;
        // From Android 10 (Q) on, the app-specific external directory is the root, so every path
        // derived from it moves with the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // App-specific external directory on Android 10 and later
            path = context.getExternalFilesDir(null).getAbsolutePath();
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getLicensePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/license";
    }

    public static String getLicenseGooglePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/license_google";
    }

    public static String getSpeakersPath(Context context) {
        return TextHelper.concatStrings(context.getFilesDir().getAbsolutePath(), "/speakers");
    }

    public static String getAppDir(Context context) {
        // The result ends with '/', so callers append names directly. For example, root "/r" and
        // tag "t" give "/r/t/" and voices "/r/t/voices/".
        return getStorageRoot(context) + "/" + TtsConfig.appTag + "/";
    }

    public static String getVoicesDir(Context context) {
        return getAppDir(context) + "voices/";
    }

    public static boolean copyAssetDir(String filename, Context context) {
        AssetManager assetManager = context.getAssets();

        String[] files = null;
        try {
            // A leading '/' is dropped because AssetManager takes relative paths. The unstripped
            // name is still used for the target path and the recursive calls.
            String assetPath = filename.indexOf("/") == 0 ? filename.replaceFirst("/", "") : filename;
            files = assetManager.list(assetPath);
            assetManager.list("");

            // A path that lists no children is copied as a file.
            if (files.length == 0) {
                copyAssetFile(filename, context);
            } else {
                String fullPath = new File(getStorageRoot(context)).getAbsolutePath() + "/" + filename;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    // mkdir only creates the last level. The recursion makes each parent before
                    // its children, so only the top level's parent must already exist.
                    if (!dir.mkdir()) {
                        Log.d("init", "mkdir failed: " + dir.getAbsolutePath());
                        return false;
                    }
                }

                for (String file : files) {
                    // Stops at the first child that fails and returns false. Files already copied
                    // are left in place.
                    if (!copyAssetDir(filename + "/" + file, context)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("init", "I/O Exception", e);
            return false;
        } catch (Exception e) {
            Log.e("init", "Exception", e);
            return false;
        }

        return true;
    }

    public static String getTtsFrontEndPath(Context context, String path) {
        return getAppDir(context) + "tts_front_end/" + path;
    }

    public static void copyAssetFile(String filename, Context context) throws IOException {
        Log.d("init", "copyFile, filename: " + filename);
        if (filename.indexOf("/") == 0)
            filename = filename.replaceFirst("/", "");

        AssetManager assetManager = context.getAssets();
        String fullPath = new File(getStorageRoot(context)).getAbsolutePath() + "/" + filename;

        // A host whose asset list names every file below a folder leaves the file's folders to make here
        new File(fullPath).getParentFile().mkdirs();
        // Both streams are closed even if copying fails, and the IOException then makes
        // copyAssetDir return false. An existing target file is overwritten.
        try (InputStream in = assetManager.open(filename);
             OutputStream out = new FileOutputStream(fullPath)) {
            byte[] buffer = new byte[100 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children are deleted first because File.delete does not remove a non-empty
            // directory. Failed deletes are ignored.
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
