// Stand-in for the host platform: ResManager, written from its callers.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

/** Resource texts: the stand-in holds no translations, so a text is its default, formatted with its arguments. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            return MessageFormat.format(text, args);
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
