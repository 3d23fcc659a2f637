// 平台替身：水印参数（类型、文字、颜色、透明度、字号、角度、位置），由 Builder 生成。
package kd.bos.fileservice.watermark;

import java.awt.Color;

public class WatermarkParameter {

    private final int type;
    private final String text;
    private final Color color;
    private final float alpha;
    private final int size;
    private final int rotation;
    private final String position;

    private WatermarkParameter(Builder b) {
        this.type = b.type;
        this.text = b.text;
        this.color = b.color;
        this.alpha = b.alpha;
        this.size = b.size;
        this.rotation = b.rotation;
        this.position = b.position;
    }

    @Override
    public String toString() {
        return "WatermarkParameter(type=" + type + ", text=" + text + ", color=" + color + ", alpha=" + alpha
                + ", size=" + size + ", rotation=" + rotation + ", position=" + position + ")";
    }

    public static class Builder {
        private final int type;
        private final String text;
        private Color color;
        private float alpha;
        private int size;
        private int rotation;
        private String position;

        public Builder(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setAlpha(float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public WatermarkParameter build() {
            return new WatermarkParameter(this);
        }
    }
}
