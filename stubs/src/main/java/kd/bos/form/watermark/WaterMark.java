// 平台替身：表单水印信息（文字）。
package kd.bos.form.watermark;

public class WaterMark {

    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
