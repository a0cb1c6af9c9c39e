/*
 * Fixed results the stub classes return: l for success, n for time-outs, c for every buy request,
 * m or k from the client state.
 */
package d.a.a.a;

/**
 * Stand-in for the Play billing library's result constants (obfuscated name), with Play's response
 * codes: 0 OK, 3 billing unavailable, 5 developer error, 6 error, -1 disconnected, -2 feature not
 * supported, -3 time-out.
 */
public class u {
    public static final g b = new g(-2, "Client doesn't support acknowledging purchases.");
    public static final g c = new g(3, "Billing service unavailable on device.");
    public static final g d = new g(5, "Client is already in the process of connecting to billing service.");
    public static final g g = new g(5, "SKU type can't be empty.");
    public static final g h = new g(-2, "Client doesn't support extra params for buy intent.");
    public static final g i = new g(-2, "Client doesn't support offer id tokens.");
    public static final g j = new g(5, "Invalid purchase token.");
    public static final g k = new g(6, "An internal error occurred.");
    public static final g l = new g(0, "");
    public static final g m = new g(-1, "Service disconnected.");
    public static final g n = new g(-3, "Timeout communicating with service.");
    public static final g o = new g(-2, "Client doesn't support subscriptions.");
    public static final g p = new g(-2, "Client doesn't support subscriptions update.");
    public static final g q = new g(-2, "Client doesn't support multi-item purchases.");
}
