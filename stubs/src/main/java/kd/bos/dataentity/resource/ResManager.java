// Stand-in for the platform's resource manager: no resource files, the given text with its arguments filled in.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String system, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static String getLanguage() {
        // Fixed here, while the platform gives the session's language.
        return "zh_CN";
    }
}
