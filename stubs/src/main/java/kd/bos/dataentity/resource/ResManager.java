// 平台替身：多语言资源，此处只有中文原文，按 String.format 的 {0}/%s 规则填参数。
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0 || !text.contains("{")) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static String loadKDString(Lang lang, String text, String resId, String project, Object... args) {
        // Lang is ignored here; the platform overload returns the text in that language.
        return loadKDString(text, resId, project, args);
    }

    public static LocaleString getLocaleString(String text, String resId, String project) {
        return new LocaleString(text);
    }
}
