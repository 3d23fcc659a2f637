// 平台替身：预览、下载水印工具：宿主未配置水印方案，一律不加水印，文件原样返回。
package kd.bos.form.watermark.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Never watermarks here: checks return false and streams return unchanged, unlike the platform,
 * which applies configured watermarks.
 */
public final class WaterMarkKit {

    private WaterMarkKit() {
    }

    /** 预览水印参数：isAddWaterMark 为 false 时调用方不加水印 */
    public static Map<String, Object> getWaterMarkMap(String fileName, String formId, boolean isPreview) {
        Map<String, Object> map = new HashMap<>();
        map.put("isAddWaterMark", false);
        return map;
    }

    /** 给预览结果加水印，返回是否加了 */
    public static boolean dealWaterMark(HttpServletRequest request, String fileName, Map<String, Object> result,
            boolean isPreview) {
        return false;
    }

    public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request) {
        return false;
    }

    public static boolean isAddDownloadWaterMark(String fileName, HttpServletRequest request, boolean fromOnlyOffice) {
        return false;
    }

    public static InputStream addWaterMark(HttpServletRequest request, String fileName, InputStream in) {
        return in;
    }
}
