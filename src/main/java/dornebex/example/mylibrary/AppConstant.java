/*
 * Holds process-wide values: a mutable key and channel with static accessors, the preference names
 * and keys for the prompt title and shown-count, download state labels, and integer codes for
 * phone vendors.
 */
package dornebex.example.mylibrary;

public class AppConstant {

    /**
     * These are static and not final, so a setUmKey or setUmChannel call by any caller replaces
     * the value every reader in the process sees.
     */
    public static String UM_KEY;
    public static String UM_CHANNEL;

    public static String getUmKey() {
        return AppConstant.UM_KEY;
    }
    public static void setUmKey(String umKey) {
        AppConstant.UM_KEY = umKey;
    }

    public static String getUmChannel() {
        return UM_CHANNEL;
    }
    public static void setUmChannel(String umChannel) {
        AppConstant.UM_CHANNEL = umChannel;
    }

    /**
     * This key names both the intent extra that carries the prompt text and the preference key
     * under TitleSet that stores it.
     */
    public static final String titleText = "TitleText";
    public static final String titleSet = "TitleSet";
    public static final String countSet = "CountSet";

    public static final String DOWNLOAD = "download";
    public static final String UNDOWNLOAD = "undownload";

    public static final int VIVO = 1;
    public static final int OPPO = 2;
    public static final int XIAOMI = 3;
    public static final int HUAWEI = 4;
    public static final int SAMSUNG = 5;
    public static final int GOOGLE = 6;
}
