// 平台替身：按名取解码器；只有 "base64"（把请求送来的 Base64 文本解成 UTF-8 文本）。
package kd.bos.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DecodeHandlerFactory {

    public interface DecodeHandler {
        String decode(String text);
    }

    private static final DecodeHandler BASE64 =
            text -> new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);

    private DecodeHandlerFactory() {
    }

    public static DecodeHandler getDecodeHandler(String name) {
        if ("base64".equalsIgnoreCase(name)) {
            return BASE64;
        }
        throw new IllegalArgumentException("no decode handler named " + name);
    }
}
