// 平台替身：水印处理的公用常量：本地临时目录（以分隔符结尾）。
package kd.bos.fileservice.watermark;

import java.io.File;

public interface IWatermarkHandler {

    String TEMP_DIR = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator;
}
