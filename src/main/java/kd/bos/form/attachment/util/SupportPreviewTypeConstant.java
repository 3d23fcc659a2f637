/*
 * Holds the fixed lists of file extensions that each external preview or edit service accepts. The
 * WPS private lists are built once in the static block from a category mapping: the flat supported
 * array is the union of the mapping's sets, so the two cannot disagree. The Yozo watermark types
 * reuse the convert-type constants of YozoPreviewConvertMapping.
 */
package kd.bos.form.attachment.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 各在线预览/编辑服务支持的文件类型（扩展名，小写，无“.”）。
 */
public class SupportPreviewTypeConstant {

    /**
     * OnlyOffice 支持预览的文件类型
     */
    public static final String[] onlyOfficeSupportPreview = {"doc", "docx", "docm", "dot", "dotx", "dotm", "odt",
            "fodt", "ott", "rtf", "txt", "html", "htm", "mht", "xml", "epub", "fb2", "djvu", "xps", "oxps", "pdf",
            "xls", "xlsx", "xlsm", "xlt", "xltx", "xltm", "ods", "fods", "ots", "csv",
            "ppt", "pptx", "pptm", "pps", "ppsx", "ppsm", "pot", "potx", "potm", "odp", "fodp", "otp"};

    /**
     * WPS 开放平台支持预览的文件类型
     */
    public static final String[] wpsPublicSupportPreview = {"doc", "dot", "wps", "wpt", "docx", "dotx", "docm",
            "dotm", "rtf", "xls", "xlt", "et", "xlsx", "xltx", "csv", "xlsm", "xltm", "ppt", "pptx", "pptm", "ppsx",
            "ppsm", "pps", "potx", "potm", "dpt", "dps", "pdf"};

    /**
     * WPS 开放平台 V3 支持预览的文件类型
     */
    public static final String[] wpsPublicV3SupportPreview = {"doc", "dot", "wps", "wpt", "docx", "dotx", "docm",
            "dotm", "rtf", "txt", "xml", "mhtml", "mht", "html", "htm", "xls", "xlt", "et", "ett", "xlsx", "xltx",
            "csv", "xlsm", "xltm", "xlsb", "ppt", "pptx", "pptm", "ppsx", "ppsm", "pps", "pot", "potx", "potm", "dpt",
            "dps", "pdf", "ofd"};

    /**
     * WPS 私有化部署的文件类型映射：w 文字，s 表格，p 演示，f PDF
     */
    public static final Map<String, Set<String>> wpsPrivateFileTypeMapping;

    /**
     * WPS 私有化部署支持预览、编辑的文件类型
     */
    public static final String[] wpsPrivateSupportPreview;

    /**
     * 永中预览能加水印的转换类型（见 {@link YozoPreviewConvertMapping}）
     */
    public static final int[] yozoSupportWatermarkType = {YozoPreviewConvertMapping.WORD, YozoPreviewConvertMapping.SHEET,
            YozoPreviewConvertMapping.SLIDE, YozoPreviewConvertMapping.PDF};

    static {
        // Categories: w for text documents, s for spreadsheets, p for presentations and f for PDF;
        // each set has its extensions in lower case.
        Map<String, Set<String>> mapping = new HashMap<>(4);
        mapping.put("w", new HashSet<>(Arrays.asList("doc", "dot", "wps", "wpt", "docx", "dotx", "docm", "dotm", "rtf",
                "txt", "xml", "mhtml", "mht", "html", "htm", "uof")));
        mapping.put("s", new HashSet<>(Arrays.asList("xls", "xlt", "et", "ett", "xlsx", "xltx", "csv", "xlsm",
                "xltm")));
        mapping.put("p", new HashSet<>(Arrays.asList("ppt", "pptx", "pptm", "ppsx", "ppsm", "pps", "pot", "potx",
                "potm", "dpt", "dps")));
        mapping.put("f", new HashSet<>(Collections.singletonList("pdf")));
        // The outer map cannot be altered through this reference; the inner sets are the same
        // HashSet objects put above.
        wpsPrivateFileTypeMapping = Collections.unmodifiableMap(mapping);

        Set<String> all = new HashSet<>();
        // Merges all categories; a set collapses any repeats, and the four lists here give 37
        // distinct extensions.
        for (Set<String> types : mapping.values()) {
            all.addAll(types);
        }
        wpsPrivateSupportPreview = all.toArray(new String[0]);
        // Sorting fixes the array order, which the HashSet iteration would not, and allows a
        // binary search.
        Arrays.sort(wpsPrivateSupportPreview);
    }

    private SupportPreviewTypeConstant() {
    }
}
