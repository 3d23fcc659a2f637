// 平台替身：预览结果的键名与状态值（结果 Map 的 status/result/description/charset 及各状态、文本字符集）。
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"),
    RESULT("result"),
    ERROR("error"),
    DESCRIPTION("description"),
    CHARSET("charset"),
    SUCCESS("success"),
    URL("url"),
    BAD_EXT("badExt"),
    PDF_SUCCESS("pdfSuccess"),
    NOT_NEED_CHANGE("notNeedChange"),
    XLSX_SUCCESS("xlsxSuccess"),
    SPREADJS_SUCCESS("spreadJsSuccess"),
    /** 文本预览的响应字符集 */
    ANSI("GB18030"),
    UNICODE("UTF-16LE"),
    UNICODE_BIG_ENDIAN("UTF-16BE"),
    UTF_8("UTF-8");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
