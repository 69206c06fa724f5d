// Stand-in for the host platform's API: resource texts (the given text, formatted only when arguments are passed).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resKey, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resKey, String module, Object... args) {
        return loadKDString(text, resKey, module, args);
    }
}
