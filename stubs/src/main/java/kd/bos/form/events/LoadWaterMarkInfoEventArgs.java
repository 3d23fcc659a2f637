// 平台替身：加载水印信息事件，插件可改水印内容。
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.watermark.WaterMark;

public class LoadWaterMarkInfoEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final WaterMark waterMark;

    public LoadWaterMarkInfoEventArgs(Object source, WaterMark waterMark) {
        super(source);
        this.waterMark = waterMark;
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }
}
