/*
 * Mutable settings and state flags shared as static fields; language defaults to "sr" and enabled
 * to true.
 */
package app.license;

/**
 * The config class for the Text-To-Speech.
 */
public class TtsConfig {
    public static String appTag = "SpeechAppLite";

    public static String productId = "";

    public static boolean activated;

    public static boolean enabled = true;

    public static boolean speaking;

    public static boolean paused;

    public static String language = "sr";
}
