package app.license2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionUtils {
    public static String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static boolean hasMissingPermissions(Context context, String[] permissions)
    {

        // We iterate through permissions and see if all of them are granted.
        // If at least one of the permissions is absent then we return 'true'.
        boolean hasMissingPermissions = false;
        for (String permission : permissions) {
            try {
                if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.w("init", "HasMissingPermissions(): Missing permission: " + permission);
                    hasMissingPermissions = true;
                }
            } catch (Exception e)
            {
                Log.w("init", "HasMissingPermissions(): Exception - Missing permission " + permission + "?");
                e.printStackTrace();
                return true;
            }
        }

        return hasMissingPermissions;
    }

}
