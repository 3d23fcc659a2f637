/*
 * Mutable watermark settings for a private-deployment WPS preview. A new instance has type 0, so
 * it shows no watermark until setType(1) is called. Its text fields start as null. It is
 * Serializable with a fixed version id.
 */
package kd.bos.svc.attachment.wps.pri.dto;

import java.io.Serializable;

/**
 * WPS预览水印：type 1 显示水印、0 不显示，value 水印文字，font 字体，fillstyle 填充颜色
 */
public class Watermark implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so it defaults to 0 (no watermark) rather than null.
     */
    private int type;
    private String value;
    private String font;
    private String fillstyle;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFillstyle() {
        return fillstyle;
    }

    public void setFillstyle(String fillstyle) {
        this.fillstyle = fillstyle;
    }
}
