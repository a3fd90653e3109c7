// Stand-in for the platform's resource manager: returns the text with its %s placeholders filled by the args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String bundle, Object... args) {
        return String.format(text, args);
    }
}
