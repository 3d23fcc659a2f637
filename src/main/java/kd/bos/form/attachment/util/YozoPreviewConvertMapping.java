/*
 * Maps file extensions to the integer convert type sent to the Yozo preview service, using one map
 * built eagerly in a singleton. getConvertType lowercases the extension and falls back to WORD for
 * null or unlisted input. The type constants are package-private so SupportPreviewTypeConstant can
 * reuse them.
 */
package kd.bos.form.attachment.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 永中预览的转换类型：按文件扩展名所属的文档类别给出交给永中预览服务的转换类型（convertType）。
 */
public final class YozoPreviewConvertMapping {

    /**
     * 文字文档
     */
    static final int WORD = 0;

    /**
     * 电子表格
     */
    static final int SHEET = 1;

    /**
     * 演示文稿
     */
    static final int SLIDE = 2;

    /**
     * 版式文档（PDF、OFD）
     */
    static final int PDF = 3;

    /**
     * 纯文本
     */
    static final int TEXT = 4;

    /**
     * Created when the class initializes, so the map is built once before any caller uses it.
     */
    private static final YozoPreviewConvertMapping INSTANCE = new YozoPreviewConvertMapping();

    /**
     * Built only in the constructor and wrapped so it cannot be changed afterwards.
     */
    private final Map<String, Integer> mapping;

    private YozoPreviewConvertMapping() {
        Map<String, Integer> map = new HashMap<>(64);
        put(map, WORD, Arrays.asList("doc", "docx", "docm", "dot", "dotx", "dotm", "wps", "wpt", "rtf", "odt", "ott",
                "uof", "uot", "eio"));
        put(map, SHEET, Arrays.asList("xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx", "xltm", "et", "ett", "csv", "ods"));
        put(map, SLIDE, Arrays.asList("ppt", "pptx", "pptm", "pps", "ppsx", "ppsm", "pot", "potx", "potm", "dps", "dpt",
                "odp"));
        put(map, PDF, Arrays.asList("pdf", "ofd"));
        put(map, TEXT, Arrays.asList("txt", "xml", "html", "htm", "log", "json", "md"));
        mapping = Collections.unmodifiableMap(map);
    }

    /**
     * Each extension maps to one type; if one appeared in two lists, the later put would replace
     * the earlier type.
     */
    private static void put(Map<String, Integer> map, int type, List<String> exts) {
        for (String ext : exts) {
            map.put(ext, type);
        }
    }

    public static YozoPreviewConvertMapping getInstance() {
        return INSTANCE;
    }

    /**
     * 扩展名对应的转换类型
     *
     * @param ext 扩展名（不分大小写）
     * @return 转换类型；未列出的扩展名按文字文档处理
     */
    public int getConvertType(String ext) {
        if (ext == null) {
            return WORD;
        }
        // Locale.ENGLISH keeps the lowercasing the same in every locale: "DOCX" gives 0, "md"
        // gives 4, and "zip", being unlisted, gives 0.
        Integer type = mapping.get(ext.toLowerCase(Locale.ENGLISH));
        return type == null ? WORD : type;
    }
}
