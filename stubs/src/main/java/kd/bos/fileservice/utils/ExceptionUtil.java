// 平台替身：文件服务的错误结果：{status: error, description: 消息}。
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static Map<String, Object> setErrorInfo(String message) {
        Map<String, Object> result = new HashMap<>(2);
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.DESCRIPTION.getEnumName(), message);
        return result;
    }
}
