package app.license2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports whether Wi-Fi, mobile data or either one is connected, by scanning ConnectivityManager's
 * network list for the matching type name. isConnectedTo is the entry point: BOTH is expanded into
 * the two single-type checks that isNetworkTypeConnected answers.
 */
public class ConnectivityUtils {

    public enum ConnectionType {
        WIFI,
        MOBILE,
        BOTH
    }


    /**
     * Checks whether a network of the given type is connected
     */
    public static boolean isNetworkTypeConnected(Context context, ConnectionType type) {
        String networkType;
        switch (type) {
            case WIFI:
                networkType = "WIFI";
                break;
            case MOBILE:
                networkType = "MOBILE";
                break;
            // BOTH lands here and gives false. Only isConnectedTo combines the two types.
            default:
                return false;
        }

        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }

        NetworkInfo[] allNetworkInfo = connManager.getAllNetworkInfo();
        // The first entry whose type name matches decides the answer, even if a later entry of the
        // same type is connected.
        for (NetworkInfo netInfo : allNetworkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase(networkType)) {
                return netInfo.isConnected();
            }
        }

        return false;
    }

    public static boolean isConnectedTo(Context context, ConnectionType type) {
        boolean result = false;
        switch (type) {
            case WIFI:
                result = isNetworkTypeConnected(context, type);
                break;
            case MOBILE:
                result = isNetworkTypeConnected(context, type);
                break;
            case BOTH:
                result = isConnectedTo(context, ConnectionType.WIFI) ||
                        isConnectedTo(context, ConnectionType.MOBILE);
                break;
        }
        return result;
    }


}
