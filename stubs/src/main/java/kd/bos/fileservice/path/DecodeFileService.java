// 平台替身：文件路径解码：把路径中的 %XX 编码还原（'+' 保持原样，路径里的 '+' 是字面字符）。
package kd.bos.fileservice.path;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class DecodeFileService {

    public String getDecodeFilePath(String path) {
        if (path == null || path.indexOf('%') < 0) {
            return path;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(path.length());
        int i = 0;
        while (i < path.length()) {
            int cp = path.codePointAt(i);
            if (cp == '%' && i + 2 < path.length() && isHex(path.charAt(i + 1)) && isHex(path.charAt(i + 2))) {
                out.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
