// 平台替身：临时文件缓存的扩展点：放入缓存的每个文件先经它检查（由平台按类名加载模块的实现）。
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileExtension {

    String checkAsId(String id, boolean isCheck);

    InputStream checkFile(InputStream in, String fileName);

    byte[] checkFile(byte[] bytes, String fileName);
}
