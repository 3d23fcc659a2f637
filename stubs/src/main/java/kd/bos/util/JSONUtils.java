// 平台替身：JSON 序列化（fastjson）。
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
