// 平台替身：水印服务，平实版：结果里的文件流原样留下，不加水印。
package kd.bos.fileservice.impl;

import java.util.Map;

import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WatermarkService {

    private static final Log log = LogFactory.getLog(WatermarkService.class);

    public void addWatermark(Map<String, Object> result, String fileName, WatermarkParameter parameter) {
        log.debug("plain watermark service: " + fileName + " left as it is, " + parameter);
    }
}
