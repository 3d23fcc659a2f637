// 平台替身：文件服务工具：可预览的扩展名（原样可看的图片、pdf、txt，及转 SpreadJS 的 xls、xlsx），图片压缩到给定字节数以内。
package kd.bos.fileservice.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public class FileUtil {

    /** 预览渲染器能原样给出的扩展名 */
    public static final Set<String> AS_IS_EXTS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "jpe", "jfif", "gif", "bmp", "dib", "png", "pdf", "txt"));

    /** 文件服务可预览的扩展名：原样可看的，加上可转成 SpreadJS 表格的 xls、xlsx */
    private static final Set<String> PREVIEW_EXTS = new HashSet<>(AS_IS_EXTS);

    static {
        PREVIEW_EXTS.addAll(Arrays.asList("xls", "xlsx"));
    }

    private FileUtil() {
    }

    public static boolean isExtExist(String ext) {
        return ext != null && PREVIEW_EXTS.contains(ext.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 图片大于 limit 字节时逐步缩小尺寸重新编码（格式不变），直到不大于 limit；不是可读图片时原样返回。
     */
    public static InputStream compressPic(String fileName, InputStream in, long limit) {
        try {
            byte[] data = IOUtils.toByteArray(in);
            if (limit <= 0 || data.length <= limit) {
                return new ByteArrayInputStream(data);
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            String format = format(fileName);
            if (image == null || format == null) {
                return new ByteArrayInputStream(data);
            }
            byte[] best = data;
            double scale = Math.sqrt((double) limit / data.length);
            while (best.length > limit) {
                int w = (int) (image.getWidth() * scale);
                int h = (int) (image.getHeight() * scale);
                if (w < 8 || h < 8) {
                    break;
                }
                byte[] encoded = encode(image, w, h, format);
                if (encoded == null) {
                    break;
                }
                if (encoded.length < best.length) {
                    best = encoded;
                }
                scale *= 0.8;
            }
            return new ByteArrayInputStream(best);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String format(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return null;
        }
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "jpe":
            case "jfif":
                return "jpg";
            case "png":
            case "bmp":
            case "gif":
                return ext;
            default:
                return null;
        }
    }

    private static byte[] encode(BufferedImage src, int w, int h, String format) throws IOException {
        boolean alpha = src.getColorModel().hasAlpha() && "png".equals(format);
        BufferedImage scaled = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(scaled, format, out)) {
            return null;
        }
        return out.toByteArray();
    }
}
